/*
 * Shows one day's attendance rows, each with a description, an absence code and, when the row has
 * a lesson hour, a green or red numbered image depending on whether the absence is allowed.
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

import nl.fenrira.common.DataRow;
import nl.fenrira.common.Global;
import nl.fenrira.common.TBBaseAdapter;

public class AanwezigheidDagAdapter extends TBBaseAdapter<Object>{

    private DataRow row;
    private LinearLayout rowLayout;
    private ImageView lesuurImage;
    private TextView absentietxt;
    private TextView omschrijving;

    public AanwezigheidDagAdapter(Context context){
        super(context);
    }

    /**
     * A null table counts as zero rows, so getView is only asked for positions inside an existing
     * table.
     */
    public int getCount() {
        return table == null ? 0 : table.size();
    }

    public Object getItem(int position) {
        return table == null ? null : table.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row view is reused; a new one is inflated only when the list offers none.
        if(convertView == null)
            rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.aanwezigheiddag, parent, false);
        else
            rowLayout = (LinearLayout) convertView;
        row = table.get(position);

        lesuurImage = (ImageView)rowLayout.findViewById(R.id.lesuurimage);
        absentietxt = (TextView) rowLayout.findViewById(R.id.absentieview);
        omschrijving = (TextView) rowLayout.findViewById(R.id.omschrijvingview);

        // without a lesuur, prefix the description with the start time
        if (Global.DBInt(row.get("lesuur")) == 0) {
            // Rows without a lesson hour show their start time before the description, for example
            // a start of 08:30 and description "X" give "08:30 X".
            omschrijving.setText(String.format("%s %s", Global.FormatDate((Date) row.get("dstart"), "HH:mm"), Global.DBString(row.get("omschr"))));
        }
        else
            omschrijving.setText(Global.DBString(row.get("omschr")));
        absentietxt.setText(Global.DBString(row.get("code")));

        //also show lesuur only when available
        if (Global.DBInt(row.get("lesuur")) > 0) {
            lesuurImage.setVisibility(View.VISIBLE);
            // The image name joins a colour and the hour: hour 3 allowed gives "groen3", hour 3
            // not allowed gives "rood3", looked up through Global.getImageId.
            if (Global.DBBool(row.get("geoorloofd"))) {
                lesuurImage.setImageResource(Global.getImageId(String.format("groen%d", Global.DBInt(row.get("lesuur"))), c));
            } else {
                lesuurImage.setImageResource(Global.getImageId(String.format("rood%d", Global.DBInt(row.get("lesuur"))), c));
            }
        }
        else {
            // GONE rather than just clearing the image, so a recycled row that showed an hour
            // takes no space for it now.
            lesuurImage.setVisibility(View.GONE);
        }

        return rowLayout;
    }
}
