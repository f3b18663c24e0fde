/*
 * Contract for receiving a data table once background loading completes.
 */
package nl.fenrira.common;

public interface Splash
{
	public void Ready(DataTable result);
}
