package nl.fenrira.common;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Waits in the background until the FillDataTask is done while a progress dialog shows, then
 * passes the data to the owner on the UI thread.
 */
public class ProgressLoader extends AsyncTask<Void, Void, Void> {
	ActivityInterface view = null;
	ProgressDialog pDialog = null;
	Object data = null;
	public String progressMessage = "Gegevens ophalen";
	FillDataTask task;
	
	public ProgressLoader(FillDataTask task) {		// de activity van de taak wordt gebruikt om de gegevens te tonen in onPostExecute
		// task.owner must implement ActivityInterface, otherwise this cast throws
		// ClassCastException.
		view = (ActivityInterface)task.owner;
		this.task = task;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Uses the activity's own dialog if it has one. Otherwise it shows an indeterminate dialog
		// that cannot be cancelled. Either one is dismissed in onPostExecute.
		if ((pDialog=view.getProgress()) == null) {
			pDialog = ProgressDialog.show(view.getView(), "", progressMessage, true, false);
			pDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			synchronized(task) {
				while (task.done==false) {
					// The timeout means done is checked again every 500 ms, even without a notify.
					// wait needs the monitor, hence the synchronized block.
					task.wait(500);									// wacht tot de taak klaar is, elke 500 ms opnieuw controleren
				}
			}
		} catch(InterruptedException e) {
		} catch(Exception e) {
			Log.Error(e.getMessage());
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {		// de error loggen, scherm proberen te vullen, progressdialog altijd uitzetten
			// Data is only handed over when it changed. The dialog is always dismissed.
			if (task.dataChanged()) {
				view.setData(task.data);
				view.onDataAvailable();
			}
		} catch(Exception e) {
			Log.Error(e.getMessage());
        } finally {
			if(pDialog != null){
				pDialog.dismiss();
				pDialog = null;
			}
		}
	}

	protected Object doCall() {
		// override as necessary
		return null;
	}
}
