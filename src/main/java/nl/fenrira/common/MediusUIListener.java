/*
 * Callback that receives a result as nested string-keyed tables to update the UI.
 */
package nl.fenrira.common;

import java.util.Hashtable;

public interface MediusUIListener {
	public void updateUI(Hashtable<String, Hashtable<String, String>> result);
}
