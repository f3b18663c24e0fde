/*
 * Holds query results as an ordered list of case-insensitive DataRows plus column metadata. Rows
 * come from the constructors, from add, or from newRow followed by add. Sort reorders them in
 * place through DataRowComparer. toSerializebleArray and the ArrayList constructor convert to and
 * from plain maps, so a table can travel in an Intent.
 */
package nl.fenrira.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of DataRows with a table name and typed columns. TableName is the local SQLite table the
 * rows belong to (database.AddTable), Columns the column names and types in order.
 */
public class DataTable extends ArrayList<DataRow> {
	private static final long serialVersionUID = 1L;

	public String TableName = "";
	public List<DataColumn> Columns = new ArrayList<DataColumn>();

	public DataTable() {
		super();
	}

	/**
	 * Creates an empty table with text columns of the given names.
	 */
	public DataTable(String[] columns) {
		super();
		for (String column : columns) {
			Columns.add(new DataColumn(column, String.class));
		}
	}

	/**
	 * Rebuilds a table from a list of maps, as toSerializebleArray made it and an Intent returns it.
	 */
	public DataTable(ArrayList<?> rows) {
		super();
		// A null list gives an empty table. An element that is not a map still adds an empty row,
		// so the row count always equals the input size. Columns stays empty here.
		if (rows != null) {
			for (Object row : rows) {
				DataRow dataRow = new DataRow();
				if (row instanceof Map) {
					for (Map.Entry<?, ?> entry : ((Map<?, ?>) row).entrySet()) {
						// Keys pass through DataRow.put, so they are lower-cased.
						dataRow.put(String.valueOf(entry.getKey()), entry.getValue());
					}
				}
				add(dataRow);
			}
		}
	}

	public void Sort(String sortKey) {
		Sort(sortKey, true);
	}

	/**
	 * Sorts in place on a comma-separated list of columns.
	 */
	public void Sort(String sortKey, boolean ascending) {
		if (sortKey == null || size() < 2) return;
		// Example: "volgnr, naam" becomes ["volgnr", "naam"] after the trim loop, and the comparer
		// receives that field order together with the direction.
		String[] fields = sortKey.split(",");
		for (int i = 0; i < fields.length; i++) {
			fields[i] = fields[i].trim();
		}
		Collections.sort(this, new DataRowComparer(fields, ascending));
	}

	/**
	 * Lower-cased column name -> index in Columns.
	 */
	public Map<String, Integer> getColumnMapping() {
		Map<String, Integer> mapping = new HashMap<String, Integer>();
		for (int i = 0; i < Columns.size(); i++) {
			mapping.put(Columns.get(i).Name.toLowerCase(), i);
		}
		return mapping;
	}

	/**
	 * A new empty row with the columns of this table; it is not added to the table.
	 */
	public DataRow newRow() {
		DataRow row = new DataRow();
		for (DataColumn column : Columns) {
			// Every column is present with a null value, so containsKey is already true for each
			// column before any value is set.
			row.put(column.Name, null);
		}
		return row;
	}

	public ArrayList<Object> getValuesForColumn(String columnName) {
		ArrayList<Object> values = new ArrayList<Object>();
		for (DataRow row : this) {
			values.add(row.get(columnName));
		}
		return values;
	}

	/**
	 * The rows as plain maps, to pass the table in an Intent.
	 */
	public ArrayList<HashMap<String, Object>> toSerializebleArray() {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (DataRow row : this) {
			// Copies into a plain HashMap, whose keys keep the lower case that DataRow gave them.
			rows.add(new HashMap<String, Object>(row));
		}
		return rows;
	}
}
