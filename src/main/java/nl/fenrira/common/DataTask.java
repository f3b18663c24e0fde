/*
 * Contract for a cancellable data job owned by an Activity, which it runs and then reports back
 * to.
 */
package nl.fenrira.common;

import android.app.Activity;

interface DataTask
{
	Activity getOwner();
	void setOwner(Activity owner);
	
	void cancel();
	
	boolean cancelled();
	
	void execute();
	
	boolean dataChanged();
	
	void onDataAvailable();
	
	void onFinished(Exception e);
	
}
