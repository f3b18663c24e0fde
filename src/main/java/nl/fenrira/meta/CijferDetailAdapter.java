/*
 * Renders one row per grade in a detail list, filling in work info looked up by column id and
 * colouring each grade by kind and threshold. The pass threshold defaults to 5.5 and is replaced
 * by the ondergrens setting when the local database has one. Rows without a weight, date and
 * description are enriched from the controller's work info. The results are written back into the
 * row, so later binds usually skip the lookup. Because views are recycled, text colours, weight
 * text and strike-through are set again on each bind.
 */
package nl.fenrira.meta;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import nl.fenrira.common.CijferController;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Global;
import nl.fenrira.common.Log;
import nl.fenrira.common.MediusLocale;
import nl.fenrira.common.TBBaseAdapter;
import nl.fenrira.database.database;

public class CijferDetailAdapter extends TBBaseAdapter<Object> {
	/**
	 * Scratch values for setKeys, overwritten for each row; only the row's own map keeps the
	 * results.
	 */
	private int idckol;
	private String wfac;
	private Date dwrk;
	private String wiomschr; // wijzigingomschrijving

	/**
	 * Positive grades below this value are shown in red, outside kinds 4 and 6.
	 */
	private double ondergrens = 5.5;

	/**
	 * Weights below this are hidden, e.g. 1.0 shows blank and 2.0 is shown.
	 */
	private double weging = 2.0;

	public CijferDetailAdapter(Context context) {
		super(context);

		// lijn bepalen
		DataTable temp = database
				.OpenQuery("SELECT value FROM settings WHERE name = 'ondergrens'");

		// A missing setting, an empty result or a null value keeps the 5.5 default.
		if (temp != null && temp.size() > 0
				&& temp.get(0).get("value") != null) {
			ondergrens = MediusLocale.parseDouble(Global.DBString(temp.get(0)
					.get("value")));
		}
	}

