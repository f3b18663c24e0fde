/*
 * Lets the user create, edit or delete a personal appointment. onCreate reads an optional "row"
 * map from the intent: an idagendaitem in it marks an existing item, and its absence (id -1) marks
 * a new one. The start and end times live in dStart and dFinish, which the two time-picker
 * listeners change and keep in order, while the text fields hold the subject and message. Saving
 * builds a DataTasks add or edit task, runs it through a ProgressLoader and adds it to
 * MediusQueue; setData, when handed the outcome, stores any returned DataTable, sets the result
 * code and closes the screen. The back key warns before discarding changes, and onPause cancels a
 * running loader.
 */
package nl.fenrira.meta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import nl.fenrira.common.ActivityInterface;
import nl.fenrira.common.BaseActivity;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.DataTasks;
import nl.fenrira.common.Global;
import nl.fenrira.common.MediusCall;
import nl.fenrira.common.MediusLocale;
import nl.fenrira.common.MediusQueue;
import nl.fenrira.common.ProgressLoader;
import nl.fenrira.database.database;

public class AgendaPersoonlijkeAfspraakActivity extends  BaseActivity implements ActivityInterface {

    private Context context;
    protected ImageView logoBadge;
    private ProgressDialog progress;
    private ProgressLoader loader = null;
    /**
     * Stays null until the first save of a new appointment; once it is set, further taps on the
     * save button no longer start another add task.
     */
    private DataTasks.AgendaItemToevoegen nieuweAfspraak = null;
    /**
     * Same guard for edits: it is set on the first save that detects a change, so a repeated tap
     * does not queue a second edit task.
     */
    private DataTasks.AgendaItemBewerken bewerkAfspraak = null;
    /**
     * Mutable start and end times that the time pickers change in place; for an existing item they
     * are clones, so the originals in dRow stay available for change detection.
     */
    private Date dStart;
    private Date dFinish;
    /**
     * Copy of the intent's "row" map; it is empty when no row was passed, and then every
     * containsKey lookup below falls back to its default.
     */
    private DataRow dRow;
    /**
     * -1 means a new appointment; any other value is the id of the item being edited or deleted.
     */
    private int idAgendaItem = -1;
    private int idAgendaLessoort = -1;
    private Button actieButton;
    private Button btnVerwijderen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The inherited layoutID is assigned before super.onCreate runs, so any use the base class
    	// makes of it during creation sees this layout.
    	layoutID = R.layout.nieuwepersoonlijkeafspraak;

        super.onCreate(savedInstanceState);
        context = this;

        @SuppressWarnings("unchecked")
        HashMap<String,Object> hMap = (HashMap<String,Object>)getIntent().getSerializableExtra("row");

        dRow = new DataRow();
        if (hMap != null){
            dRow.putAll(hMap);
        }

        idAgendaItem = dRow.containsKey("idagendaitem") ? Global.DBInt(dRow.get("idagendaitem")) : -1;
        // Falls back to 6 when the row has no idagendalessoort; the value is only passed on to the
        // edit task.
        idAgendaLessoort = dRow.containsKey("idagendalessoort") ? Global.DBInt(dRow.get("idagendalessoort")) : 6 ;
        Date dag;
        if (dRow.containsKey("dStart")){
            // Cloned so that later changes to the local date cannot reach the Date object stored
            // in dRow.
            dag = (Date) ((Date) dRow.get("dStart")).clone();
        }
        else{
            dag = new Date();
        }

        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        cal.add(Calendar.MINUTE, 30);
        Date halfHourLater = cal.getTime();

        // For a new item the day comes from dag and the clock time from now, with seconds zeroed;
        // a current time of 10:10:42 gives a start of 10:10:00 and an end of 10:40:00 on that day.
        // The deprecated Date constructor takes years since 1900, which matches what getYear
        // returns.
        dStart = idAgendaItem == -1 ? new Date(dag.getYear(), dag.getMonth(), dag.getDate(), now.getHours(), now.getMinutes(), 0) : (Date) ((Date)dRow.get("dStart")).clone();
        dFinish = idAgendaItem == -1 ? new Date(dag.getYear(), dag.getMonth(), dag.getDate(), halfHourLater.getHours(), halfHourLater.getMinutes(), 0) : (Date) ((Date)dRow.get("dFinish")).clone();

