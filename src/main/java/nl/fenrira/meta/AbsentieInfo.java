/*
 * Shows the details of one absence record passed in the intent as a serializable map under
 * "datarow". parseLocalLayout enriches that row with names looked up in the local database,
 * formatted dates and a lesson-hour range. It then walks the "layout" setting of the menu item to
 * build label and value lines for a SchermSchaafAdapter. The resulting list is display only.
 */
package nl.fenrira.meta;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nl.fenrira.common.BaseWindow;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Global;
import nl.fenrira.common.MediusLocale;
import nl.fenrira.common.SchermSchaafAdapter;
import nl.fenrira.database.database;

public class AbsentieInfo extends BaseWindow {

    protected SchermSchaafAdapter adapter;
    /**
     * Each entry is {section title, label, value}: section headers fill only the title, data lines
     * leave the title empty.
     */
    protected ArrayList<String[]> layout = new ArrayList<String[]>();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle _instance) {
        super.onCreate(_instance);

        bottomControlBar.setVisibility(View.GONE);

        HashMap<String, Object> temp = (HashMap<String, Object>) getIntent().getSerializableExtra("datarow");
        // The map is copied into a DataRow; when the extra is missing the row stays empty and
        // still goes through parseLocalLayout.
        DataRow datarow = new DataRow();
        if(temp != null)
            datarow.putAll(temp);
        parseLocalLayout(datarow);
        adapter = new SchermSchaafAdapter(this, layout);
        setListAdapter(adapter);
        ListView listView = getListView();
        // The list is made display only: no clicks, no focus, no visible selection and no
        // dividers.
        listView.setClickable(false);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        listView.setSelector(android.R.color.transparent);
        listView.setDividerHeight(0);
    }

    void parseLocalLayout(DataRow datarow) {
        // Without a row or a "layout" setting on the menu item nothing is built and the list stays
        // empty.
        if (datarow != null && menuitem != null && menuitem.Settings != null && menuitem.Settings.containsKey("layout")) {
            DataTable t;
            // Cleared first so calling this again does not append a second copy of the lines.
            layout.clear();
            if (!Global.IsNullOrEmpty(Global.DBString(datarow.get("opmerking"))))
                datarow.put("opmerking", "");

            // Names are looked up only for ids above zero and stored only when the query returns a
            // row, so a missing entry leaves docentnaam unset.
            if (Global.DBInt(datarow.get("docent")) > 0) {
                t = database.OpenQuery("select naam as naam_vol from docent where id = " + Global.DBInt(datarow.get("docent")));
                if (t != null && t.size() > 0)
                    datarow.put("docentnaam", Global.DBString(t.get(0).get("naam_vol")));
            }
            if (Global.DBInt(datarow.get("idmelder")) > 0) {
                t = database.OpenQuery("select omschr as naam_vol from melder where id = " + Global.DBInt(datarow.get("idmelder")));
                if (t != null && t.size() > 0)
                    datarow.put("meldernaam", Global.DBString(t.get(0).get("naam_vol")));
            }
            // The lesson-hour text is a range when both ends are positive, for example 2 and 4
            // give "2 - 4"; otherwise the single hour is repeated, so 3 gives "3 - 3".
            if (Global.DBInt(datarow.get("lesuurvan")) > 0 && Global.DBInt(datarow.get("lesuurtm")) > 0)
                datarow.put("lesuren", Global.DBInt(datarow.get("lesuurvan")) + " - " + Global.DBInt(datarow.get("lesuurtm")));
            else
                datarow.put("lesuren", Global.DBInt(datarow.get("lesuur")) + " - " + Global.DBInt(datarow.get("lesuur")));

            // Dates are formatted with MediusLocale.datum into separate keys, so the layout can
            // refer to the text while the Date values stay in the row.
            if (datarow.get("dinvoer") != null) {
                datarow.put("datuminvoer", MediusLocale.datum.format((Date) datarow.get("dinvoer")));
            }
            if (datarow.get("daanwezigheid") != null) {
                datarow.put("datumaanwezigheid", MediusLocale.datum.format((Date) datarow.get("daanwezigheid")));
            }
            if (Global.DBInt(datarow.get("meldwijze")) > 0) {
                t = database.OpenQuery("select omschr as meldwijze from meldwijze where id = " + Global.DBInt(datarow.get("meldwijze")));
                if (t != null && t.size() > 0)
                    datarow.put("demeldwijze", Global.DBString(t.get(0).get("meldwijze")));
            }
            // Zero minutes is replaced by null so it is treated like a missing value.
            if (Global.DBInt(datarow.get("minutentl")) == 0) {
                datarow.put("minutentl", null);
            }
            // Each layout line is a map read for "titel", "value" and "label".
            List<HashMap<String, Object>> temp = (List<HashMap<String, Object>>) menuitem.Settings.get("layout");
            for (HashMap<String, Object> line : temp) {
                // section headers without any content are skipped together with their line
                if (Global.DBString(line.get("titel")).equals("Absentie")) {
                    // An "Absentie" header is added only when at least one of the absence fields
                    // has text, such as the entry date, code, description, attendance date, lesson
                    // start or minutes.
                    if (!Global.IsNullOrEmpty(Global.DBString(datarow.get("datuminvoer")))
                            || !Global.IsNullOrEmpty(Global.DBString(datarow.get("code")))
                            || !Global.IsNullOrEmpty(Global.DBString(datarow.get("omschr")))
                            || !Global.IsNullOrEmpty(Global.DBString(datarow.get("datumaanwezigheid")))
                            || !Global.IsNullOrEmpty(Global.DBString(datarow.get("omschrijving")))
                            || !Global.IsNullOrEmpty(Global.DBString(datarow.get("lesuurvan")))
                            || !Global.IsNullOrEmpty(Global.DBString(datarow.get("minutentl")))) {
                        layout.add(new String[]{Global.DBString(line.get("titel")), "", ""});
                    } else {
                        continue;
                    }
                } else if (Global.DBString(line.get("titel")).equals("Extra")) {
                    // An "Extra" header needs a reporter name, a teacher name or a non-zero report
                    // method.
                    if (!Global.IsNullOrEmpty(Global.DBString(datarow.get("meldernaam"))) || !Global.IsNullOrEmpty(Global.DBString(datarow.get("docentnaam")))
                            || Global.DBInt(datarow.get("meldwijze")) != 0) {
                        layout.add(new String[]{Global.DBString(line.get("titel")), "", ""});
                    } else {
                        continue;
                    }
                }

                // Header lines fall through to here as well; a line with an empty value is
                // dropped. The label is resolved against the row, with a third argument that is
                // true when the label contains "@".
                String value = Global.resolveString(Global.DBString(line.get("value")), datarow);
                if (!Global.IsNullOrEmpty(value))
                    layout.add(new String[]{"", Global.resolveString((String) line.get("label"), datarow, ((String) line.get("label")).contains("@")), value});
            }
        }
    }
}
