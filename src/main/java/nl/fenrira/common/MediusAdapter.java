/*
 * Shows each row of the inherited table in a medius layout, with the row's licentie value in the
 * schoolnaam text and its medius value in the medius text.
 */
package nl.fenrira.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MediusAdapter extends TBBaseAdapter<Object>{
    /**
     * rowLayout and row are overwritten on every getView call, so they only ever hold the last
     * bound row.
     */
    private LinearLayout rowLayout;
    private DataRow row;
    private TextView tvSchoolnaam, tvMedius;

    public MediusAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.medius, parent, false);
        }
        else{
            rowLayout = (LinearLayout) convertView;
        }
        row = table.get(position);

        tvSchoolnaam = (TextView)rowLayout.findViewById(R.id.schoolnaam);
        tvSchoolnaam.setText(Global.DBString(row.get("licentie")));

        tvMedius = (TextView)rowLayout.findViewById(R.id.medius);
        tvMedius.setText(Global.DBString(row.get("medius")));

        return rowLayout;
    }
}