        TextView starttijd = (TextView) findViewById(R.id.starttijd);
        starttijd.setClickable(true);
        starttijd.setText(MediusLocale.tijdstip.format(dStart));
        starttijd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens on the current start time in 24-hour mode and reports the choice back
				// through setStartTijd.
				TimePickerDialog tp = new TimePickerDialog(AgendaPersoonlijkeAfspraakActivity.this, setStartTijd, dStart.getHours(), dStart.getMinutes(), true);
				tp.show();
			}
        	
        });
        
        TextView eindtijd = (TextView) findViewById(R.id.eindtijd);
        eindtijd.setClickable(true);
        eindtijd.setText(MediusLocale.tijdstip.format(dFinish));
        eindtijd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens on the current end time and reports back through setEindTijd.
				TimePickerDialog tp = new TimePickerDialog(AgendaPersoonlijkeAfspraakActivity.this, setEindTijd, dFinish.getHours(), dFinish.getMinutes(), true);
				tp.show();
			}
        	
        });
        
        EditText omschrijving = (EditText) findViewById(R.id.omschrijving);
        omschrijving.setText(dRow.containsKey("omschrijving") ? Global.DBString(dRow.get("omschrijving")) : "");
        // Focus goes to the subject field, and the keyboard request at the end of onCreate targets
        // the same field.
        omschrijving.requestFocus();
        
        EditText bericht = (EditText) findViewById(R.id.bericht);
        bericht.setText(dRow.containsKey("bericht") ? Global.DBString(dRow.get("bericht")) : "");

        
        actieButton = (Button) findViewById(R.id.actiebutton);
        actieButton.setVisibility(View.VISIBLE);
        actieButton.setText("Opslaan");
        actieButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
                String onderwerp = ((EditText) findViewById(R.id.omschrijving)).getText().toString();
                String bericht =  ((EditText) findViewById(R.id.bericht)).getText().toString();
                // The subject is required; the message may be empty.
                if (Global.IsNullOrEmpty(onderwerp)){
                	Global.showAlert(context,"Waarschuwing","Er is geen onderwerp ingevuld.","Sluiten",false);
                }
                else{
                	if (nieuweAfspraak == null && idAgendaItem == -1){
                		nieuweAfspraak = new DataTasks.AgendaItemToevoegen((Activity) context).PersoonlijkeAfspraak(onderwerp, bericht, dStart, dFinish);
                        loader = new ProgressLoader(nieuweAfspraak);
                        loader.progressMessage = "De afspraak wordt aangemaakt.";
                        loader.execute(new Void[0]);
                        // The same task object is both executed by the loader and added to
                        // MediusQueue.
                        MediusQueue.add((Activity) context,nieuweAfspraak);
                	}
                	else if (bewerkAfspraak == null && idAgendaItem != -1){
                		// An edit task is only created if the subject, message, start or end
                		// differs from the values passed in; when nothing changed, the tap does
                		// nothing and the screen stays open.
                		if (dRow != null){
                			// verander iets?
                			if (!Global.DBString(dRow.get("omschrijving")).equals(onderwerp) || !Global.DBString(dRow.get("bericht")).equals(bericht) || ((Date) dRow.get("dStart")).compareTo(dStart) != 0 || ((Date) dRow.get("dFinish")).compareTo(dFinish) != 0){                			  
                				bewerkAfspraak = new DataTasks.AgendaItemBewerken((Activity) context, idAgendaItem, idAgendaLessoort, onderwerp, bericht, dStart, dFinish, false);
                				loader = new ProgressLoader(bewerkAfspraak);
                				loader.progressMessage = "De afspraak wordt aangepast.";
                				loader.execute(new Void[0]);
                				MediusQueue.add((Activity) context,bewerkAfspraak);
                			}
                			
                		}
                	}
                		
                }
			}
        	
        });
        
		btnVerwijderen = (Button) findViewById(R.id.btnPersoonlijkVerwijderen);
		// Delete is only offered for an existing item.
		btnVerwijderen.setVisibility(idAgendaItem != -1 ? View.VISIBLE : View.GONE);
		btnVerwijderen.setText("Verwijderen");
		btnVerwijderen.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Weet je zeker dat je deze afspraak wilt verwijderen?")
				     .setCancelable(false)
				     .setTitle("Waarschuwing")
				     .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				        	dialog.dismiss();
				        	// Removal is requested directly through MediusCall with the item id
				        	// and false, and the screen closes with CLOSE_EXTRA_ACTIVITY without
				        	// waiting for any outcome.
				        	MediusCall.agendaitemVerwijderen(idAgendaItem, false);
				        	((Activity) context).setResult(Global.CLOSE_EXTRA_ACTIVITY);
				        	((Activity) context).finish();				        	
				        }
				     }).setNegativeButton("Nee", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
			
		});
		
        InputMethodManager inm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inm.showSoftInput((EditText) findViewById(R.id.omschrijving), 0);
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is handled; key repeats pass straight to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            String onderwerp = ((EditText) findViewById(R.id.omschrijving)).getText().toString();
            String bericht =  ((EditText) findViewById(R.id.bericht)).getText().toString();
            
            // The warning is only considered when at least one text field has content; with both
            // fields empty, back goes through unchanged.
            if (!Global.IsNullOrEmpty(onderwerp) || !Global.IsNullOrEmpty(bericht)){
            	if (dRow != null){
        			// verander iets?
        			if (!Global.DBString(dRow.get("omschrijving")).equals(onderwerp) || !Global.DBString(dRow.get("bericht")).equals(bericht) || ((Date) dRow.get("dStart")).compareTo(dStart) != 0 || ((Date) dRow.get("dFinish")).compareTo(dFinish) != 0){
						// Uses the same four-field comparison as the save button, so an unchanged
						// item closes without a prompt.
						new AlertDialog.Builder(context)
						.setMessage("Deze afspraak wordt niet opgeslagen, eventuele wijzigingen zullen verloren gaan.")
						.setTitle("Waarschuwing")
						.setCancelable(true)
						.setNegativeButton("Annuleren",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											@SuppressWarnings("unused") int whichButton) {
										dialog.dismiss();
									}
								})
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													@SuppressWarnings("unused") int whichButton) {
												dialog.dismiss();
												// Ok closes the activity directly, without setting a
												// result.
												finish();
											}
								}).create().show();
						// wait for the user's choice instead of closing right away
						return true;
            		}
            	}
            }
        }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		if (progress != null && progress.isShowing()){
			progress.cancel();
        }
		// A loader still running when the activity pauses is cancelled with interruption allowed;
		// any exception from the status check or the cancel is swallowed so that pausing
		// continues.
		if (loader != null){
			try{
				if (loader.getStatus() ==AsyncTask.Status.RUNNING){
					loader.cancel(true);
				}
			}
			catch(Exception e){}
		}			
	}
	
	@Override
    public ProgressDialog getProgress(){
		return progress;
	}
	
	@Override
	public void onDataAvailable(){
		// Global.onlineChanged holds the last connection state that was shown; the badge and toast
		// only update when MediusCall.IsOffline differs from it, and storing the new value
		// afterwards keeps the toast from repeating on every call.
		if (Global.onlineChanged != MediusCall.IsOffline){
            logoBadge = (ImageView) findViewById(R.id.logoBadge);
            logoBadge.setImageResource(Global.getImageId(MediusCall.IsOffline ? "disconnected" : "empty", this));
			Global.onlineChanged = MediusCall.IsOffline;
			Toast.makeText(this,MediusCall.IsOffline ? "De verbinding is verbroken." : "De verbinding is hersteld.", Toast.LENGTH_LONG).show();
		}		
		// A pending MediusCall.error is shown once and then cleared, so the same message does not
		// appear again on the next call.
		if (!Global.IsNullOrEmpty(MediusCall.error)){
			Global.showAlert(this, "Error", MediusCall.error, "Ok", false);
			MediusCall.error = null;
		}
	}
	
	@Override
	public void setData(Object data){
	    // Only a DataTable is stored in the database; the result code and finish happen for any
	    // data, including null.
	    if (data != null && data instanceof DataTable){
	    	database.AddTable((DataTable) data, false);
	    }
	    // New items close with RESULT_OK and edited ones with CLOSE_EXTRA_ACTIVITY, the same code
	    // the delete path uses.
	    if (idAgendaItem == -1){
	    	setResult(RESULT_OK);
	    }
	    else if (idAgendaItem != -1){
	    	setResult(Global.CLOSE_EXTRA_ACTIVITY);
	    }
	    finish();
	}

	@Override
	public Context getView() {
		return this;
	}
	
    @Override
    public void onStart(){
    	super.onStart();
    	title.setText("Persoonlijke afspraak");
    	// The top title shows the day of dStart, formatted with MediusLocale.customdag.
    	toptitle.setText(MediusLocale.customdag.format(dStart));
    }

    /**
     * Sets the chosen hour and minute on dStart, then moves dFinish to 30 minutes after the new
     * start if the end now falls earlier in the day; an end of 13:30 and a new start of 14:00
     * gives an end of 14:30. Only the clock parts are compared, not the dates, and an equal start
     * and end is left as is.
     */
    private final TimePickerDialog.OnTimeSetListener setStartTijd = new TimePickerDialog.OnTimeSetListener(){
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			dStart.setHours(hourOfDay);
			dStart.setMinutes(minute);
			((TextView) findViewById(R.id.starttijd)).setText(MediusLocale.tijdstip.format(dStart));
			if (dStart.getHours() > dFinish.getHours() || (dStart.getHours() == dFinish.getHours() && dStart.getMinutes() > dFinish.getMinutes())){
				Calendar c = Calendar.getInstance();
				c.setTime(dStart);
				c.add(Calendar.MINUTE, 30);
				dFinish.setTime(c.getTimeInMillis());
			}
			((TextView) findViewById(R.id.eindtijd)).setText(MediusLocale.tijdstip.format(dFinish));
		}
    };

    /**
     * Mirror of setStartTijd: if the new end falls earlier in the day than the start, dStart moves
     * to 30 minutes before it; a start of 10:00 and a new end of 09:15 gives a start of 08:45.
     */
    private final TimePickerDialog.OnTimeSetListener setEindTijd = new TimePickerDialog.OnTimeSetListener(){

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			dFinish.setHours(hourOfDay);
			dFinish.setMinutes(minute);
			((TextView) findViewById(R.id.eindtijd)).setText(MediusLocale.tijdstip.format(dFinish));
			if (dFinish.getHours() < dStart.getHours() || (dFinish.getHours() == dStart.getHours() && dFinish.getMinutes() < dStart.getMinutes())){
				Calendar c = Calendar.getInstance();
				c.setTime(dFinish);
				c.add(Calendar.MINUTE, -30);
				dStart.setTime(c.getTimeInMillis());
			}
			((TextView) findViewById(R.id.starttijd)).setText(MediusLocale.tijdstip.format(dStart));
		}
    }; 
    
}
