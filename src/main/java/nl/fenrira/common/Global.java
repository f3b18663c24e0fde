/*
 * Holds app-wide static state and helpers for an Android app. It converts database cell values
 * through the DB* methods, keeps a lower-cased shared value map that template resolution reads and
 * that can be saved to SharedPreferences, and caches lookup tables on their first query. Profiles
 * live in users.xml: LoadProfiles parses the file into profiles and highestDBNR, loadProfile
 * copies one profile into Data and opens its database, and the save methods rewrite the whole
 * file. The *Count methods query agenda data and publish a summary text and a table as shared
 * values. AppContext must be set, and initializePaths run, before the context-dependent methods
 * are called.
 */
package nl.fenrira.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nl.fenrira.database.database;

import org.xmlpull.v1.XmlSerializer;

public final class Global
{
	/**
	 * Filled by LoadDeviceInfo; every field stays null until that method has run.
	 */
	public static class Device
	{
		public static String Model;
		
		public static String OSVersion;
		
		public static String Version;
		
		public static String HardwareID;
	}
	
	/**
	 * GetIdAbty maps each constant except Wissen to an idabty column of the defaultabtys table;
	 * Wissen always yields id 0.
	 */
	public enum Verantwoordingtype
	{
		Wissen(0), Absent(1), Telaat(2), Ziek(3), Uitgestuurd(4), Present(5), Vrijstelling(6), Boeken(7), Huiswerk(8);

		private int value = 0;

