/*
 * Information screen built from label and value rows added to the inherited layout list before
 * super.onCreate runs. It shows version, revision, user, device code, license and server. When
 * Data.GetidGebr is -1, every user-bound value reads "onbekend"; the revision is always shown. The
 * back key closes the screen with a slide-down transition.
 */
package nl.fenrira.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

public class InformatieScherm extends BaseSchermSchaaf
{
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		// Each row holds three strings whose first is left empty; this first row is empty
		// throughout.
		layout.add(new String[]{"","",""});
		layout.add(new String[]{"", "Versie", Data.GetidGebr() == -1?"onbekend":String.format("%s (Android)",Data.GetMagisterSuite())});
		layout.add(new String[]{"", "Revisie", Global.getVersionFromPackageInfo()});
		layout.add(new String[]{"", "Gebruiker", Data.GetidGebr() == -1?"onbekend":String.format("%s (%s)",Data.GetFullName(),Data.GetRol())});
		layout.add(new String[]{"", "Apparaat id", Data.GetidGebr() == -1?"onbekend":Data.GetDeviceCode()});
		layout.add(new String[]{"", "Licentie", Data.GetidGebr() == -1?"onbekend":Data.GetLicentie()});
		layout.add(new String[]{"", "Server", Data.GetidGebr() == -1?"onbekend":Data.shortenMediusUrl(Data.GetMediusURL())});

		super.onCreate(savedInstanceState);
		
		
		title.setText("Informatie");
		toptitle.setText(String.format("%s",Data.GetApplicatieNaam()));
		
		icons[0].setImageResource(Global.getImageId("instellingen",this));
		
	}
	
	@Override
    public void onStart()
	{
		super.onStart();
		
		// The logo button is shown here, and the badge mirrors the offline state with the
		// "disconnected" or "empty" image.
		findViewById(R.id.logobutton).setVisibility(View.VISIBLE);
		
		logoBadge = (ImageView) findViewById(R.id.logoBadge);
		logoBadge.setImageResource(Global.getImageId(MediusCall.IsOffline ? "disconnected":"empty",this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back-key event, with a repeat count of 0, finishes the screen, and the
		// event is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
			Global.overridePendingTransition(this, R.layout.slide_top_to_bottom, R.layout.hold);
		}

		return super.onKeyDown(keyCode, event);
	}

}
