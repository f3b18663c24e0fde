/*
 * Checked exception whose no-argument constructor uses the fixed message "ROException"; the others
 * pass the message and cause on unchanged.
 */
package nl.fenrira.common;

public class ROException extends Exception
{
	static final long serialVersionUID = 0;
	
	public ROException()
	{
		super("ROException");
	}
		 
	public ROException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public ROException(String detailMessage)
	{
		super(detailMessage);
	}

	public ROException(Throwable throwable)
	{
		super(throwable);
	}
}
