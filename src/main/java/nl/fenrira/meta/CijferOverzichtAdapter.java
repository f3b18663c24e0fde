/*
 * Fills each row of a grades overview from a DataTable row: a subject, a last grade with its
 * weighting factor, and an average grade with its weighting factor. The pass mark is read from the
 * settings table at construction and defaults to 5.5. Any grade above zero but below the pass mark
 * is drawn in red, and weighting factors below 2 are left blank. The average cells get one of two
 * background colors, chosen by whether soort is 13. Each call sets every color and text again,
 * because convertView may still carry another row's state.
 */
package nl.fenrira.meta;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Global;
import nl.fenrira.common.MediusLocale;
import nl.fenrira.common.TBBaseAdapter;
import nl.fenrira.database.database;

public class CijferOverzichtAdapter extends TBBaseAdapter<Object>{

	/**
	 * Pass mark; replaced by the 'ondergrens' setting when that row exists and its value is not
	 * null.
	 */
	private double ondergrens = 5.5;
	/**
	 * Weighting factors below this are shown as an empty cell; for example 1 is hidden and 3 is
	 * shown as "3".
	 */
	private double weging = 2;
	
	public CijferOverzichtAdapter(Context context) {
		super(context);
		DataTable temp = database.OpenQuery("SELECT value FROM settings WHERE name = 'ondergrens'");
		if (temp != null && temp.size() > 0) {
			if (temp.get(0).get("value") != null) {
				ondergrens = MediusLocale.parseDouble(Global.DBString(temp.get(0).get("value")));
			}
		}
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	TableLayout rowLayout;

        if (convertView == null) {
        	rowLayout = (TableLayout) LayoutInflater.from(c).inflate(R.layout.cijferoverzichtrow, parent, false);
        } else{
        	rowLayout = (TableLayout) convertView;
        }
        
        DataRow row = table.get(position);
        
        TextView txtView = (TextView)rowLayout.findViewById(R.id.vak);
        txtView.setText(Global.DBString(row.get("vak")));
        txtView.setBackgroundColor(Color.TRANSPARENT);
        
        TextView txtCell = (TextView)rowLayout.findViewById(R.id.cijfer);
        txtCell.setText(Global.DBString(row.get("lcijfer")));
        txtCell.setBackgroundColor(Color.TRANSPARENT);
        // Resets to black before the check below, so a recycled red cell does not stay red; with
        // the default mark, 5.4 turns red while 0 and 6.0 stay black.
        txtCell.setTextColor(Color.BLACK);
        try {
	        double d = MediusLocale.parseDouble(Global.DBString(row.get("lcijfer")));
	        if (d > 0 && d < ondergrens)
	        	txtCell.setTextColor(Color.RED);
	        
	        txtCell = (TextView)rowLayout.findViewById(R.id.wegingcijferl);
	        txtCell.setText(Global.DBDouble(row.get("lfactorweging")) < weging ? "" : Global.DBString(row.get("lfactorweging")));
        } catch (NumberFormatException e) {
        	txtCell = (TextView)rowLayout.findViewById(R.id.wegingcijferl);
	        txtCell.setText("");
        }
        // Both the normal and the exception path leave txtCell on the weighting cell, so this
        // clears that cell's background.
        txtCell.setBackgroundColor(Color.TRANSPARENT);
        
        txtCell = (TextView)rowLayout.findViewById(R.id.gemiddelde);
        if (!Global.IsNullOrEmpty(Global.DBString(row.get("gcijfer")))) {
        	txtCell.setText(Global.DBString(row.get("gcijfer")));
        	if (Global.DBInt(row.get("soort")) == 13) {
        		txtCell.setBackgroundColor(Color.parseColor("#FF83A6F4"));
        	} else
        		txtCell.setBackgroundColor(Color.parseColor("#FF6BB64A"));
        } else {
        	txtCell.setText("");
            txtCell.setBackgroundColor(Color.TRANSPARENT);
        }
        txtCell.setTextColor(Color.BLACK);
        try {
            double d = MediusLocale.parseDouble(Global.DBString(row.get("gcijfer")));
            if (d > 0 && d < ondergrens)
            	txtCell.setTextColor(Color.RED);

            txtCell = (TextView)rowLayout.findViewById(R.id.wegingcijferg);
            txtCell.setText(Global.DBDouble(row.get("gfactorweging")) < weging ? "" : Global.DBString(row.get("gfactorweging")));
        } catch (NumberFormatException e) {
        	txtCell = (TextView)rowLayout.findViewById(R.id.wegingcijferg);
            txtCell.setText("");
        }
        // The average's weighting cell takes the same soort-based background, even when no average
        // was shown.
        if (Global.DBInt(row.get("soort")) == 13) {
        	txtCell.setBackgroundColor(Color.parseColor("#FF83A6F4"));
    	} else
        	txtCell.setBackgroundColor(Color.parseColor("#FF6BB64A"));

        return rowLayout;
    }
}
