/*
 * Sends remote calls to the server at Data.GetMediusURL. send builds a Serializer message from a
 * header (client id, interface, method) and one variant per argument, posts it through a shared
 * pooled HTTP client and checks the header of the reply. call, tables, table and variant each add
 * a ResponseProcessor on top, and the public methods only choose the interface, method and
 * arguments. A failure comes back as null, while the static fields IsOffline, error and
 * foutmelding record the reason, so callers read them right after a null result. opAchtergrond
 * runs a call on its own thread and blocks until that call ends.
 */
package nl.fenrira.common;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Aanroepen van de schoolserver (Medius). Elke aanroep is een bericht (zie Serializer) dat naar
 * Data.GetMediusURL() gepost wordt; het antwoord wordt door een ResponseProcessor gelezen.
 * Een mislukte aanroep geeft null: IsOffline als de server niet bereikbaar is, error bij een
 * technische fout en foutmelding bij een melding van de server.
 */
public class MediusCall
{
	/**
	 * Written by every send that gets as far as the post: true only when the post threw, false
	 * otherwise.
	 */
	public static boolean IsOffline = false;
	/**
	 * Unlike IsOffline, error and foutmelding are not cleared on success, so they can still hold
	 * the text of an earlier failure; only verwerkLogin clears foutmelding after reading it.
	 */
	public static String error = null;
	public static String foutmelding = null;
	public static TeaEncryption crypto = null;

	/** Antwoord van de aanroep zonder de header (updateDeviceInfo). */
	public byte[] response = null;

	private static DefaultHttpClient httpClient = null;
	/**
	 * 16 random bytes chosen once per process in the static block below; used as the client id by
	 * login methods and whenever no valid device code is stored.
	 */
	private static final byte[] sessionId = new byte[16];
	/**
	 * Last login state; verwerkLogin also sets it to 0 after a failed call.
	 */
	private static int loggedInState = 0;
	private static String resultstr = "";
	/**
	 * Page size sent with eloGetBerichten.
	 */
	private static final int PAGINAGROOTTE = 20;

	static
	{
		new Random().nextBytes(sessionId);
	}

	public static void setLicense(String licentie)
	{
		crypto = new TeaEncryption(Global.DBString(licentie));
	}

	private static synchronized DefaultHttpClient getHttpClient()
	{
		if (httpClient == null)
		{
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
			// 15 seconds to connect and 60 seconds of socket inactivity; an exception from either
			// limit makes send report the server as offline.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
		}
		return httpClient;
	}

	public static synchronized void closeHttpClient()
	{
		if (httpClient != null)
		{
			httpClient.getConnectionManager().shutdown();
			// Clearing the field makes the next getHttpClient call build a fresh client.
			httpClient = null;
		}
	}

	/**
	 * Het apparaat meldt zich met zijn devicecode (32 hex-tekens) als client-id; zolang die er nog
	 * niet is, en bij het aanmelden (niet met de devicecode van een vorig profiel), met een
	 * willekeurig sessie-id.
	 */
	private static byte[] clientId(String method)
	{
		String code = Data.GetDeviceCode();
		// Example: a stored code of 32 hex digits starting "00ff" gives the bytes 0x00, 0xff and
		// so on. A method name ending in "Login" (Login, ChallengeLogin) skips this and uses
		// sessionId. The regex check guarantees that every two-character parseInt below succeeds.
		if (!method.endsWith("Login") && code != null && code.matches("[0-9a-fA-F]{32}"))
		{
			byte[] id = new byte[16];
			for (int i = 0; i < 16; i++)
				id[i] = (byte) Integer.parseInt(code.substring(i * 2, i * 2 + 2), 16);
			return id;
		}
		return sessionId;
	}