		Verantwoordingtype(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/**
	 * Codes match the texts returned by the AgendaStatus(int) method, which also knows 8, 11 and
	 * 12. RoosterwijzigingenCount filters on codes 2, 4, 5, 9 and 10 from this list.
	 */
	public enum AgendaStatus
	{
		Onbekend(0), Automatisch_aangemaakt(1), Handmatig_aangemaakt(2), Gewijzigd(3), Vervallen(4), Automatisch_vervallen(5), In_gebruik(6), Afgesloten(7), Verplaatst(9), Gewijzigd_en_verplaatst(10);

		private int value = 0;

		AgendaStatus(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
	
	/**
	 * Returns the version from pi once initializePaths has filled it; before that, or when the
	 * package lookup failed, the literal fallback is returned.
	 */
	public static String getVersionFromPackageInfo() {
		String result = "1.0.6";
		
		if (pi != null) {
			result = pi.versionName;
		}
		
		return result;
	}

	/**
	 * A value of -1 in sleepTime, nightBegin or nightEnd means unset, and the getters then return
	 * these defaults instead.
	 */
	public final static int SLEEPTIME_DEFAULT = 15;
	public final static int NIGHT_BEGIN_DEFAULT = 22;
	public final static int NIGHT_END_DEFAULT = 7;

	private static HashMap<Integer, String> lokatieHash = null;
	/**
	 * Cache filled on first use by GetLesSoortData or GetLesSoorten; nothing in this class resets
	 * it, so later changes to the lessoort table are not seen.
	 */
	private static DataTable LesSoorten = null;
	/**
	 * The deprecated Date constructor used here counts the year from 1900 and the month from zero.
	 */
	public static Date NODATE = new Date(-1, 11, 30, 0, 0, 0);
	
	public static boolean onlineChanged = false;
	public static boolean doMediusCallToServer = false; 

	// attention, we set the AppContext public!!
	public static Context AppContext = null;
	
	public static final int CLOSE_EXTRA_ACTIVITY = 11;

	public static final int CUSTOMRELOAD = 10;
	
	
	// attention, we put a static base onto the Global image
	public static BaseWindow baseContext = null;
	
	/**
	 * Resolved once in the static initializer; it is null when Activity has no such method, and
	 * the wrapper then does nothing.
	 */
	private static Method overridePendingTransition;
	/**
	 * SetSharedValue lower-cases keys and GetSharedValue lower-cases its lookup name, so names are
	 * case-insensitive. LoadSharedValues replaces the whole map.
	 */
	private static Map<String, Object> sharedDictionary;
	
	public static PackageInfo pi = null;
	
	
	public static boolean isClicked = true;
	
	/**
	 * Built by LoadMenuStructure; once it is non-null, that method does not load again.
	 */
	public static MenuItem root = null;
	/**
	 * Cache for getMD5Hash; an empty value means the hash has not been computed yet.
	 */
	public static String MD5Hash = "";
	
	static
	{
		try
		{
			overridePendingTransition = Activity.class.getMethod("overridePendingTransition", int.class, int.class);
		}
		catch (NoSuchMethodException e)
		{
			// Peculiar, but fine
			overridePendingTransition = null;
		}
		
		// The map is created here so that GetSharedValue and SetSharedValue work before
		// LoadSharedValues has run.
		Global.sharedDictionary = new HashMap<String, Object>();
	}
	
	public static void overridePendingTransition(Activity activity, int animEnter, int animExit)
	{
		// Any exception from the reflective call, including a wrong argument, is swallowed, so a
		// missing transition does not interrupt navigation.
		if (overridePendingTransition != null)
		{
			try
			{
				overridePendingTransition.invoke(activity, animEnter, animExit);
			}
			catch (Exception e)
			{
				// Ignore exceptions
			}
		}
	}
	
	/**
	 * Converts a day count whose fraction is the time of day into ticks of 100 nanoseconds, on the
	 * scale TicksToOADate reads back. Input outside the accepted range gives 0, so callers must
	 * treat 0 as no date.
	 */
	public static long DoubleDateToTicks(double value)
	{
		long noTicks = 0l;
		
		// Start of ticks : 0001,1,1
		// Start of OADate : 1899,12,30
		// Tick for 01/01/1970 00:00:00 ('Javascript', C# 'DateTime', ...) 621355968000000000
		// Number of (milli) seconds since 01/01/1970 00:00:00 ('Unix', 'Java', 'Python', ...)
		// Difference between 01/01/0001 00:00:00 and 01/01/1970 00:00:00 (in (milli)
		// seconds) 62135596800 seconds
		// Difference between 01/01/1970 00:00:00 ('Unix', 'Java', 'Python', ..) and
		// OADate epoch (12/30/1899) 2209161600 seconds
		// Result (milliseconds!) 59.926.435.200.000

		long millis;
		if ((value >= 2958466.0) || (value <= -657435.0))
		{
			return noTicks;
		}
		// Rounds half away from zero to whole milliseconds: 0.5 days gives 43200000 and -0.5 days
		// gives -43200000.
		if (value >= 0.0)
		{
			millis = (long) ((value * 86400000.0) + 0.5);
		}
		else
		{
			millis = (long) ((value * 86400000.0) - 0.5);
		}
		// A negative count keeps its integer day but treats its fraction as a positive time of
		// day. Example: -1.25 days is -108000000 ms; the remainder is -21600000, and subtracting
		// twice that gives -64800000, which is -0.75 days.
		if (millis < 0L)
		{
			millis -= (millis % 86400000L) * 2L;
		}
		millis += 59926435200000L;
		// After the offset is added the value must lie within the tick range, or 0 is returned.
		// Multiplying by 10000 turns milliseconds into ticks, so 0.0 days ends as
		// 599264352000000000, the offset that TicksToOADate subtracts.
		if ((millis < 0L) || (millis >= 315537897600000L))
		{
			return noTicks;
		}
		return (millis * 10000L);
	}

	/**
	 * Reverses DoubleDateToTicks and returns fractional days. A zero input, and ticks below the
	 * lower bound, give 0.0.
	 */
	public static double TicksToOADate(long value)
	{
		double days = 0.0;
		if (value == 0L)
		{
			return days;
		}
		// A value below one day of ticks (864000000000) is taken as a bare time of day on the day
		// that maps to 0.0. Example: 432000000000 ticks, twelve hours, give 0.5.
		if (value < 864000000000L)
		{
			value += 599264352000000000L;
		}
		if (value < 31241376000000000L)
		{
			// do nothing...
			return days;
		}
		long millis = (value - 599264352000000000L) / 10000L;
		// Undoes the mirroring of negative fractions: -64800000 ms has remainder -64800000, so
		// subtracting (86400000 - 64800000) * 2 gives -108000000, which is -1.25 days again. Whole
		// negative days have remainder 0 and stay as they are.
		if (millis < 0L)
		{
			long remainder = millis % 86400000L;
			if (remainder != 0L)
			{
				millis -= (86400000L + remainder) * 2L;
			}
		}
		// Dividing by a double keeps the time of day as the fraction.
		days = millis / 86400000.0;
		return days;
	}

	/**
	 * shows a native Android alert
	 */
	public static void showAlert(Context c, String title, String message, String button, boolean cancelable)
	{
		// The single button only dismisses the dialog; with cancelable false, that button is the
		// only way to close it. Showing a dialog needs an Activity context.
		AlertDialog.Builder builder = new AlertDialog.Builder(c);

		builder.setMessage(message).setCancelable(cancelable).setTitle(title).setPositiveButton(button, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	// If the filename contains any spaces, escape them so it can be used in a URL.
	public static String ConvertSpacesForWeb(String filename)
	{
		// IsNullOrEmpty also matches the text null, so null, empty and null-text inputs come back
		// unchanged. Only the space character is encoded; other characters that are unsafe in a
		// URL are left as they are.
		if(!IsNullOrEmpty(filename) && filename.contains(" "))
		{
			return filename.replaceAll(" ", "%20");
		}
		return filename;
	}
	
	/**
	 * Maps a column kind code to a fixed opaque colour. Several codes share a colour, and any code
	 * not listed, such as 0, 1 or a negative number, gives white.
	 */
	public static int GetCijferBackground(int soort_kol)
	{
		int aColor  = 0;
		switch(soort_kol){
			case 2: aColor = Color.argb(255, 155, 234, 156); break;
			case 3: aColor = Color.argb(255, 204, 255, 204); break; 
			case 4: aColor = Color.argb(255, 131, 166, 244); break;
			case 5: aColor = Color.argb(255, 204, 255, 204); break;
			case 6: aColor = Color.argb(255, 204, 255, 204); break;
			case 7: aColor = Color.argb(255, 204, 255, 204); break;	
			case 8: aColor = Color.argb(255, 77, 159, 225); break;
			case 9: aColor = Color.argb(255, 242, 201, 119); break;
			case 10: aColor = Color.argb(255, 77, 159, 225); break;
			case 11: aColor = Color.argb(255, 77, 159, 225); break; 
			case 12: aColor = Color.argb(255, 204, 255, 204); break;
			case 13: aColor = Color.argb(255, 131, 166, 244); break;
			case 14: aColor = Color.argb(255, 204, 255, 204); break; 	
			case 15: aColor = Color.argb(255, 131, 166, 244); break;
			case 16: aColor = Color.argb(255, 131, 166, 244); break;
			default: aColor = Color.WHITE;
		}
		return aColor;
	}
	
	/**
	 * Finds a public method by its exact parameter types and invokes it. A missing method surfaces
	 * as IllegalArgumentException. Access errors, argument mismatches and exceptions thrown by the
	 * invoked method all return null, which callers cannot tell apart from a method that returned
	 * null or is void.
	 */
	public static Object InvokeMethod(Object object, String method, Class []parameterTypes, Object [] parameters)
	{
		try
		{
			Class<? extends Object> klass = object.getClass();
			Method fun = klass.getMethod(method, parameterTypes);
			return fun.invoke(object, parameters);
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException("Methode niet gevonden: Gebruik wrapperclasses Boolean ipv boolean.");
		}
		catch (IllegalArgumentException e)
		{
			
			return null;
		}
		catch (IllegalAccessException e)
		{
			
			return null;
		}
		catch (InvocationTargetException e)
		{
		
			return null;
		}
	}

	/**
	 * Parameter types come from the runtime classes of the arguments, so they are always boxed or
	 * concrete classes. A method declared with an int or a supertype parameter is therefore not
	 * found and raises IllegalArgumentException. A null argument makes getClass throw a
	 * NullPointerException, which is not caught here.
	 */
	public static Object InvokeMethod(Object object, String method, Object... parameters)
	{
		try
		{
			Class<? extends Object> klass = object.getClass();
			Class []parameterTypes = new Class[parameters.length];
			
			int i = 0;
			for (Object parameter: parameters)
			{
				parameterTypes[i++] = parameter.getClass();
			}
			
			Method fun = klass.getMethod(method, parameterTypes);
			return fun.invoke(object, parameters);
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException("Methode niet gevonden: Gebruik wrapperclasses Boolean ipv boolean.");
		}
		catch (IllegalArgumentException e)
		{
			
			return null;
		}
		catch (IllegalAccessException e)
		{
			
			return null;
		}
		catch (InvocationTargetException e)
		{
			
			return null;
		}
	}

	/**
	 * Scans the cached table in order, comparing idagendalessoort through DBInt. Returns the first
	 * matching row, or null when no row matches.
	 */
	public static DataRow GetLesSoortData(int idAgendaLesSoort)
	{
		if (Global.LesSoorten == null)
		{
			Global.LesSoorten = database.OpenQuery("SELECT * FROM lessoort");
		}
		for (int i = 0; i < Global.LesSoorten.size(); i++)
		{
			if (Global.DBInt(Global.LesSoorten.get(i).get("idagendalessoort")) == idAgendaLesSoort)
			{
				return Global.LesSoorten.get(i);
			}
		}

		return null;
	}

	public static DataTable GetLesSoorten()
	{
		if (Global.LesSoorten == null)
		{
			Global.LesSoorten = database.OpenQuery("SELECT * FROM lessoort");
		}

		return Global.LesSoorten;
	}
	
	/**
	 * Maps an image code to a drawable base name for getImageId; unknown codes give empty.
	 * getLessoortImageName returns the same names under a different numbering.
	 */
	public static String GetHuiswerkIconName(int afbeelding)
	{
		switch (afbeelding)
		{
			case 110:
			{
				return "informatie24";
			}
			case 111:
			{
				return "mo";
			}
			case 112:
			{
				return "proefwerk";
			}
			case 113:
			{
				return "so";
			}
			case 114:
			{
				return "tentamen";
			}
			case 15: 
			{
				return "huiswerk";
			}
			default:
			{
				return "empty";
			}
		}
	}
	
	/**
	 * Lesson kinds 2 to 5 map to the test-related names; ToetsenCount filters agenda items on
	 * exactly these kinds.
	 */
	public static String getLessoortImageName(int idAgendaLsSoort)
	{
		switch (idAgendaLsSoort)
		{
			case 1:
			{
				return "huiswerk";
			}
			case 2:
			{
				return "proefwerk";
			}
			case 3:
			{
				return "tentamen";
			}
			case 4:
			{
				return "so";
			}
			case 5:
			{
				return "mo";
			}
			case 6:
			{
				return "informatie24";
			}
			default:
			{
				return "empty";
			}
		}
	}
	

	public static boolean IsNullOrEmpty(String input)
	{
		// Besides null and empty, the literal text null in any letter case counts as empty, so
		// NULL is treated as empty. A string of spaces is not empty.
		return ((input == null) || (input.equals("")) || input.equalsIgnoreCase("null") || (input.length() < 1));
	}
	
	/**
	 * A missing key and a stored null both give null. A null name throws NullPointerException at
	 * toLowerCase.
	 */
	public synchronized static Object GetSharedValue(String name)
	{
		if (Global.sharedDictionary.containsKey(name.toLowerCase()))
		{
			return Global.sharedDictionary.get(name.toLowerCase());
		}
		else
		{
			return null;
		}
	}
	
	public static void SetSharedValue(String name, Object value)
	{
		Global.sharedDictionary.put(name.toLowerCase(), value);
	}

	public static void SaveSharedValues() {
		// Writes each non-null entry under its lower-case key into the preferences named
		// sharedValues, with one commit per key. SetSharedPreferenceValues stores only String,
		// Integer, Boolean and Date values, and Dates as text, so tables and other objects are not
		// persisted.
		if (Global.sharedDictionary != null) {
			for (String key : Global.sharedDictionary.keySet()) {
				if (Global.GetSharedValue(key) != null) {
					Global.SetSharedPreferenceValues("sharedValues", key, Global.GetSharedValue(key));
				}
			}
		}
	}
	
	public static void LoadSharedValues() {
		// Replaces the whole in-memory map with the stored preferences. Entries that were never
		// stored, such as tables, are lost, and dates come back as strings. When AppContext is
		// null, GetSharedPreferences returns null and getAll throws.
		Global.sharedDictionary = new HashMap<String, Object>(Global.GetSharedPreferences("sharedValues").getAll());
	}
	
	
	public static String resolveToken(String token)
	{
		if (IsNullOrEmpty(token))
		{
			token = "";
		}
		else if (token.startsWith("@"))
		{
			token = Global.DBString(Global.GetSharedValue(token.substring(1)));
		}
		
		return token;
	}
	
	public static String resolveString(String formattedString, DataRow current)
	{
		return resolveString(formattedString, current, true);
	}
	
	/**
	 * Builds display text from a template. Text outside square brackets is copied, curly braces
	 * become spaces, and each bracketed group is resolved against current and shared values by
	 * resolveSubString. A string without both bracket kinds is treated as a plain comma-separated
	 * field list when autoResolve is true, and returned unchanged when it is false.
	 */
	public static String resolveString(String formattedString, DataRow current,boolean autoResolve)
	{
		if (IsNullOrEmpty(formattedString))
		{
			formattedString = "";
		}
		else if (formattedString.contains("[") && formattedString.contains("]"))
		{
			// stack holds, for each open bracket, the index where its not-yet-resolved text
			// starts. escaping stays true while any bracket is open, so bracketed text is never
			// copied literally.
			StringBuilder builder = new StringBuilder();
			boolean escaping = false;
			ArrayList<Integer> stack = new ArrayList<Integer>();
			
			String subresult = "";
			for (int i = 0; i < formattedString.length(); i++)
			{
				switch (formattedString.charAt(i))
				{
					case '[':
					{
						escaping = true;
						
						// push
						stack.add(i + 1);
						break;
					}
					case ']':
					{
						// Pop
						subresult = resolveSubString(subresult, current, formattedString.substring(stack.get(stack.size() - 1), i)); 
						stack.remove(stack.size() - 1);
						// After an inner group closes, the enclosing group restarts just past it.
						// For '[a[b]c]', only 'b' and then 'c' are resolved, and the 'a' before
						// the inner group is dropped.
						if (stack.size() == 0)
						{
							escaping = false;
						}
						else
						{
							// reset the '[' position
							stack.set(stack.size() - 1, i + 1);
						}
						
						// A finished top-level group is added only when its text is not blank, so
						// a group whose fields are all empty leaves no trace, labels included.
						if (stack.size() == 0)
						{
							if (!IsNullOrEmpty(subresult.trim()))
							{
								builder.append(subresult);
							}
							
							subresult = "";
						}
						break;
					}
					default:
					{
						if (!escaping && ((formattedString.charAt(i) == '{') || (formattedString.charAt(i) == '}')))
						{
							builder.append(" ");
						}
						else if (!escaping && (formattedString.charAt(i) != '{') && (formattedString.charAt(i) != '}'))
						{
							builder.append(formattedString.charAt(i));
						}
						
						break;
					}
				}
			}
			
			// Trimming removes spaces left at the ends by braces or empty groups; inner double
			// spaces remain. Example: 'Les [vak] in [(lokaal)]' with vak WI and lokaal 101 gives
			// 'Les WI in  (101)'.
			formattedString = builder.toString().trim();
		}
		else if(autoResolve)
		{
			formattedString =  Global.DBJoinFields(current, formattedString.split(","), " ");
		}
		return formattedString;
	}
	
	/**
	 * Resolves one bracketed group and appends it to result. '*' gives a line break. '(fields)'
	 * gives the joined values wrapped as ' (value) '. 'label:fields' gives 'label: value'.
	 * Anything else is a plain field list. Any form whose values are all empty contributes
	 * nothing.
	 */
	private static String resolveSubString(String result, DataRow current, String formattedString)
	{
		String temp;
		
		if (formattedString.equals("*"))
		{
			temp = "\n";
		}
		else if ((formattedString.startsWith("(")) && (formattedString.endsWith(")")))
		{
			String value = Global.DBJoinFields(current, formattedString.substring(1, formattedString.length() - 1).split(","), " "); 
			if (!value.equals(""))
			{
				temp = " (" + value + ") ";
			}
			else
			{
				temp = "";
			}
		}
		else if (formattedString.indexOf(':') > 0)
		{
			String value = Global.DBJoinFields(current, formattedString.substring(formattedString.indexOf(':') + 1, formattedString.length()).split(","), " ");
			if (!value.equals(""))
			{
				temp = formattedString.substring(0, formattedString.indexOf(':') + 1) + " " + value;
			}
			else
			{
				temp = "";
			}			
		}
		else
		{
			String value = Global.DBJoinFields(current, formattedString.split(","), " ");
			if (!value.equals(""))
			{
				temp = value;
			}
			else
			{
				temp = "";
			}							
		}
		return result + temp;
	}
	
	// Splits de gegeven string op alle komma's die niet binnen haken of tussen
	// accolades staan
	public static String[] SplitStringOnValidChar(String inputStr)
	{
		// Example: 'a,b{c,d},e' splits into 'a', 'b', 'c,d', '' and 'e'. A brace closes the piece
		// before it, the braced text stays whole, and the comma right after the closing brace
		// produces an empty piece. Null or empty input gives an empty array.
		String[] arr = null;
		if(inputStr != null && inputStr.length() != 0)
		{
			ArrayList<String> tmpList = new ArrayList<String>();
			
			boolean inBrackets = false;
			boolean inBraces = false;
			int index = 0;
			for(int i=0; i<inputStr.length(); i++) {
				switch(inputStr.charAt(i)) {
					case '[':
						inBrackets = true;
						break;
					case ']':
						inBrackets = false;
						break;
					case '{':
						// This tests the first brace in the whole string, not the current one.
						// When the string starts with '{', no piece is emitted before any brace,
						// including later ones.
						if (inputStr.indexOf('{') > 0)
							tmpList.add(inputStr.substring(index, i));
						index = i+1; 
						inBraces = true;
						break;
					case '}':
						tmpList.add(inputStr.substring(index, i));
						index = i+1;
						inBraces = false;
						break;
					case ',':
						if(!inBrackets && !inBraces) {
							tmpList.add(inputStr.substring(index,i));
							index = i+1;
						}
						break;
					
				}
		
			}
			// Voeg laatste stukje string toe
			if(index < inputStr.length())
				tmpList.add(inputStr.substring(index,inputStr.length()).replace("{", "").replace("}", ""));
			// Zet arrayList om naar String array
			String[] stringArray = new String[tmpList.size()];
			arr =  tmpList.toArray(stringArray);
		} else 
			arr = new String[0];
			
		return arr;
	}
	
	/**
	 * Converts through String.valueOf, so only plain integer text works: 12 and '12' give 12.
	 * Values such as 3.0, '12.5' or ' 7' fail to parse, are logged, and give 0; null and empty
	 * text also give 0.
	 */
	public static int DBInt(Object input)
	{
		int retval = 0;
		
		try
		{
			if (input != null)
			{
				String text = String.valueOf(input);
				
				if (text.length() >= 1)
				{
					retval = Integer.parseInt(text);
				}
			}
		}
		catch (Exception problem)
		{
			Log.Trace(problem.getMessage());
		}
		
		return retval;
	}
	
	/**
	 * Null gives an empty string. CRLF line ends become single newlines, whatever the value's
	 * source.
	 */
	public static String DBString(Object input)
	{
		String retval = "";
		
		try
		{
			if (input == null)
			{
				retval = "";
			}
			else
			{
				if(input.toString().contains("\r\n"))
				{
					retval = input.toString().replaceAll("\r\n", "\n");
				}
				else
				{
					retval = input.toString();
				}
			}
		}
		catch (Exception problem)
		{
			Log.Trace(problem.getMessage());
		}
		
		return retval;
	}

	/**
	 * A Double is unboxed directly; anything else is parsed from its text, so Integer 3 gives 3.0,
	 * while 'abc' logs a warning and gives 0.0.
	 */
	public static double DBDouble(Object input)
	{
		double retval = 0D;
		
		try
		{
			if (input != null)
			{
				if (input.getClass() == Double.class)
				{
					retval = ((Double)input).doubleValue();
				}
				else
				{
					retval = Double.parseDouble(String.valueOf(input));
				}
			}
		}
		catch (Exception problem)
		{
			Log.Warning("DBDouble : " + problem.getMessage());
		}
		
		return retval;
	}	
			
	/**
	 * Works like DBInt over the long range: '5000000000' gives 5000000000, while '1.0' fails to
	 * parse and gives 0.
	 */
	public static long DBLong(Object input)
	{
		long retval = 0L;
		
		try
		{
			if (input != null)
			{
				retval = Long.parseLong(String.valueOf(input));
			}
		}
		catch (Exception problem)
		{
			Log.Trace(problem.getMessage());
		}
		
		return retval;
	}	
	
	public static byte[] DBBlob(Object input)
	{
		byte[] retval = null;
		
		return retval;
	}		
	
	/**
	 * The text '1', and therefore Integer 1, gives true. Other text is true only when it equals
	 * 'true' ignoring case, so '0', 'yes' and the empty string give false, as do null and
	 * DBNull.Value.
	 */
	public static boolean DBBool(Object input)
	{
		boolean retval = false;
		
		try
		{
			if (input != null)
			{
				if (input == DBNull.Value)
				{
					retval = false;
				}
				else if (String.valueOf(input).equals("1"))
				{
					return true;
				}
				else
				{
					retval = Boolean.parseBoolean(String.valueOf(input));
				}
			}
		}
		catch (Exception problem)
		{
			Log.Trace(problem.getMessage());
		}
		
		return retval;
	}	
	
	/**
	 * Strings go through database.FromSQLDate, and Date objects are returned as they are. Any
	 * other type, null, DBNull.Value or an exception during parsing yields null, so callers must
	 * check for null.
	 */
	public static Date DBDate(Object input)
	{
		Date retval = null;
		
		try
		{
			if (input == null)
			{
				retval = null;
			}
			else if (input == DBNull.Value)
			{
				retval = null;
			}
			else if (input instanceof java.lang.String)
			{
				retval = database.FromSQLDate(Global.DBString(input));
			}
			else if (input instanceof Date)
			{
				retval = (Date)input;
			}
		} 
		catch(Exception problem)
		{
		}
		
		return retval;
	}	
	
	public static int ConvertDateToInt(Date date)
	{
		return Serializer.DateTimeAsIntValue(date);
	}
	
	/**
	 * Parses in the default time zone; text that does not match the pattern, or null, gives null.
	 * A new formatter is made for each call because SimpleDateFormat holds mutable parsing state.
	 */
	public static Date ConvertStringToDate(String strDate)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date retval = null;
		
		try
		{
			retval = sdf.parse(strDate);
		}
		catch(Exception e)
		{
		}
		
		return retval;
	}
	
    /**
     * Bepaal de datum van de maandag binnen de week waarin de datum valt.
     */
    public static Date getFirstDateInWeek(Date currentDate) {
        // Keeps the time of day of currentDate and changes only the day. Which Monday is picked
        // depends on the first day of the week for the Calendar locale: where weeks start on
        // Sunday, a Sunday input gives the Monday after it.
        Calendar cal = Calendar.getInstance(MediusLocale.getLocale());
        
        // op basis van welke datum? Ingaande date instellen
        cal.setTime(currentDate);
        
        // zondag of het nu de eerste dag vd week is
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        
        return cal.getTime();
    }
        
    /**
     * Bepaal de datum v/d zondag binnen dezelfde week
     */
    public static Date getLastDateInWeek(Date currentDate) {
        // Where weeks start on Monday, this gives the Sunday that ends the week. Where they start
        // on Sunday, it gives the Sunday that begins it, which falls before the Monday from
        // getFirstDateInWeek.
        Calendar cal = Calendar.getInstance(MediusLocale.getLocale());
        
        // op basis van welke datum?
        cal.setTime(currentDate);
        
        // zondag of het nu de eerste dag vd week is
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        
        return cal.getTime();
    }
	
	
	
	/**
	 * Looks up each trimmed field name and joins the non-empty trimmed values with delimeter;
	 * empty names are skipped. When datarow is null, row fields read as empty, but shared values
	 * still resolve.
	 */
	public static String DBJoinFields(DataRow datarow, String[] fieldnames, String delimeter)
	{
		StringBuilder builder = new StringBuilder();
		String fieldname;
		
		for (int i = 0 ; i < fieldnames.length ; i++)
		{
			fieldname = fieldnames[i].trim();

			if (fieldname.length() >= 1)
			{
				String inputValue = "";
				String outputValue = "";
				
				// '@@name' reads a row column whose name is first passed through resolveToken, so
				// '@@@kol' uses the shared value kol as the column name. A single '@' reads a
				// shared value directly.
				if (fieldname.startsWith("@"))
				{
					if (fieldname.startsWith("@@"))
					{
						if (datarow == null)
						{
							inputValue = "";
						}
						else
						{
							inputValue = Global.DBString(datarow.get(resolveToken(fieldname.substring(2))));
						}
					}
					else
					{
						inputValue = Global.DBString(Global.GetSharedValue(fieldname.substring(1)));
					}
				}
				else
				{
					if (datarow == null)
					{
						inputValue = "";
					}
					else
					{
						inputValue = Global.DBString(datarow.get(fieldname));
					}
				}

				outputValue = inputValue.trim();
				
				// Empty values are skipped before the delimiter is added, so missing fields never
				// leave double delimiters. Example: values WI, an empty string and 101 with
				// delimiter ' ' give 'WI 101'.
				if (outputValue.length() > 0)
				{
					if (builder.length() > 0)
					{
						builder.append(delimeter);
					}

					builder.append(outputValue);
				}
			}
		}

		return builder.toString().trim();
	}	
	
	public static String join(Collection<?> s)
	{
		return join(s, null);
	}
	
	/**
	 * Join a collection of string elements into a single string
	 * @param s - the array to join
	 * @param seperator - the seperation element to insert between the individual elements
	 * @return a string with all elemets seperated my the seperator
	 */
	public static String join(Collection<?> s, String seperator)
	{
		// Elements are appended through StringBuilder, so a null element appears as the text null.
		// An empty collection gives an empty string, and a null collection gives null.
		if (s != null)
		{
			if (seperator == null)
			{
				seperator = ",";
			}
			
			StringBuilder builder = new StringBuilder();
			Iterator<?> iter = s.iterator();
			
			while (iter.hasNext()) 
			{
			    builder.append(iter.next());
			    if (!iter.hasNext())
			    {
			      break;                  
			    }
			    
			    builder.append(seperator);
			}
			
			return builder.toString();
		}
		
		return null;
	}
	
	/**
	 * repeats the supplied string the specified number of times with the seperator between each string
	 * @param s - the string to repeat
	 * @param seperator - the seperation element to insert between the individual repitions
	 * @param amount - the number of times to repeat
	 * @return a string that repeats the supplied string the amount number of times with the seperator between each one
	 */
	public static String repeat(String s, String seperator, int amount)
	{
		// Example: repeat('?', ',', 3) builds '?,?,?'. A null separator is appended as the text
		// null, and an amount below 1 gives null.
		if ((s != null) && (amount >= 1))
		{
			StringBuilder builder = new StringBuilder();
			
			for (int i = 0 ; i < (amount - 1) ; i++)
			{
				builder.append(s);
				builder.append(seperator);
			}
			
			builder.append(s);
			
			return builder.toString();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Join an array of object elements into a single string, delimited by commas
	 * @param array - the array to join
	 * @return a string with all elemets seperated my the seperator
	 */
	public static String join(Object []array)
	{
		return join(array, null);
	}
	
	/**
	 * Join an array of object elements into a single string
	 * @param array - the array to join
	 * @param seperator - the seperation element to insert between the individual elements
	 * @return a string with all elemets seperated my the seperator
	 */
	public static String join(Object []array, String seperator)
	{
		// Elements are converted with toString(), so a null element throws NullPointerException,
		// unlike in the collection version. A one-element array returns that element's text and
		// ignores the separator.
		if (array == null)
		{
			return null;
		}
		else if (array.length < 1)
		{
			return "";
		}
		else if (array.length == 1)
		{
			return array[0].toString();
		}
		else
		{
			if (seperator == null)
			{
				seperator = ",";
			}

			StringBuilder builder = new StringBuilder(array[0].toString());
			
			for (int i = 1 ; i < array.length ; i++)
			{
				builder.append(seperator);
				builder.append(array[i].toString());
			}
			
			return builder.toString();
		}
	}
	
	/**
	 * Removes duplicate entries by splitting up and seperated between strings, replacing the duplicates,
	 * and joining the results back together
	 * @param delimited - the seperated string to unique against
	 * @return a string with all unique values joined together
	 */
	public static String unique(String delimited, String seperator)
	{
		// Keeps the first occurrence of each part in its original order. Example: 'a,b,a,c' gives
		// 'a,b,c'. split treats the separator as a regular expression while contains and indexOf
		// treat it literally, so the separator must contain no regex metacharacters.
		if (delimited == null)
		{
			return null;
		}
		else
		{
			if (seperator == null)
			{
				seperator = ",";
			}
			
			if (delimited.contains(seperator))
			{
				String []parts = delimited.split(seperator);
				// Wrapping every kept part in separators lets indexOf match whole parts only, so
				// 'ab' does not count as a copy of 'b'.
				StringBuilder builder = new StringBuilder(seperator + parts[0] + seperator);
				
				for (int i = 1 ; i < parts.length ; i++)
				{
					if (builder.indexOf(seperator + parts[i] + seperator) < 0)
					{
						builder.append(parts[i].toString());
						builder.append(seperator);
					}
				}

				// Removes the leading and trailing separators that were added for matching.
				builder.delete(0, seperator.length());
				builder.delete(builder.length() - seperator.length(), builder.length());
				
				return builder.toString();
			}
			else
			{
				return delimited;
			}
		}
	}
	
	public static int getImageId(String imageName, Context c) {
		return ResourceManager.getDrawableId(c, imageName);
	}
	
	/**
	 * Returns display text for agenda status codes. Code 11 has a text but no enum constant, 8 and
	 * 12 give an empty string, and any other code, negatives included, gives 'Aangemaakt'.
	 */
	public static String AgendaStatus(int iStatus)
	{
		switch(iStatus)
		{
			case 0:
				return "Onbekend";
			case 1:
				return "Automatisch aangemaakt";
			case 2:
				return "Handmatig aangemaakt";
			case 3:
				return "Gewijzigd";
			case 4:
				return "Vervallen";
			case 5:
				return "Automatisch vervallen";
			case 6:
				return "In gebruik";
			case 7:
				return "Afgesloten";
			case 8:
				return "";
			case 9:
				return "Verplaatst";
			case 10:
				return "Gewijzigd en verplaatst";
			case 11:
				return "KWT";
			case 12:
				return "";								
				
		}
		
		return "Aangemaakt";
	}
	
	/**
	 * Examples: 0 gives 'geen toetsen', 1 gives '1 toets', and 3 gives '3 toetsen'. Negative
	 * counts also take the plural form.
	 */
	public static String EnkelOfMeer(int aantal, String strEnkelvoud, String strMeervoud)
	{
		if(aantal == 0)
		{
			return String.format("geen %s", strMeervoud);
		}
		else if (aantal == 1)
		{
			return String.format("1 %s", strEnkelvoud);
		}
		else
		{
			return String.format("%d %s", aantal, strMeervoud);
		}
	}
	/**
	 * Uses a new formatter with the default locale on each call, so day and month names follow the
	 * device language. A null date throws.
	 */
	public static String FormatDate(Date datum, String Formattering)
	{
		return new SimpleDateFormat(Formattering).format(datum);
	}

	
	/**
	 * Draws the bitmap into a new ARGB_8888 bitmap of the same size through a colour matrix with
	 * zero saturation. Only a BitmapDrawable works; any other drawable, or null, fails the cast,
	 * and null is returned.
	 */
	public static Bitmap GrayScale(Drawable toConvert)
	{
	    try{
	        
	        Bitmap colorBitmap = ((BitmapDrawable)toConvert).getBitmap();
	        int height = colorBitmap.getHeight();
            int width = colorBitmap.getWidth();
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            c.drawBitmap(colorBitmap, 0, 0, paint);
            
            return bm;
	        
	    }catch(Exception ecp){
	    
	    }
	    return null;
	}
	/**
	 * Works like GrayScale but with saturation 0.3, which keeps 30 percent of the colour. The
	 * saturation matrix leaves alpha unchanged.
	 */
	public static Bitmap OpacityScale(Drawable toConvert)
	{
	    try{
	        
	        Bitmap colorBitmap = ((BitmapDrawable)toConvert).getBitmap();
	        int height = colorBitmap.getHeight();
            int width = colorBitmap.getWidth();
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0.3f);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            c.drawBitmap(colorBitmap, 0, 0, paint);
            
            return bm;
	        
	    }catch(Exception ecp){
	    
	    }
	    return null;
	}
	
	public static DataTable abtyTable = null;
	
	public static void LoadAbtyTable()
	{
		if (Global.abtyTable == null)
		{
			Global.abtyTable = database.OpenQuery("SELECT * FROM defaultabtys");
		}
	}
	
	/**
	 * Wissen returns 0 without a lookup. Every other type reads column idabty plus its lower-case
	 * name from the first row of defaultabtys, so Telaat reads idabtytelaat. The table must hold
	 * at least one row.
	 */
	public static int GetIdAbty(Verantwoordingtype type)
	{
		int retval = 0;
		String fieldname = null;
		
		LoadAbtyTable();
		
		switch (type)
		{
			case Wissen:
			{
				return 0;
			}
			case Vrijstelling:
			{
				fieldname = "vrijstelling";
				break;
			}
			case Present:
			{
				fieldname = "present";
				break;
			}
			case Uitgestuurd:
			{
				fieldname = "uitgestuurd";
				break;
			}
			case Ziek:
			{
				fieldname = "ziek";
				break;
			}
			case Telaat:
			{
				fieldname = "telaat";
				break;
			}
			case Absent:
			{
				fieldname = "absent";
				break;
			}
			case Boeken:
			{
				fieldname = "boeken";
				break;
			}
			case Huiswerk:
			{
				fieldname = "huiswerk";
				break;
			}
		}
		
		if (fieldname != null)
		{
			DataRow row = abtyTable.get(0);
			retval = Global.DBInt(row.get(String.format("idabty%s", fieldname)));
		}
		
		return retval;
	}	
		
	public static int localids = 1000000;

	public static HashMap<String,DataRow> absentiecodeDictionary = null;
	
	/**
	 * Builds the code-to-row map only once. Rows that share a code overwrite each other, so the
	 * last row read wins.
	 */
	public static void LoadAbsentieCodeDictionary()
	{
		if (absentiecodeDictionary == null)
		{
			absentiecodeDictionary = new HashMap<String, DataRow>();

			DataTable absentiecodeTable = database.OpenQuery("SELECT * FROM absentiecode");
			for (DataRow row : absentiecodeTable)
			{
				absentiecodeDictionary.put(Global.DBString(row.get("code")), row);
			}
		}
	}

	/**
	 * The HashMap drops the volgnr ordering of the query, so iteration does not follow display
	 * order, and a repeated idBlok keeps the last description read. The cursor is closed in
	 * finally even when reading fails.
	 */
	public static HashMap<Integer, String> getLokatieHash() {
		if (lokatieHash != null) {
			return lokatieHash;
		}
		
		lokatieHash = new HashMap<Integer, String>();
		
		Cursor c = database.getDB().rawQuery("select idBlok, omschrijving from locaties order by volgnr", null);
		
		try {
			while (c.moveToNext()) {
				lokatieHash.put(c.getInt(0), c.getString(1));
			}
		} finally {
			c.close();
		}
	
		return lokatieHash;
	}

	private static DataTable lesuurTable = null;
	private static int lesuurLokatie = -1;
	private static int lesuurWeekdag = -1;
	
	/**
	 * Caches the result of a single query, keyed by the last lokatie and weekdag. A call with the
	 * same pair returns the cached table; changing either value discards it and runs the query
	 * again.
	 */
	public static DataTable getLesuren(int lokatie, int weekdag) {
		if (lokatie != lesuurLokatie) Global.lesuurTable = null;
		if (weekdag != lesuurWeekdag) Global.lesuurTable = null;
		if (lesuurTable != null) return lesuurTable;
		
		// A lokatie below 1 selects rows with an empty c_lokatie; otherwise rows are joined to
		// locaties by location code. Both numbers are always passed to format, and the first
		// pattern ignores the extra one.
		lesuurTable = database.OpenQuery(String.format(lokatie < 1
				? "select lesnr, van, tot from lestijden where weekdag=%d and c_lokatie = '' order by tijd_van"
				: "select uur.lesnr, uur.van, uur.tot from lestijden uur inner join locaties loc on (loc.code = uur.c_lokatie) where uur.weekdag=%d and loc.idBlok=%d order by tijd_van",
				weekdag, lokatie));
		
		lesuurLokatie = lokatie;
		lesuurWeekdag = weekdag;
		
		return lesuurTable;
	}
	
	/**
	 * Creates an empty table that can be used for verantwoording
	 */
	public static DataTable CreateEmptyAbsentieTable()
	{
		// Defines the column names and types only; the new table has no rows.
		DataTable verantwoordingTable = new DataTable();
		verantwoordingTable.TableName = "Verantwoording";
	
		verantwoordingTable.Columns.add(new DataColumn("idagendaitem", Integer.class));
		verantwoordingTable.Columns.add(new DataColumn("stamnr", Integer.class));
		verantwoordingTable.Columns.add(new DataColumn("lesuurvan", Integer.class));
		verantwoordingTable.Columns.add(new DataColumn("idabty", Integer.class));
		verantwoordingTable.Columns.add(new DataColumn("idverantwoordingtype", Integer.class));
		verantwoordingTable.Columns.add(new DataColumn("code", String.class));
		verantwoordingTable.Columns.add(new DataColumn("minutenTL", Integer.class));
		verantwoordingTable.Columns.add(new DataColumn("verwijderen", Integer.class));
		verantwoordingTable.Columns.add(new DataColumn("opmerking", String.class));
		verantwoordingTable.Columns.add(new DataColumn("dstart", Date.class));
		verantwoordingTable.Columns.add(new DataColumn("idbgrp", Integer.class));
		verantwoordingTable.Columns.add(new DataColumn("idstud", Integer.class));
		
		return verantwoordingTable;
	}
	
	public static List<HashMap<String, String>> profiles = null;
	/**
	 * Largest dbnr seen by LoadProfiles. It is only ever raised, and SaveProfile writes it as the
	 * active user's dbnr.
	 */
	public static int highestDBNR = 0;
	
	public static void LoadProfiles()
	{
		// Parses users.xml from the app folder into profiles and raises highestDBNR to the largest
		// dbnr found. Any failure, such as a missing file, is logged, and profiles keeps its
		// previous value.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		
		File ProfileXMLfile = new File(Data.GetAppFolder() + "/users.xml");
		
		try 
		{
			InputStream inputstream = new FileInputStream(ProfileXMLfile);
			
			XMLProfileHandler profileHandler = new XMLProfileHandler();
			
			SAXParser sp = spf.newSAXParser();
			sp.parse(inputstream, profileHandler);
			inputstream.close();
			
			profiles = profileHandler.getProfiles();
			
			boolean mustUpdateMediusToHttps = false;
			for (HashMap<String, String> profile : profiles)
			{
				if (!Global.DBString(profile.get("medius")).startsWith("https://"))
				{
					mustUpdateMediusToHttps = true;
				}
				
				if (Global.DBInt(profile.get("dbnr")) > Global.highestDBNR)
				{
					Global.highestDBNR = Global.DBInt(profile.get("dbnr"));
				}
			}
			
			if (mustUpdateMediusToHttps)
			{
				Global.SaveProfileXML();
			}
		}
		catch (Exception problem)
		{
			Log.Trace(problem.getMessage());
		}
	}

	public static void SaveProfile()
	{
		// Rewrites users.xml with every stored profile, followed by one more user entry built from
		// the Data getters for the active user, then reloads the file. Unlike SaveProfileXML, it
		// writes no delete element.
		File ApplicationProfile = new File(Data.GetAppFolder() + "/users.xml");

		try 
		{
			if(ApplicationProfile.exists() == false)
			{
				ApplicationProfile.createNewFile();
			}
			try 
			{ 
				FileOutputStream outputstream = null;

				try
				{
					outputstream = new FileOutputStream(ApplicationProfile);

					XmlSerializer xmlSerializer = Xml.newSerializer();
					
					try
					{
						xmlSerializer.setOutput(outputstream, "UTF-8");
						
						xmlSerializer.startDocument(null, Boolean.valueOf(true));
						
						xmlSerializer.startTag(null, "users");
						
						if (profiles != null)
						{
							for (HashMap<String, String> profile : profiles)
							{		
								xmlSerializer.startTag(null, "user");
								
								xmlSerializer.startTag(null, "naam");
								xmlSerializer.text(Global.DBString(profile.get("naam")));
								xmlSerializer.endTag(null, "naam");
								
								xmlSerializer.startTag(null, "code");
								xmlSerializer.text(Global.DBString(profile.get("code")));
								xmlSerializer.endTag(null, "code");
								
								xmlSerializer.startTag(null, "medius");
								xmlSerializer.text(Data.shortenMediusUrl(Global.DBString(profile.get("medius"))));
								xmlSerializer.endTag(null, "medius");
								
								xmlSerializer.startTag(null, "dbnr");
								xmlSerializer.text(Global.DBString(profile.get("dbnr")));
								xmlSerializer.endTag(null, "dbnr");
								
								xmlSerializer.startTag(null, "rol");
								xmlSerializer.text(Global.DBString(profile.get("rol")));
								xmlSerializer.endTag(null, "rol");
									
								xmlSerializer.startTag(null, "magistersuite");
								xmlSerializer.text(Global.DBString(profile.get("magistersuite")));
								xmlSerializer.endTag(null, "magistersuite");
									
								xmlSerializer.startTag(null, "licentie");
								xmlSerializer.text(Global.DBString(profile.get("licentie")));
								xmlSerializer.endTag(null, "licentie");
								
								xmlSerializer.endTag(null, "user");
							}
						}
						
						// profiel van ActieveUser toevoegen
						xmlSerializer.startTag(null, "user");
						xmlSerializer.startTag(null, "naam");
						xmlSerializer.text(Data.GetFullName());
						xmlSerializer.endTag(null, "naam");
						xmlSerializer.startTag(null, "code");
						xmlSerializer.text(Data.GetUser());
						xmlSerializer.endTag(null, "code");
						xmlSerializer.startTag(null, "medius");
						xmlSerializer.text(Data.shortenMediusUrl(Data.GetMediusURL()));
						xmlSerializer.endTag(null, "medius");
						xmlSerializer.startTag(null, "dbnr");
						xmlSerializer.text(DBString(highestDBNR));
						xmlSerializer.endTag(null, "dbnr");
						xmlSerializer.startTag(null, "rol");
						xmlSerializer.text(Data.GetRol());
						xmlSerializer.endTag(null, "rol");
						xmlSerializer.startTag(null, "magistersuite");
						xmlSerializer.text(Data.GetMagisterSuite());
						xmlSerializer.endTag(null, "magistersuite");
						xmlSerializer.startTag(null, "licentie");
						xmlSerializer.text(Data.GetLicentie());
						xmlSerializer.endTag(null, "licentie");
						xmlSerializer.endTag(null, "user");
						//profiel toegevoegd!
						
						xmlSerializer.endTag(null, "users");
						xmlSerializer.endDocument();
						xmlSerializer.flush();
						outputstream.close();
					}
					catch(Exception problem)
					{
						Log.Trace(problem.getMessage());
						outputstream.close();
					}
				}
				catch(Exception problem)
				{
					Log.Trace(problem.getMessage());
				}
			}
			catch(Exception problem)
			{
				Log.Trace(problem.getMessage());
			}

		}
		catch(Exception problem)
		{
			Log.Trace(problem.getMessage());
		}
		
		// Reloading reads back the file just written, so profiles then includes the active user's
		// entry.
		Global.LoadProfiles();
	}
	
	// Update current profile in users.xml with newly acquired magisterSuite value
	public static void UpdateCurrentProfile()
	{
		// Finds the first profile whose naam equals the current full name, ignoring case, stores
		// the current magistersuite value in it, and rewrites the file. Nothing happens when
		// profiles is null or no name matches.
		if (profiles != null)
		{
			boolean found = false;
			int profileIdx = -1;
			
			for (int i = 0; i < profiles.size() && !found; i++)
			{
				if (Global.DBString(profiles.get(i).get("naam")).equalsIgnoreCase(Data.GetFullName()))
				{
					found = true;
					profileIdx = i;
				}
			}
			
			if (profileIdx > -1) // p-idx gevonden. 
			{
				HashMap<String,String> profile = profiles.get(profileIdx);
								
				profile.remove("magistersuite");
				profile.put("magistersuite", Data.GetMagisterSuite());
				
				SaveProfileXML();
			}
		}
	}
	
	// Schrijf huidige profilemap weer weg naar xml schijf
	public static void SaveProfileXML()
	{
		// Writes profiles back to users.xml as they are, without adding the active user and
		// without reloading. Each profile gets the same child elements as in SaveProfile, plus a
		// delete element when the map has that key.
		File ApplicationProfile = new File(Data.GetAppFolder() + "/users.xml");

		try 
		{
			if(ApplicationProfile.exists() == false)
			{
				ApplicationProfile.createNewFile();
			}
			try 
			{ 
				FileOutputStream fileos = null;
				try
				{
					fileos = new FileOutputStream(ApplicationProfile);
				}
				catch (Exception e)
				{
					Log.Error("Fout tijdens aanmaken van FileOutputStream.");
				}
				
				XmlSerializer xmlSerializer = Xml.newSerializer();
				try
				{
					xmlSerializer.setOutput(fileos, "UTF-8");
					xmlSerializer.startDocument(null, Boolean.valueOf(true));
					xmlSerializer.startTag(null, "users");
					
					if (profiles != null)
					{
						for (HashMap<String, String> profile : profiles)
						{		
							xmlSerializer.startTag(null, "user");
							
							xmlSerializer.startTag(null, "naam");
							xmlSerializer.text(Global.DBString(profile.get("naam")));
							xmlSerializer.endTag(null, "naam");
							
							xmlSerializer.startTag(null, "code");
							xmlSerializer.text(Global.DBString(profile.get("code")));
							xmlSerializer.endTag(null, "code");
							
							xmlSerializer.startTag(null, "medius");
							xmlSerializer.text(Data.shortenMediusUrl(Global.DBString(profile.get("medius"))));
							xmlSerializer.endTag(null, "medius");
							
							xmlSerializer.startTag(null, "dbnr");
							xmlSerializer.text(Global.DBString(profile.get("dbnr")));
							xmlSerializer.endTag(null, "dbnr");
							
							xmlSerializer.startTag(null, "rol");
							xmlSerializer.text(Global.DBString(profile.get("rol")));
							xmlSerializer.endTag(null, "rol");
								
							xmlSerializer.startTag(null, "magistersuite");
							xmlSerializer.text(Global.DBString(profile.get("magistersuite")));
							xmlSerializer.endTag(null, "magistersuite");
								
							xmlSerializer.startTag(null, "licentie");
							xmlSerializer.text(Global.DBString(profile.get("licentie")));
							xmlSerializer.endTag(null, "licentie");
							
							// E vd User is verwijderd. 
							if (profile.containsKey("delete")) {
								xmlSerializer.startTag(null, "delete");
								xmlSerializer.text(Global.DBString(profile.get("delete")));
								xmlSerializer.endTag(null, "delete");
							}
							
							xmlSerializer.endTag(null, "user");
						}
					}
					
					// Alle gebruikers toegevoegd!
					xmlSerializer.endTag(null, "users");
					xmlSerializer.endDocument();
									
					xmlSerializer.flush();
					fileos.close();
				}
				catch(Exception problem)
				{
					Log.Trace(problem.getMessage());
				}
			}
			catch(Exception problem)
			{
				Log.Trace(problem.getMessage());
			}

		}
		catch(Exception problem)
		{
			Log.Trace(problem.getMessage());
		}
	}	
	
	/**
	 * Walks the tree depth-first and deletes only files whose names end in .blob; directories and
	 * all other files stay. A SecurityException stops the walk and is logged as a warning.
	 */
	public static void RemoveFilesRecursive(File file)
	{
		try
		{
			if (file.exists())
			{
				if (file.isDirectory())
				{
					for (File f : file.listFiles())
					{
						RemoveFilesRecursive(f);
					}
				}
				else
				{
					if (file.getName().endsWith(".blob"))
					{
						file.delete();	
					}
				}
			}
		}
		catch(SecurityException e)
		{
			Log.Warning("Could not delete all files.");
		}
	}
	
	/**
	 * Works like RemoveFilesRecursive but deletes a .blob file only when it was last modified more
	 * than one calendar month before now. Each recursive call computes its own cutoff.
	 */
	public static void RemoveFilesRecursiveOlderThanOneMonth(File file)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);
		
		try
		{
			if (file.exists())
			{
				if (file.isDirectory())
				{
					for (File f : file.listFiles())
					{
						RemoveFilesRecursiveOlderThanOneMonth(f);
					}
				}
				else
				{
					if (file.getName().endsWith(".blob"))
					{
						if (new Date(file.lastModified()).before(cal.getTime()))
						{
							file.delete();
						}
					}
				}
			}
		}
		catch(SecurityException e)
		{
			Log.Warning("Could not delete all files.");
		}
	}
	
	/**
	 * Calendar arithmetic keeps the wall-clock time across daylight-saving changes, and a negative
	 * daysToAdd moves back in time. A null startDate throws.
	 */
	public static Date getDate(Date startDate, int daysToAdd)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		cal.add(Calendar.DATE, daysToAdd);
		
		return cal.getTime();
	}
	
	/**
	 * Stores only a placeholder text under berichten; no count is computed here.
	 */
	public static void BerichtenCount()
	{
		Global.SetSharedValue("berichten", "haal berichten op");
	}
	
	/**
	 * Finds agenda items starting between now and seven days later, keeps those with idtype 13 and
	 * a changed or cancelled status, sorts them by dstart and lesuurvan, and adds display columns.
	 * It then publishes a count text and the table as shared values.
	 */
	public static void RoosterwijzigingenCount()
	{
		DataTable agendaitems = database.OpenQuery("SELECT idagendaitem, dstart FROM agendaitem");
		DataTable table = null;
		String items = "";

		Calendar cal = Calendar.getInstance();	
		Date dBegin = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, 7);	
		Date dEnd = cal.getTime();
			
		// Dates are compared in Java over every agenda item because dstart has to pass through
		// DBDate. The ids that match are collected into a comma list for the IN clause of the
		// second query.
		for(int i=0; i<agendaitems.size(); i++)
			if(agendaitems.get(i).get("dstart") != null)
				if((DBDate(agendaitems.get(i).get("dstart")).compareTo(dBegin)) >= 0 && (DBDate(agendaitems.get(i).get("dstart")).compareTo(dEnd)) < 0)
					items = items + agendaitems.get(i).get("idagendaitem") + ",";
		if(items.length() > 0) 
		{			
			items =  items.substring(0, items.length() - 1);
			// Status codes 2, 4, 5, 9 and 10 are Handmatig_aangemaakt, Vervallen,
			// Automatisch_vervallen, Verplaatst and Gewijzigd_en_verplaatst in AgendaStatus.
			table = database.OpenQuery("SELECT * FROM agendaitem WHERE idagendaitem IN ( "+items+" ) AND idtype = 13 AND idAgendaStatus IN (2,4,5,9,10)");
			table.Sort("dstart,lesuurvan", true);
		}


		if(table != null)
		{
			for (DataRow row : table)
			{
				// dstart and dfinish must already be Date objects here, or the cast fails. The
				// added datum, begin and end columns hold display text.
				Date datum = (Date)row.get("dstart");
				{
					row.put("datum", Global.FormatDate(datum, "EEEE d MMMM"));
					row.put("begin", Global.FormatDate(datum, "HH:mm"));
					
					row.put("end", Global.FormatDate((Date)row.get("dfinish"), "HH:mm"));
				}
			}
		}
		
		if (table != null && table.size() > 0)
		{
			// Three rows give '3 wijzigingen'. Without rows, an empty table is stored, so both
			// shared entries are replaced on every completed call.
			Global.SetSharedValue("roosterwijzigingen", Global.EnkelOfMeer(table.size(), "wijziging", "wijzigingen"));
			Global.SetSharedValue("localRoosterwijzigingenTable", table);
		}
		else
		{
			Global.SetSharedValue("roosterwijzigingen", "geen roosterwijzigingen");
			Global.SetSharedValue("localRoosterwijzigingenTable", new DataTable());
		}
	}
	
	/**
	 * Keeps the notices whose deinde is unset or not yet past, then publishes the count text and
	 * the filtered table as shared values.
	 */
	public static void MededelingenCount()
	{
		Date currentDate = new Date();

		DataTable table = database.OpenQuery("SELECT * FROM mededelingen");
		// Walks backwards so that removing a row does not shift rows not yet visited. A row
		// without an end date stays.
		for (int idx = table.size() - 1; idx >= 0; idx--)
		{
			if (Global.DBDate(table.get(idx).get("deinde")) != null && currentDate.after(Global.DBDate(table.get(idx).get("deinde"))))
			{
				table.remove(idx);
			}
		}
		
		if (table != null && table.size() > 0)
		{
			Global.SetSharedValue("mededelingen", Global.EnkelOfMeer(table.size(), "mededeling", "mededelingen"));
			Global.SetSharedValue("localMededelingenTable", table);
		}
		else
		{
			Global.SetSharedValue("mededelingen", "geen mededelingen");
			Global.SetSharedValue("localMededelingenTable", new DataTable());
		}
	}
	
	
	/**
	 * Uses the same seven-day window and id collection as RoosterwijzigingenCount. Lesson kinds 2
	 * to 5 are the ones getLessoortImageName names proefwerk, tentamen, so and mo. Only the datum
	 * column is added, so every selected row needs a Date in dstart.
	 */
	public static void ToetsenCount()
	{
		DataTable agendaitems = database.OpenQuery("SELECT idagendaitem, dstart FROM agendaitem");
		DataTable table = null;
		String items = "";

		Calendar cal = Calendar.getInstance();	
		Date dBegin = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, 7);	
		Date dEnd = cal.getTime();
		
		for(int i=0; i < agendaitems.size(); i++)
			if(agendaitems.get(i).get("dstart") != null)
				if((DBDate(agendaitems.get(i).get("dstart")).compareTo(dBegin)) >= 0 && (DBDate(agendaitems.get(i).get("dstart")).compareTo(dEnd)) < 0)
					items = items + agendaitems.get(i).get("idagendaitem") + ",";
		if(items.length() > 0) 
		{			
			items =  items.substring(0, items.length() - 1);
			table = database.OpenQuery("SELECT * FROM agendaitem WHERE idagendaitem IN ( "+items+" ) AND idAgendaLessoort IN (2,3,4,5) AND idtype IN (2,7,13)");
			table.Sort("dstart,lesuurvan", true);
		}
		
		if(table != null)
		{
			for (DataRow row : table)
			{
				Date datum = (Date)row.get("dstart");
				{
					row.put("datum", Global.FormatDate(datum, "EEEE d MMMM"));
				}
			}
		}
		
		if (table != null && table.size() > 0)
		{
			Global.SetSharedValue("toetsen", Global.EnkelOfMeer(table.size(), "toets", "toetsen"));
			Global.SetSharedValue("localToetsenTable", table);
		}
		else
		{
			Global.SetSharedValue("toetsen", "geen toetsen");
			Global.SetSharedValue("localToetsenTable", new DataTable());
		}
	}
	
