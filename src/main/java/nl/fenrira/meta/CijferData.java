/*
 * Lists subjects from a shared grade controller. A click builds that subject's grade table for its
 * period and opens the first sub menu item with it, serialized into the intent. When offline with
 * cached subjects, the cached table is used at once instead of waiting for a load. Before sending,
 * retake rows (soort 3) are folded into the grade row that follows them. The right toolbar button
 * opens a help page in the browser.
 */
package nl.fenrira.meta;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import nl.fenrira.common.BaseList;
import nl.fenrira.common.CijferController;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Global;
import nl.fenrira.common.MediusCall;

public class CijferData extends BaseList {

	private CijferController controller = CijferController.getSingleton();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class already sees the data and does not wait.
		if (MediusCall.IsOffline == true
				&& controller.getVakken().size() > 0) {
			waitForData = false;
			data = controller.getVakken();
		}
		super.onCreate(savedInstanceState);

		bottomControlBar.getRightButton().setImageResource(
				Global.getImageId("help", this));
		bottomControlBar.getRightButton().setVisibility(View.VISIBLE);
		bottomControlBar.getRightButton().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.vendor.example/help"));
						startActivity(browserIntent);
					}
				});

	}

	@Override
	public void onDataAvailable() {
		// Only a DataTable replaces the adapter table; it is sorted at once when the menu item has
		// a sort key.
		if (adapter != null && data != null && data instanceof DataTable) {
			adapter.table = (DataTable) data;
			// sortering meteen meegeven
			if (menuitem.SortKey != null)
				adapter.table.Sort(menuitem.SortKey);
		}
		super.onDataAvailable();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Needs a visible menu item with a sub item and at least two controller tables; otherwise
		// the click does nothing.
		if (menuitem != null && menuitem.Visible && menuitem.Subitems != null
				&& menuitem.Subitems.size() >= 1
				&& controller.getData().size() >= 2) {
			Global.isClicked = true;
			// Table names are period.subject in lower case, e.g. period P1 and subject WI give
			// p1.wi, matched ignoring case.
			String tableName = (Global.DBString(
					((DataRow) adapter.getItem(position)).get("c_periode")))
					.toLowerCase()
					+ "."
					+ (Global.DBString(
							((DataRow) adapter.getItem(position)).get("c_vak")))
							.toLowerCase();
			// Stays empty when no table matches, so the detail then opens with no rows.
			DataTable table = new DataTable();
			for (int i = 0; i < controller.getData().size(); i++) {
				if (controller.getData().get(i).TableName
						.equalsIgnoreCase(tableName)) {
					table = controller.getData().get(i);
					break;
				}
			}
			// checken of er herkansingen zijn, dan aggregeren
			// temp table
			DataTable tempTable = new DataTable();
			DataTable activeTable = new DataTable();
			// Rows are walked in order, and soort 3 rows only collect in tempTable. On a soort 1
			// row with two or more collected, a copy gets cijfer0 to cijferN-1, aantalkansen N and
			// soort 3. With exactly one collected, that one is dropped and the row is kept
			// unchanged. Example: soort 3, 3, 1 yields one row with cijfer0, cijfer1 and
			// aantalkansen 2.
			for (DataRow row : table) {
				// soort = 3 -> herkansingen
				if (Global.DBInt(row.get("soort")) == 3) {
					tempTable.add(row);
				} else {
					// soort = 1 -> cijfer
					if (Global.DBInt(row.get("soort")) == 1
							&& tempTable.size() > 1) {
						DataRow newRow = new DataRow();
						newRow.putAll(row);
						for (int idx = 0; idx < tempTable.size(); idx++) {
							newRow.put("cijfer" + idx,
									tempTable.get(idx).get("cijfer"));
						}
						newRow.put("aantalkansen", tempTable.size());
						newRow.put("soort", tempTable.get(0).get("soort"));
						activeTable.add(newRow);
						tempTable.clear();
					} else {
						if (Global.DBInt(row.get("soort")) == 1
								&& tempTable.size() > 0) {
							tempTable.clear();
							activeTable.add(row);
						} else
							// normale situatie
							activeTable.add(row);
					}
				}
			}

			table = activeTable;

			Intent intent = this.menuitem.Subitems.get(0).getIntent(this);
			intent.putExtra("cijferTable", table.toSerializebleArray());
			// The sub item's title becomes the clicked row's subject name before it opens.
			this.menuitem.Subitems.get(0).Name = Global
					.DBString(((DataRow) adapter.getItem(position)).get("vak"));
			this.startActivityForResult(intent, 0);
		}
	}

}
