/*
 * Keeps the state of the app and of the current session in static fields and a static map, so
 * every screen and service reads the same values without passing them around. InitializeApp fills
 * the folder and the name from an Android Context. GetAppFolder fills the folder again from
 * Global.AppContext after ClearExitAndAppFolder has emptied it. Profile and user values go into
 * the map under fixed keys: string setters pass their input through Global.DBString, and the int
 * getters fall back to a default when a key is absent. buildMediusUrl and shortenMediusUrl convert
 * between the stored and the full server address.
 */
package nl.fenrira.common;

import android.content.Context;

import java.util.Date;

/**
 * Application and session state. The values of the active profile and user are kept under the
 * keys "data.*". Getters never return null.
 */
public class Data {
	/**
	 * Shared by all profile getters and setters, and nothing in this class empties it, so a key
	 * keeps its value until a setter overwrites it.
	 */
	private static final java.util.HashMap<String, Object> values = new java.util.HashMap<String, Object>();
	private static String appFolder = "";
	private static String appName = "";
	private static String appFamily = "";
	private static String applicatieNaam = "";
	private static String mediusVersion = "";
	private static boolean normalExit = false;
	private static boolean applicationRunning = false;
	private static boolean serviceRunning = false;
	private static boolean profileExists = true;
	private static boolean deleteProfile = false;
	/**
	 * -1 means no position has been set; Clear puts it back to -1.
	 */
	private static int profilePosition = -1;
	private static boolean betaald = false;
	private static boolean loaded = false;
	private static boolean isExecuted = false;
	/**
	 * Starts at Global.NODATE rather than null, and SetDateModified keeps that rule by mapping
	 * null to NODATE.
	 */
	private static Date dateModified = Global.NODATE;
	/**
	 * -1 until a school id is set; Clear restores -1.
	 */
	private static int schoolID = -1;

	/**
	 * Sets the application folder and the name, and the package that ResourceManager searches
	 * first.
	 */
	public static void InitializeApp(Context context) {
		// The same private files directory that GetAppFolder falls back to.
		appFolder = context.getFilesDir().getAbsolutePath();
		// A name already given through SetAppName wins; the package manager label is read only
		// while appName is still empty.
		if (Global.IsNullOrEmpty(appName))
			appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		ResourceManager.setBaseName("nl.fenrira.meta");
	}

	/**
	 * Ends a session: resets the session flags. The profile values stay until another profile is
	 * loaded.
	 */
	public static void Clear() {
		deleteProfile = false;
		profilePosition = -1;
		betaald = false;
		loaded = false;
		isExecuted = false;
		dateModified = Global.NODATE;
		schoolID = -1;
	}

	/**
	 * Called when the user leaves the app: the state counts as not initialised again and the folder
	 * is looked up anew.
	 */
	public static void ClearExitAndAppFolder() {
		normalExit = false;
		appFolder = "";
	}

	private static String getString(String key) {
		return Global.DBString(values.get(key));
	}

	/**
	 * The default applies only to an absent key or a key stored as null; any stored value goes
	 * through Global.DBInt, so a stored 0 comes back as 0 even where the default is -1.
	 */
	private static int getInt(String key, int defaultValue) {
		Object value = values.get(key);
		return value == null ? defaultValue : Global.DBInt(value);
	}

	public static String GetAppFolder() {
		// Refills the folder lazily after ClearExitAndAppFolder; if Global.AppContext is also
		// null, the empty string is returned unchanged.
		if (Global.IsNullOrEmpty(appFolder) && Global.AppContext != null) {
			appFolder = Global.AppContext.getFilesDir().getAbsolutePath();
		}
		return appFolder;
	}

	/**
	 * Full server address: the short form with "http://" added when it names no scheme.
	 */
	public static String buildMediusUrl(String url) {
		String result = shortenMediusUrl(url);
		if (result.length() > 0 && !result.contains("://")) result = "http://" + result;
		return result;
	}

	/**
	 * Short server address as users.xml keeps it: without the default "http://" and without a
	 * trailing slash. Another scheme (https://) is kept.
	 */
	public static String shortenMediusUrl(String url) {
		String result = Global.DBString(url).trim();
		if (result.toLowerCase().startsWith("http://")) result = result.substring(7);
		while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
		return result;
	}