	public static HashMap<String, Integer> validationMap = null;
	
	private static void loadValidationMap()
	{
		Global.validationMap = new HashMap<String, Integer>();
		
		Global.validationMap.put("agenda", 0);
		Global.validationMap.put("weekagenda", 0);
		Global.validationMap.put("cijferstructuur", 0);
		Global.validationMap.put("cijfers", 0);
		Global.validationMap.put("aanwezigheidabsenties", 0);
		Global.validationMap.put("huiswerk", 0);
		Global.validationMap.put("mappen", 0);
		Global.validationMap.put("berichten", 0);
        Global.validationMap.put("toetsen", 0);
        Global.validationMap.put("roosterwijzigingen", 0);
        Global.validationMap.put("mededelingen", 0);
	}
	
	/**
	 * Exact names are looked up first. Otherwise, names starting with berichten, agenda or
	 * weekagenda fall back to that base entry, so 'agenda_12' reads 'agenda'. Any other unknown
	 * name gives 0, as do all entries filled by loadValidationMap.
	 */
	public static int getValidationValue(String cacheName)
	{
		int retval = 0;
	
		if (Global.validationMap == null)
		{
			loadValidationMap();
		}
		
		if(Global.validationMap.containsKey(cacheName))
			retval = Global.DBInt(Global.validationMap.get(cacheName));
		else
		{
			if(cacheName.startsWith("berichten"))
			{
				if(Global.validationMap.containsKey("berichten"))
					return Global.DBInt(Global.validationMap.get("berichten"));
			}
			else if(cacheName.startsWith("agenda"))
			{
				if(Global.validationMap.containsKey("agenda"))
					return Global.DBInt(Global.validationMap.get("agenda"));
			}
			else if(cacheName.startsWith("weekagenda"))
			{
				if(Global.validationMap.containsKey("weekagenda"))
					return Global.DBInt(Global.validationMap.get("weekagenda"));
			}
		}
		
		return retval;
	}	
	
