/*
 * Creates or edits a planning appointment from the HashMap passed as the intent's "row" extra. The
 * subject, message and start/finish times are filled from that row, or a new item gets defaults.
 * The two time pickers change the dStart and dFinish fields in place and keep start no later than
 * finish. Saving builds an add or edit task, runs it through a ProgressLoader and queues it with
 * MediusQueue. setData stores any returned table and closes the screen; deleting, and leaving with
 * unsaved changes, each ask for confirmation first.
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
import android.widget.FrameLayout;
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

public class AgendaPlanningsAfspraakActivity extends BaseActivity implements ActivityInterface 
{
	/**
	 * Holds this activity. The listeners use it and cast it to Activity for the tasks, the queue
	 * and finish.
	 */
	private Context context;
	private Button actieButton;
	protected ImageView logoBadge;
	private ProgressDialog progress;
	/**
	 * The latest save loader, kept so that onPause can cancel it while it is still running.
	 */
	private ProgressLoader loader = null;
	/**
	 * Once an add task exists, a new item goes into no save branch, so repeated taps on Opslaan
	 * never queue a second add.
	 */
	private DataTasks.AgendaItemToevoegen nieuweAfspraak = null;
	/**
	 * Once an edit task exists, the edit branch is skipped, so a second tap cannot queue a
	 * duplicate edit.
	 */
	private DataTasks.AgendaItemBewerken bewerkAfspraak = null;
	private Button btnVerwijderen;
	/**
	 * -1 marks a new item. This choice picks the save branch, shows or hides the delete button and
	 * picks the result code in setData.
	 */
	private int idAgendaItem = -1;
	/**
	 * Falls back to 6 when the row has no idagendalessoort; it is only passed on to the edit task.
	 */
	private int idAgendaLessoort = -1;
	private Date dStart;
	private Date dFinish;
	/**
	 * Never null after onCreate; it is empty when the extra is missing. The change checks in save
	 * and back read from it.
	 */
	private DataRow dRow;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		layoutID = R.layout.nieuweplanningsafspraak;
		super.onCreate(savedInstanceState);
		
		context = this;
		
		// A missing extra leaves hMap null, so every field below takes its default.
		HashMap<String, Object> hMap = (HashMap<String, Object>) this.getIntent().getSerializableExtra("row");
		dRow = new DataRow();
		
		if (hMap != null) {
			dRow.putAll(hMap);
		}
		
		// --- idagendaitem --- //
		idAgendaItem = dRow.containsKey("idagendaitem") ? Global.DBInt(dRow.get("idagendaitem")) : -1;
		
		// --- idagendalessoort --- //
		idAgendaLessoort = dRow.containsKey("idagendalessoort") ? Global.DBInt(dRow.get("idagendalessoort")) : 6;
		
		// --- date --- //
		final Date dag = dRow.containsKey("dStart") ? (Date) ((Date) dRow.get("dStart")).clone() : new Date();
		
		// --- Nu (-dag) plus 30 minuten. --- //
		final Calendar cal = Calendar.getInstance();
		// Read before the 30 minutes are added, because cal.add changes the calendar that getTime
		// reads.
		final Date now = cal.getTime();
		cal.add(Calendar.MINUTE,+30);
		final Date halfHourLater = cal.getTime();
		
		// A new item takes its day from the row's dStart (or today) and its clock time from now,
		// ending 30 minutes later. For example, now 14:10 gives 14:10–14:40 on that day. Only the
		// clock fields of halfHourLater are used, so at 23:45 the finish is 00:15 on the same day. An
		// existing item gets clones of its dates, so the time pickers never change the row that
		// the change checks compare against.
		dStart = (idAgendaItem == -1) ? new Date(dag.getYear(), dag.getMonth(), dag.getDate(), now.getHours(), now.getMinutes(), 0) : (Date)((Date) dRow.get("dStart")).clone();
		dFinish = (idAgendaItem == -1) ? new Date(dag.getYear(), dag.getMonth(), dag.getDate(), halfHourLater.getHours(), halfHourLater.getMinutes(), 0) : (Date) ((Date) dRow.get("dFinish")).clone();

		TextView starttijd = (TextView) findViewById(R.id.starttijd);
		starttijd.setClickable(true);
		starttijd.setText(MediusLocale.tijdstip.format(dStart));
		starttijd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens at dStart's current hour and minute in 24-hour mode; the chosen time goes
				// to setStartTijd.
				new TimePickerDialog(AgendaPlanningsAfspraakActivity.this, setStartTijd, dStart.getHours(), dStart.getMinutes(), true).show();
			}					
		});
		
		TextView eindtijd = (TextView) findViewById(R.id.eindtijd);
		eindtijd.setClickable(true);
		eindtijd.setText(MediusLocale.tijdstip.format(dFinish));
		eindtijd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new TimePickerDialog(AgendaPlanningsAfspraakActivity.this, setEindTijd, dFinish.getHours(), dFinish.getMinutes(), true).show();
			}					
		});
		
		// --- omschrijving --//
		EditText omschrijving = (EditText) findViewById(R.id.omschrijving);
		// A row without omschrijving gives an empty field, which save then rejects.
		omschrijving.setText(dRow.containsKey("omschrijving") ? Global.DBString(dRow.get("omschrijving")) : "");
		// Together with showSoftInput at the end of onCreate, this puts the cursor and keyboard on
		// the subject.
		omschrijving.requestFocus();
		
		// --- bericht --- // 
		EditText bericht = (EditText)findViewById(R.id.bericht);
		bericht.setText(dRow.containsKey("bericht") ? Global.DBString(dRow.get("bericht")) : "");
		
		// --- toevoegen/wijzigen button --- //
		actieButton = (Button)findViewById(R.id.actiebutton);
		actieButton.setVisibility(View.VISIBLE);
		actieButton.setText("Opslaan");
	    actieButton.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View v)
			{
	        	// The fields are read at tap time, so the values saved are the ones on screen, not
	        	// the ones in dRow.
	        	String onderwerp = ((EditText)findViewById(R.id.omschrijving)).getText().toString();
	        	String bericht = ((EditText)findViewById(R.id.bericht)).getText().toString();

				// --- Error melden --- // 
				if (Global.IsNullOrEmpty(onderwerp)) {
					// An empty subject only shows the alert; no task is created and the screen
					// stays open.
					Global.showAlert(context, "Waarschuwing", "Er is geen onderwerp ingevuld.", "Sluiten", false);
				}
				else if (nieuweAfspraak == null && idAgendaItem == -1) {
					// --- maak afspraak nieuw aan --- //
					nieuweAfspraak = new DataTasks.AgendaItemToevoegen((Activity) AgendaPlanningsAfspraakActivity.this.context).PlanningsAfspraak(onderwerp, bericht, dStart, dFinish);  
						
					// The same task object is run through the loader and also added to
					// MediusQueue.
					loader = new ProgressLoader(nieuweAfspraak);
					loader.progressMessage = "De afspraak wordt aangemaakt.";
    				loader.execute();
    				
    				MediusQueue.add((Activity)context, nieuweAfspraak);
				}	
				else if (bewerkAfspraak == null && idAgendaItem != -1 && dRow != null
						&& (!Global.DBString(dRow.get("omschrijving")).equals(onderwerp) || !Global.DBString(dRow.get("bericht")).equals(bericht)
						|| ((Date)dRow.get("dStart")).compareTo(dStart) != 0 || ((Date)dRow.get("dFinish")).compareTo(dFinish) != 0)) {
					// --- Bewerken bestaand agenda item --- //
					bewerkAfspraak = new DataTasks.AgendaItemBewerken((Activity) AgendaPlanningsAfspraakActivity.this.context, idAgendaItem, idAgendaLessoort, onderwerp, bericht, dStart, dFinish, false);
					
					// This branch is reached only when the subject, message, start or finish
					// differs from the row. Tapping Opslaan on an unchanged item starts nothing
					// and leaves the screen open.
					loader = new ProgressLoader(bewerkAfspraak);
					loader.progressMessage = "De afspraak wordt aangepast.";
    				loader.execute();
    				
    				MediusQueue.add((Activity)context, bewerkAfspraak);
				}
			}	// onCLick 
		} 	);
	    
	    btnVerwijderen = (Button)findViewById(R.id.btnPlanningVerwijderen);
	    // Only an existing item can be deleted.
	    btnVerwijderen.setVisibility(idAgendaItem != -1 ? View.VISIBLE : View.GONE);
		btnVerwijderen.setText("Verwijderen");
		btnVerwijderen.setOnClickListener(new View.OnClickListener()
		{
	        public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The dialog is not cancelable, so only Ja or Nee closes it.
				builder.setMessage("Weet je zeker dat je deze afspraak wilt verwijderen?")
				       .setCancelable(false)
				       .setTitle("Waarschuwing")
				       .setPositiveButton("Ja", new DialogInterface.OnClickListener()
				       {
				           public void onClick(DialogInterface dialog, int id) 
				           {
				                dialog.dismiss();
				                // Unlike save, delete calls MediusCall directly. It then closes
				                // with CLOSE_EXTRA_ACTIVITY, the same code setData uses for an
				                // edited item.
				                MediusCall.agendaitemVerwijderen(idAgendaItem, false);
								((Activity)context).setResult(Global.CLOSE_EXTRA_ACTIVITY);
								((Activity)context).finish();
				           }
				       })
				       .setNegativeButton("Nee", new DialogInterface.OnClickListener() 
				       {
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								
							}
				       });
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	    
	    InputMethodManager inm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);			    
	    inm.showSoftInput((EditText)findViewById(R.id.omschrijving), 0);
	}	

	/************************************************************************
	 * Events
	 ************************************************************************/
	
	private final TimePickerDialog.OnTimeSetListener setStartTijd = new TimePickerDialog.OnTimeSetListener()
	{
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			 dStart.setHours(hourOfDay);
			 dStart.setMinutes(minute);
			 ((TextView) findViewById(R.id.starttijd)).setText(MediusLocale.tijdstip.format(dStart));

			 // Only the clock fields are compared. If the new start is later than the finish, the
			 // finish becomes start plus 30 minutes: start 10:15 against finish 10:00 gives 10:45.
			 // Calendar.add rolls the date, so a start of 23:50 gives a finish of 00:20 on the
			 // next day.
			 if (dStart.getHours() > dFinish.getHours() || ((dStart.getHours() == dFinish.getHours()) && (dStart.getMinutes() > dFinish.getMinutes()))) {
				final Calendar cal = Calendar.getInstance();
				cal.setTime(dStart);
				cal.add(Calendar.MINUTE,+30);
				dFinish.setTime(cal.getTimeInMillis());
			 }
			 ((TextView) findViewById(R.id.eindtijd)).setText(MediusLocale.tijdstip.format(dFinish));
		}
	};
	
	private final TimePickerDialog.OnTimeSetListener setEindTijd = new TimePickerDialog.OnTimeSetListener()
	{
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			 dFinish.setHours(hourOfDay);
			 dFinish.setMinutes(minute);
			 ((TextView) findViewById(R.id.eindtijd)).setText(MediusLocale.tijdstip.format(dFinish));
			 
			 // This mirrors setStartTijd. A finish earlier than the start pulls the start to
			 // finish minus 30 minutes: a finish of 9:00 against a start of 9:30 gives 8:30. A
			 // finish of 00:10 moves the start to 23:40 on the previous day.
			 if (dFinish.getHours() < dStart.getHours() || ((dFinish.getHours() == dStart.getHours()) && (dFinish.getMinutes() < dStart.getMinutes()))) {
				final Calendar cal = Calendar.getInstance();
				cal.setTime(dFinish);
				cal.add(Calendar.MINUTE,-30);
				dStart.setTime(cal.getTimeInMillis());
			 }
			 ((TextView) findViewById(R.id.starttijd)).setText(MediusLocale.tijdstip.format(dStart));
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
  	{
    	// Only the first back event is checked; auto-repeated presses fall through to the default
    	// handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
    	{
    		String onderwerp = ((EditText)findViewById(R.id.omschrijving)).getText().toString();
        	String bericht = ((EditText)findViewById(R.id.bericht)).getText().toString();
        	        	
        	// Warns only when the subject or message is non-empty and one of the four values
        	// differs from the row. Otherwise back closes the screen as usual.
        	if ( (!Global.IsNullOrEmpty(onderwerp) || !Global.IsNullOrEmpty(bericht)) && dRow != null &&
        			(!Global.DBString(dRow.get("omschrijving")).equals(onderwerp) 
				|| !Global.DBString(dRow.get("bericht")).equals(bericht)
				|| ((Date)dRow.get("dStart")).compareTo(dStart) != 0 
				|| ((Date)dRow.get("dFinish")).compareTo(dFinish) != 0))
        	{
        		new AlertDialog.Builder(context)
			 		.setMessage("Deze afspraak wordt niet opgeslagen, eventuele wijzigingen zullen verloren gaan.")
			 		.setTitle("Waarschuwing")
			 		.setCancelable(true)
			 		.setNegativeButton("Annuleren", new DialogInterface.OnClickListener()
			 		{
			 			public void onClick(DialogInterface dialog, int whichButton)
			 				{
			 					dialog.dismiss();
			 				}
			 		})
			 		.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			 		{
			 			public void onClick(DialogInterface dialog, int whichButton)
			 			{
			 				dialog.dismiss();
			 				AgendaPlanningsAfspraakActivity.this.finish();
			 			}
			 		})
			 	.create().show();
        		// de dialoog beslist of de activity sluit
        		return true;
        	}
    	}
    	
    	// Other keys, repeats and unchanged screens get the base class behaviour.
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (progress != null && progress.isShowing()) 
			progress.cancel();

		// A running loader is cancelled with interruption when the screen pauses. Any exception
		// from the status check or the cancel is ignored.
		if (loader != null) 
		{
			try 
			{
				if (loader.getStatus() == AsyncTask.Status.RUNNING) {
					loader.cancel(true);
				}
			}
			catch (Exception ex) { }
		}
	}
	
	public ProgressDialog getProgress() {
		return progress;
	}

	/**
	 * The badge and toast change only when the offline flag differs from the shared
	 * Global.onlineChanged. Storing the new state there means each switch is announced once, not
	 * on every data callback.
	 */
	public void onDataAvailable() 
	{
		// --- status indicator --- //
		if (Global.onlineChanged != MediusCall.IsOffline)
		{
			logoBadge = (ImageView) findViewById(R.id.logoBadge);
			logoBadge.setImageResource(Global.getImageId(MediusCall.IsOffline ? "disconnected" : "empty", this));
	
			Global.onlineChanged = MediusCall.IsOffline;
			Toast.makeText(this, MediusCall.IsOffline ? "De verbinding is verbroken." : "De verbinding is hersteld.", Toast.LENGTH_LONG).show();
		}
		
		if (!Global.IsNullOrEmpty(MediusCall.error))
		{
			Global.showAlert(this, "Error", MediusCall.error, "Ok", false);
			// Cleared after showing, so the same error is not shown again on the next callback.
			MediusCall.error = null;
		}
	}

	public void setData(Object data)
	{
		// A returned DataTable is handed to database.AddTable with false; any other result is
		// ignored.
		if (data != null && data instanceof DataTable)
			database.AddTable((DataTable) data, false);

		// A new item closes with RESULT_OK and an edited one with CLOSE_EXTRA_ACTIVITY. The second
		// test is always true when it is reached.
		if (idAgendaItem == -1) setResult(Activity.RESULT_OK);
		else if (idAgendaItem != -1) setResult(Global.CLOSE_EXTRA_ACTIVITY);
		
		finish();
	}
	
	/**
	 * Returns the activity itself as the Context.
	 */
	public Context getView() {
		return this;
	}
	/************************************************************************
	*	START
	*************************************************************************/
	public void onStart()
	{
		// Runs on every start, so the top title always shows dStart's day in the customdag format.
		super.onStart();
		
		((TextView) findViewById(R.id.title)).setText("Planningsafspraak");
		((TextView) findViewById(R.id.toptitle)).setText( MediusLocale.customdag.format(dStart) );
		
		FrameLayout leftToken = (FrameLayout) findViewById(R.id.icon);
		
		// The icon frame must have at least four children. Only the first one is shown, with the
		// agenda image.
		ImageView[] icons = new ImageView[4];
		for (int i = 0; i < 4; i++)
			icons[i] = (ImageView)leftToken.getChildAt(i);
		icons[0].setImageResource(Global.getImageId("agenda", this));
		icons[0].setVisibility(View.VISIBLE);
		
		icons[1].setVisibility(View.GONE);
		icons[2].setVisibility(View.GONE);
		icons[3].setVisibility(View.GONE);
		leftToken.setVisibility(View.VISIBLE);
		// Tapping the icon finishes directly, without the unsaved-changes check that onKeyDown
		// makes.
		leftToken.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// The badge is set from the current offline flag on each start. onDataAvailable updates it
		// only when that flag changes.
		logoBadge = (ImageView) findViewById(R.id.logoBadge);
		logoBadge.setImageResource(Global.getImageId(MediusCall.IsOffline ? "disconnected" : "empty", this));
	}	
}
