/*
 * Shows the stored profiles as a list and lets the user delete the active profile through a
 * long-press context menu and a confirmation dialog. List positions index straight into
 * Global.profiles, matching the profile adapter's rows. Confirming deletes that profile's
 * database, clears the agenda, attendance and grade controllers, removes the profile from the
 * saved profile list and the app folder's files, flags the deletion and closes the screen.
 */
package nl.fenrira.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.HashMap;

public class ProfielenList extends BaseList {

	private static final int VERWIJDER = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Data.SetProfilePosition(-1);
		
		super.onCreate(savedInstanceState);
		
		bottomControlBar.setVisibility(View.GONE);
		
		// Long-pressing a row then calls onCreateContextMenu with that row's position.
		registerForContextMenu(TBListView);		// Register the ListView  for Context menu		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		String contextTitle = Global.DBString(Global.profiles.get(info.position).get("naam"));
		menu.setHeaderTitle(contextTitle);
		menu.add(Menu.NONE, VERWIJDER, Menu.NONE, "Verwijder profiel");
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) {
		case VERWIJDER:
			final HashMap<String,String> profile = Global.profiles.get(info.position);
			
			// Only the profile whose name matches the current full name, ignoring case, gets a
			// dialog; choosing delete on any other profile does nothing beyond refreshing the
			// list.
			if (Global.DBString(profile.get("naam")).equalsIgnoreCase(Data.GetFullName())) {
				// With one profile left the user must personalise again and the back counter
				// becomes -1; with more profiles it becomes 1 and the warning says the app will
				// close.
				if (Global.profiles.size() == 1) {		
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Als je dit profiel verwijderd zul je opnieuw moeten personaliseren.\n\nWeet je zeker dat je dit profiel wilt verwijderen?")
					       .setCancelable(false)
					       .setTitle(Data.GetAppName())
					       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int id) {
								 // The file name is built from dbnr, so dbnr 3 gives "data3.db";
								 // the controllers, profile entry and app folder are cleared only
								 // when that delete succeeds.
								 if (Global.DeleteDB(String.format("data%s.db", Global.DBString(profile.get("dbnr")))) == true) {		// als het gelukt is om de db te verwijderen, doe dan hetzelfde met het profiles.xml-bestand
									AgendaController.getSingleton().Clear();
									AanwezigheidController.getSingleton().Clear();
									CijferController.getSingleton().Clear();

									Global.profiles.remove(info.position);
									Global.SaveProfileXML();
									Global.RemoveFilesRecursive(new File(Data.GetAppFolder()));
							    }
					        	dialog.dismiss();			// verwijderen is gelukt of niet gelukt, in alle gevallen opdracht afgerond
					        	// These steps run even if the database could not be deleted, so
					        	// the screen always closes after "Ja".
					        	Data.SetDeleteProfile(true);
								Global.GoBackCounter = -1;
								Global.isClicked = true;
								finish();
					           }
					       })
					       .setNegativeButton("Nee", new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int which) {
					                dialog.dismiss();
					           }
					       });
					final AlertDialog alert = builder.create();
					alert.show();
				} else {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Het profiel dat je probeert te verwijderen is momenteel in gebruik. Wanneer je het profiel verwijderd, dan zal " + Data.GetAppName() + " afsluiten.\n\nWil je het profiel verwijderen?")
					       .setCancelable(false)
					       .setTitle(Data.GetAppName())
					       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int id) {
								if (Global.DeleteDB(String.format("data%s.db", Global.DBString(profile.get("dbnr"))))==true) {		// als het gelukt is om de db te verwijderen, doe dan hetzelfde met het profiles.xml-bestand
									AgendaController.getSingleton().Clear();
									AanwezigheidController.getSingleton().Clear();
									CijferController.getSingleton().Clear();
									
									Global.profiles.remove(info.position);
									Global.SaveProfileXML();
									Global.RemoveFilesRecursive(new File(Data.GetAppFolder()));
								}
					        	dialog.dismiss();			// verwijderen is gelukt of niet gelukt, in alle gevallen opdracht afgerond
					        	Data.SetDeleteProfile(true);
								Global.GoBackCounter = 1;
								Global.isClicked = true;
								finish();
					           }
					       })
					       .setNegativeButton("Nee", new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog,  int which) {
					                dialog.dismiss();
					           }
					       });
					final AlertDialog alert = builder.create();
					alert.show();
				}
			}
			((TBBaseAdapter<?>)getListAdapter()).notifyDataSetChanged();
			break;
		}
		// Always reports the selection as handled, also for unknown item ids.
		return true;
	}
}
