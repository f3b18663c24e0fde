/*
 * A bottom bar view with buttons, a status text and a refresh icon that gives way to a progress
 * bar while a screen reloads. Tapping the status text or the icon marks a local refresh and starts
 * an InProgress task. The steps that task publishes run on the UI thread to show the bar, make the
 * hosting BaseWindow reload, or stop the bar. BaseWindow also calls InProgressStart and
 * InProgressStop directly. Stopping writes the last-updated time and clears the local refresh
 * flag.
 */
package nl.fenrira.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

public class BottomControl extends RelativeLayout {

	private ImageView leftBtn;
	private Button taskBtn;
	private ImageView centerPicture;
	private TextView centerText;
	private ImageView rightBtn;
	private ProgressBar pBar;
	private TextView statusText;
	private ImageView refresh;
	private LinearLayout refreshComponent;
	private final Context context;
	/**
	 * This is the most recent refresh task; doRefresh cancels it if it is still running before
	 * starting a new one.
	 */
	public InProgress task;
	/**
	 * True from a tap until setDatumBijgewerkt runs; IsRefreshing reports this flag, not
	 * refreshing.
	 */
	private boolean localExecuting = false;
	public boolean refreshing = false;

	public BottomControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.bottombar, this);
		this.context = context;

		leftBtn = (ImageView) findViewById(R.id.leftBtn);
		taskBtn = (Button) findViewById(R.id.taskBtn);
		centerPicture = (ImageView) findViewById(R.id.centerImage);
		rightBtn = (ImageView) findViewById(R.id.rightBtn);
		pBar = (ProgressBar) findViewById(R.id.waitprogress_bar);
		statusText = (TextView) findViewById(R.id.infoTxt);
		statusText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				localExecuting = true;
				Global.doMediusCallToServer = true;
				doRefresh();
			}

		});
		centerText = (TextView) findViewById(R.id.centerTxt);
		refresh = (ImageView) findViewById(R.id.refreshBtn);

		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				localExecuting = true;
				Global.doMediusCallToServer = true;
				doRefresh();
			}

		});
		refreshComponent = (LinearLayout) findViewById(R.id.refresh);
	}

	public void doRefresh() {
		// Hiding the bar first makes the new task take its start-and-reload branch rather than the
		// stop branch.
		if (pBar.getVisibility() == VISIBLE)
			pBar.setVisibility(GONE);
		try {
			if (task != null
					&& task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
			}
			task = new InProgress();
			task.execute(context);
		} catch (Exception ex) {
			Log.Error("Error " + ex.getMessage());
		}
	}

	public ImageView getLeftButton() {
		return leftBtn;
	}

	public Button getTaskButton() {
		return taskBtn;
	}

	public ImageView getCenterButton() {
		return centerPicture;
	}

	public TextView getCenterText() {
		return centerText;
	}

	public LinearLayout getRefreshComponent() {
		return refreshComponent;
	}

	public ImageView getRightButton() {
		return rightBtn;
	}

	public boolean IsRefreshing() {
		return localExecuting;
	}

	/**
	 * The context must be a BaseWindow, or the cast throws. Setting needReload makes haalData
	 * queue the loader task again, and because IsRefreshing is true, haalData does not restart the
	 * bar.
	 */
	public void doRefreshAction() {
		((BaseWindow) context).waitForData = false;
		((BaseWindow) context).needReload = true;
		((BaseWindow) context).haalData();
	}

	public void InProgressStart() {
		refreshing = true;
		refresh.setVisibility(GONE);
		pBar.setVisibility(VISIBLE);
		statusText.setText("Wordt bijgewerkt...");
	}

	public void InProgressStop() {
		refresh.setVisibility(VISIBLE);
		pBar.setVisibility(GONE);
		setDatumBijgewerkt();
		refreshing = false;
	}

	public void setDatumBijgewerkt() {
		// Offline takes priority. Otherwise, a stored modification time from today shows only the
		// time, an older one shows day and time, and no stored time shows the current time.
		if (MediusCall.IsOffline) {
			statusText.setText("Gegevens ophalen mislukt.");
		}
		else if (Global.NODATE.compareTo(Data.GetDateModified()) != 0)
		{
			Date now = new Date();
			// The day, month and year fields are compared, which tests for the same calendar day
			// in the default time zone.
			if (Data.GetDateModified().getDate() == now.getDate()
					&& Data.GetDateModified().getMonth() == now.getMonth()
					&& Data.GetDateModified().getYear() == now.getYear()) {
				statusText.setText("Bijgewerkt "
						+ MediusLocale.tijdstip
								.format(Data.GetDateModified()));
			} else {
				statusText.setText("Bijgewerkt "
						+ MediusLocale.dagtijd.format(Data.GetDateModified()));
			}
		} else
			statusText.setText("Bijgewerkt "
					+ MediusLocale.tijdstip.format(new Date()));

		// The stamp is reset so the next stop shows the current time, unless a new modification
		// time is stored first.
		Data.SetDateModified(Global.NODATE);
		this.localExecuting = false;
	}

	public class InProgress extends AsyncTask<Context, String, Void> {

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			// Steps arrive in publish order, so "Start" shows the bar before "Refresh" triggers
			// the reload.
			if (progress[0].equalsIgnoreCase("Start"))
				InProgressStart();
			else if (progress[0].equalsIgnoreCase("Refresh"))
				doRefreshAction();
			else if (progress[0].equalsIgnoreCase("Stop"))
				InProgressStop();
		}

		@Override
		protected Void doInBackground(Context... parms) {
			// Only the visibility read happens on the background thread; every view change goes
			// through publishProgress.
			if (pBar.getVisibility() != VISIBLE) {
				publishProgress("Start");
				publishProgress("Refresh");
			} else {
				publishProgress("Stop");
			}
			return null;
		}
	}
}
