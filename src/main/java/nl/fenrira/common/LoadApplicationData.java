/*
 * Runs the startup sequence off the UI thread for the splash screen. It resets global state, loads
 * device, path and poll settings, reads user profiles from users.xml, and drops profiles flagged
 * for deletion together with their database files. It then passes itself to Global.loadProfile as
 * the DoDatabaseUpdate callback. Its finished() runs loadUser, which reads the user row, fills
 * Data and reports to the Splash delegate through Ready.
 */
package nl.fenrira.common;

import android.os.AsyncTask;

import java.io.File;
import java.util.HashMap;

import nl.fenrira.database.database;

public class LoadApplicationData extends AsyncTask<Void,Void,Void> implements DoDatabaseUpdate {

  /**
   * Result of the user query; it stays null when there is no profile or no users.xml, and it is
   * what Ready receives.
   */
  private DataTable gebruiker = null;
  private Splash delegate = null;
  private File xmlFile = null;

  public LoadApplicationData(Splash newDelegate){
     delegate = newDelegate;
  }

  @Override
  protected Void doInBackground(Void... values) {
    try{
      Data.Clear();
      Global.LoadDeviceInfo();
      Global.initializePaths();
      Global.loadPollSettings();
      Data.SetApplicatieNaam("Meta 2011-2012");
      Data.SetApplicationRunning(true);
      xmlFile = new File(Data.GetAppFolder()+"/users.xml");
      if(xmlFile.exists()){
        Global.LoadProfiles();
      }
      if(Global.profiles != null && Global.profiles.size() > 0){
        boolean bRemovedProfiles = false;
        // Walks backwards so that removing an entry does not shift the profiles still to be
        // visited.
        for(int i = Global.profiles.size() - 1; i > -1; i--){
          HashMap<String,String> profile = Global.profiles.get(i);
          if(profile.containsKey("delete")){
            Global.DeleteDB(String.format("data%s.db", Global.DBString(profile.get("dbnr"))));
            Global.profiles.remove(i);
            bRemovedProfiles = true;
          }
        }
        if(bRemovedProfiles){
          Global.SaveProfileXML();
        }
      }
      // Index 0 is passed only when exactly one profile exists; otherwise the index is -1.
      Global.loadProfile(null == Global.profiles || Global.profiles.size() != 1 ? -1: 0,this);
    }catch(Exception e){
      // The splash still moves on.
      finished();
    }
    return null;
  }

  private void loadUser(){
    if(xmlFile != null && xmlFile.exists() && Global.profiles != null && Global.profiles.size() > 0){
      gebruiker = database.OpenQuery("SELECT * FROM gebruiker");
    }
    // Without a user row, Data keeps the state set at startup, yet Ready is still called below
    // with null or the empty table.
    if(null != gebruiker && gebruiker.size() > 0){
      Global.SetSharedValue("startup", -1);
      DataRow dataRow = gebruiker.get(0);
      Data.SetidPers(Global.DBInt(dataRow.get("idPers")));
      Data.SetidLeer(Global.DBInt(dataRow.get("idLeer")));
      Data.SetidType(Global.DBInt(dataRow.get("idtype")));
      Data.SetRol("leerling");
      Data.SetidGebr(Global.DBInt(dataRow.get("id")));
      Data.SetDeviceCode(Global.DBString(dataRow.get("devicecode")));
      // The key joins the device code, the app version and Global.MD5Hash with '|'.
      Data.SetKey(Data.GetDeviceCode()+"|"+Global.getVersionFromPackageInfo()+"|"+Global.MD5Hash);
      Global.RemoveFilesRecursiveOlderThanOneMonth(new File(Data.GetAppFolder()));
      Global.LoadMenuStructure();
    }
    if(delegate != null) delegate.Ready(gebruiker);
  }

  @Override
  public void finished() { loadUser(); }
}
