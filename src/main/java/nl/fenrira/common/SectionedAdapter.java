/*
 * Splits the rows of the inherited table into sections by the value of the sort column named in
 * the window's menu item. It shows them as one flat list with a header position before each
 * section's rows. setStandardAdapter must be called before createSections, because addSection
 * creates each section's row adapter by reflection from that class name. createSections clears the
 * old state and builds one table per distinct section key. The sections map, the headers adapter
 * and sectionsIndex all keep sections in first-seen order, and every position lookup walks them in
 * that order.
 */
package nl.fenrira.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends TBBaseAdapter<Object> {
	public static final int TYPE_SECTION_HEADER = 0;
	/**
	 * Section key to its row adapter; the map's insertion order is the display order.
	 */
	private final Map<String, TBBaseAdapter<?>> sections = new LinkedHashMap<String, TBBaseAdapter<?>>();
	/**
	 * Insertion number starting at 1, mapped to the section key; getView walks this map.
	 */
	private final Map<Integer, String> sectionsIndex = new LinkedHashMap<Integer, String>();
    private final ArrayAdapter<String> headers;
	private String standardAdapter;
	private DataTable originalDataTable = null;
	private String sortKey;
	
	public SectionedAdapter(Context c) {        
		super(c);
		// The context must be a BaseWindow, or this cast throws.
		sortKey = ((BaseWindow)c).menuitem.SortKey;
		headers = new ArrayAdapter<String>(c, R.layout.list_header);
	}

	public void setStandardAdapter(String adapter) {
		standardAdapter = adapter;
	}
	
	public Object getItem(int position) {
		// Each section spans one header plus its rows. With "a" holding 2 rows and "b" holding 1,
		// position 0 is "a", 1 and 2 are a's rows, 3 is "b" and 4 is b's row; any later position
		// gives null.
		for (Object section : this.sections.keySet()) {
			TBBaseAdapter<?> adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) return section;
			if (position < size) return adapter.getItem(position - 1);

			position -= size;
		}
		return null;
	}

	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter adapter : this.sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (Adapter adapter : this.sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Item types start after the header type, and each section's inner types are shifted past
		// those of earlier sections. Two one-type sections give types 1 and 2, matching a
		// getViewTypeCount of 3.
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) return TYPE_SECTION_HEADER;
			if (position < size) return type + adapter.getItemViewType(position - 1);

			position -= size;
			type += adapter.getViewTypeCount();			
		}

		return -1;
	}	
	
	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header positions cannot be clicked.
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}	

	@Override
	public DataTable getTable() {
		return originalDataTable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Object section: this.sectionsIndex.keySet()) {
			Adapter adapter = sections.get(sectionsIndex.get(section));
			int size = adapter.getCount() + 1;
			
			if (position == 0) { 
				try {
					// headers holds titles in section order, so the running sectionnum picks this
					// section's title.
					return headers.getView(sectionnum, null, parent);
				} catch (Exception e) {
					Log.Error(e.getMessage());
				}
			} else if (position < size) {
				try {
					// convertView is never passed on, so the section adapter always builds a new
					// view.
					return adapter.getView(position - 1, null, parent);
				} catch (Exception e) {
					Log.Error(e.getMessage());
				}
			}

			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		headers.clear();
		this.sections.clear();
		this.sectionsIndex.clear();
		originalDataTable = null;
	}


	public void createSections() {
		this.clear();
		if (this.table != null) {
			ArrayList<Object> sortValues = table.getValuesForColumn(sortKey);
			
			for (int i = 0; i < sortValues.size(); i++) {
				String section = Global.DBString(sortValues.get(i));

				// For any other sort key the section is the lowercased first character; for these
				// three keys the whole value is the section.
				if (!(sortKey.equalsIgnoreCase("datum") || sortKey.equalsIgnoreCase("c_periode") || sortKey.equalsIgnoreCase("daanwezigheid"))) {
					if (section.length() > 0) {
						section = section.substring(0, 1).toLowerCase();
					}
				}
				
				// A repeated key is skipped, so each section is built only once.
				if (!this.sections.containsKey(section)) {
					DataTable sectionTable = (DataTable)table.clone();
					sectionTable.clear();
				
					
					// The empty section holds only the rows with an empty value.
					for (DataRow row : this.table) {
						String value = Global.DBString(row.get(sortKey)).toLowerCase();
						// With values "Bakker", "bos" and "Aa", sections "b" and "a" are made, and
						// "b" gets both rows starting with b.
						if (section.length() == 0 ? value.length() == 0 : value.startsWith(section.toLowerCase())) {
							sectionTable.add(row);
						}
					}
					
					this.addSection(section, sectionTable);
				}
			}
			CreateHeaderEntries();
		}
	}

	public void CreateHeaderEntries() {
		for (int i = 0; i< headers.getCount(); i++) {
			TBBaseAdapter<?> sectionAdapter = sections.get(headers.getItem(i));
			// The first section's clone gets a blank row at index 0; each later section appends a
			// blank row and then its rows, giving one blank row per header.
			if (originalDataTable == null) {
				originalDataTable = (DataTable)sectionAdapter.table.clone();
				originalDataTable.add(0, originalDataTable.newRow());
			} else {
				originalDataTable.add(originalDataTable.newRow());
				originalDataTable.addAll(sectionAdapter.table);
			}
		}
	}
	
	@Override
	public void setReload(boolean value) {
		for (Object section : this.sections.keySet()) {
			TBBaseAdapter<?> adapter = sections.get(section);
			adapter.setReload(value);
		}
	}

	public void addSection(String section, DataTable table) {
		headers.add(section);
		try {
			Class<?> clazz = ResourceManager.getClass(standardAdapter);
			if (clazz!=null) {		
				Constructor<?> constructor = clazz.getConstructor(Context.class);			
				TBBaseAdapter<?> adapter = (TBBaseAdapter<?>)constructor.newInstance(this.c);
				adapter.table = table;
				this.sections.put(section, adapter);
				// The size after the put numbers the sections 1, 2, 3 in insertion order.
				this.sectionsIndex.put(this.sections.size(), section);
			}
		} catch (Exception e) {
			
		};
	}
}
