/*
 * On an alarm broadcast, takes a wake lock through NotificationService and then starts that
 * service.
 */
package nl.fenrira.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) { 
		// Wakelock vasthouden en de NotificationService starten
		NotificationService.acquireLock(context);
		context.startService(new Intent(context, NotificationService.class));
	}
}
