/*
 * getValue always returns null, and setValue stores nothing.
 */
package nl.fenrira.common;

public final class DBNull {
	public static Object Value;

	public static Object getValue() {
		return null;
	}

	public static void setValue(Object value) {
	}
}