	/**
	 * Verstuurt een bericht en geeft de lezer op het begin van het resultaat, of null.
	 */
	private static Serializer send(String iface, String method, Object... args)
	{
		Serializer request = new Serializer();
		// The client id depends on the method name; see clientId.
		request.writeROHeader(clientId(method), iface, method);
		for (Object arg : args)
			request.writeVariant(arg);

		byte[] content;
		try
		{
			HttpPost post = new HttpPost(Data.GetMediusURL());
			post.setEntity(new ByteArrayEntity(request.toByteArray()));
			HttpResponse httpResponse = getHttpClient().execute(post);
			// A reply without an entity counts as empty content, which then fails the header check
			// below.
			content = httpResponse.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(httpResponse.getEntity());
			if (httpResponse.getStatusLine().getStatusCode() != 200)
			{
				// An HTTP error status means the server was reached, so it is reported through
				// error and not through IsOffline.
				IsOffline = false;
				error = String.format("Server antwoordt met %d bij %s.%s", httpResponse.getStatusLine().getStatusCode(), iface, method);
				return null;
			}
		}
		catch (Exception e)
		{
			// Server niet bereikbaar
			IsOffline = true;
			// Any exception while building or executing the post, timeouts included, ends up here.
			Log.Error(String.format("%s.%s: %s", iface, method, e.getMessage()));
			return null;
		}

		IsOffline = false;
		Serializer reader = new Serializer(content);
		try
		{
			if (!reader.readROHeader(null, iface, method))
			{
				error = String.format("Ongeldig antwoord van de server bij %s.%s", iface, method);
				return null;
			}
		}
		catch (ROException e)
		{
			// A message starting with "Wrong " or an exception with a cause counts as a technical
			// error; any other message counts as the server's own message, in foutmelding.
			if (e.getMessage() != null && (e.getMessage().startsWith("Wrong ") || e.getCause() != null))
				error = e.getMessage();
			else
				foutmelding = e.getMessage();
			return null;
		}
		return reader;
	}

	private static Object[] call(String iface, String method, ResponseProcessor processor, Object... args)
	{
		Serializer reader = send(iface, method, args);
		// The processor runs only on a reader whose header check passed, so it never sees a failed
		// reply.
		return reader == null ? null : processor.processResult(reader);
	}

	private static DataTable[] tables(String iface, String method, Object... args)
	{
		return (DataTable[]) call(iface, method, new DataTableResponse(-1), args);
	}

	private static DataTable table(String iface, String method, Object... args)
	{
		DataTable[] result = tables(iface, method, args);
		// An empty array is treated like a failure and gives null.
		return (result != null && result.length > 0) ? result[0] : null;
	}

	private static Object variant(String iface, String method, Object... args)
	{
		Object[] result = call(iface, method, VariantResponse.getSingleton(), args);
		// Only the first value of the result is returned.
		return result == null ? null : result[0];
	}

