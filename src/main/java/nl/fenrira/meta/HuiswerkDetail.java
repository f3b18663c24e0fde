/*
 * Shows one agenda item, the one whose id is menuitem.CurrentKey, with its lesson-type icon and
 * description, message, subject and staff name. Only items of lesson type 1 get a checkbox.
 * Toggling it writes the done state to both agendahuiswerk and agendaitem and sets the
 * CUSTOMRELOAD result for the calling screen. Other lesson types show the logo button instead.
 */
package nl.fenrira.meta;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import nl.fenrira.common.BaseActivity;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Global;
import nl.fenrira.database.database;

public class HuiswerkDetail extends BaseActivity {
	
	private CheckBox gemaakt;
	private TextView type;
	private TextView omschrijving;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// The layout id is assigned before super.onCreate, and the views are looked up only after
    	// it returns.
    	layoutID = R.layout.huiswerkdetail;
        
        super.onCreate(savedInstanceState);
        
        gemaakt = (CheckBox)findViewById(R.id.actiechkbx);
        gemaakt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Stores 1 or 0 for this item, with the change date that decides whether the list
				// and the server take it over. The key is formatted with %d, so it is always numeric.
				String query = String.format("INSERT OR REPLACE INTO agendahuiswerk (idagendaitem,bgemaakt,datumWijz) VALUES(%d,%d,'%s')", 
						menuitem.CurrentKey, isChecked ? 1 : 0, database.SQLDate(new Date()));
				database.OpenQuery(query);
				// The agendaitem flag is updated as well, since HuiswerkAdapter draws its check
				// mark from bafgerond.
				database.OpenQuery(String.format("UPDATE agendaitem SET bafgerond = %d WHERE idagendaitem = %d", isChecked ? 1 : 0, menuitem.CurrentKey));
				
				setResult(Global.CUSTOMRELOAD);
			}
		});
        
        this.type = (TextView)findViewById(R.id.huiswerktype);
        this.omschrijving = (TextView)findViewById(R.id.huiswerkomschrijving);
        
        toptitle.setText("Huiswerk");
        
        // The LEFT JOIN keeps the item when it has no agendahuiswerk row; bgemaakt is then null.
        DataTable table = database.OpenQuery(String.format("SELECT a.*, h.bgemaakt FROM agendaitem a LEFT JOIN agendahuiswerk h ON h.idagendaitem = @a.idagendaitem WHERE a.idagendaitem=%d", menuitem.CurrentKey));
        if (table != null && table.size() > 0) {
        	
        	DataRow row = table.get(0);
        	
        	int lessoort = Global.DBInt(row.get("idagendalessoort"));
        	
        	if (lessoort == 1) {
        		gemaakt.setVisibility(View.VISIBLE);
        		
        		this.gemaakt.setChecked(Global.DBBool(row.get("bgemaakt")));
        		// This call comes last, so the box ends up showing bafgerond.
        		this.gemaakt.setChecked(Global.DBBool(row.get("bafgerond")));
        	}
        	else {
        		this.logoButton = (ImageView)findViewById(R.id.logobutton);
        		this.logoButton.setVisibility(View.VISIBLE);
        	}
        	
        	icons[0].setImageResource(Global.getImageId(Global.getLessoortImageName(lessoort), this));
        	DataRow lessoortRow = Global.GetLesSoortData(lessoort);
        	// Without lesson-type data, the type falls back to the text "Huiswerk".
        	if (lessoortRow != null) {
        		type.setText(Global.DBString(lessoortRow.get("omschr")));
        	}
        	else {
        		type.setText("Huiswerk");
        	}
        	
        	omschrijving.setText(Global.DBString(row.get("bericht")));
        	
        	title.setText(String.format("%s - %s", Global.DBString(row.get("vak")), Global.DBString(row.get("personeel"))));
        }

    }
    
}