	public static boolean bAuthenticate = false;
	
	/**
	 * Stores the URL and the licence, each encrypted with TeaEncryption under its own key, in two
	 * files in the app folder. A file that already exists is kept, so later changes to the URL or
	 * licence are not written here. Both names end in .blob, which the RemoveFiles methods match.
	 */
	public static void savePollServiceData()
	{
		File mediusUrlFile = new File(Data.GetAppFolder() + "/medius.blob");
		File licentieFile = new File(Data.GetAppFolder() + "/storage.blob");
		
		try
		{
			if (mediusUrlFile.exists() == false)
			{
				mediusUrlFile.createNewFile();
				
				FileOutputStream fileOS = new FileOutputStream(mediusUrlFile);
				TeaEncryption tmpCrypt = new TeaEncryption("DeMediusUrlVoorDePollService");

				byte[] tmpBuffer = tmpCrypt.encryptData(Data.GetMediusURL().getBytes());
				
				fileOS.write(tmpBuffer);
				
				fileOS.flush();
				fileOS.close();
			}
			
			if (licentieFile.exists() == false)
			{
				licentieFile.createNewFile();
				
				FileOutputStream fileOS = new FileOutputStream(licentieFile);
				TeaEncryption tmpCrypt = new TeaEncryption("DeLicentieVoorDePollService");

				byte[] tmpBuffer = tmpCrypt.encryptData(Data.GetLicentie().getBytes());
				
				fileOS.write(tmpBuffer);
				
				fileOS.flush();
				fileOS.close();
			}
		}
		catch(Exception problem)
		{
			Log.Error(problem.getMessage());
		}
	}

