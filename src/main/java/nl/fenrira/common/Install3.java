/*
 * Runs the login step of the install wizard, taking a username and password and, if the server
 * asks for one, a verification token. Process saves the entered values into fields and starts an
 * InProgress task. Its doInBackground picks the login path and sends string commands through
 * publishProgress. onProgressUpdate maps those commands to the UI methods on the main thread. On
 * success Install4 is opened. Touching any input field or pressing the button first cancels a
 * running task and hides the status and error views, so only the latest attempt can move on.
 */
package nl.fenrira.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Scherm waar gebruikersnaam, wachtwoord en token ingevoerd worden.
 */
public class Install3 extends BaseWindow {

	/**
	 * Shows a checked or error icon after an attempt; cancelTask and InProgressStart hide it
	 * again.
	 */
	private ImageView statusImage;
	/**
	 * Copy of the username taken in Process for the background task to read; unlike the password
	 * it is not trimmed.
	 */
	private String gebrNaam = "";
	private String wachtwoordStr = "";
	private EditText etGebrNaam;
	private EditText etWachtwoordStr;
	private EditText etToken;
	private CheckBox cbPassword;
	private ProgressBar pBar;
	private Button volgende;
	/**
	 * Static reference set in onCreate; the task gets it as its argument and uses it as the Intent
	 * context, and Install4.onDestroy finishes this screen through it.
	 */
	public static Context instance;
	/**
	 * The most recent login task; cancelTask and Process only cancel it while its status is
	 * RUNNING.
	 */
	private InProgress task;
	
