/*
 * Contract for a screen that takes loaded data, learns when it is ready, and exposes its progress
 * dialog and context.
 */
package nl.fenrira.common;

import android.app.ProgressDialog;
import android.content.Context;

public interface ActivityInterface {
	public void setData(Object data);
	public void onDataAvailable();
	public ProgressDialog getProgress();
	public Context getView();
}
