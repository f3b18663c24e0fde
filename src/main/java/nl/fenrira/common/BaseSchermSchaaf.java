/*
 * Shows a read-only list of label/value rows built from a layout description, with each value
 * filled from a data row. onCreate rebuilds the row passed in the "datarow" intent extra and
 * parses an initial layout. onDataAvailable later rebuilds the layout either from a server table
 * named "screen" or from the first row of any other table. Both parsers clear and refill the same
 * layout list that the adapter was given in onCreate.
 */
package nl.fenrira.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseSchermSchaaf extends BaseWindow {

	/**
	 * This field hides BaseWindow.adapter, so code in BaseWindow, such as getAdapter and
	 * onActivityResult, sees the base field and not this one.
	 */
	protected SchermSchaafAdapter adapter;
	/**
	 * Local rows hold {"", label, value, loading} and online rows hold {"", label, value}; the
	 * parsers clear and refill this list rather than replacing it.
	 */
	protected ArrayList<String[]> layout = new ArrayList<String[]>();
	protected DataTable table = null;
	protected DataRow datarow = null;
	protected List<HashMap<String, Object>> layoutDescription = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It is hidden after BaseWindow.onCreate made it visible, and haalData still drives its
		// progress methods.
		bottomControlBar.setVisibility(View.GONE);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> extraRow = (HashMap<String, Object>) getIntent().getSerializableExtra("datarow");
		datarow = null;
		// The extra is copied key by key into a DataRow; when it is absent, datarow stays null and
		// the first parseLocalLayout call does nothing.
		if (extraRow != null) {
			datarow = new DataRow();
			for (String key : extraRow.keySet()) {
				datarow.put(key, extraRow.get(key));
			}
		}
		parseLocalLayout(datarow);
		adapter = new SchermSchaafAdapter(this, layout);
		setListAdapter(adapter);
		ListView listView = this.getListView();
		listView.setClickable(false);
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);
		listView.setSelector(android.R.color.transparent);
		listView.setDividerHeight(0);
		// Cleared after the first parse, so any later parseLocalLayout call reads the layout from
		// menuitem.Settings.
		layoutDescription = null;
	}

	@Override
	public void onDataAvailable() {
		if (data instanceof DataTable) {
			DataTable dt = (DataTable) data;
			// Any other table supplies the data row for the local layout; an empty table passes
			// null, which leaves the layout unchanged.
			if (dt.TableName.equalsIgnoreCase("screen")) {
				parseOnlineLayout(dt);
			} else
				parseLocalLayout(dt.size() > 0 ? dt.get(0) : null);
		}
		// The parent then calls notifyDataSetChanged on the list adapter, which shows the rebuilt
		// layout.
		super.onDataAvailable();
	}

	@Override
	public void onDestroy() {
		// A destroy that follows onConfigurationChanged only consumes the "rotate" flag; any other
		// destroy sets "animate" instead.
		if (Global.DBBool(Global.GetSharedPreferences("rotate")))
			Global.SetSharedValue("rotate", false);
		else
			Global.SetSharedValue("animate", true);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Global.SetSharedValue("rotate", true);
		super.onConfigurationChanged(newConfig);
	}
	
	@SuppressWarnings("unchecked")
	public void parseLocalLayout(DataRow dataRow) {
		if (dataRow != null && menuitem != null && menuitem.Settings != null && menuitem.Settings.containsKey("layout")) {
			layout.clear();
			List<HashMap<String, Object>> layoutDescr = layoutDescription != null ? layoutDescription
					: (List<HashMap<String, Object>>) menuitem.Settings.get("layout");
			for (HashMap<String, Object> rows : layoutDescr) {
				// A row with no "recht" is always kept; otherwise the rights string must contain
				// that right between commas, either plain or with a '*' prefix, so ",*b," matches
				// "b".
				if (rows.get("recht") == null
						|| MaestroRechten.GetRechten().contains("," + (String) rows.get("recht") + ",")
						|| MaestroRechten.GetRechten().contains(",*" + (String) rows.get("recht") + ",")) {
					String value = Global.resolveString((String) rows.get("value"), dataRow);
					if (!(Global.IsNullOrEmpty((String) rows.get("label"))
							&& (!Global.IsNullOrEmpty(value) || !Global.IsNullOrEmpty((String) rows.get("label"))))) {
						// The label is resolved with the extra flag set to true only when the raw
						// label contains "@".
						layout.add(new String[] {
								"",
								Global.resolveString((String) rows.get("label"), dataRow,
										Global.DBString(rows.get("label")).contains("@")),
								value, Global.DBString(rows.get("loading")) });
					}
				}
			}
		}
	}

	void parseOnlineLayout(DataTable onlineData) {
		layout.clear();
		if (onlineData != null)
			for (int idx = 0; idx < onlineData.size(); idx++) {
				String value = Global.DBString(onlineData.get(idx).get("value"));
				// Online rows with an empty value are dropped.
				if (!Global.IsNullOrEmpty(value))
					layout.add(new String[] { "", Global.DBString(onlineData.get(idx).get("label")), value });
			}
	}
}
