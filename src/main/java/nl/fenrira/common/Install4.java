/*
 * Shows the progress of the first data download, or of a synchronisation run when
 * Global.synchAction is set, and starts SynchronisatieTask from onCreate. The views are kept in
 * static fields so the task can drive them through static methods: a progress bar, a message line,
 * and one spinner and check icon per step. Steps advance by matching keywords in the text passed
 * to setMessage. When the screen is destroyed while error is false, the earlier wizard screens are
 * finished through their static instances.
 */
package nl.fenrira.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Het scherm tijdens het ophalen van gegevens uit de app.
 */
public class Install4 extends BaseWindow {

	/**
	 * Passed to the task and used as the context for alerts shown by showError.
	 */
	public static Context instance;	
	/**
	 * The static view fields are reassigned on every onCreate; the static setters only work once
	 * onCreate has run.
	 */
	private static ImageView ivGebruiker;
	private static ImageView ivSchoolStructuur;
	private static ImageView ivAgenda;
	private static ImageView ivLeerlingen;
	private static ImageView ivPersoneel;
	private static TextView etSchoolLicentie;
	private static TextView etLeerling;    	
    private static ProgressBar progressBar;
    private static TextView progressText;
    /**
     * Read in onDestroy: while false, Install1 to Install3 are closed as well.
     */
    public static boolean error = false;
    private static ProgressBar pbGebruiker;
    private static ProgressBar pbSchoolStructuur;	
    private static ProgressBar pbPersoneel;
    private static ProgressBar pbLeerlingen;
    private static ProgressBar pbAgenda;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		instance = this;
		title.setText("Stap 3 van 3");
		
		// Standaard layout gebruiken.
		setContentView(R.layout.install4);
		etSchoolLicentie = (TextView)findViewById(R.id.schoollicentie);
        etLeerling = (TextView)findViewById(R.id.leerling);
        progressBar = (ProgressBar)findViewById(R.id.installprogress_bar);
        progressText = (TextView)findViewById(R.id.progresstext);
        
        pbGebruiker = (ProgressBar)findViewById(R.id.pbGebruiker);
        pbSchoolStructuur = (ProgressBar)findViewById(R.id.pbSchoolStructuur);
        pbPersoneel = (ProgressBar)findViewById(R.id.pbPersoneel);
        pbLeerlingen = (ProgressBar)findViewById(R.id.pbLeerlingen);
        pbAgenda = (ProgressBar)findViewById(R.id.pbAgenda);
        
        ivGebruiker = (ImageView)findViewById(R.id.ivGebruiker);
        ivSchoolStructuur = (ImageView)findViewById(R.id.ivSchoolStructuur);
        ivPersoneel = (ImageView)findViewById(R.id.ivPersoneel);
        ivLeerlingen = (ImageView)findViewById(R.id.ivLeerlingen);
        ivAgenda = (ImageView)findViewById(R.id.ivAgenda);
        
        // In sync mode the five rows shrink to three. The first three rows get the labels
        // Leerlingen, Personeel and Agenda, and the last two rows are hidden, so pbGebruiker now
        // belongs to the Leerlingen row.
        if (Global.synchAction)
        {
        	((TextView) findViewById(R.id.gebruikertxt)).setText("Leerlingen");
            ((TextView) findViewById(R.id.schoolstructuurtxt)).setText("Personeel");
            ((TextView) findViewById(R.id.personeeltxt)).setText("Agenda");
            
            title.setText("Synchronisatie");
            
            pbLeerlingen.setVisibility(View.GONE);
            ivLeerlingen.setVisibility(View.GONE);
            pbAgenda.setVisibility(View.GONE);
            ivAgenda.setVisibility(View.GONE);
            
            findViewById(R.id.leerlingentxt).setVisibility(View.GONE);
            findViewById(R.id.agendatxt).setVisibility(View.GONE);
        }
        
