/*
 * Shows the grade table passed in the intent and opens the first sub item's detail screen for a
 * clicked row. The detail gets its key from the sub item's key field and its title from the
 * configured display fields. It receives the row itself, or a copy of the matching work info
 * instead when one exists. For retake rows, the attempt grades and their count are copied onto
 * that copy so the detail can list them.
 */
package nl.fenrira.meta;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import nl.fenrira.common.BaseList;
import nl.fenrira.common.CijferController;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Global;
import nl.fenrira.common.MenuItem;

public class CijferList extends BaseList {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bottomControlBar.setVisibility(View.GONE);
		// The serialized list under cijferTable is rebuilt into the table shown.
		this.data = new DataTable(
				(ArrayList) getIntent().getSerializableExtra("cijferTable"));

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (menuitem != null && menuitem.Visible && menuitem.Subitems != null
				&& menuitem.Subitems.size() >= 1) {
			Global.isClicked = true;

			MenuItem detail = menuitem.Subitems.get(0);
			// Reset to 0 so a sub item without a key field does not keep an earlier row's key.
			detail.CurrentKey = 0;
			Intent intent = detail.getIntent(this);

			if (intent != null && adapter != null && adapter.getTable() != null
					&& adapter.getTable().size() != 0) {
				DataRow row = adapter.getTable().get(position);

				// indien er een sleutelveld is gedefinieerd de sleutelvalue
				// uit dit veld halen, anders gebruiken we 0
				if (detail.getSleutelveld() != null)
					detail.CurrentKey = Global.DBInt(row.get(detail
							.getSleutelveld()));

				// With a valid header column index only that display field names the detail;
				// otherwise the whole display fields string is resolved against the row.
				if (menuitem.Headerkolom != -1
						&& menuitem.Headerkolom < Global.SplitStringOnValidChar(
								menuitem.DisplayFields).length)
					detail.Name = Global.resolveString(
							Global.SplitStringOnValidChar(menuitem.DisplayFields)[menuitem.Headerkolom],
							row, true);
				else if (!Global.IsNullOrEmpty(menuitem.DisplayFields))
					detail.Name = Global.resolveString(menuitem.DisplayFields,
							row, true);

				
				DataRow werkinfoRow = null;
				DataRow werkinfo = CijferController.getSingleton().getWerkInfo()
						.get(Global.DBInt(row.get("idckol")));
				// Cloned so the added retake keys do not change the controller's shared work info.
				if (werkinfo != null)
					werkinfoRow = (DataRow) werkinfo.clone();

				if (Global.DBInt(row.get("soort")) == 3
						&& werkinfoRow != null) {

					for (String key : row.keySet()) {
						// Copies cijfer0, cijfer1 and so on plus aantalkansen, but not the plain
						// cijfer key.
						if (key.startsWith("cijfer")
								&& !key.equalsIgnoreCase("cijfer"))
							werkinfoRow.put(key, row.get(key));
						else if (key.equalsIgnoreCase("aantalkansen"))
							werkinfoRow.put(key, row.get(key));
					}

				}

				// When work info exists the detail gets it instead of the list row, so no other
				// list-row keys are passed.
				if (werkinfoRow != null)
					row = werkinfoRow;

				// detail rij meegeven
				intent.putExtra("datarow", row);
				startActivityForResult(intent, 0);

			}
		}

	}

}
