/*
 * Shows the fields of one grade row that is passed in the intent as a map. Dates are first
 * formatted into extra display keys, and retake rows (soort 3) get a titled list of each attempt's
 * grade. Empty fields show as grey "Leeg" and filled ones in black. The grade is coloured red by
 * the same rule as in the list, but against a fixed 5.5 threshold. Without the row extra nothing
 * is filled in.
 */
package nl.fenrira.meta;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;

import nl.fenrira.common.BaseActivity;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.Global;
import nl.fenrira.common.Log;
import nl.fenrira.common.MediusLocale;

public class CijferInfo extends BaseActivity {
	/**
	 * Holds the last view made by the two factory methods; each call replaces it.
	 */
	TextView t;
	/**
	 * Scratch for setTxtView, overwritten on every call.
	 */
	private String value;
	private DataRow row = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		layoutID = R.layout.cijferinformatie;
		super.onCreate(savedInstanceState);

		// The extra is copied into a DataRow so the display keys can be added to it.
		HashMap<String, Object> map = (HashMap<String, Object>) getIntent()
				.getSerializableExtra("datarow");

		if (map != null) {
			row = new DataRow();
			row.putAll(map);
		}

		// createCijferScreen must run before buildUI, because it adds the ingevoerd and dwerkinfo
		// keys that buildUI shows.
		if (row != null) {
			createCijferScreen();
			buildUI();
		}
	}

	void createCijferScreen() {
		if (row.get("datumingevoerd") != null) {
			row.put("ingevoerd",
					Global.FormatDate((Date) row.get("datumingevoerd"),
							"dd-MM-yyyy kk:mm"));
		}

		if (row.get("dwrk") != null) {
			row.put("dwerkinfo",
					Global.FormatDate((Date) row.get("dwrk"),
							"dd-MM-yyyy"));
		}
		if (Global.DBInt(row.get("soort")) == 3) {
			// herkansingen tonen
			LinearLayout ll = (LinearLayout) findViewById(R.id.herkansingen);
			ll.setVisibility(View.VISIBLE);
			// Attempts are read from cijfer0 to cijfer(aantalkansen-1), e.g. aantalkansen 2 adds
			// Kans 1 with cijfer0 and Kans 2 with cijfer1.
			for (int i = 0; i < Global.DBInt(row.get("aantalkansen")); i++) {
				ll.addView(getTextViewTitle(i));
				ll.addView(getTextViewTekst(Global.DBString(row.get("cijfer"
						+ i))));
			}
		}
	}

	TextView getTextViewTitle(int cnt) {
		t = new TextView(this);
		// Titles count from 1 while the index starts at 0.
		t.setText("Kans " + (cnt + 1));
		t.setTypeface(null, Typeface.BOLD_ITALIC);
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(2, 0, 2, 1);
		para.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		t.setLayoutParams(para);
		return t;
	}

	TextView getTextViewTekst(String cijfer) {
		t = new TextView(this);
		t.setText(cijfer);
		// The grade is indented under its title.
		t.setPadding(25, 0, 0, 0);
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		para.setMargins(2, 0, 2, 1);
		para.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		t.setLayoutParams(para);
		return t;
	}

	void buildUI() {
		TextView txtView;

		// Kind 9 columns show their text instead of a grade and skip the colour check.
		if (Global.DBInt(row.get("soort_kol")) == 9) {
			((TextView) findViewById(R.id.beoordelingtitel))
					.setText("Tekst");
			txtView = (TextView) findViewById(R.id.beoordeling);
			setTxtView(txtView, "tekst");
		} else {
			txtView = (TextView) findViewById(R.id.beoordeling);
			setTxtView(txtView, "cijfer");
		}

		if (Global.DBInt(row.get("soort_kol")) != 9) {
			try {
				// Same red rule as the list adapter, but with a fixed 5.5 instead of the stored
				// setting.
				double d = MediusLocale.parseDouble(Global.DBString(row
						.get("cijfer")));


				// cijfer lager dan ondergrens in rood
				if (d > 0
						&& (Global.DBInt(row.get("soort_kol")) != 4
								&& Global.DBInt(row.get("soort_kol")) != 6 && d < 5.5
								|| Global.DBInt(row.get("soort_kol")) == 4
								|| Global.DBInt(row.get("soort_kol")) == 6))
					txtView.setTextColor(Color.RED);

			} catch (NumberFormatException nfe) {
				// A non-numeric grade keeps the black set by setTxtView.
				Log.Trace(nfe.getMessage());
			}
		}
		txtView = (TextView) findViewById(R.id.kol_naam);
		setTxtView(txtView, "kol_naam");


		txtView = (TextView) findViewById(R.id.nivo);
		setTxtView(txtView, "nivo");

		txtView = (TextView) findViewById(R.id.kolomkop);
		setTxtView(txtView, "kolomkop");

		txtView = (TextView) findViewById(R.id.wfac);
		setTxtView(txtView, "wfac");

		txtView = (TextView) findViewById(R.id.omschr);
		setTxtView(txtView, "omschr");


		txtView = (TextView) findViewById(R.id.ingevoerddoor);
		setTxtView(txtView, "ingevoerddoor");


		txtView = (TextView) findViewById(R.id.ingevoerd);
		setTxtView(txtView, "ingevoerd");


		txtView = (TextView) findViewById(R.id.dwerkinfo);
		setTxtView(txtView, "dwerkinfo");


		txtView = (TextView) findViewById(R.id.naam_vol);
		setTxtView(txtView, "naam_vol");


		txtView = (TextView) findViewById(R.id.groep);
		setTxtView(txtView, "groep");


		txtView = (TextView) findViewById(R.id.wi_omschr);
		setTxtView(txtView, "wi_omschr");

	}

	/**
	 * Text and colour are set together so empty and filled fields look different.
	 */
	private void setTxtView(TextView tv, String record) {
		value = Global.DBString(row.get(record));
		tv.setText(Global.IsNullOrEmpty(value) ? "Leeg" : value);
		if (Global.IsNullOrEmpty(value))
			tv.setTextColor(Color.LTGRAY);
		else
			tv.setTextColor(Color.BLACK);

	}
}