	/**
	 * Compares className with the fully qualified class name of each running service; className
	 * must not be null.
	 */
	public static boolean isServiceRunning(Context context, String className) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (className.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static int sleepTime = -1;
	public static int nightBegin = -1;
	public static int nightEnd = -1;
	public static boolean pollServiceState = false;
	
	public static int getSleepTime()
	{
		if(sleepTime == -1)
			return Global.SLEEPTIME_DEFAULT;

		return sleepTime;
	}
	
	public static int getNightBegin()
	{
		if(nightBegin == -1)
			return Global.NIGHT_BEGIN_DEFAULT;
		
		return nightBegin;
	}	
	
	public static int getNightEnd()
	{
		if(nightEnd == -1)
			return Global.NIGHT_END_DEFAULT;
		
		return nightEnd;
	}	
	
	/**
	 * With the defaults, the stored text is 'Begin:22;End:7;Interval:15;State:0' before
	 * encryption. If formatting fails, nothing is written.
	 */
	public static void savePollSettings(boolean overwriteIfExists)
	{
		String pollSettings = "";
		
		try
		{
			pollSettings = String.format("Begin:%d;End:%d;Interval:%d;State:%d",
					getNightBegin(), getNightEnd(), getSleepTime(), (pollServiceState == true ? 1 : 0));
		}
		catch(Exception problem)
		{
			Log.Error(problem.getMessage());
			return;
		}
		
		File settings = new File(Data.GetAppFolder() + "/pollSettings.ini");
		
		try
		{
			// With overwriteIfExists false, an existing file is kept, so stored settings are only
			// replaced when the caller asks for it.
			if ((settings.exists() == false) || overwriteIfExists)
			{
				if (settings.exists() == false)
				{
					settings.createNewFile();
				}
				
				FileOutputStream fileOS = new FileOutputStream(settings);
				TeaEncryption tmpCrypt = new TeaEncryption("DeSettingsVoorDePollService");

				byte[] tmpBuffer = tmpCrypt.encryptData(pollSettings.getBytes());
				
				fileOS.write(tmpBuffer);
				
				fileOS.flush();
				fileOS.close();
			}
		}
		catch(Exception problem)
		{
			Log.Error(problem.getMessage());
		}
	}
	
	/**
	 * Reads the whole encrypted file, decrypts it with the key savePollSettings uses, and parses
	 * the name:value pairs back into the static fields. Both sides use the platform default
	 * charset. A missing file leaves every field unchanged.
	 */
	public static void loadPollSettings()
	{
		File settings = new File(Data.GetAppFolder() + "/pollSettings.ini");
		
		try 
		{
			if (settings.exists())
			{
				FileInputStream fileIS = new FileInputStream(settings);

				byte[] b = new byte[1024];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				int bytesRead = 0;
				while ((bytesRead = fileIS.read(b)) != -1)
				{
					bos.write(b, 0, bytesRead);
				}
				fileIS.close();
							
				TeaEncryption tmpCrypt = new TeaEncryption("DeSettingsVoorDePollService");
				
				byte[] tmpBuffer = tmpCrypt.decryptData(bos.toByteArray());
				
				String settingsStr = new String(tmpBuffer);
				
				// Names are matched ignoring case. Pairs that do not split into exactly two parts,
				// and unknown names, are skipped, and settings missing from the file keep their
				// current values. State goes through DBBool, so '1' turns it on.
				for (String str : settingsStr.split(";"))
				{
					String [] setting = str.split(":");
					if (setting.length == 2)
					{
						if (setting[0].equalsIgnoreCase("Begin"))
						{
							nightBegin = Global.DBInt(setting[1]);
						}
						
						if (setting[0].equalsIgnoreCase("End"))
						{
							nightEnd = Global.DBInt(setting[1]);
						}
					
						if (setting[0].equalsIgnoreCase("Interval"))
						{
							sleepTime = Global.DBInt(setting[1]);
						}
						
						if (setting[0].equalsIgnoreCase("State"))
						{
							pollServiceState = Global.DBBool(setting[1]);
						}
					}
				}
			}
		}
		catch(Exception problem)
		{
			Log.Error(problem.getMessage());
		}
	}
	
	public static int GoBackCounter = -2;
	
	public static Date synchDate = null;
	public static boolean synchAction = false;
	
	/**
	 * Strips markup to plain text without decoding entities: '<p>a<br>b</p>' gives 'ab'. A null
	 * html throws.
	 */
	public static String htmlToString(String html)
	{
		String tmpStr = html;
				
		// Only the first style block is located, though replace then removes every identical copy
		// of it. When '</style>' is present, '<style' must be too, or substring receives -1 and
		// throws.
		if (tmpStr.indexOf("</style>") != -1)
		{
			int start = tmpStr.indexOf("<style");
			int end = tmpStr.indexOf("</style>") + "</style>".length();
			tmpStr = tmpStr.replace(tmpStr.substring(start, end), "");
		}
		
		// verwijder alle resterende xml-achtige tags
		tmpStr = tmpStr.replaceAll("\\<.*?>","");
		
		return tmpStr;
	}
	
	/**
	 * Extracts the body text from a simple RTF string. Null, empty or null-text input gives an
	 * empty string.
	 */
	public static String rtfToString(String rtf)
	{
		if (IsNullOrEmpty(rtf))
			return "";
		
		String tmpStr = rtf;

		tmpStr = tmpStr.replace("\\b", "");
		tmpStr = tmpStr.replace("\\i", "");
		tmpStr = tmpStr.replace("\\u", "");
		
		int StartIdx = -1;
		int StartLength = 0;
		
		String[] StringToCheck = {"\\f0\n\n","\\f0\n","\\f0\\qc\n\n","\\f0\\fs18"};
		
		// The marker whose first occurrence lies furthest into the text wins, so the body starts
		// after the last header marker.
		for (String Check : StringToCheck)
		{
			if (tmpStr.indexOf(Check) > StartIdx)
			{
				StartIdx = tmpStr.indexOf(Check);
				StartLength = Check.length();
			}
		}
		
		int EndIdx = tmpStr.indexOf("\\par");
		
		// The end is the first \par, unless '\line \par}' or, failing that, '\par}' first occurs
		// later. Without a start marker, or with the end not after the start, the whole text is
		// kept.
		if (tmpStr.indexOf("\\line \\par}") > EndIdx)
			EndIdx = tmpStr.indexOf("\\line \\par}");
		else if (tmpStr.indexOf("\\par}") > EndIdx)
			EndIdx = tmpStr.indexOf("\\par}");
		
		if (StartIdx > -1 && EndIdx > StartIdx)
			tmpStr = tmpStr.substring(StartIdx + StartLength, EndIdx);
		
		// Example: '{\rtf1\f0' plus a newline, then 'Hallo\par}', gives 'Hallo'.
		return tmpStr.replace("\n", "").trim();
	}
	
	/**
	 * For each agenda row, reads the first agendahuiswerk row with the same idagendaitem. When
	 * that homework has a newer change date, the row's bafgerond, dwijzafgerond and
	 * aantekeningLeer are updated and a sync task is queued. The given table is changed in place
	 * and returned.
	 */
	public static DataTable werkAgendaitemBij(Context context, DataTable data)
	{
		for (DataRow dataRow : data)
		{
			DataTable huiswerkTable = database.OpenQuery(
					"SELECT * FROM agendahuiswerk WHERE idagendaitem = " + Global.DBInt(dataRow.get("idagendaitem")));
			
			if (huiswerkTable.size() > 0)
			{
				// Updates when the row has no dwijzafgerond but the homework has a datumWijz, or
				// when datumWijz is later. An equal or older datumWijz leaves the row unchanged,
				// so running this again queues nothing new.
				if(
					(dataRow.get("dwijzafgerond") == null && huiswerkTable.get(0).get("datumWijz") != null) || 
					((huiswerkTable.get(0).get("datumWijz") != null && dataRow.get("dwijzafgerond") != null && 
							((Date)huiswerkTable.get(0).get("datumWijz")).compareTo((Date)dataRow.get("dwijzafgerond")) > 0))
				)
				{
					//niet vergeten om de status af te ronden zetten op de agendaitem
					dataRow.put("bafgerond", Global.DBBool(huiswerkTable.get(0).get("bgemaakt")) == true ? 1 : 0);
					dataRow.put("dwijzafgerond", (Date)huiswerkTable.get(0).get("datumWijz"));
					
					dataRow.put("aantekeningLeer", Global.DBString(huiswerkTable.get(0).get("aantekeningLeer")));
					
					DataTasks.SynchAfgerondStatussen synchAfgerond = 
						new DataTasks.SynchAfgerondStatussen(null).EnkeleStatus(
								Global.DBInt(dataRow.get("idagendaitem")), 
								Data.GetidPers(), 
								4, 										
								(Global.DBBool(huiswerkTable.get(0).get("bgemaakt")) == true ? 1 : 0), 
								Global.DBString(huiswerkTable.get(0).get("aantekeningLeer")));
					
					// context is cast to Activity for the queue, so any other Context type throws
					// ClassCastException.
					MediusQueue.add((Activity)context, synchAfgerond);
				}
			}
		}
		
		return data;
	}

	
	/**
	 * Example: idGebr 42, school 7 and app name 'Mijn App' give 'ABC=000042000007MijnApp'. %06d
	 * only pads, so ids longer than six digits make the token longer.
	 */
	public static String getBetalingToken(String appName)
	{
		// De ID zijn opgemaakt volgens onderstaand format ABC=GBRCodeSchoolCodeAppNaam
		// De naam van de app mag geen spaties bevatten
		return String.format("ABC=%06d%06d%s",Data.GetidGebr(), Data.GetSchoolID(),appName.replaceAll(" ", ""));
	}

	/**
	 * Returns the same leading part that getBetalingToken produces for the current user.
	 */
	public static String getFirstPartBetalingToken()
	{
		return String.format("ABC=%06d",Data.GetidGebr());
	}

	
	/**
	 * Parses the raw menu resource into root once, merges in the entries of the onlinemenu table
	 * when it has any, and names root after the application. Needs AppContext.
	 */
	public static void LoadMenuStructure()
	{
		if (root == null)
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			
			try 
			{
				InputStream inputstream = Global.AppContext.getResources().openRawResource(ResourceManager.getRawId(Global.AppContext, "menu"));
				
				XMLMenuHandler menuHandler = new XMLMenuHandler();
				
				SAXParser sp = spf.newSAXParser();
				sp.parse(inputstream, menuHandler);
				inputstream.close();
				
				root = MenuItem.initWithXml(menuHandler.getMenuItems());
				
				DataTable table = database.OpenQuery("SELECT * FROM onlinemenu");
				
				if ((table != null) && (table.size() > 0))
				{
					MenuItem online = MenuItem.initWithTable(table);

					// root is assigned before the merge. If the query or the merge throws, the
					// error is logged, and root stays set without its name, so later calls do not
					// retry.
					root.merge(online);
				}
				
				
				
				root.Name = String.format("%s", Data.GetApplicatieNaam());
			}
			catch (Exception problem)
			{
				Log.Trace(problem.getMessage());
			}
		}
	}