	/**
	 * Looks up work info by idckol; an id of 0 or no entry leaves the row untouched. Each value is
	 * stored only when present: the weight as a double, the work date as a dd MMMM string and the
	 * description as text.
	 */
	private void setKeys(DataRow row) {

		idckol = Global.DBInt(row.get("idckol"));
		if (idckol != 0) {
			DataRow tempRow = CijferController.getSingleton().getWerkInfo()
					.get(idckol);
			if (tempRow != null) {
				wfac = Global.DBString(tempRow.get("wfac"));
				if (!Global.IsNullOrEmpty(wfac))
					row.put("wfac", Global.DBDouble(wfac));

				if (tempRow.get("dwrk") != null) {
					dwrk = (Date) tempRow.get("dwrk");
					if (dwrk != null) {
						row.put("dwrk", Global
								.FormatDate(dwrk, "dd MMMM"));
					}
				}

				wiomschr = Global.DBString(tempRow.get("wi_omschr"));
				if (!Global.IsNullOrEmpty(wiomschr))
					row.put("wi_omschr", Global.DBString(wiomschr));
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout rowLayout;
		TextView txtView;
		if (convertView == null) {
			rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(
					R.layout.cijferdetailrow, parent, false);
		} else
			rowLayout = (LinearLayout) convertView;

		DataRow row = table.get(position);

		// Enrichment runs only when all three keys are empty, so a row that received any of them
		// is not looked up again.
		if (Global.IsNullOrEmpty(Global.DBString(row.get("wfac")))
				&& Global.IsNullOrEmpty(Global.DBString(row.get("dwrk")))
				&& Global.IsNullOrEmpty(Global.DBString(row.get("wi_omschr")))) {
			this.setKeys(row);
		}

		txtView = (TextView) rowLayout.findViewById(R.id.cijferinfo);

		// The work description, when present, replaces omschr as the main text, and omschr then
		// moves to the description line.
		if (!Global.IsNullOrEmpty(Global.DBString(row.get("wi_omschr")))) {
			txtView.setText(Global.DBString(row.get("wi_omschr")));
		} else {
			txtView.setText(Global.DBString(row.get("omschr")));
		}

		txtView = (TextView) rowLayout.findViewById(R.id.cijferdescription);
		// Builds "date (column) omschr" with each part only when present, e.g. "12 maart (SE1)
		// toets"; omschr appears here only when wi_omschr is set.
		txtView.setText((Global.IsNullOrEmpty(Global.DBString(row.get("dwrk"))) ? ""
				: Global.DBString(row.get("dwrk")) + " ")
				+ (Global
						.IsNullOrEmpty(Global.DBString(row.get("kol_naam"))) ? ""
						: "(" + Global.DBString(row.get("kol_naam")) + ") ")
				+ (Global.IsNullOrEmpty(Global.DBString(row.get("wi_omschr"))) ? ""
						: "" + Global.DBString(row.get("omschr"))));

		// rowcolor depends on soort
		if (Global.DBInt(row.get("soort")) == 3) {
			// herkansingen has their own color.
			rowLayout.setBackgroundColor(Color.argb(255, 234, 198, 255));
		} else
			rowLayout.setBackgroundColor(Global.GetCijferBackground(Global
					.DBInt(row.get("soort_kol"))));

		txtView = (TextView) rowLayout.findViewById(R.id.cijfer);

		txtView.setText(String.format("%s ",
				Global.DBString(row.get("cijfer"))));

		// The weight is cleared first, because views are recycled and only a numeric grade sets it.
		((TextView) rowLayout.findViewById(R.id.wegingcijfer)).setText("");
		// Earned or exempt grades get white text on green and skip the red and weight logic, so
		// their weight stays blank.
		if (Global.DBBool(row.get("binhalen")) == true
				|| Global.DBBool(row.get("bvrijstelling")) == true) {
			// set background-color green
			txtView.setBackgroundColor(Color.argb(255, 0, 128, 0));
			txtView.setTextColor(Color.WHITE);
		} else {
			txtView.setBackgroundColor(Color.TRANSPARENT);
			txtView.setTextColor(Color.BLACK);
			// Kind 9 columns are not parsed as numbers, so their weight stays blank too.
			if (Global.DBInt(row.get("soort_kol")) != 9) {
				try {
					// Red rule: any positive grade in kind 4 or 6 is red, and other kinds are red
					// only below ondergrens, e.g. 5.4 is red and 5.5 black with the default; 0 is
					// never red.
					double d = MediusLocale.parseDouble(Global.DBString(row
							.get("cijfer")));

					// cijfer lager dan ondergrens in rood
					if (d > 0
							&& (Global.DBInt(row.get("soort_kol")) != 4
									&& Global.DBInt(row.get("soort_kol")) != 6 && d < ondergrens
									|| Global.DBInt(row.get("soort_kol")) == 4
									|| Global.DBInt(row.get("soort_kol")) == 6))
						txtView.setTextColor(Color.RED);

					txtView = (TextView) rowLayout
							.findViewById(R.id.wegingcijfer);
					// The weight is shown only at 2.0 or above.
					txtView.setText(Global.DBDouble(row.get("wfac")) < this.weging ? ""
							: Global.DBString(row.get("wfac")));
				} catch (NumberFormatException nfe) {
					// A non-numeric grade keeps black text and a blank weight.
					Log.Trace(nfe.getMessage());
					txtView = (TextView) rowLayout
							.findViewById(R.id.wegingcijfer);
					txtView.setText("");
				}
			} 
		}

		// A grade that does not count is struck through. The flag is set or cleared both ways
		// because views are recycled.
		txtView = (TextView) rowLayout.findViewById(R.id.cijfer);
		if (Global.DBBool(row.get("btelt_mee")) == false) {
			txtView.setPaintFlags(txtView.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			txtView.setPaintFlags(txtView.getPaintFlags()
					& (~Paint.STRIKE_THRU_TEXT_FLAG));
		}

		return rowLayout;
	}

}
