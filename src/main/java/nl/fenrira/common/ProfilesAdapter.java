/*
 * Binds each entry of the global profile list to a profile row that shows a role icon, the name
 * with its suite, the medius name and a checkmark on the active profile. Rows come straight from
 * Global.profiles by position, so the list shows that list's contents whenever the adapter is
 * refreshed.
 */
package nl.fenrira.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class ProfilesAdapter extends TBBaseAdapter<Object> {

	/**
	 * These fields hold only the row being bound during one getView call.
	 */
	private HashMap<String,String> profile = null;			// het profiel uit de profileslijst
	private LinearLayout rowLayout = null;					// de view die we gebruiken
	private ImageView rolImage = null, profileCheck = null;
	private TextView profileName = null, mediusName = null;	// de elementen voor de titels
	
	public ProfilesAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		return Global.profiles.size();
	}

	@Override
	public Object getItem(int position) {
		return Global.profiles != null ? Global.profiles.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		profile = Global.profiles.get(position);
		
		// row
		if (convertView == null) {
			rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.profielrow, parent, false);		// creeer een row view
		} else {
			rowLayout = (LinearLayout) convertView;		// maak gebruik van de aanwezige row's; we recyclen de oude rows.
		}
		
		rolImage = (ImageView)rowLayout.findViewById(R.id.rolimage);
		profileName = (TextView)rowLayout.findViewById(R.id.profilename);
		mediusName = (TextView)rowLayout.findViewById(R.id.mediusname);
		profileCheck = (ImageView)rowLayout.findViewById(R.id.profilecheck);
		
		String rol = Global.DBString(profile.get("rol"));
		
		// Roles match case-insensitively: docent, leerling and ouder map to the personeel,
		// leerlingen and ouders images; any other role leaves the image view as it was.
		if (rol.equalsIgnoreCase("docent")) {
			rolImage.setImageResource(Global.getImageId("personeel", c));
		} else if (rol.equalsIgnoreCase("leerling")) {
			rolImage.setImageResource(Global.getImageId("leerlingen", c));
		} else if (rol.equalsIgnoreCase("ouder")) {
			rolImage.setImageResource(Global.getImageId("ouders", c));
		}
		
		// A profile named A with suite B shows as "A (B)".
		profileName.setText(String.format("%s (%s)", Global.DBString(profile.get("naam")), Global.DBString(profile.get("magistersuite"))));
		mediusName.setText(Global.DBString(profile.get("medius")));
		// The active profile is the one whose name equals the current full name, ignoring case.
		if (Global.DBString(profile.get("naam")).equalsIgnoreCase(Data.GetFullName())) {
			profileCheck.setVisibility(View.VISIBLE);
			profileCheck.setImageResource(Global.getImageId("checkmark", c));
		} else {
			profileCheck.setVisibility(View.GONE);		// vwb. recycling
			profileCheck.setImageResource(Global.getImageId("empty", c));		// vwb. recycling
		}
		return rowLayout;
	}
}
