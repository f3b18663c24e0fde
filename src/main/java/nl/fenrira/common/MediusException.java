/*
 * Checked exception for server errors; without an argument it uses a fixed Dutch server-error
 * message.
 */
package nl.fenrira.common;

public class MediusException extends Exception {
	private static final long serialVersionUID = 1L;

	public MediusException() {
		super("Er is een fout opgetreden op de server.");
	}

	public MediusException(String msg) {
		super(msg);
	}
}
