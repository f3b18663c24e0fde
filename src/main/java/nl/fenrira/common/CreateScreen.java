/*
 * Runs the app's main menu screen, which shows up to eight menu buttons and a list of upcoming
 * agenda items. onCreate prepares global state, the local database, the school ID and the payment
 * flag, then lays out the buttons and builds the agenda adapter. onResume queues background tasks
 * once per "startup" cycle. onDataAvailable then drops finished agenda rows and refreshes the
 * list. It also schedules a timer that calls itself back on the UI thread at the next finish time.
 * A button click starts a flip animation, and onAnimationEnd opens that button's activity;
 * onActivityResult and onDestroy reset the shared state.
 */
package nl.fenrira.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import nl.fenrira.database.database;

public class CreateScreen extends BaseActivity implements Animation.AnimationListener {
	public ProgressDialog progress;
	protected boolean needReload = true;
	protected Object data = null;
	protected TBBaseAdapter<?> adapter = null;
	private ListView agendaListView = null;
	/**
	 * Index of the button currently being flipped, or -1 when none. It is static, so it is shared
	 * with any other instance of this screen.
	 */
	private static int position = -1;
	/**
	 * Shared by all instances: onDestroy cancels it and sets it to null, and onDataAvailable
	 * creates a new one when it is null.
	 */
	public static Timer timer = new Timer();
	/**
	 * Slots for imageButton1 to imageButton8, filled in onCreate; setButtonLayout assumes all
	 * eight exist.
	 */
	private BaseButton buttons[] = new BaseButton[8];
	/**
	 * Boolean die aangeeft of de betaleninfo is gewijzigd. Dan moet de layout van de hoofdmenu knoppen opnieuw opgebouwd
	 * worden.
	 */
	public static boolean betalingStateChanged = false;
	private boolean doActivity = false;
	private LinearLayout statusView = null;
	private AgendaController controller = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Install4.instance != null) {
			((Activity)Install4.instance).finish();
		}

		Global.AppContext = this;
		Global.SetSharedValue("startup",-1);
		database.InitMemoryDatabase();
		MediusCall.setLicense(Data.GetLicentie());
		Global.BerichtenCount();
		// layoutID must be set before super.onCreate; every findViewById call below depends on the
		// layout being in place after that call.
		layoutID = R.layout.hoofdmenuportrait;
		super.onCreate(savedInstanceState);

		if(controller == null) {
			controller = AgendaController.getSingleton();
		}
		statusView = (LinearLayout) findViewById(R.id.agenda_statusview);
		// If the app starts offline, the red error banner (level 1) is shown straight away.
		if(MediusCall.IsOffline) {
			setStatusView(1);
		}
		Global.GoBackCounter = -2;

		Global.SetSharedValue("eloberichtmap", -101);
		Data.SetIsExecuted(false);
		Data.SetLoaded(false);
		if (menuitem == null) menuitem = Global.root;
		
		buttons[0] = (BaseButton) findViewById(R.id.imageButton1);
		buttons[1] = (BaseButton) findViewById(R.id.imageButton2);
		buttons[2] = (BaseButton) findViewById(R.id.imageButton3);
		buttons[3] = (BaseButton) findViewById(R.id.imageButton4);
		buttons[4] = (BaseButton) findViewById(R.id.imageButton5);
		buttons[5] = (BaseButton) findViewById(R.id.imageButton6);
		buttons[6] = (BaseButton) findViewById(R.id.imageButton7);
		buttons[7] = (BaseButton) findViewById(R.id.imageButton8);

		// The school ID is read from the settings table first. Only when no row exists is it
		// fetched through MediusCall and stored, so later starts reuse the stored value.
		if(Data.GetSchoolID() == -1) { //Applyable the first time
			DataTable schoolRows = database.OpenQuery("SELECT value FROM settings WHERE name = 'schoolID'");

			if(schoolRows == null || schoolRows.size() == 0) {
				int schoolID = MediusCall.GetSchoolID();
				String query = "INSERT INTO settings (name, value) VALUES ('schoolID','"+schoolID+"')";
				database.OpenQuery(query);
				Data.SetSchoolID(schoolID);
			} else {
				Data.SetSchoolID(Global.DBInt(schoolRows.get(0).get("value")));
			}
		}
		
		DataTable licTable = database.OpenQuery("SELECT licentietoken FROM gebruiker");
		if(licTable != null && licTable.size() > 0) {
			// A row counts as unpaid when its token is empty, or when it neither equals the app's
			// payment token (case ignored) nor starts with the common token prefix.
			if(Global.IsNullOrEmpty(Global.DBString(licTable.get(0).get("licentietoken")))
					|| !(
								Global.DBString(licTable.get(0).get("licentietoken")).equalsIgnoreCase(Global.getBetalingToken(Data.GetAppName()))
								|| Global.DBString(licTable.get(0).get("licentietoken")).startsWith(Global.getFirstPartBetalingToken())
									)) {
				Data.SetBetaald(false);
			} else {
				Data.SetBetaald(true);
			}
		}
		Data.SetBetaald(true);
		// setButtonLayout reads Data.GetBetaald, so it must run after the flag is set.
		setButtonLayout();

		agendaListView = (ListView) findViewById(R.id.agendalist);
		try {
			// The adapter class is looked up by name and built through its Context constructor.
			// Any reflection failure leaves adapter null, and onDataAvailable then skips the list
			// refresh.
			Class<?> type = ResourceManager.getClass("AgendaAdapter");
			adapter = (TBBaseAdapter<?>) (type.getConstructor(new Class[] { Context.class }).newInstance(new Object[] { this }));
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}
		agendaListView.setAdapter(adapter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void doCheck() {
		// Timer tasks run on a background thread, so view updates are handed to the UI thread
		// here.
		runOnUiThread(new Runnable() {
			public void run() {
				onDataAvailable();
			}
		});
	}

	@Override
	public void setData(Object data) {
		// Only a DataTable is accepted and it is stored as a clone; any other type leaves data
		// unchanged.
		if(data instanceof DataTable) {
			this.data = ((DataTable)data).clone();
		}
	}

	public void reloadAuthorisation() {
		if(MaestroRechten.canRead("MetaAgenda")) {
			title.setText("Komende (les)uren");
			agendaListView.setVisibility(View.VISIBLE);
		} else {
			title.setText("Meta");
			agendaListView.setVisibility(View.GONE);
			findViewById(R.id.agenda_messagetv).setVisibility(View.GONE);
		}

		// Each submenu's visibility and read-only state follow the current rights, and the buttons
		// are then laid out again to match.
		for(int i = 0; i < menuitem.Subitems.size(); i++) {
			MenuItem mensub = menuitem.Subitems.get(i);

			mensub.Visible = MaestroRechten.canRead(mensub.Rights);
			mensub.ReadOnly = MaestroRechten.readOnly(mensub.Rights);

		}

		setButtonLayout();
	}

	/**
	 * Fills the buttons in order, with cnt as the next subitem index still to place. Items 6 and 7
	 * are always placed, and item 0 is placed whenever it is visible; all other items need both
	 * Visible and a paid state. Example: with five subitems where item 2 is hidden, buttons 0 to 3
	 * get items 0, 1, 3 and 4. Button 4 then finds cnt 5, not below 5, so cnt becomes 6 and the
	 * button is cleared.
	 */
	private void setButtonLayout() {
		int cnt = 0;
		for (int i = 0; i < buttons.length; i++) {
			if(cnt < menuitem.Subitems.size()) {

				for (int j = cnt; j < menuitem.Subitems.size(); j++) {
					if (j != 6 && j != 7 && !(j == 0 && menuitem.Subitems.get(0).Visible) && (!menuitem.Subitems.get(j).Visible || !Data.GetBetaald())) {
						// Skipping the last subitem moves cnt to the end, so the following buttons
						// take the else branch.
						if (j == (menuitem.Subitems.size() - 1)) cnt = menuitem.Subitems.size();
						continue;
					}
					buttons[i].setMenuItem(menuitem.Subitems.get(j));
					// The tag holds the button index; onClick reads it back as position.
					buttons[i].setTag(i);
					buttons[i].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// If another flip has not finished, that button is restored before
							// this one starts.
							if (position != -1) {
								buttons[position].post(new SwapViews(buttons[position]));
							}
							Global.isClicked = true;
							position = Global.DBInt(v.getTag());
							applyRotation(0, 90);
						}
					});
					cnt = j + 1;
					break;
				}
			} else {
				cnt++;
			}
			if (cnt > menuitem.Subitems.size()) {
				buttons[i].Clear();
			}
		}
	}

	public void gotoActivity(MenuItem item) {
		// Setting the base class's doActivity keeps onPause from resetting "startup" while a child
		// activity is open.
		super.doActivity = true;
		if (item != null) {
			Intent intent = null;
			// A menu with MenuID 5 opens its first subitem instead of itself.
			if (item.MenuID == 5) {
				intent = item.Subitems.get(0).getIntent(this);
			} else {
				intent = item.getIntent(this);
			}
			if (intent != null) startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onStart() {
		// GoBackCounter is not reset while a profile deletion is pending.
		if(!Data.GetDeleteProfile()) Global.GoBackCounter = -2;
		super.onStart();
		findViewById(R.id.logobutton).setVisibility(View.GONE);
		findViewById(R.id.logobutton).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//Do nothing
			}
		});
		if(MaestroRechten.canRead("MetaAgenda")) {
			title.setText("Komende (les)uren");
		} else {
			title.setText("Meta");
		}
		// When the controller already holds roster data, its dagrooster is shown at once, without
		// waiting for the agenda task.
		controller.setDate(new Date());
		if(controller.roosterdata.size() != 0) {
			data = controller.dagrooster.clone();
			onDataAvailable();
		}
	}

	@Override
	protected void onPause() {
		// Only when leaving without opening a child activity is "startup" set to -1, so the next
		// onResume reloads everything.
		if(!super.doActivity) {
			Global.SetSharedValue("startup",-1);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A value of -1 means a fresh cycle. The session, message, device and agenda tasks are
		// queued once, and setting the value to 1 stops repeat queuing on later resumes.
		if(Global.DBInt(Global.GetSharedValue("startup")) == -1) { //Prevent multiple builds
			DataTasks.CloseSession task = new DataTasks.CloseSession(null);
			MediusQueue.add(this, task);
			MediusCall.CheckMessagesTask(this);
			DataTasks.UpdateDeviceInfo devicetask = new DataTasks.UpdateDeviceInfo(null);
			devicetask.setOwner(this);
			MediusQueue.add(this, devicetask);
			Global.SetSharedValue("Dag",new Date());
			DataTasks.EigenAgendaCreateScreen agendaTask = new DataTasks.EigenAgendaCreateScreen(null);
			setStatusView(2);
			agendaTask.setOwner(this);
			MediusQueue.add(this, agendaTask);
			Global.SetSharedValue("startup",1);
		}

		// Payment changes made elsewhere set this static flag, and the buttons are rebuilt once
		// before the flag is cleared.
		if (betalingStateChanged) {
			betalingStateChanged = false;
			setButtonLayout();
		}
		super.onResume();
	}

	@Override
	public void onDataAvailable() {
		// Global.onlineChanged holds the last offline state that was seen, so the badge and the
		// toast change only when connectivity flips.
		if(Global.onlineChanged != MediusCall.IsOffline) { //We need to display the logo in the offline mode
				logoBadge = (ImageView)findViewById(R.id.logoBadge);
				logoBadge.setImageResource(Global.getImageId(MediusCall.IsOffline ? "disconnected" : "empty", this));
				Global.onlineChanged = MediusCall.IsOffline;
				Toast.makeText(this, (MediusCall.IsOffline ? "De verbinding is verbroken." : "De verbinding is hersteld."), Toast.LENGTH_LONG).show();
		}

		// Each message is shown once and then cleared, which turns the banner red.
		if(!Global.IsNullOrEmpty(MediusCall.error)) {
			Global.showAlert(this, "Error", MediusCall.error, "Ok", false);
			MediusCall.error = null;
			setStatusView(1);
		}

		if(!Global.IsNullOrEmpty(MediusCall.foutmelding)) {
			Global.showAlert(this, "Error", MediusCall.foutmelding, "Ok", false);
			MediusCall.foutmelding = null;
			setStatusView(1);
		}
		Date nextCheck = null;
		if (adapter != null && MaestroRechten.canRead("MetaAgenda")) {
			if(MediusCall.IsOffline) {
				setStatusView(1);
			} else {
				hideStatusView();
			}
			if(data != null && data instanceof DataTable) {
				// The loop walks backwards so that remove(i) does not shift rows not yet visited.
				// Rows whose dfinish has passed are dropped, and nextCheck tracks the earliest
				// remaining dfinish. Example: at 10:00, with rows ending at 9:30, 11:00 and 10:45,
				// the 9:30 row is removed and nextCheck becomes 10:45.
				for (int i = ((DataTable)data).size()-1; i >= 0; i--) {
					if (((DataTable)data).get(i).containsKey("dfinish") && Global.DBDate(((DataTable)data).get(i).get("dfinish"))!=null && ((Date)((DataTable)data).get(i).get("dfinish")).before(new Date())){
						((DataTable)data).remove(i);
					} else if (((DataTable)data).get(i).containsKey("dfinish") && (nextCheck == null || (Global.DBDate(((DataTable)data).get(i).get("dfinish"))!=null && ((Date)((DataTable)data).get(i).get("dfinish")).before(nextCheck)))){
						nextCheck = (Date)((DataTable)data).get(i).get("dfinish");
					}
				}
				adapter.table = controller.ReloadAgendaItems((DataTable) data);
			}
			adapter.notifyDataSetChanged();
		}

		if(MaestroRechten.canRead("MetaAgenda")) {
			if(MediusCall.IsOffline) {
				setStatusView(1);
			} else {
				hideStatusView();
			}
			// With rows left and a future nextCheck, a timer task is scheduled for that moment. It
			// calls doCheck, so the list drops the item once it finishes. Otherwise the empty-list
			// message is shown instead.
			if (data != null && ((DataTable)data).size() > 0 && nextCheck!=null && nextCheck.after(new Date())) {
				findViewById(R.id.agendalist).setVisibility(View.VISIBLE);
				findViewById(R.id.agenda_messagetv).setVisibility(View.GONE);
				if (timer == null) timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						doCheck();
					}
				}, nextCheck);
			} else {
				findViewById(R.id.agendalist).setVisibility(View.GONE);
				findViewById(R.id.agenda_messagetv).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// onActivityResult runs before onResume, so setting "startup" to 1 here keeps a return
		// from a child activity from queuing the startup tasks again.
		Global.SetSharedValue("startup",1);
		super.onActivityResult(requestCode, resultCode, data);
		AgendaController.getSingleton().groeplessen.clear();
		Data.SetIsExecuted(false);
		Data.SetLoaded(false);
		Global.SetSharedValue("eloberichtmap", -101);
		super.doActivity = false;
		// The first submenu's label is set back to "Agenda" after every child activity.
		menuitem.Subitems.get(0).Name = "Agenda";
	}

	// Handle when the Back button is pressed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press is counted; auto-repeat events are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// If we attempt to return-
			Global.GoBackCounter = -1;
		}
		// Forward event to superclass (since we've taken care of it)
		return super.onKeyDown(keyCode, event);
	}
	
	private void applyRotation(float start, float end) {
		// The flip turns around the button's centre. fillAfter keeps the final 90-degree state
		// until SwapViews runs, and the listener leads to onAnimationEnd.
		final float centerX = buttons[position].getWidth() / 2.0f;
		final float centerY = buttons[position].getHeight() / 2.0f;
		final Flip3DAnimation rotation = new Flip3DAnimation(start, end, centerX, centerY);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(this);
		buttons[position].startAnimation(rotation);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		buttons[position].post(new SwapViews(buttons[position]));
		gotoActivity(buttons[position].getMenuItem());
		// Resetting position to -1 stops the next click from swapping this button again.
		position = -1;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	protected void onDestroy() {
		Data.SetDeleteProfile(false);
		Global.SetSharedValue("startup",-1);
		Global.GoBackCounter = -2;
		Data.SetProfilePosition(-1);
		// Cancelling and setting the static timer to null ensures no pending check fires on a
		// destroyed screen; the next instance creates a new timer.
		if (timer != null) {
			try {
				timer.cancel();
				timer = null;
			} catch (Exception e) {
				//Do nothing
			}
		}
		Global.root = null;
		Data.SetApplicationRunning(false);
		// When the profile no longer exists, its database file is deleted along with the matching
		// "data<dbnr>.db" entry in the profiles list. The break right after remove ends the loop
		// before it iterates the changed list.
		if(!Data.GetServiceRunning()) { //As long as the background tasks are running, do no clean up
			if(database.Connected()) database.Close();
			if(!Data.GetProfileExists()) {
				if(Global.DeleteDB(Data.GetDatabase())) {
					for(HashMap<String, String> profile : Global.profiles) {
						if(String.format("data%s.db", Global.DBInt(profile.get("dbnr"))).equals(Data.GetDatabase())) {
							Global.profiles.remove(profile);
							Global.SaveProfileXML();
							Data.Clear();
							MediusCall.closeHttpClient();
							Toast.makeText(getApplicationContext(), "Omdat het apparaat onbekend is wordt ook dit profiel van deze telefoon verwijderd. Je hebt een nieuwe uitnodiging nodig.", Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
			} else {
				Data.Clear();
				MediusCall.closeHttpClient();
			}
			Global.AppContext = null;
		}
		super.onDestroy();
	}

	/**
	 * Level 1 shows a red error with no progress bar, and level 2 a light-blue loading state with
	 * the progress bar. Any other level only makes the banner visible with its current text and
	 * colours.
	 */
	private void setStatusView(int level) {
		TextView errorView = (TextView) statusView.findViewById(R.id.agenda_errorview);
		ProgressBar progress = (ProgressBar) statusView.findViewById(R.id.agenda_statusprogress);

		//Set the messages and theme colour, dependant on the error level
		switch(level) {
		case 1: //Set the view for when an error occured
			if(progress != null) progress.setVisibility(View.GONE);
			statusView.setBackgroundColor(Color.rgb(178, 34, 34)); //#b22222
			errorView.setTextColor(Color.WHITE);
			errorView.setText("De gegevens konden niet worden opgehaald.");
			break;
		case 2: //Set the view for loading
			statusView.setBackgroundColor(Color.rgb(113, 205, 255)); //#71CDFF
			errorView.setTextColor(Color.BLACK);
			errorView.setText("De gegevens worden geladen.");
			break;
		}

		//Turn it all on, if something is on
		statusView.setVisibility(View.VISIBLE);
		if(errorView != null) errorView.setVisibility(View.VISIBLE);
		if(progress != null && level == 2) progress.setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike setStatusView, this assumes both child views exist.
	 */
	private void hideStatusView() {
		TextView errorView = (TextView) statusView.findViewById(R.id.agenda_errorview);
		ProgressBar progress = (ProgressBar) statusView.findViewById(R.id.agenda_statusprogress);

		errorView.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);

		statusView.setVisibility(View.GONE);
	}
}
