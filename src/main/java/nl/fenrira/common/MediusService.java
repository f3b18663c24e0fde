package nl.fenrira.common;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;

import nl.fenrira.database.database;

/**
 * Started service that empties MediusQueue on its own HandlerThread, so tasks run off the UI
 * thread and one at a time.
 */
public class MediusService extends Service {

	public class MediusBinder extends Binder {
		MediusService getService() {
            return MediusService.this;
        }
	}
	
	private final IBinder binder = new MediusBinder();
	private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
	
    @Override
    public IBinder onBind(Intent dummy) {
        return binder;
    }
    
	@Override
	public void onCreate() {
		Data.SetServiceRunning(true);
		super.onCreate();
		
		// start een aparte thread voor het verwerken van de queue
		HandlerThread thread = new HandlerThread("MediusService", 1);
        thread.start();
        
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);		// dit zorgt ervoor dat dit thread het buiten de UI van Android draait, non-blocking dus

	}

	@Override
	public void onDestroy() {
		// Ends the worker looper.
		mServiceLooper.quit();
		Data.SetServiceRunning(false);
		// Cleanup only happens when the application itself is no longer running.
		if (Data.GetApplicationRunning() == false) {		// we sluiten de applicatie af, en we hebben geen gebruik meer nodig van deze service
			if (database.Connected()) database.Close();		// sluit de database

			// als het profiel niet meer bestaat, dan de DB voor dit profiel verwijderen
			if (Data.GetProfileExists() == false) {
				if (Global.DeleteDB(Data.GetDatabase()) == true) {		// als het gelukt is om de db te verwijderen, doe dan hetzelfde met de profiles.xml
					// The profile whose "data<dbnr>.db" name matches the current database is
					// removed. The loop breaks right after the removal, so it does not go on over
					// the changed list.
					for (HashMap<String, String> hm : Global.profiles) {
						if (String.format("data%s.db", Global.DBInt(hm.get("dbnr"))).equals(Data.GetDatabase())) {
							Global.profiles.remove(hm);
							Global.SaveProfileXML();
							Data.Clear();
							MediusCall.closeHttpClient();		// sluit de HTTP client
							Toast.makeText(getApplicationContext(), "Omdat het apparaat onbekend is wordt ook dit profiel van deze telefoon verwijderd. Je hebt een nieuwe uitnodiging nodig.", Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
			} else {		// het profiel bestaat nog
				Data.Clear();
				MediusCall.closeHttpClient();			// sluit de HTTP client
			}
			Global.AppContext = null;		// hef de AppContext op
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Ends the 15 second wait in handleMessage early, so this new message gets handled sooner.
		synchronized(mServiceHandler) {
			mServiceHandler.notify();
		}
		Message msg = mServiceHandler.obtainMessage();		// maar 1 job tegelijk, de andere blijven in de blokkerende queue staan
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_STICKY_COMPATIBILITY;
    }
    
    private final class ServiceHandler extends Handler {
    	PriorityBlockingQueue<MediusCallEntry> queue = null;
    	
        public ServiceHandler(Looper looper) {
            super(looper);
            
            queue = MediusQueue.getQueue();
        }

        @Override
        public void handleMessage(Message msg) {
            // Empties the queue completely. Cancelled entries are dropped without running.
            while (true) {
            	
            	MediusCallEntry entry = queue.poll();
            	
            	if (entry == null) break;
            	if (entry != null && entry.isCancelled == false) {
            		entry.execute();		// execute hoeft niet te returnen, dit doet hij zelf via DataTask
            	}
            }
            // Keeps the worker busy for up to 15000 ms. Entries added meanwhile trigger a notify
            // from onStart and are handled by the next message.
            synchronized(this) {		// wacht op notify van nieuwe items of na een bepaalde tijd stop
            	try {
					wait(15000);		// wacht maximaal 15 seconden
				} catch (InterruptedException e) {
				}	
            }
            // stopSelf(startId) only stops the service if no newer start came in, so a finished
            // older message never ends a fresh run.
            MediusService.this.stopSelf(msg.arg1);
        }
    }
}
