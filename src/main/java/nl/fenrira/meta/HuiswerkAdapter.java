/*
 * Binds homework agenda items to list rows. Because reload is set at construction, the first
 * getView call replaces the table through AgendaController and sets reloaded, which getView checks
 * before reloading. Each row shows a lesson-hour icon, an icon for the lesson type, the subject
 * and message, and a check mark when the item is completed.
 */
package nl.fenrira.meta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import nl.fenrira.common.AgendaController;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.Global;
import nl.fenrira.common.TBBaseAdapter;

public class HuiswerkAdapter extends TBBaseAdapter<Object> {
	
	public HuiswerkAdapter(Context c) {
		super(c);
		this.reload = true;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	if (reload && !reloaded) {
    		table = AgendaController.getSingleton().ReloadAgendaItems(table);
    		reloaded = true;
    	}
    	
    		LinearLayout rowLayout;

        if (convertView == null) {
            rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.huiswerk, parent, false);
        } else{
            rowLayout = (LinearLayout) convertView;
        }
        
        DataRow row = table.get(position);
        
        ImageView icon = (ImageView)rowLayout.findViewById(R.id.lesuurvan);
        
        // Builds the icon name from the lesson hour; for example, lesuurvan 3 gives "uur3".
        String imageName = String.format("uur%s", Global.DBString(row.get("lesuurvan")));
        icon.setImageResource(Global.getImageId(imageName, c));
        
        icon = (ImageView)rowLayout.findViewById(R.id.huiswerkicon);
        
        // The lesson type id leads to its data row, whose afbeelding number gives the icon name.
        imageName = Global.GetHuiswerkIconName(
        			Global.DBInt(Global.GetLesSoortData(Global.DBInt(row.get("idagendalessoort"))).get("afbeelding")));
        icon.setImageResource(Global.getImageId(imageName, c));
        
        CheckedTextView tv = (CheckedTextView)rowLayout.findViewById(R.id.omschrijving);
        tv.setText(String.format("%s - %s", Global.DBString(row.get("vak")), Global.DBString(row.get("bericht"))));
        if (Global.DBBool(row.get("bafgerond"))) {
        	tv.setCheckMarkDrawable(R.drawable.huiswerkcheckmark);
        }
        else {
        	// An empty drawable is set explicitly so a recycled row loses a previous check mark.
        	tv.setCheckMarkDrawable(R.drawable.empty);
        }
        
        return rowLayout;
    }
}
