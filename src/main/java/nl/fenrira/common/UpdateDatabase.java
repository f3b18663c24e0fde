/*
 * An AsyncTask that walks every table listed in sqlite_master, reads all its rows and passes each
 * table to database.AddTable. It reports progress as text messages that drive a progress dialog on
 * the UI thread. "Start" creates the dialog, "progress;N" moves the bar, and "Voltooid" clears the
 * update flag, notifies the delegate and closes the dialog. Later messages assume the dialog from
 * "Start" exists, and any exception in this handling is caught and only traced.
 */
package nl.fenrira.common;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import nl.fenrira.database.database;

public class UpdateDatabase extends AsyncTask<SQLiteDatabase, String, Void>
{
  private ProgressDialog pDialog = null;
  private DoDatabaseUpdate delegate = null;

  public UpdateDatabase(DoDatabaseUpdate newDelegate)
  {
  	delegate = newDelegate;
  }
  
  @Override
  protected void onProgressUpdate(String... values)
  {
  	try
  	{
	  	super.onProgressUpdate(values);
	  	if (values.length > 0)
	  	{
		  	if (values[0].equalsIgnoreCase("Start"))
		  	{
			  	pDialog = new ProgressDialog(Global.AppContext);
			  	pDialog.setMessage("Update databasestructuur...");
			  	pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			  	pDialog.setCanceledOnTouchOutside(false);
			  	pDialog.setCancelable(false);
			  	pDialog.show();
		  	}
		  	else if (values[0].startsWith("progress;"))
		  	{
		  		// The number after the first semicolon is the percentage, so "progress;50" sets
		  		// 50.
		  		pDialog.setProgress(Global.DBInt(values[0].substring(values[0].indexOf(';') + 1)));
		  	}
		  	else if (values[0].equalsIgnoreCase("Voltooid"))
		  	{
		  		// Cleared only after a completed run, then the delegate is told. The dialog closes
		  		// last, so a dialog that is gone keeps neither from happening.
		  		database.mustUpdateDatabase = false;
		  		
		  		if (delegate != null)
		  			delegate.finished();
		  		pDialog.cancel();
		  		pDialog.dismiss();
		  	}
	  	}
  	}
  	catch (Exception ex)
  	{
  		Log.Trace("Error");
  	}
  }

	@Override
	protected Void doInBackground(SQLiteDatabase... params)
	{
		SQLiteDatabase sqlDatabase = params[0];
  	this.publishProgress("Start");
  	// "Voltooid" is still published when this query returns no tables.
  	DataTable tables = database.OpenQuery("SELECT name FROM sqlite_master WHERE type='table'", database.DefaultColumnTypeMapping, sqlDatabase);
  	if ((tables != null) && (tables.size() > 0))
  	{
  		double pcnt = 100.0/tables.size();
  		double done = 0;
  		for (DataRow row: tables)
  		{
  	  	DataTable table = database.OpenQuery("select * from " + Global.DBString(row.get("name")), database.DefaultColumnTypeMapping, sqlDatabase);
  	  	if (table != null)
  	  	{
  	  		// The name is set on the result before AddTable is called.
  	  		table.TableName = Global.DBString(row.get("name"));
  	  		database.AddTable(table, true, sqlDatabase);
  	  	}

  	  	done += pcnt;
  	  	int total = (int)Math.floor(done);
  	  	// With three tables the steps are 33, 66 and then about 99.99, which floors to 99;
  	  	// rounding down would otherwise leave the bar short, so it is snapped to 100.
  	  	if (total >= 99)
  	  		total = 100;
  	  	this.publishProgress("progress;" + total);
  		}
  	}

  	this.publishProgress("Voltooid");

  	return null;
  }

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
    // The reference is dropped without dismissing the dialog.
    pDialog = null;
	}
}
