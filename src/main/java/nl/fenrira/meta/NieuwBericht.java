/*
 * Composes and sends a message. onCreate prefills the subject, body, To and CC fields, history
 * type and ids from shared values, and fills an in-memory contacts table that sending later
 * resolves ids against. If no lastPersonalSync stamp is stored, or it is more than a day old,
 * DoSync shows a progress dialog and starts a SynchronisatieTask. The static setMessage and
 * showError use the static dialog, c and syncValueAvailable set here. On send, the chosen ids
 * become three parallel lists, are queued as a DataTasks.AddBericht, and the screen closes.
 */
package nl.fenrira.meta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import nl.fenrira.common.BaseActivity;
import nl.fenrira.common.Data;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.DataTasks;
import nl.fenrira.common.Global;
import nl.fenrira.common.Log;
import nl.fenrira.common.LookupTextView;
import nl.fenrira.common.MediusCall;
import nl.fenrira.common.MediusQueue;
import nl.fenrira.common.SynchronisatieTask;
import nl.fenrira.database.database;

public class NieuwBericht extends BaseActivity
{
	/**
	 * Static so the static setMessage and showError can dismiss it; DoSync is the only place that
	 * assigns it.
	 */
	private static ProgressDialog dialog;
	/**
	 * Set to this activity in onCreate. The static showError uses it as the alert context, and
	 * DoSync uses it for the dialog and the task.
	 */
	private static Context c = null;
	protected Button actieButton;
	private EditText onderwerp = null;
	private EditText inhoud = null;
	/**
	 * Set true when onCreate finds a lastPersonalSync row, so setMessage UPDATEs that row instead
	 * of INSERTing a new one.
	 */
	private static boolean syncValueAvailable = false;
	/**
	 * idOrg, idOntvangerOrg and historyType come from shared values and are passed unchanged to
	 * AddBericht.
	 */
	private int idOrg = 0;
	private int idOntvangerOrg = 0;
	private int historyType = 0;
	private ArrayList<Integer> afzenders = null;
	private ArrayList<Integer> ontvangers = null;
	/**
	 * The prefilled subject and body are kept so onKeyDown can tell whether the fields still hold
	 * them.
	 */
	private String onderwerpOld = "";
	private String inhoudOld = "";
	