	/**
	 * Voert een aanroep uit op een eigen thread en wacht erop, voor aanroepen vanaf de UI-thread.
	 */
	private static Object opAchtergrond(final java.util.concurrent.Callable<Object> taak)
	{
		// A one-element array lets the anonymous Runnable hand its result back, because a captured
		// local must be final.
		final Object[] result = { null };
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					result[0] = taak.call();
				}
				catch (Exception e)
				{
					Log.Error(e.getMessage());
				}
			}
		});
		thread.start();
		try
		{
			// join blocks the caller until the call ends, up to the HTTP timeouts. An exception
			// inside the task is logged and leaves null.
			thread.join();
		}
		catch (InterruptedException e)
		{
		}
		return result[0];
	}

	/*******************************************************************************************
	 * Login
	 ******************************************************************************************/

	/**
	 * Antwoord: state (0 ingelogd, 1 geweigerd, 5 verificatietoken nodig), tekst, devicecode.
	 */
	private static boolean verwerkLogin(String user, Object[] result)
	{
		// A null result or fewer than three values means failure. The message prefers foutmelding,
		// then an offline text, then error.
		if (result == null || result.length < 3)
		{
			loggedInState = 0;
			resultstr = !Global.IsNullOrEmpty(foutmelding) ? foutmelding : (IsOffline ? "De server is niet bereikbaar." : Global.DBString(error));
			foutmelding = null;
			return false;
		}
		// Example: [5, text, ""] sets state 5 and returns false, so the caller can ask for a token
		// and call ChallengeLogin.
		loggedInState = Global.DBInt(result[0]);
		resultstr = Global.DBString(result[1]);
		if (loggedInState == 0)
		{
			// From now on this code is the client id for calls whose names do not end in "Login"
			// (see clientId).
			Data.SetDeviceCode(Global.DBString(result[2]));
			// ChallengeLogin passes null, so the user stored at the first Login step stays.
			if (user != null)
				Data.SetUser(user);
			return true;
		}
		return false;
	}

	private static ResponseProcessor loginResponse()
	{
		// Three single variants in order: state, text, device code.
		return new CompositeResponse(VariantResponse.getSingleton(), VariantResponse.getSingleton(), VariantResponse.getSingleton());
	}

	public static boolean Login(String gebruikersnaam, String wachtwoord)
	{
		Object[] result = call("Login", "Login", loginResponse(), gebruikersnaam, wachtwoord, Data.GetLicentie(),
				Global.DBString(Global.Device.Model), Global.DBString(Global.Device.OSVersion), Global.DBString(Global.Device.HardwareID));
		return verwerkLogin(gebruikersnaam, result);
	}

	public static boolean ChallengeLogin(String token)
	{
		return verwerkLogin(null, call("Login", "ChallengeLogin", loginResponse(), token));
	}

	public static int LoggedInState()
	{
		return loggedInState;
	}

	public static String Resultstr()
	{
		return resultstr;
	}

	public static Object CloseSession()
	{
		return variant("Login", "CloseSession");
	}

	public static String GetMediusVersion()
	{
		return Global.DBString(variant("Login", "GetMediusVersion"));
	}

	/**
	 * Wordt op de UI-thread aangeroepen; -1 als de school niet bekend is.
	 */
	public static int GetSchoolID()
	{
		Object id = opAchtergrond(new java.util.concurrent.Callable<Object>()
		{
			public Object call()
			{
				return variant("Login", "GetSchoolID");
			}
		});
		// -1 covers a failed call as well as an exception on the background thread.
		return id == null ? -1 : Global.DBInt(id);
	}

	/**
	 * Apparaatgegevens opsturen; response bevat het antwoord zonder header.
	 */
	public static MediusCall updateDeviceInfo()
	{
		Serializer reader = send("Login", "updateDeviceInfo", Global.DBString(Global.Device.Model), Global.DBString(Global.Device.OSVersion),
				Global.DBString(Global.Device.Version), Global.DBString(Global.Device.HardwareID));
		if (reader == null)
			return null;
		MediusCall caller = new MediusCall();
		// Copies from the reader's current position to the end of its buffer, which is the result
		// that follows the header.
		caller.response = new byte[reader.getBufferLength() - reader.pos];
		System.arraycopy(reader.getBuffer(), reader.pos, caller.response, 0, caller.response.length);
		return caller;
	}

	public static Object[] haalGebruikersRechten()
	{
		return tables("Login", "haalGebruikersRechten");
	}

	/**
	 * Gegevens voor de synchronisatie: "Profiel", "Schoolstructuur", "Personeel", "Agenda" of
	 * "Leerlingen". Elke tabel heeft als TableName de lokale tabel.
	 */
	public static DataTable[] SynchronisatieData(String onderdeel)
	{
		return tables("Synchronisatie", "SynchronisatieData", onderdeel);
	}

	public static Object MaestroCall(String method, ResponseProcessor processor, Object[] args)
	{
		// Null args become an empty array, so send writes no arguments.
		return call("Maestro", method, processor, args == null ? new Object[0] : args);
	}

	/*******************************************************************************************
	 * Agenda
	 ******************************************************************************************/

	public static Object[] RoosterWijzigingen(int idPers, Date begin, Date end)
	{
		return tables("Agenda", "RoosterWijzigingen", idPers, begin, end);
	}

	public static Object[] Toetsen(int idPers, Date begin, Date end)
	{
		return tables("Agenda", "Toetsen", idPers, begin, end);
	}

	public static Object[] Huiswerk(int idPers, Date begin, Date end)
	{
		return tables("Agenda", "Huiswerk", idPers, begin, end);
	}

	public static Object[] EigenAgenda(int idPers, Date begin, Date end)
	{
		return tables("Agenda", "EigenAgenda", idPers, begin, end);
	}

	/**
	 * Aantal afspraken per dag: kolommen datum en aantal.
	 */
	public static DataTable WeekAgenda(int idPers, Date begin, Date end)
	{
		return table("Agenda", "WeekAgenda", idPers, begin, end);
	}

	/**
	 * Geeft het nieuwe agendaitem terug (TableName agendaitem).
	 */
	public static DataTable agendaitemToevoegen(int type, String omschrijving, String bericht, Date dStart, Date dFinish, int idBlok, int lesuurVan, int lesuurTm,
			String begintijd, String eindtijd, String idsLokaal, String idsPers, String idsStamnrs, String idsBgrp, String idsVak, boolean notificatie)
	{
		DataTable result = table("Agenda", "agendaitemToevoegen", type, omschrijving, bericht, dStart, dFinish, idBlok, lesuurVan, lesuurTm,
				begintijd, eindtijd, idsLokaal, idsPers, idsStamnrs, idsBgrp, idsVak, notificatie);
		// Replaces whatever name the server gave with the local table name.
		if (result != null)
			result.TableName = "agendaitem";
		return result;
	}

	public static Object agendaitemBewerken(int id, int lessoort, String omschrijving, String bericht, Date dStart, Date dFinish, String begintijd, String eindtijd, boolean notificatie)
	{
		return variant("Agenda", "agendaitemBewerken", id, lessoort, omschrijving, bericht, dStart, dFinish, begintijd, eindtijd, notificatie);
	}

	/**
	 * Wordt op de UI-thread aangeroepen.
	 */
	public static Object agendaitemVerwijderen(final int id, final boolean notificatie)
	{
		return opAchtergrond(new java.util.concurrent.Callable<Object>()
		{
			public Object call()
			{
				return variant("Agenda", "agendaitemVerwijderen", id, notificatie);
			}
		});
	}

	public static Object SynchAfgerondStatussen(ArrayList<Integer> agendaitems, ArrayList<Integer> stamnrs, ArrayList<Integer> deelnemertypes, ArrayList<Integer> statussen, ArrayList<String> aantekeningen)
	{
		return variant("Agenda", "SynchAfgerondStatussen", agendaitems, stamnrs, deelnemertypes, statussen, aantekeningen);
	}

	/*******************************************************************************************
	 * Leerling
	 ******************************************************************************************/

	/**
	 * [0] dagen (daanwezigheid, dag, geoorloofdcount, ongeoorloofdcount), daarna per dag een tabel
	 * "_" + dag met de absenties.
	 */
	public static Object[] leerlingAbsentiesNew()
	{
		// Takes the student id stored in Data, not a parameter.
		return tables("Leerling", "leerlingAbsentiesNew", Data.GetidLeer());
	}

	/**
	 * [0] vakken, daarna per periode en vak een tabel "c_periode.c_vak" met de cijfers.
	 */
	public static Object[] LeerlingCijfersNew(int stamnr, Date dStart, Date dFinish)
	{
		return tables("Leerling", "LeerlingCijfersNew", stamnr, dStart, dFinish);
	}

	public static Object[] CijferStructuur(int stamnr)
	{
		return tables("Leerling", "CijferStructuur", stamnr);
	}

	public static DataTable openQueryDDWithCacheKey(String query, String cacheKey, Date datum, int id, int n)
	{
		return table("DD", "openQueryDDWithCacheKey", query, cacheKey, datum, id, n);
	}

	/**
	 * Gegevens van een lijst (idddlijsten: tabel "layout", dan de rijen) of kaart (idddscreen:
	 * tabel "screen" met label/value-rijen voor sleutel key, 0 voor de eerste rij) uit het online menu.
	 */
	public static DataTable[] OnlineData(int idddlijsten, int idddscreen, int key)
	{
		return tables("DD", "OnlineData", idddlijsten, idddscreen, key);
	}

	/*******************************************************************************************
	 * ELO (berichten)
	 ******************************************************************************************/

	public static Object eloGetMappen()
	{
		return table("ELO", "eloGetMappen");
	}

	/**
	 * [0] berichten van de pagina (20 per pagina), [1] ontvangers. Zet de gedeelde waarden
	 * totalPages en nieuweBerichten (er zijn meer pagina's).
	 */
	public static Object eloGetBerichten(int mapId, int page)
	{
		// Reads the reply directly: a leading variant holds the page count, and the tables follow
		// it.
		Serializer reader = send("ELO", "eloGetBerichten", mapId, page, PAGINAGROOTTE);
		if (reader == null)
			return null;
		int totalPages;
		try
		{
			totalPages = Global.DBInt(reader.readVariant());
		}
		catch (IOException e)
		{
			error = e.getMessage();
			return null;
		}
		DataTable[] result = new DataTableResponse(-1).processResult(reader);
		Global.SetSharedValue("totalPages", totalPages);
		// Example: page 1 of 3 sets nieuweBerichten to true, and page 3 of 3 sets it to false.
		Global.SetSharedValue("nieuweBerichten", Boolean.valueOf(page < totalPages));
		return result;
	}

	public static Object GetELOBericht(int idelobericht)
	{
		return tables("ELO", "GetELOBericht", idelobericht);
	}

	/**
	 * Geeft het verzonden bericht terug.
	 */
	public static DataTable eloAddBericht(ArrayList<Integer> ids, ArrayList<Integer> types, ArrayList<Integer> cc, String onderwerp, String inhoud, Object bijlageData,
			boolean prio, ArrayList<Integer> bijlagen, int idOrg, int idOntvangersOrg, int historyType)
	{
		return table("ELO", "eloAddBericht", ids, types, cc, onderwerp, inhoud, bijlageData, prio, bijlagen, idOrg, idOntvangersOrg, historyType);
	}

	public static Object eloDeleteBerichten(int[] ideloberichten, int[] ideloberichtenontvangers)
	{
		return variant("ELO", "eloDeleteBerichten", ideloberichten, ideloberichtenontvangers);
	}

	public static Object eloMarkBerichtenAsRead(int[] ideloberichten, int[] ideloberichtenontvangers, boolean gelezen)
	{
		return variant("ELO", "eloMarkBerichtenAsRead", ideloberichten, ideloberichtenontvangers, gelezen);
	}

	/**
	 * Haalt op de achtergrond het aantal ongelezen berichten in het postvak op en zet het in de
	 * gedeelde waarde "berichten".
	 */
	public static void CheckMessagesTask(final Activity activity)
	{
		MediusQueue.add(activity, new FillDataTask(activity)
		{
			@Override
			protected Object doCall()
			{
				int aantal = OngelezenBerichten();
				// A negative count from a failed call yields null, which onDataAvailable below
				// does not store, so the previous shared text stays.
				return aantal < 0 ? null : Global.EnkelOfMeer(aantal, "nieuw bericht", "nieuwe berichten");
			}

			@Override
			public void onDataAvailable()
			{
				super.onDataAvailable();
				if (data != null)
					Global.SetSharedValue("berichten", data);
			}
		});
	}

	/**
	 * Aantal ongelezen berichten in postvak IN (-101), of -1 als de server het niet geeft.
	 */
	public static int OngelezenBerichten()
	{
		Object mappen = eloGetMappen();
		// A failed call gives null, which fails this instanceof test.
		if (!(mappen instanceof DataTable))
			return -1;
		// Sums the aantal column of every row whose folder id is -101. Other folders are ignored,
		// and several -101 rows are added together.
		int aantal = 0;
		for (DataRow row : (DataTable) mappen)
			if (Global.DBInt(row.get("ideloberichtmap")) == -101)
				aantal += Global.DBInt(row.get("aantal"));
		return aantal;
	}
}