        // The task gets the synchAction flag as it is at creation time.
        new SynchronisatieTask(Global.synchAction).execute(instance);
        
	}
	
	/**
	 * Herladen toolbar.
	 */
	public void onStart()
	{
		super.onStart();
		
		findViewById(R.id.logobutton).setVisibility(View.GONE);
		
		// In sync mode toptitle is left as the base class set it.
		if (Global.synchAction) return;
		toptitle.setText("Installatie");
	}
	
	/**
	 * Zet een nieuwe progress.
	 */
	public static void setNewProgress(int newprogress){
		progressBar.setProgress(newprogress);
	}
	
	/**
	 * Toon message.
	 */
	public static void setMessage(String message){
		// The message is also traced via Log.Trace. The else-if chains advance one step per
		// message, taking the first keyword found. Each step hides the previous row's spinner,
		// shows its check and shows the next row's spinner.
		progressText.setText(message);
		Log.Trace(message);
		
		
		if (Global.synchAction)
		{
			// Sync mode: "Leerlingen" completes row one and starts row two, "Personeel" moves to
			// row three, and "Synchronisatie voltooid." checks row three.
			if (message.contains("Leerlingen"))
			{
				pbGebruiker.setVisibility(View.GONE);
				ivGebruiker.setVisibility(View.VISIBLE);
				pbSchoolStructuur.setVisibility(View.VISIBLE);
			}
			else if (message.contains("Personeel"))
			{
				pbSchoolStructuur.setVisibility(View.GONE);
				ivSchoolStructuur.setVisibility(View.VISIBLE);
				pbPersoneel.setVisibility(View.VISIBLE);
			}
			else if (message.contains("Synchronisatie voltooid."))
			{
				pbPersoneel.setVisibility(View.GONE);
				ivPersoneel.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Install mode order: Profiel, Schoolstructuur, Personeel, Agenda, Leerlingen, then
			// "Apparaatinformatie opsturen". "Profiel" only shows the first spinner.
			if (message.contains("Profiel"))
			{
				pbGebruiker.setVisibility(View.VISIBLE);
			}
			else if (message.contains("Schoolstructuur"))
			{
				pbGebruiker.setVisibility(View.GONE);
				ivGebruiker.setVisibility(View.VISIBLE);
				pbSchoolStructuur.setVisibility(View.VISIBLE);
			}
			else if (message.contains("Personeel"))
			{
				pbSchoolStructuur.setVisibility(View.GONE);
				ivSchoolStructuur.setVisibility(View.VISIBLE);
				pbPersoneel.setVisibility(View.VISIBLE);
			}
			else if (message.contains("Agenda"))
			{
				pbPersoneel.setVisibility(View.GONE);
				ivPersoneel.setVisibility(View.VISIBLE);
				pbAgenda.setVisibility(View.VISIBLE);
			}
			else if (message.contains("Leerlingen"))
			{
				pbAgenda.setVisibility(View.GONE);
				ivAgenda.setVisibility(View.VISIBLE);
				pbLeerlingen.setVisibility(View.VISIBLE);
			}
			else if (message.contains("Apparaatinformatie opsturen"))
			{
				pbLeerlingen.setVisibility(View.GONE);
				ivLeerlingen.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Foutscherm tonen.	
	 */
	public static void showError(String message){
		// Uses the static instance as the dialog context, so it needs onCreate to have run.
		Global.showAlert(instance,"Error", message, "Ok", false);			
	}
	
    /**
     * Toon de volledige naam van de gebruiker.
     */
    public static void setData(){
    	etLeerling.setVisibility(View.VISIBLE);
    	etLeerling.setText(Data.GetFullName());
    }
    
    /**
     * Laat medius licentie zien.
     */
    public static void setLicentie(){
    	etSchoolLicentie.setVisibility(View.VISIBLE);
    	etSchoolLicentie.setText(Data.GetLicentie());
    }

    /**
     * Start de applicatie / ga naar standaardscherm
     */
	public void startApplication() {
		
		// The app's start screen class is looked up by the name "CreateScreen" and opened with
		// menuitemid 0 for a result.
		findViewById(R.id.waitprogress_bar).setVisibility(View.INVISIBLE);
		Intent myIntent = new Intent(this, ResourceManager.getClass("CreateScreen"));
		myIntent.putExtra("menuitemid", 0);
		startActivityForResult(myIntent, 0);
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     * 
     * Opvangen backbutton.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is not passed to super.onKeyDown, so the base class back handling
        // is skipped; repeats and other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* (non-Javadoc)
     * @see nl.fenrira.common.BaseActivity#onDestroy()
     * 
     * Sluit ook de voorgaande installatieschermen als er geen fout was.
     */
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (!error)
		{
			// Each earlier screen is finished only if its static instance was set.
			if (Install3.instance != null)
				((Activity)Install3.instance).finish();
			if (Install2.instance != null)
				((Activity)Install2.instance).finish();
			if (Install1.instance != null)
				((Activity)Install1.instance).finish();
		}
		
	}
}