	/**
	 * Returns false when deletion fails or throws, for example when AppContext is null.
	 */
	public static boolean DeleteDB(String databasename)
	{
		boolean result = false;

		try{
			result = Global.AppContext.deleteDatabase(databasename);
		}catch(Exception ecp){
			
		}

		return result;
	}
	
	/**
	 * Requires AppContext. A failure at any step is logged and leaves the later fields unset: a
	 * failing package lookup leaves OSVersion, Model and HardwareID null.
	 */
	public static void LoadDeviceInfo()
	{
		try
		{
			Global.Device.Version = Global.AppContext.getPackageManager().getPackageInfo(Global.AppContext.getPackageName(), 0).versionName;
			Global.Device.OSVersion = Build.VERSION.RELEASE;
			Global.Device.Model = Build.MODEL;
			Global.Device.HardwareID = determineHardwareID();
		}
		catch (Exception problem)
		{
			Log.Trace(problem.getMessage());
		}
	}
	
	/**
	 * Hashes the installed package file with MD5 once and caches the hex string. AppContext must
	 * be an Activity, since the cast otherwise throws, the exception is printed, and an empty
	 * string is returned. The whole file is read into memory. BigInteger.toString(16) drops
	 * leading zeros, so the result can be shorter than 32 characters.
	 */
	public static String getMD5Hash()
	{
		String retval = "";
		
		try
		{
			if (!Global.IsNullOrEmpty(MD5Hash))
			{
				retval = MD5Hash;
			}
			else
			{ 
				if (AppContext != null)
				{
					String apkPath = ((Activity)AppContext).getPackageCodePath();   
					File file = new File(apkPath);   
					FileInputStream fis = new FileInputStream(file);  
					byte[] buffer = new byte[(int)file.length()];  
					int numRead = 0, offset = 0;  
					while((numRead=fis.read(buffer, offset, buffer.length - offset)) >= 0)  
					{
						offset += numRead;  
						if(offset >= buffer.length)  
							break;  
					}  
					MessageDigest m;  
					
					m = MessageDigest.getInstance("MD5");
					
					m.update(buffer, 0, buffer.length);  
					// get md5_bytes  
					byte md5_bytes []= m.digest();  
					// creating a BigInteger object   
					BigInteger bi = new BigInteger(1, md5_bytes);  
					// converting it into hex format  
					MD5Hash = bi.toString(16);   
					System.out.println("MD5: " + MD5Hash);
					retval = MD5Hash;
				}
			}
		}
		catch (Exception problem)
		{
			problem.printStackTrace();
		} 
		
		return retval;
	}
	
