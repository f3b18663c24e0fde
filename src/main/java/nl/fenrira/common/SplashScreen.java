/*
 * Shows a full-screen, untitled splash layout while application data is loaded in the background,
 * and records itself as the global context. When Ready is handed the user table, the activity
 * opens the Install1 screen if that table is null or empty. Otherwise it opens the CreateScreen
 * screen with menu item id 0. It then finishes itself.
 */
package nl.fenrira.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class SplashScreen extends Activity implements Splash
{
	private DataTable gebruiker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features are requested before any content is set, so this runs before
		// setContentView and super.onCreate.
		setBackground();

    // UpdateDatabase builds its progress dialog on Global.AppContext, so this assignment must come
    // first.
    Global.AppContext = this;

    super.onCreate(savedInstanceState);

    try
    {
      new LoadApplicationData(this).execute();
    }
    catch( IllegalStateException is)
    {
    }
  }

  private void start()
  {
  	try
  	{
	    // A null table and an empty table are treated alike: both lead to the install flow.
	    if ((gebruiker == null) || (gebruiker.size() == 0))
	    {
	    	Intent intent = new Intent(this, ResourceManager.getClass("Install1"));
	  		startActivity(intent);
	    }
	    else
	    {
		    Intent intent = new Intent(this, ResourceManager.getClass("CreateScreen"));
		    intent.putExtra("menuitemid", 0);
		    startActivityForResult(intent, 0);
	    }
  	}
  	catch (Exception ex)
  	{
  		Log.Error("Could not start:" + ex.getMessage());
  	}
  	
  	// Reached after either branch and after a caught failure, so the splash closes in every case.
  	finish();
  }

  public void setBackground()
  {
  	requestWindowFeature(Window.FEATURE_NO_TITLE);
  	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  	setContentView(R.layout.splashscreen);
  }

	public void Ready(DataTable result)
	{
		gebruiker = result;
		start();
	}

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key press is reported as unhandled and never reaches the base Activity handling.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      return false;
    }

    return super.onKeyDown(keyCode, event);
  }
}
