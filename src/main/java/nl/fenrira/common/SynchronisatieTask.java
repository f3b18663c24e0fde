package nl.fenrira.common;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.reflect.Method;
import java.util.Date;

import nl.fenrira.database.database;

/**
 * Haalt de gegevens van de server op en zet ze in de lokale database.
 * Installatie (false): Profiel, Schoolstructuur, Personeel, Agenda en Leerlingen, daarna het
 * profiel opslaan en de apparaatinformatie opsturen; Install4 start daarna de applicatie.
 * Synchronisatie (true): Leerlingen, Personeel en Agenda opnieuw inlezen.
 * De voortgang gaat via de statische methoden setMessage, setNewProgress, setData, setLicentie en
 * showError van het scherm dat als context is meegegeven (Install4 of NieuwBericht); ze worden op
 * de UI-thread aangeroepen.
 */
public class SynchronisatieTask extends AsyncTask<Context, Object, String> {

	private final boolean synchronisatie;
	private Context context = null;

	public SynchronisatieTask(boolean synchronisatie) {
		this.synchronisatie = synchronisatie;
	}

	@Override
	protected String doInBackground(Context... params) {
		context = params[0];
		String fout;

		if (synchronisatie) {
			if ((fout = haalOp("Leerlingen")) != null) return fout;
			publishProgress("setMessage", "Leerlingen ingelezen.");
			publishProgress("setNewProgress", 33);
			if ((fout = haalOp("Personeel")) != null) return fout;
			publishProgress("setMessage", "Personeel ingelezen.");
			publishProgress("setNewProgress", 66);
			if ((fout = haalOp("Agenda")) != null) return fout;
			publishProgress("setNewProgress", 100);
			Global.synchDate = new Date();
			return null;
		}

		// Elk bericht sluit de vorige regel in Install4 af en opent de volgende.
		String[] onderdelen = { "Profiel", "Schoolstructuur", "Personeel", "Agenda", "Leerlingen" };
		for (int i = 0; i < onderdelen.length; i++) {
			publishProgress("setMessage", onderdelen[i] + " ophalen...");
			publishProgress("setNewProgress", i * 100 / 6);
			if ((fout = haalOp(onderdelen[i])) != null) return fout;
			if (i == 0) {
				if ((fout = leesGebruiker()) != null) return fout;
				publishProgress("setData", null);
				publishProgress("setLicentie", null);
			}
		}

		// Profiel opslaan (users.xml) en adres en licentie voor de NotificationService.
		Global.SaveProfile();
		Global.savePollServiceData();
		Global.synchDate = new Date();

		publishProgress("setMessage", "Apparaatinformatie opsturen...");
		publishProgress("setNewProgress", 5 * 100 / 6);
		DataTasks.UpdateDeviceInfo deviceInfo = new DataTasks.UpdateDeviceInfo(context instanceof BaseWindow ? (BaseWindow) context : null);
		deviceInfo.execute();
		if (!Global.IsNullOrEmpty(deviceInfo.foutStr))
			Log.Error(deviceInfo.foutStr);

		Global.LoadMenuStructure();
		publishProgress("setNewProgress", 100);
		return null;
	}

	/**
	 * Haalt een onderdeel op en zet elke tabel in de lokale database. Geeft de foutmelding terug,
	 * of null als het gelukt is.
	 */
	private String haalOp(String onderdeel) {
		DataTable[] tabellen = MediusCall.SynchronisatieData(onderdeel);
		if (tabellen == null) {
			String fout = !Global.IsNullOrEmpty(MediusCall.foutmelding) ? MediusCall.foutmelding : MediusCall.error;
			MediusCall.foutmelding = null;
			MediusCall.error = null;
			return Global.IsNullOrEmpty(fout) ? String.format("%s kon niet worden opgehaald.", onderdeel) : fout;
		}
		for (DataTable tabel : tabellen) {
			// Bij synchronisatie blijven de andere agendaitems staan; die worden bijgewerkt.
			database.AddTable(tabel, !(synchronisatie && tabel.TableName.equalsIgnoreCase("agendaitem")));
		}
		return null;
	}

	/**
	 * Zet de gegevens van de gebruiker in Data, zoals LoadApplicationData dat bij het opstarten
	 * doet.
	 */
	private String leesGebruiker() {
		DataTable gebruiker = database.OpenQuery("SELECT * FROM gebruiker");
		if (gebruiker == null || gebruiker.size() == 0)
			return "Het profiel kon niet worden opgehaald.";

		DataRow dataRow = gebruiker.get(0);
		Data.SetidPers(Global.DBInt(dataRow.get("idPers")));
		Data.SetidLeer(Global.DBInt(dataRow.get("idLeer")));
		Data.SetidType(Global.DBInt(dataRow.get("idtype")));
		Data.SetRol("leerling");
		Data.SetidGebr(Global.DBInt(dataRow.get("id")));
		Data.SetDeviceCode(Global.DBString(dataRow.get("devicecode")));
		Data.SetFullName(Global.DBString(dataRow.get("naam_vol")));
		if (Global.IsNullOrEmpty(Data.GetUser()))
			Data.SetUser(Global.DBString(dataRow.get("loginnaam")));
		Data.SetKey(Data.GetDeviceCode() + "|" + Global.getVersionFromPackageInfo() + "|" + Global.MD5Hash);
		return null;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (values[1] == null)
			roepAan((String) values[0], null, null);
		else if (values[1] instanceof Integer)
			roepAan((String) values[0], int.class, values[1]);
		else
			roepAan((String) values[0], String.class, values[1]);
	}

	@Override
	protected void onPostExecute(String fout) {
		if (fout != null) {
			if (context instanceof Install4)
				Install4.error = true;
			roepAan("showError", String.class, fout);
		}
		else if (synchronisatie) {
			roepAan("setMessage", String.class, "Synchronisatie voltooid.");
		}
		else if (context instanceof Install4) {
			Install4.error = false;
			((Install4) context).startApplication();
		}
	}

	/**
	 * Roept een statische methode van het scherm aan (common kent de klassen in meta niet). Een
	 * methode die het scherm niet heeft wordt overgeslagen.
	 */
	private void roepAan(String naam, Class<?> type, Object waarde) {
		if (context == null)
			return;
		try {
			if (type == null) {
				Method m = context.getClass().getMethod(naam);
				m.invoke(null);
			}
			else {
				Method m = context.getClass().getMethod(naam, type);
				m.invoke(null, waarde);
			}
		}
		catch (NoSuchMethodException e) {
		}
		catch (Exception e) {
			Log.Error(String.format("%s: %s", naam, e.getMessage()));
		}
	}
}
