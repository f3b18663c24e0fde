/*
 * Provides a HashMap row whose String keys are lower-cased on every write, read, lookup and
 * removal, so a column name matches whatever its case. get, put, containsKey, remove and putAll
 * all go through lower.
 */
package nl.fenrira.common;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a DataTable: column name -> value. Column names are case-insensitive, they are stored
 * lower-cased (like DataColumn.Name), so get("idType") finds the value stored as "idtype".
 */
public class DataRow extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public DataRow() {
		super();
	}

	/**
	 * Only Strings are folded; a null or non-String key reaches HashMap unchanged.
	 */
	private static Object lower(Object key) {
		return (key instanceof String) ? ((String) key).toLowerCase() : key;
	}

	@Override
	public Object get(Object key) {
		return super.get(lower(key));
	}

	@Override
	public Object put(String key, Object value) {
		return super.put((String) lower(key), value);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(lower(key));
	}

	@Override
	public Object remove(Object key) {
		return super.remove(lower(key));
	}

	/**
	 * HashMap.putAll does not pass through put, so every key is lower-cased here.
	 */
	@Override
	public void putAll(Map<? extends String, ? extends Object> map) {
		for (Map.Entry<? extends String, ? extends Object> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}
}
