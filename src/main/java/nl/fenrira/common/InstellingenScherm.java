/*
 * Edits the notification poll settings: an on/off checkbox, a poll interval, and the begin and end
 * hours of a night window. onCreate fills each spinner from a fixed list and selects the entry
 * that matches the current Global values. Opslaan maps the chosen positions back to numbers in
 * Global, saves them with savePollSettings and reloads NotificationService.
 */
package nl.fenrira.common;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Instellingenscherm voor de notificatieservice.
 */
public class InstellingenScherm extends BaseActivity { 	
	
	private CheckBox serviceState;
	private Spinner intervalSpinner;
	private Spinner beginSpinner;
	private String[] intervalData;
	private ArrayAdapter<CharSequence> intervalAdapter;
	private String[] beginData;
	private String[] endData;
	private ArrayAdapter<CharSequence> beginAdapter;
	private ArrayAdapter<CharSequence> endAdapter;
	private Button actieButton;	
	private Spinner endSpinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		// The layout id is assigned before super.onCreate, and the views below are looked up only
		// after that call.
		this.layoutID = R.layout.instellingen;
		// Instellingen zoals: titlebar icon en tekst, action icon, etc. definieren.
        super.onCreate(savedInstanceState);    
        
        // Data initialiseren voor de spinner Interval.
        intervalData = new String[]{"1 minuut", "5 minuten", "15 minuten", "30 minuten", "60 minuten"};
        // Interval positions 0 to 4 stand for 1, 5, 15, 30 and 60 minutes; the load switch and the
        // save switch use this same mapping.
        intervalAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, intervalData);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner = (Spinner)findViewById(R.id.intervalSpinner);
        intervalSpinner.setAdapter(intervalAdapter);
        
        // Begin positions 0 to 3 are hours 20 to 23 and position 4 is hour 0. End position i is
        // hour i+1, covering 1 to 9.
        beginData = new String[]{"20:00", "21:00", "22:00", "23:00", "0:00"};
        endData = new String[]{"1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00"};
        
        beginAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, beginData);
        beginAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        endAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, endData);
        endAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        
        beginSpinner = (Spinner)findViewById(R.id.beginSpinner);
        endSpinner = (Spinner)findViewById(R.id.endSpinner);
        
        beginSpinner.setAdapter(beginAdapter);
        endSpinner.setAdapter(endAdapter);

        serviceState = (CheckBox)findViewById(R.id.pollCheckBox);
        serviceState.setChecked(Global.pollServiceState);
                        
        // A sleep time that is not in the list matches no case and leaves the spinner at its
        // default position.
        switch(Global.getSleepTime()) {
			case 1:
				intervalSpinner.setSelection(0);
				break;
			case 5:
				intervalSpinner.setSelection(1);
				break;
			case 15:
				intervalSpinner.setSelection(2);
				break;
			case 30:
				intervalSpinner.setSelection(3);
				break;				
			case 60:
				intervalSpinner.setSelection(4);
				break;	
		}
        
        switch(Global.getNightBegin()) {
        	case 0:
        		beginSpinner.setSelection(4);
        		break;
        	case 20:
        	case 21:
        	case 22:
        	case 23:
        		// Example: nightBegin 22 gives position 22-20 = 2, the "22:00" entry.
        		beginSpinner.setSelection(Global.getNightBegin()-20);
        		break;
        }
        
        // Example: nightEnd 6 gives position 5, "6:00"; the list covers end hours 1 to 9.
        endSpinner.setSelection(Global.getNightEnd()-1);
        
        actieButton = (Button)this.findViewById(R.id.actiebutton);        
        actieButton.setText("Opslaan");
		actieButton.setVisibility(View.VISIBLE);
		
		actieButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The Global fields are written first, then saved, then the service reloads so it
				// picks up the new values.
				Global.pollServiceState = serviceState.isChecked();
				switch (intervalSpinner.getSelectedItemPosition())
				{
					case 0: Global.sleepTime = 1; break;
					case 1: Global.sleepTime = 5; break;
					case 2: Global.sleepTime = 15; break;
					case 3: Global.sleepTime = 30; break;
					case 4: Global.sleepTime = 60; break;
				}
				
				switch (beginSpinner.getSelectedItemPosition())
				{
					// Example: position 3 becomes nightBegin 23; position 4 wraps to midnight as
					// 0.
					case 0: case 1: case 2: case 3: Global.nightBegin = beginSpinner.getSelectedItemPosition() + 20; break;
					case 4: Global.nightBegin = 0; break;
				}
				// Example: position 0 gives nightEnd 1, the "1:00" entry.
				Global.nightEnd = endSpinner.getSelectedItemPosition()+1;
				
				Global.savePollSettings(true);
				
				NotificationService.reloadSettings(getApplicationContext(), false);
				
			}
		});
		
		title.setText("Instellingen");
		toptitle.setText("Meta 2011-2012");
		icons[0].setImageResource(ResourceManager.getDrawableId(this, "instellingen"));
        
	}
	
}