    @Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install3);	
		// Must be set before any Process call, because Process passes instance to execute and the
		// task builds its Intent from it.
		Install3.instance = this;
				
		title.setText("Stap 2 van 3");
		pBar = (ProgressBar) findViewById(R.id.waitprogress_bar);
		statusImage = (ImageView) findViewById(R.id.statusimage);
		
		TextView tv = (TextView)findViewById(R.id.mediustv);
		tv.setText(Data.GetLicentie());
		
    	etGebrNaam = (EditText) findViewById(R.id.synchronisatie_gebruikersnaam);
		etGebrNaam.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns true only when a running task was just cancelled, which consumes this
				// touch; otherwise false lets the field handle the touch as usual.
				return cancelTask();
			}
		});
		etGebrNaam.requestFocus();
    	
		etWachtwoordStr = (EditText) findViewById(R.id.synchronisatie_wachtwoord);
		etWachtwoordStr.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return cancelTask();
			}
		});
		etWachtwoordStr.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action starts a login only when both fields have text;
				// returning false otherwise leaves the default action in place.
				if (actionId == EditorInfo.IME_ACTION_DONE && etGebrNaam.getText().length() > 0 && etWachtwoordStr.getText().length() > 0){
					Process();
					return true;
				}
				return false;
			}
		});
		etWachtwoordStr.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Runs on every key event in the password field and toggles the button on its
				// current length; returning false lets the field still process the key.
				if (((EditText)v).getText().length() > 0)
					volgende.setEnabled(true);
				else
					volgende.setEnabled(false);
				return false;
			}
		});
		
		etToken = (EditText) findViewById(R.id.synchronisatie_token);
		etToken.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return cancelTask();
			}
		});
		
		cbPassword = (CheckBox)findViewById(R.id.cbPassword);
		cbPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked switches to a visible-password input type, unchecked masks the text
				// again.
				if (isChecked)
		        	etWachtwoordStr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		        else
		        	etWachtwoordStr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				
			}
		});
				
		volgende = (Button)this.findViewById(R.id.actiebutton);
		volgende.setText("Volgende");	
		volgende.setVisibility(View.VISIBLE);		
		// The button starts enabled even before a password is typed; the empty-field checks in
		// doInBackground cover that case.
		volgende.setEnabled(true);									

		volgende.setOnClickListener(new View.OnClickListener() {

			/**
			 * onClick of button
			 */
			public void onClick(View v) {
				// cancelTask also clears the error container and status icon before Process starts
				// a fresh task.
				cancelTask();
				Process();		
			}			
		});

		InputMethodManager inm = (InputMethodManager)this.getSystemService(Service.INPUT_METHOD_SERVICE);
		inm.showSoftInput(findViewById(R.id.synchronisatie_gebruikersnaam), 0);		
	}
    
    /**
     * taak annuleren
     */
    private boolean cancelTask(){
    	// resetten van alles op het scherm
		findViewById(R.id.container2).setVisibility(View.GONE);
		// cancel(true) interrupts the worker thread, which ends the two-second sleep in
		// doInBackground early.
		statusImage.setVisibility(View.GONE);
		pBar.setVisibility(View.GONE);
    	if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
    		return task.cancel(true);
    	else
    		return false;
    }
	
	/**
	 * Herladen toolbar.
	 */
	public void onStart(){
		super.onStart();		
		findViewById(R.id.logobutton).setVisibility(View.GONE);
		toptitle.setText("Installatie");		
	}
    
    /**
     * Process.
     */
    public void Process(){
    	// An older task that is still running is cancelled here; its isCancelled checks then keep
    	// it from opening Install4 or showing results.
    	if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
    		task.cancel(true);
    	
    	gebrNaam = etGebrNaam.getText().toString();
    	// The password is trimmed, so one made only of spaces becomes empty and is reported as
    	// missing.
    	wachtwoordStr = etWachtwoordStr.getText().toString().trim();
    	task = new InProgress();
    	task.execute(instance);  		
    }
    
    /**
     * Progressdialog tonen en diverse informatie verbergen.
     */
    public void InProgressStart(){   
    	statusImage.setVisibility(View.GONE);
    	// Disables the button so no second attempt starts while this one runs; only the field that
    	// has focus gets its keyboard hidden.
    	pBar.setVisibility(View.VISIBLE);
		volgende.setEnabled(false);
		InputMethodManager inm = (InputMethodManager)this.getSystemService(Service.INPUT_METHOD_SERVICE);
		if(etGebrNaam.hasFocus()) {
			inm.hideSoftInputFromWindow(findViewById(R.id.synchronisatie_gebruikersnaam).getWindowToken(), 0);
		}
		else if(etWachtwoordStr.hasFocus()) {
			inm.hideSoftInputFromWindow(findViewById(R.id.synchronisatie_wachtwoord).getWindowToken(), 0);
		}
		else if(etToken.hasFocus()) {
			inm.hideSoftInputFromWindow(findViewById(R.id.synchronisatie_token).getWindowToken(), 0);
		}
    }
    
    /**
     * Progressdialog stoppen.
     */
    public void InProgressStop(){
    	// Re-enables the button but leaves pBar alone; the spinner is hidden by showStatusImage or
    	// cancelTask.
    	volgende.setEnabled(true);
    }
    
    /**
     * Er gaat wat mis, laat met een popup een alert zien.
     * @param foutMelding
     */
    public void showAlert(String foutMelding){
    	// Verbergen van soft toetsenbord
		InputMethodManager inm = (InputMethodManager)this.getSystemService(Service.INPUT_METHOD_SERVICE);

		if(etGebrNaam.hasFocus()) {
			inm.hideSoftInputFromWindow(findViewById(R.id.synchronisatie_gebruikersnaam).getWindowToken(), 0);
		}
		else if(etWachtwoordStr.hasFocus()) {
			inm.hideSoftInputFromWindow(findViewById(R.id.synchronisatie_wachtwoord).getWindowToken(), 0);
		}
		else if(etToken.hasFocus()) {
			inm.hideSoftInputFromWindow(findViewById(R.id.synchronisatie_token).getWindowToken(), 0);
		}
        
		// The error container stays visible until cancelTask hides it on the next touch or button
		// press.
		findViewById(R.id.container2).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.container2).findViewById(R.id.message)).setText(foutMelding);
		((ImageView)findViewById(R.id.container2).findViewById(R.id.foutstatusimage)).setImageResource(Global.getImageId("error", instance));    	
    }
    
    /**
     * Toon inlogtoken.
     */
    public void showToken(){
    	// Making this container visible is also what makes the next doInBackground run take the
    	// token path.
    	RelativeLayout token = (RelativeLayout)findViewById(R.id.container);
		token.setVisibility(View.VISIBLE);
		EditText etToken = (EditText)token.findViewById(R.id.synchronisatie_token);
		etToken.requestFocus();
		InputMethodManager inm = (InputMethodManager)this.getSystemService(Service.INPUT_METHOD_SERVICE);
		inm.showSoftInput(findViewById(R.id.synchronisatie_token), 0);
    }
    
    /**
     * Laat statusimage zien.
     * @param success
     */
    public void showStatusImage(String success){    	
    	pBar.setVisibility(View.GONE); 
    	statusImage.setVisibility(View.VISIBLE);
    	// Any value other than "success", ignoring case, such as "no_success", gives the error
    	// icon.
    	String image = "error";
    	if(success.equalsIgnoreCase("success"))
    		image = "checked";
    	statusImage.setImageResource(Global.getImageId(image, instance));    	
    }
    
    /**
     * Inloggen bij medius d.m.v. gebruikersnaam en wachtwoord op achtergrond.
     */
    public class InProgress extends AsyncTask<Context, String, Void> {
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread. values[0] is the command and is matched ignoring case, so
			// "showAlert" and "ShowAlert" both reach showAlert. ShowAlert and ShowStatusImage also
			// need values[1]. Unknown commands do nothing.
			super.onProgressUpdate(values);
			
			if (values[0].equalsIgnoreCase("Start"))
				InProgressStart();
			else if (values[0].equalsIgnoreCase("ShowToken"))
				showToken();
			else if (values[0].equalsIgnoreCase("ShowAlert"))
				showAlert(values[1]);
			else if (values[0].equalsIgnoreCase("ShowStatusImage"))
				showStatusImage(values[1]);
			else if (values[0].equalsIgnoreCase("Stop"))
				InProgressStop();
			
		}

		/**
		 * Example: the first attempt fails with LoggedInState 5, so the token field appears. The
		 * next Process call sees that container visible and sends the token through ChallengeLogin
		 * instead of calling Login again.
		 */
		@Override
		protected Void doInBackground(Context... params) {    	
	    	// Start and Stop are only published inside this branch, so the empty-field alerts
	    	// below leave the button enabled. If both fields are empty, only the username alert is
	    	// shown.
	    	if (!Global.IsNullOrEmpty(gebrNaam) && !Global.IsNullOrEmpty(wachtwoordStr)){			
	    		publishProgress("Start");
	    		// Login proberen met token
	    		if (findViewById(R.id.container).getVisibility() == View.VISIBLE){
	    			if (Global.IsNullOrEmpty(etToken.getText().toString())){
	        			publishProgress("showAlert", "Er is geen geldige token ingevuld.");
	        		}
	    			// Login proberen
	    			else if (MediusCall.ChallengeLogin(((EditText) findViewById(R.id.synchronisatie_token)).getText().toString())){	    				
	    				// Als de taak annuleren is, DAN niet uitvoeren
	    				if (!isCancelled())
	    					startActivity(new Intent(Install3.instance, Install4.class));
	    			}
	    			// Gegevens controleren
	    			else{
	    				if (!isCancelled()){
	    					publishProgress("ShowStatusImage", "no_success");
			    			// The server's result text is passed through Global.DBString; if that
			    			// gives nothing, a fixed message is shown.
			    			String foutmelding = Global.DBString(MediusCall.Resultstr());    			
			    			publishProgress("ShowAlert", Global.IsNullOrEmpty(foutmelding) ? "Toegang geweigerd." : foutmelding);    					
	    				}
	    			}
	    		}
	    		// Login proberen met gebruikersnaam en wachtwoord
		    	else {    			
					// The username and password path; it is used while the token container is
					// still hidden.
					if (MediusCall.Login(gebrNaam, wachtwoordStr)){
						// Als de taak annuleren is, DAN niet uitvoeren
						if (!isCancelled()){
							publishProgress("ShowStatusImage", "success");	    	    			
							try {
								// Gives the checked icon two seconds on screen. If cancel(true)
								// interrupts the sleep, the exception is swallowed and the
								// isCancelled check below blocks navigation.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}				
							// na 2 sec volgende scherm tonen, tenzij de taak intussen is geannuleerd
							if (!isCancelled())
								startActivity(new Intent(Install3.instance, Install4.class));
						}
					}
	    			// Als laatste state 5 is (wachten op verificatietoken) DAN token onderaan het scherm tonen
	    			else if (MediusCall.LoggedInState() == 5) {
	    				// Als de taak annuleren is, DAN niet uitvoeren
	    				if (!isCancelled()){
		    				// State 5 counts as accepted credentials, so the success icon shows
		    				// along with the token field. The task still ends with Stop, which
		    				// re-enables the button for sending the token.
		    				publishProgress("ShowStatusImage", "success");
		        			publishProgress("ShowToken");
	    				}
	    			}
	    			// Gegevens controleren
	    			else {
	    				// Als de taak annuleren is, DAN niet uitvoeren
	    				if (!isCancelled()){
	    					publishProgress("ShowStatusImage", "no_success");
			    			String foutmelding = Global.DBString(MediusCall.Resultstr());		    			
			    			publishProgress("ShowAlert", Global.IsNullOrEmpty(foutmelding) ? "Er is geen geldige gebruikersnaam of wachtwoord ingevuld." : foutmelding);    					
	    				}
					}
		    	}
		    	// Published on every path that published Start, including after Install4 was
		    	// started.
		    	publishProgress("Stop");
			}
	    	else if (Global.IsNullOrEmpty(gebrNaam)){
	    		publishProgress("ShowAlert", "Er is geen geldige gebruikersnaam ingevuld.");
	    	}
	    	else if (Global.IsNullOrEmpty(wachtwoordStr)){
	    		publishProgress("ShowAlert", "Er is geen geldig wachtwoord ingevuld.");
	    	}
			return null;
		}
    }
    
	/* (non-Javadoc)
	 * @see nl.fenrira.common.BaseWindow#onPause()
	 */
	@Override
    protected void onPause() {
    	// Sets the shared Global.isClicked flag before BaseWindow's own pause handling.
    	Global.isClicked = true;
        super.onPause();
    }
	
	/* (non-Javadoc)
	 * @see nl.fenrira.common.BaseWindow#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
}
