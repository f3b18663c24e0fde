package nl.fenrira.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import nl.fenrira.database.database;

/**
 * Kijkt op de achtergrond (gestart door AlarmReceiver) of er ongelezen berichten in het postvak IN
 * staan en meldt dat met een notificatie. Buiten de nachturen; de server en licentie komen uit
 * medius.blob en storage.blob (Global.savePollServiceData).
 */
public class NotificationService extends Service {

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "berichten";
	private static PowerManager.WakeLock lock = null;

	/**
	 * Wakelock vasthouden tot de service klaar is.
	 */
	public static synchronized void acquireLock(Context context) {
		if (lock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "meta:NotificationService");
			lock.setReferenceCounted(false);
		}
		lock.acquire(5 * 60 * 1000L);
	}

	private static synchronized void releaseLock() {
		if (lock != null && lock.isHeld())
			lock.release();
	}

	/**
	 * Zet het herhalende alarm naar AlarmReceiver volgens de instellingen, of haalt het weg als de
	 * service uit staat. loadSettings: eerst pollSettings.ini inlezen (false: de waarden in Global
	 * zijn net gezet).
	 */
	public static void reloadSettings(Context context, boolean loadSettings) {
		if (loadSettings)
			Global.loadPollSettings();

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
		am.cancel(pi);

		if (Global.pollServiceState) {
			long interval = Global.getSleepTime() * 60 * 1000L;
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (Global.IsNullOrEmpty(Data.GetAppFolder()))
						Data.InitializeApp(getApplicationContext());
					Global.loadPollSettings();
					if (!isNacht(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))
						controleerBerichten();
				}
				catch (Exception e) {
					Log.Error(e.getMessage());
				}
				finally {
					releaseLock();
					stopSelf(startId);
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * Nachturen van getNightBegin tot getNightEnd, bijvoorbeeld 22 tot 7.
	 */
	private static boolean isNacht(int uur) {
		int begin = Global.getNightBegin();
		int eind = Global.getNightEnd();
		if (begin <= eind)
			return uur >= begin && uur < eind;
		return uur >= begin || uur < eind;
	}

	private void controleerBerichten() {
		if (Global.IsNullOrEmpty(Data.GetMediusURL()))
			Data.SetMediusURL(leesBlob("medius.blob", "DeMediusUrlVoorDePollService"));
		if (MediusCall.crypto == null) {
			String licentie = leesBlob("storage.blob", "DeLicentieVoorDePollService");
			if (Global.IsNullOrEmpty(licentie))
				return;
			MediusCall.setLicense(licentie);
		}
		if (Global.IsNullOrEmpty(Data.GetMediusURL()))
			return;
		if (Global.IsNullOrEmpty(Data.GetDeviceCode()))
			leesDevicecode();

		int ongelezen = MediusCall.OngelezenBerichten();
		if (ongelezen > 0)
			toonNotificatie(ongelezen);
	}

	/**
	 * In een nieuw proces: de server kent het apparaat aan de devicecode uit de database van het
	 * (enige) profiel, zoals LoadApplicationData die leest.
	 */
	private void leesDevicecode() {
		if (Global.AppContext == null)
			Global.AppContext = getApplicationContext();
		Global.LoadDeviceInfo();
		Global.LoadProfiles();
		if (Global.profiles == null || Global.profiles.size() != 1)
			return;
		Data.SetDatabase(String.format("data%s.db", Global.DBString(Global.profiles.get(0).get("dbnr"))));
		DataTable gebruiker = database.OpenQuery("SELECT devicecode FROM gebruiker");
		if (gebruiker != null && gebruiker.size() > 0)
			Data.SetDeviceCode(Global.DBString(gebruiker.get(0).get("devicecode")));
	}

	private String leesBlob(String naam, String sleutel) {
		File file = new File(Data.GetAppFolder() + "/" + naam);
		if (!file.exists())
			return "";
		try {
			FileInputStream fileIS = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int bytesRead;
			while ((bytesRead = fileIS.read(b)) != -1)
				bos.write(b, 0, bytesRead);
			fileIS.close();
			return new String(new TeaEncryption(sleutel).decryptData(bos.toByteArray()));
		}
		catch (Exception e) {
			Log.Error(e.getMessage());
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	private void toonNotificatie(int ongelezen) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Berichten", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		}
		else
			builder = new Notification.Builder(this);

		builder.setSmallIcon(Global.getImageId("berichten", this))
				.setContentTitle("Berichten")
				.setContentText(Global.EnkelOfMeer(ongelezen, "ongelezen bericht", "ongelezen berichten"))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()),
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