	public void onCreate(Bundle icicle) 
	{
		layoutID = R.layout.nieuwbericht;
		super.onCreate(icicle);
		
		// c must be set before DoSync below, which shows its dialog on it.
		c = this;
		
		// This only fills the table when it is empty. A table left from an earlier visit is reused
		// until a completed sync clears it.
		LoadContacts();
		
		onderwerp = (EditText) findViewById(R.id.nieuwberichtonderwerp);
        inhoud = (EditText) findViewById(R.id.nieuwberichtinhoud);
        
        onderwerpOld = Global.DBString(Global.GetSharedValue("bericht.onderwerp"));
        inhoudOld = Global.DBString(Global.GetSharedValue("bericht.inhoud"));
        
        onderwerp.setText(onderwerpOld);
        // A non-empty old body is placed after two blank lines. An empty one leaves the field
        // empty.
        inhoud.setText((Global.IsNullOrEmpty(inhoudOld) ? "" : ("\n\n" + inhoudOld)));
        
        idOrg = Global.DBInt(Global.GetSharedValue("bericht.idorg"));
        idOntvangerOrg = Global.DBInt(Global.GetSharedValue("bericht.idontvangerorg"));
        historyType = Global.DBInt(Global.GetSharedValue("bericht.historytype"));
        
        // Recipient lists come as shared values. They are applied to the fields only when present
        // and non-empty.
        if (Global.GetSharedValue("bericht.afzenders") != null) {
        	// At runtime only the ArrayList type of this cast is checked; a wrong element type
        	// would only show up when the elements are read.
        	afzenders = (ArrayList<Integer>) Global.GetSharedValue("bericht.afzenders");
        	
        	if (afzenders != null && afzenders.size() > 0)
        		((LookupTextView) findViewById(R.id.nieuwberichtaan)).setIds(afzenders);
        }
        
        if (Global.GetSharedValue("bericht.ontvangers") != null) {
        	ontvangers = (ArrayList<Integer>) Global.GetSharedValue("bericht.ontvangers");
        	
        	if (ontvangers != null && ontvangers.size() > 0)
        		((LookupTextView) findViewById(R.id.nieuwberichtcc)).setIds(ontvangers);
        }
        
        actieButton = (Button) findViewById(R.id.actiebutton);
		actieButton.setVisibility(View.VISIBLE);
		actieButton.setText("Verstuur");
		actieButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A lookup field counts as filled when getIds returns non-null. At least one of To
				// or CC is required, plus a non-empty subject and body. verstuurBericht checks all
				// of this again.
				boolean bAan = (((LookupTextView) findViewById(R.id.nieuwberichtaan)).getIds() != null);
				boolean bCC = (((LookupTextView) findViewById(R.id.nieuwberichtcc)).getIds() != null);
				boolean bOnderwerp = (((EditText) findViewById(R.id.nieuwberichtonderwerp)).getText().toString().length() > 0);
		        boolean bInhoud = (((EditText) findViewById(R.id.nieuwberichtinhoud)).getText().toString().length() > 0);
			
				if (!(bAan || bCC) || !bOnderwerp || !bInhoud)
					Global.showAlert(c, null, "Niet alle benodigde velden zijn ingevuld. Het bericht kan niet worden verstuurd.", "Sluiten", true);
				else
					verstuurBericht();
			}
		});
        
        toptitle.setText(Global.DBString(Global.GetSharedValue("bericht.toptitle")));
        
        historyType = Global.DBInt(Global.GetSharedValue("bericht.historytype"));
        // History types 0, 1 and 2 each choose a heading. Any other value leaves the title as it
        // was.
        if (historyType == 0) title.setText("Nieuw bericht");
        else if (historyType == 1) title.setText("Beantwoorden");
        else if (historyType == 2) title.setText("Doorsturen");
        
        // With no stored stamp, a sync always runs and setMessage later INSERTs the stamp. With a
        // stamp, one day is added first, e.g. a stamp at 09:00 gives 09:00 the next day, so
        // opening at 10:00 that day syncs and opening at 08:00 does not.
        DataTable dt = database.OpenQuery("SELECT value FROM settings WHERE name = 'lastPersonalSync'");
		if (dt.size() > 0)
		{
			Date LastSync = Global.DBDate(dt.get(0).get("value"));
			LastSync = Global.AddDaysToDate(LastSync, 1);
			
			if (LastSync.before(new Date()))
			{
				syncValueAvailable = true;
				DoSync();
			}
		}			
		else
			DoSync();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		logoBadge = (ImageView)findViewById(R.id.logoBadge);
		// The disconnected badge shows while MediusCall.IsOffline is set, otherwise the empty one.
		// It is refreshed on every start.
		logoBadge.setImageResource(Global.getImageId((MediusCall.IsOffline ? "disconnected" : "empty"), this));

		historyType = Global.DBInt(Global.GetSharedValue("bericht.historytype"));
        if (historyType == 0) title.setText("Nieuw bericht");
        else if (historyType == 1) title.setText("Beantwoorden");
        else if (historyType == 2) title.setText("Doorsturen");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Only the first back event is examined; repeats and other keys go to the base class.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
	    {    
	    	boolean bAan = (((LookupTextView) findViewById(R.id.nieuwberichtaan)).getIds() != null);
			boolean bOnderwerp = (((EditText) findViewById(R.id.nieuwberichtonderwerp)).getText().toString().length() > 0);
	        boolean bInhoud = (((EditText) findViewById(R.id.nieuwberichtinhoud)).getText().toString().length() > 0);
			
	        // If To, subject and body are all filled, back works normally. Otherwise a confirm
	        // dialog appears when anything was entered, unless subject and body still equal their
	        // non-empty prefills, compared ignoring case. CC is not counted here.
	        if (!(bAan && bOnderwerp && bInhoud))
	        {
	        	if (!(onderwerpOld.equalsIgnoreCase(onderwerp.getText().toString()) && !Global.IsNullOrEmpty(onderwerpOld) && 
	        		  inhoudOld.equalsIgnoreCase(inhoud.getText().toString()) && !Global.IsNullOrEmpty(inhoudOld)) && (bAan || bOnderwerp || bInhoud))
	        	{	 
	        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        		builder.setMessage("Niet alle benodigde velden zijn ingevuld. Het bericht wordt niet verstuurd.\n\nWeet u zeker dat u door wilt gaan?")
	        		       .setCancelable(true)
	        		       .setTitle(null)
	        		       .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	        		           public void onClick(DialogInterface dialog, int id) {
	        		        	   // "Ja" closes the screen without sending; "Nee" only dismisses
	        		        	   // the dialog.
	        		        	   dialog.dismiss();
	        		        	   finish();
	        		           }
	        		       })
	        		       .setNegativeButton("Nee", new DialogInterface.OnClickListener() {
	        		           public void onClick(DialogInterface dialog, int id) {
	        		                dialog.dismiss();
	        		           }
	        		       });
	        		AlertDialog alert = builder.create();
	        		alert.show();
	        	}
	        	else return super.onKeyDown(keyCode, event);
	        }
	        else return super.onKeyDown(keyCode, event);
	    } 
	    else return super.onKeyDown(keyCode, event);
	    // Returning true consumes the back press, so the screen stays open behind the dialog.
	    return true;
	}
	
	public void verstuurBericht()
	{
		// This local ontvangers holds the To field ids and hides the field of the same name.
		int[] ontvangers = ((LookupTextView) findViewById(R.id.nieuwberichtaan)).getIds();
		int[] cc = ((LookupTextView) findViewById(R.id.nieuwberichtcc)).getIds();
		
		String onderwerp = this.onderwerp.getText().toString();
		String inhoud = this.inhoud.getText().toString();
		
		if ((ontvangers == null && cc == null) || Global.IsNullOrEmpty(onderwerp) || Global.IsNullOrEmpty(inhoud)) {
			Global.showAlert(this, null, "Niet alle benodigde velden zijn (correct) ingevuld. Het bericht kan niet worden verstuurd.", "Sluiten", true);
		}
		else
		{
			// These are parallel lists with one entry per contact row found: its id, its type (3,
			// 4 or 1 as LoadContacts assigns), and 0 for To or 1 for CC.
			ArrayList<Integer> ALberichten = new ArrayList<Integer>();
			ArrayList<Integer> ALontvangers = new ArrayList<Integer>();
			ArrayList<Integer> ALcc = new ArrayList<Integer>();
			
			StringBuilder sbIds = new StringBuilder();
			DataTable dt = null;
			
			if (ontvangers != null)
			{
				for (int idontvanger : ontvangers) {
					// Each id is prefixed with a comma and the first character is then removed,
					// e.g. ids 12 and 40 give ",12,40", then "12,40".
					sbIds.append(String.format(",%d", idontvanger));
				}
				sbIds.deleteCharAt(0);

				// Only ids present in the memory contacts table yield rows. There is no ORDER BY,
				// so the row order is not tied to the selection order.
				dt = database.OpenQuery(String.format("SELECT id, type FROM contacts WHERE id IN (%s)", sbIds.toString()), 
					database.DefaultColumnTypeMapping, database.getMemoryDB());
				if (dt != null && dt.size() > 0)
					for (DataRow dr : dt) {
						ALberichten.add(Global.DBInt(dr.get("id")));
						ALontvangers.add(Global.DBInt(dr.get("type")));
						ALcc.add(0);
					}
			}
			
			if (cc != null)
			{
				sbIds = new StringBuilder();
				
				for (int idcc : cc) {
					sbIds.append(String.format(",%d", idcc));
				}
				sbIds.deleteCharAt(0);
				
				dt = database.OpenQuery(String.format("SELECT id, type FROM contacts WHERE id IN (%s)", sbIds.toString()), 
					database.DefaultColumnTypeMapping, database.getMemoryDB());
				if (dt != null && dt.size() > 0)
					for (DataRow dr : dt) {
						ALberichten.add(Global.DBInt(dr.get("id")));
						ALontvangers.add(Global.DBInt(dr.get("type")));
						ALcc.add(1);
					}
			}
			
			// Every message goes out without priority and with one attachment entry of 0.
			boolean prio = false;
			ArrayList<Integer> bijlagen = new ArrayList<Integer>();
			bijlagen.add(0);
			
			DataTasks.AddBericht task = new DataTasks.AddBericht(this, ALberichten, ALontvangers, ALcc, onderwerp, 
				inhoud, prio, bijlagen, this.idOrg, this.idOntvangerOrg, this.historyType);
			MediusQueue.add(this, task);
			
			// The toast and finish follow the queuing at once; nothing here checks the task's
			// outcome.
			Toast.makeText(getApplicationContext(), "Het bericht is verstuurd.", Toast.LENGTH_LONG).show();
			
			finish();
        }
	}

	private void DoSync()
	{        
		// The progress dialog stays up until setMessage sees the completion text or showError
		// runs.
		dialog = ProgressDialog.show(c, "Meta", "Contactpersonen worden ingelezen.\r\n\r\nEen ogenblik geduld a.u.b.");
		new SynchronisatieTask(true).execute(c);
	}

	/**
	 * Progress values are accepted and ignored.
	 */
	public static void setNewProgress(int progress)
	{
	}
	
	public static void setMessage(String text)
	{
		// Every message is traced. Only one containing the completion phrase stores the stamp,
		// reloads contacts and closes the dialog.
		Log.Trace(text);
		
		if (text.contains("Synchronisatie voltooid."))
		{
			// The stamp is stored in the SQL date format that Global.DBDate reads back. The spaces in
			// "name = '...'" let OpenQuery encrypt the name as the INSERT stored it.
			if (syncValueAvailable)
				database.OpenQuery(String.format("UPDATE settings SET value='%s' WHERE name = 'lastPersonalSync'", database.SQLDate(new Date())));
			else
				database.OpenQuery(String.format("INSERT INTO settings (value,name) VALUES ('%s', 'lastPersonalSync')", database.SQLDate(new Date())));
			
			// Contacts reload before the dialog closes. LoadContacts skips a filled table, so the
			// one read before the sync is emptied first.
			database.OpenQuery("DELETE FROM contacts", database.DefaultColumnTypeMapping, database.getMemoryDB());
			LoadContacts();
			dialog.dismiss();
		}
	}
	
	public static void showError(String text)
	{
		// The progress dialog is closed before the error alert appears on c.
		dialog.dismiss();
		Global.showAlert(c, "Error", text, "Ok", false);
	}

	private static void LoadContacts()
	{
		// A LIMIT 1 probe is enough, because any existing row means the table is already filled.
		DataTable dt = database.OpenQuery("SELECT * FROM contacts LIMIT 1", database.DefaultColumnTypeMapping, database.getMemoryDB());
		if (dt == null || dt.size() == 0)
		{
			// One UNION query collects the contacts, tagged by type: 3 for docent joined to
			// persoon, 4 for every leerling, and 1 for lesgroep linked through les for
			// Data.GetidPers(). Name parts are trimmed and joined with single spaces, and the
			// middle part is added only when not blank, e.g. "A.", "de", "Berg" give "A. de Berg".
			// UNION also drops duplicate rows.
			dt = database.OpenQuery(
			"SELECT d.id AS id ," +
			       "       TRIM(p.voorletters) || " +
			       "       CASE WHEN ( TRIM(p.tussenvoegsel) IS NULL OR TRIM(p.tussenvoegsel) = '' ) " +
			       "       THEN " +
			       "       ' ' " +
			       "       ELSE " +
			       "       ( ' ' || p.tussenvoegsel || ' ' ) "+
			       "       END " +
			       "       || TRIM(p.achternaam) AS naam , " +
			       "       d.code AS code , " +
			       "       3 AS type " +
			       "FROM   docent d , " +
			       "       persoon p " +
			       "WHERE  d.id = @p.id " +
			       "UNION " +
			       "SELECT idleer AS id ," +
			       "       TRIM(roepnaam) || " +
			       "       CASE WHEN ( tussenvoeg IS NULL OR " +
			       "                   TRIM(tussenvoeg) = '' ) " +
			       "       THEN " +
			       "       ' ' " +
			       "       ELSE " +
			       "       ( ' ' || TRIM(tussenvoeg) || ' ' ) " +
			       "       END " +
			       "       || TRIM(achternaam) AS naam , " +
			       "       idleer AS code , " +
			       "       4 AS type " +
			       "FROM   leerling " +
			       "UNION " +
			       "SELECT lg.id AS id , " +
			       "       lg.naam AS naam , " +
			       "       lg.groep AS code , " +
			       "       1 AS type " +
			       "FROM   les l , " +
			       "       lesgroep lg " +
			       "WHERE  l.idPers = " + Data.GetidPers() + " AND lg.id = @l.idBgrp");

			if (dt != null) {		    		
				// The table is named contacts, the in-memory table that the probe above and
				// verstuurBericht read.
				dt.TableName = "contacts";
				database.fillTable(dt);
			}
		}
	}
}