	public static boolean GetNormalExit() { return normalExit; }
	public static void SetNormalExit(boolean value) { normalExit = value; }

	public static String GetAppName() { return appName; }
	public static void SetAppName(String value) { appName = Global.DBString(value); }
	public static void SetAppFamily(String value) { appFamily = Global.DBString(value); }

	public static String GetApplicatieNaam() { return applicatieNaam; }
	public static void SetApplicatieNaam(String value) { applicatieNaam = Global.DBString(value); }

	public static boolean GetApplicationRunning() { return applicationRunning; }
	public static void SetApplicationRunning(boolean value) { applicationRunning = value; }

	public static boolean GetServiceRunning() { return serviceRunning; }
	public static void SetServiceRunning(boolean value) { serviceRunning = value; }

	public static boolean GetProfileExists() { return profileExists; }

	public static boolean GetDeleteProfile() { return deleteProfile; }
	public static void SetDeleteProfile(boolean value) { deleteProfile = value; }

	public static void SetProfilePosition(int value) { profilePosition = value; }

	public static boolean GetBetaald() { return betaald; }
	public static void SetBetaald(boolean value) { betaald = value; }

	public static boolean GetLoaded() { return loaded; }
	public static void SetLoaded(boolean value) { loaded = value; }

	public static boolean GetIsExecuted() { return isExecuted; }
	public static void SetIsExecuted(boolean value) { isExecuted = value; }

	public static Date GetDateModified() { return dateModified; }
	/**
	 * Null is stored as Global.NODATE, so GetDateModified always returns a Date.
	 */
	public static void SetDateModified(Date value) { dateModified = value == null ? Global.NODATE : value; }

	public static void SetMediusVersion(String value) { mediusVersion = Global.DBString(value); }

	public static int GetSchoolID() { return schoolID; }
	public static void SetSchoolID(int value) { schoolID = value; }

	public static String GetUser() { return getString("data.user"); }
	/**
	 * All string profile values are stored after Global.DBString under their own "data." key, and
	 * the matching getter reads them back through getString.
	 */
	public static void SetUser(String value) { values.put("data.user", Global.DBString(value)); }

	public static String GetFullName() { return getString("data.fullname"); }
	public static void SetFullName(String value) { values.put("data.fullname", Global.DBString(value)); }

	public static String GetRol() { return getString("data.rol"); }
	public static void SetRol(String value) { values.put("data.rol", Global.DBString(value)); }

	public static String GetMediusURL() { return getString("data.mediusurl"); }
	public static void SetMediusURL(String value) { values.put("data.mediusurl", Global.DBString(value)); }

	public static String GetDatabase() { return getString("data.database"); }
	public static void SetDatabase(String value) { values.put("data.database", Global.DBString(value)); }

	public static String GetLicentie() { return getString("data.licentie"); }
	public static void SetLicentie(String value) { values.put("data.licentie", Global.DBString(value)); }

	public static String GetMagisterSuite() { return getString("data.magistersuite"); }
	public static void SetMagisterSuite(String value) { values.put("data.magistersuite", Global.DBString(value)); }

	public static String GetDeviceCode() { return getString("data.devicecode"); }
	public static void SetDeviceCode(String value) { values.put("data.devicecode", Global.DBString(value)); }

	/**
	 * "devicecode|appversion|MD5Hash".
	 */
	public static void SetKey(String value) { values.put("data.key", Global.DBString(value)); }

	/**
	 * -1 when no user id is stored, whereas idPers and idLeer below default to 0.
	 */
	public static int GetidGebr() { return getInt("data.idgebr", -1); }
	/**
	 * Stored as a boxed Integer; getInt reads it back through Global.DBInt.
	 */
	public static void SetidGebr(int value) { values.put("data.idgebr", value); }

	public static int GetidPers() { return getInt("data.idpers", 0); }
	public static void SetidPers(int value) { values.put("data.idpers", value); }

	public static int GetidLeer() { return getInt("data.idleer", 0); }
	public static void SetidLeer(int value) { values.put("data.idleer", value); }

	public static void SetidType(int value) { values.put("data.idtype", value); }
}
