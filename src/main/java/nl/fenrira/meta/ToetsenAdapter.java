/*
 * Builds the list rows for agenda items. Each row shows a description, a subject with start and
 * finish times, a lesson-hour image and a lesson-type image. On the first getView call the
 * inherited table is replaced by what AgendaController returns, and the reloaded flag keeps that
 * to one reload. Later rows are read from that table by position, and recycled views are reused
 * when given.
 */
package nl.fenrira.meta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import nl.fenrira.common.AgendaController;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.Global;
import nl.fenrira.common.TBBaseAdapter;

public class ToetsenAdapter extends TBBaseAdapter<Object> {

    private LinearLayout rowLayout;
    private ImageView toetsImage;
    private ImageView lesuurImage;
    private TextView toetsOmschrijving;
    private TextView toetsSubRegel;

    public ToetsenAdapter(Context context) {
        super(context);
        // Setting reload makes the first getView refresh the table from AgendaController.
        reload = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (reload && !reloaded) {
            table = AgendaController.getSingleton().ReloadAgendaItems(table);
            reloaded = true;
        }
        // Passing parent with attachToRoot false gives the row its layout params without attaching
        // it, since the list adds the row itself.
        if (convertView == null) {
            rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(
                    R.layout.toetsrow, parent, false);
        }
        else {
            rowLayout = (LinearLayout) convertView;
        }
        // The lookups run on every call because these shared fields must point at the views of the
        // row being filled now.
        toetsImage = (ImageView) rowLayout.findViewById(R.id.toetsimage);
        lesuurImage = (ImageView) rowLayout.findViewById(R.id.lesuurimage);
        toetsOmschrijving = (TextView) rowLayout
                .findViewById(R.id.toetsomschrijving);
        toetsSubRegel = (TextView) rowLayout.findViewById(R.id.toetssubregel);

        DataRow row = table.get(position);

        toetsOmschrijving.setText(Global.DBString(row.get("bericht")));
        // For example, vak "wiskunde" from 09:00 to 09:50 gives "wiskunde (09:00 - 09:50)".
        toetsSubRegel.setText(String.format("%s (%s - %s)",
                Global.DBString(row.get("vak")),
                Global.FormatDate((Date) (row.get("dstart")), "HH:mm"),
                Global.FormatDate((Date) (row.get("dfinish")), "HH:mm")));

        int idAgendaLessoort = Global.DBInt(row.get("idagendalessoort"));

        // A lesuurvan of "3" builds the name "uur3", which is resolved to an image resource id
        // through context c.
        lesuurImage.setImageResource(Global.getImageId(String.format("uur%s",
                        Global.DBString(row.get("lesuurvan"))),
                c));

        toetsImage.setImageResource(Global.getImageId(
                Global.getLessoortImageName(idAgendaLessoort), c));

        return rowLayout;
    }

}
