/*
 * Single-method callback interface; implementers receive a call to finished with no arguments.
 */
package nl.fenrira.common;

public interface DoDatabaseUpdate
{
	public void finished();
}
