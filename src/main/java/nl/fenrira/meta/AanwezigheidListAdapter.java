/*
 * Shows one row per date with two counts from the row: allowed and unallowed absences, in that
 * order.
 */
package nl.fenrira.meta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import nl.fenrira.common.DataRow;
import nl.fenrira.common.Global;
import nl.fenrira.common.TBBaseAdapter;

public class AanwezigheidListAdapter extends TBBaseAdapter<Object>{

    private DataRow row;
    private LinearLayout rowLayout;
    private TextView datum;
    private TextView melding1;
    private TextView melding2;

    public AanwezigheidListAdapter(Context context){
        super(context);
    }

    /**
     * A null table counts as zero rows, which keeps getView from reading a missing table.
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

        // The row view is reused when the list passes one in, otherwise inflated from
        // aanwezigheidrow.
        if(convertView == null)
            rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.aanwezigheidrow, parent, false);
        else
            rowLayout = (LinearLayout) convertView;
        row = table.get(position);

        datum = (TextView)rowLayout.findViewById(R.id.aanwezigheiddatum);
        melding1 = (TextView) rowLayout.findViewById(R.id.melding1);
        melding2 = (TextView) rowLayout.findViewById(R.id.melding2);

        // The date is shown as two-digit day, month and year separated by dashes.
        datum.setText(Global.FormatDate((Date) row.get("daanwezigheid"), "dd-MM-yy"));
        melding1.setText(Global.DBString(row.get("geoorloofdcount")));
        melding2.setText(Global.DBString(row.get("ongeoorloofdcount")));

        return rowLayout;
    }
}