	/**
	 * Tries, in order, the cached value, the telephony device id, the secure Android id, and the
	 * Wi-Fi MAC address, and falls back to a fixed string. A candidate shorter than five
	 * characters is rejected. Any exception, such as a missing permission, gives 'unknown'.
	 */
	private static String determineHardwareID()
	{
		String HardwareID = "";
		
		if (Global.Device.HardwareID != null && Global.Device.HardwareID.length() > 4)
			return Global.Device.HardwareID;
		
		try
		{
			TelephonyManager mgr = (TelephonyManager) Global.AppContext.getSystemService(Context.TELEPHONY_SERVICE);
	        if (mgr != null) 
	        {
	            HardwareID = mgr.getDeviceId();
	        }
			
			if (HardwareID == null || HardwareID.length() < 5)
			{
				// voor andere devices dan telefoons (zoals pda-type toestellen met wifi)
				HardwareID = Settings.Secure.getString(Global.AppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				 
				if (HardwareID != null)
				{
					// bekende ongeldige waarde negeren
					if (HardwareID.equalsIgnoreCase("9774d56d682e549c"))
					{
						HardwareID = null;
					}
				}
			}
		
			// als we nog steeds geen unieke id hebben vragen we het mac-adres op
			if (HardwareID == null || HardwareID.length() < 5)
			{
				WifiManager wifiMgr = (WifiManager) Global.AppContext.getSystemService(Context.WIFI_SERVICE);
	    		WifiInfo wi = wifiMgr.getConnectionInfo();
	    		if (wi != null)
	    		{
					HardwareID = wi.getMacAddress();  
					
					if (HardwareID != null)
					{
						if (HardwareID.equalsIgnoreCase("-1"))
						{
							HardwareID = null;
						}
					}
	    		}
		    }
	
			// als we echt geen idee hebben over wat voor DEVICE het is dan maar een standaard waarde 
			if (HardwareID == null || HardwareID.length() < 5)
			{
				HardwareID = "9774d56d682e549c_emulator";
			}
		}
		catch (Exception problem)
		{
			HardwareID = "unknown";
			Log.Trace(problem.getMessage());
		}
		
		return HardwareID;
	}

	/**
	 * Needs AppContext. It fills pi for getVersionFromPackageInfo and then creates the app paths,
	 * even when the package lookup failed.
	 */
	public static void initializePaths() {
		InitializePaths controller = InitializePaths.getSingleton();
		
		try
		{
			PackageManager pm = AppContext.getPackageManager();
			pi = pm.getPackageInfo(AppContext.getPackageName(),0);
		}
		catch (Exception problem)
		{
			Log.Trace(problem.getMessage());
		}
		
		controller.createPaths(AppContext);
		controller.setAppName(Data.GetAppName());
	}
	   
	
	/**
	 * loadProfile
	 * 
	 * Loads all needed data from selected profile and connects to the database
	 * 
	 * @param profileNr
	 */
	public static void loadProfile(int profileNr, DoDatabaseUpdate delegate)
	{
		// profileNr must be a valid index into profiles, so LoadProfiles must have run first.
		// Example: dbnr '3' selects the database file 'data3.db'. Either way, a new database
		// object is created with delegate.
		if (profileNr != -1) // wijziging, -1 betekent: Niks veranderen.
		{
			HashMap<String,String> profile = Global.profiles.get(profileNr);
			
			Data.SetUser(Global.DBString(profile.get("code")));
			Data.SetFullName(Global.DBString(profile.get("naam")));
			Global.SetSharedValue("currentprofile", Data.GetFullName());
			Data.SetMediusURL(Data.buildMediusUrl(Global.DBString(profile.get("medius"))));
			Data.SetDatabase(String.format("data%s.db", Global.DBString(profile.get("dbnr"))));
			Data.SetLicentie(Global.DBString(profile.get("licentie")));
			Data.SetMagisterSuite(Global.DBString(profile.get("magistersuite")));
		}
		
		// Connect to needed database
		new database(delegate);
	}	
	
	/**
	 * Writes newValue under key in the preferences named preferencesName. Nothing is written
	 * when AppContext is null.
	 */
	public static void SetSharedPreferenceValues(String preferencesName, String key, Object newValue) {
		// Stores Strings and Dates with putString, Dates in GMT text, and Integers and Booleans
		// natively. Any other type adds nothing, but an empty commit is still made and logged.
		SharedPreferences sp;
		SharedPreferences.Editor editor;
		if (Global.AppContext != null) {
			sp = GetSharedPreferences(preferencesName);
			if (sp != null)
			{
				editor = sp.edit();
				if (newValue instanceof String)
					editor.putString(key, Global.DBString(newValue));
				else if (newValue instanceof Integer)
					editor.putInt(key, Global.DBInt(newValue));
				else if (newValue instanceof Boolean)
					editor.putBoolean(key, Global.DBBool(newValue));
				else if(newValue instanceof Date)
					editor.putString(key,((Date)newValue).toGMTString());
			
				if (editor.commit())
				{
					Log.Info(String.format("Opslaan %s gelukt", preferencesName));
				}
				else
				{
					Log.Error(String.format("Opslaan %s mislukt!", preferencesName));				
				}
			}
		}
	}
	/**
	 * Opens the named preferences in private mode; returns null when AppContext is not set yet.
	 */
	public static SharedPreferences GetSharedPreferences(String name) {
		if (Global.AppContext == null)
			return null;
		return Global.AppContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Unlike getDate, this swallows failures and returns the input unchanged, so a null date gives
	 * null.
	 */
	public static Date AddDaysToDate(Date date, int amountOfDays)
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DATE, amountOfDays);    			
			date = cal.getTime(); 
		}
		catch(Exception ecp)
		{
			
		}
		return date;
	}
	
	
}
