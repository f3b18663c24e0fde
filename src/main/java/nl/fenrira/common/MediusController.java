/*
 * Keeps a process-wide, synchronized cache of objects by string key; storing null removes the key,
 * and null keys read as absent.
 */
package nl.fenrira.common;

import java.util.Hashtable;

public final class MediusController {
	private static Hashtable<String, Object> cache = new Hashtable<String, Object>();
	
	public static boolean isCached(String cachekey) {
		return cachekey == null ? false : cache.containsKey(cachekey);
	}
	
	public static void add(String cachekey, Object data) {
		assert cachekey != null;

		if (data == null) cache.remove(cachekey);
		else cache.put(cachekey, data);
	}

	public static Object get(String cachekey) {
		return cachekey == null ? null : cache.get(cachekey);
	}
	
	public static DataTable getDataTable(String cachekey) {
		// Throws ClassCastException if the cached object is not a DataTable.
		return (DataTable)get(cachekey);
	}
}
