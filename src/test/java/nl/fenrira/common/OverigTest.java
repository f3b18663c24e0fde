/*
 * Tests the screens reached through the home buttons: settings, polling alarm and notification,
 * information, functions, under construction, connection test, server lists with sorting and
 * refresh, profile deletion, and session cleanup. The home helper finds a home button by its menu
 * item name, row clicks a visible menu entry by name, and open chains the two. saveSettings sets
 * the poll box and three spinners by index and saves. Several tests clear globals or call reset
 * before a restart, so their values can only come from what was stored.
 */
package nl.fenrira.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.fenrira.meta.Under_Construction;

/** Settings, notifications, profiles, information, functions, connection test and list controls. */
@RunWith(RobolectricTestRunner.class)
public class OverigTest
{
	/**
	 * All eight slots are searched by menu name, so the tests do not depend on which slot holds
	 * which function.
	 */
	private static final int[] HOME_BUTTONS = { R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4,
			R.id.imageButton5, R.id.imageButton6, R.id.imageButton7, R.id.imageButton8 };

	@Before
	public void setUp()
	{
		Harness.reset();
	}

	/** Taps the home button with this name and waits out its flip. */
	private static <T extends Activity> T home(CreateScreen home, String name, Class<T> expected)
	{
		for (int id : HOME_BUTTONS)
			if (((BaseButton) home.findViewById(id)).getMenuItem().Name.equals(name))
			{
				Harness.click(home, id);
				// The main looper's clock moves on one simulated second, so anything posted with a
				// delay up to then runs before Harness.next looks for the new activity.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return Harness.next(home, expected);
			}
		throw new AssertionError("no home button " + name);
	}

	/** Taps the menu row with this name. */
	private static void row(BaseWindow menu, String name)
	{
		ListView list = menu.getListView();
		// populateItems makes the ListView create its child views, so getChildAt(i) returns a real
		// row.
		shadowOf(list).populateItems();
		// The index in VisibleItems is used as the list position, which requires the list to show
		// exactly the visible items, in the same order.
		for (int i = 0; i < menu.menuitem.VisibleItems().size(); i++)
			if (menu.menuitem.VisibleItems().get(i).Name.equals(name))
			{
				// The row's view, position and id are all given as i.
				list.performItemClick(list.getChildAt(i), i, i);
				Harness.idle();
				return;
			}
		throw new AssertionError("no row " + name);
	}

	private static <T extends Activity> T open(CreateScreen home, String button, String entry, Class<T> expected)
	{
		BaseMenu menu = home(home, button, BaseMenu.class);
		row(menu, entry);
		return Harness.next(menu, expected);
	}

	/**
	 * interval, begin and end are spinner indexes, not times; for example interval 2 is 15 minutes
	 * and interval 3 is 30 minutes.
	 */
	private static InstellingenScherm saveSettings(CreateScreen home, boolean on, int interval, int begin, int end)
	{
		InstellingenScherm settings = open(home, "Instellingen", "Instellingen", InstellingenScherm.class);
		((CheckBox) settings.findViewById(R.id.pollCheckBox)).setChecked(on);
		((Spinner) settings.findViewById(R.id.intervalSpinner)).setSelection(interval);
		((Spinner) settings.findViewById(R.id.beginSpinner)).setSelection(begin);
		((Spinner) settings.findViewById(R.id.endSpinner)).setSelection(end);
		Harness.click(settings, R.id.actiebutton);
		return settings;
	}

	@Test
	public void settingsAreSavedAndShownAgainAfterARestart()
	{
		saveSettings(Harness.install(), true, 3, 4, 5);
		// The in-memory settings are wiped, so after the restart the screen can only show what was
		// saved.
		Global.sleepTime = Global.nightBegin = Global.nightEnd = -1;
		Global.pollServiceState = false;
		Harness.reset();
		InstellingenScherm settings = open((CreateScreen) Harness.start(), "Instellingen", "Instellingen", InstellingenScherm.class);
		assertTrue(((CheckBox) settings.findViewById(R.id.pollCheckBox)).isChecked());
		// Indexes 3, 4 and 5 come back as "30 minuten", "0:00" and "6:00".
		assertEquals("30 minuten", ((Spinner) settings.findViewById(R.id.intervalSpinner)).getSelectedItem());
		assertEquals("0:00", ((Spinner) settings.findViewById(R.id.beginSpinner)).getSelectedItem());
		assertEquals("6:00", ((Spinner) settings.findViewById(R.id.endSpinner)).getSelectedItem());
	}

	@Test
	public void theAlarmAsksTheServerForNewMessagesAndNotifies()
	{
		saveSettings(Harness.install(), true, 2, 4, 0);
		Context app = RuntimeEnvironment.getApplication();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Interval index 2 must schedule a repeating alarm of 15 * 60 * 1000 = 900000 ms.
		assertEquals(15 * 60 * 1000L, shadowOf(am).getNextScheduledAlarm().interval);
		// As in a new process: address and licence come from the files the install wrote, the
		// device code from the profile's database.
		Data.SetMediusURL("");
		Data.SetDeviceCode("");
		MediusCall.crypto = null;
		nl.fenrira.database.database.Close();
		Harness.idle();
		// The receiver is called directly and must start NotificationService, whose intent is
		// taken from the shadow application.
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// Every night window the screen offers holds 0:00; an empty window keeps the test off the clock.
		Global.nightBegin = Global.nightEnd = 3;
		Global.savePollSettings(true);
		// The service is built with the intent the receiver started, and onStartCommand is called
		// by hand with start id 1.
		Robolectric.buildService(NotificationService.class, started).create().get().onStartCommand(started, 0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Harness.waitFor("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		assertEquals("2 ongelezen berichten", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// The device code blanked above is restored from the profile's database while the service
		// runs.
		assertEquals("0123456789abcdef0123456789abcdef", Data.GetDeviceCode());
	}

	@Test
	public void informationShowsUserDeviceLicenceAndServer()
	{
		InformatieScherm info = open(Harness.install(), "Instellingen", "Informatie", InformatieScherm.class);
		StringBuilder rows = new StringBuilder();
		// Each layout row adds label=value;, and the first row is empty, which gives the leading
		// "=;" in the expected text.
		for (String[] r : info.layout) rows.append(r[1]).append('=').append(r[2]).append(';');
		assertEquals("=;Versie=Meta (Android);Revisie=" + Global.getVersionFromPackageInfo() + ";Gebruiker=Jan Jansen (leerling);"
				+ "Apparaat id=0123456789abcdef0123456789abcdef;Licentie=TEST-4711;Server=" + Harness.serverAddress() + ";", rows.toString());
	}

	@Test
	public void functionsListWhatIsAvailableAndSayBillingCannotConnect()
	{
		Functionaliteit f = open(Harness.install(), "Meer functies", "Functionaliteit", Functionaliteit.class);
		assertEquals(1 + 6, ((LinearLayout) f.findViewById(R.id.llbeschikbaar)).getChildCount());
		// With every function available, the not-available section stays hidden, and the billing
		// dialog reports that it could not connect.
		assertEquals(android.view.View.GONE, f.findViewById(R.id.llnietbeschikbaar).getVisibility());
		assertEquals("Kan niet verbinden", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void underConstructionOpens()
	{
		Under_Construction u = open(Harness.install(), "Meer functies", "In ontwikkeling", Under_Construction.class);
		assertEquals("Extra", Harness.text(u, R.id.title));
	}

	@Test
	public void connectionTestFillsItsThreeRows()
	{
		BaseMenu menu = home(Harness.install(), "Instellingen", BaseMenu.class);
		row(menu, "Verbinding testen");
		// MenuItem.status and MenuItem.titles are static arrays, and index 2 is the third row of
		// the test dialog.
		Harness.waitFor("the school row", () -> "Stedelijk Testcollege".equals(MenuItem.status[2].getText().toString()));
		assertEquals("127.0.0.1", MenuItem.titles[2].getText().toString());
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		android.util.TypedValue achtergrond = new android.util.TypedValue();
		ShadowAlertDialog.getLatestDialog().getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, achtergrond, true);
		// Readability check: the luminance of the dialog theme's background and of each text
		// colour must differ by more than 0.5 on the 0..1 scale. White on black passes with 1.0,
		// while mid grey (about 0.5) on white fails.
		for (TextView tekst : new TextView[] { MenuItem.titles[2], MenuItem.status[2] })
			assertTrue(Math.abs(android.graphics.Color.luminance(achtergrond.data) - android.graphics.Color.luminance(tekst.getCurrentTextColor())) > 0.5f);
	}

	private static String rows(BaseSchermSchaaf card)
	{
		StringBuilder rows = new StringBuilder();
		for (String[] r : card.layout) rows.append(r[1]).append('=').append(r[2]).append(';');
		return rows.toString();
	}

	@Test
	public void theSchoolsListAndCardsShowTheServersData()
	{
		BaseMenu more = home(Harness.install(), "Meer functies", BaseMenu.class);
		row(more, "Klasgenoten");
		BaseList list = Harness.next(more, BaseList.class);
		// The "Bijgewerkt " prefix in infoTxt is taken as the sign that the load has finished.
		Harness.waitFor("the classmates", () -> Harness.text(list, R.id.infoTxt).startsWith("Bijgewerkt "));
		assertEquals(3, list.getListView().getCount());
		Harness.clickRow(list, 1);
		BaseSchermSchaaf pupil = Harness.next(list, BaseSchermSchaaf.class);
		Harness.waitFor("the pupil", () -> pupil.layout.size() > 0);
		assertEquals("Sara Smit", Harness.text(pupil, R.id.title));
		assertEquals("Roepnaam=Sara;Achternaam=Smit;Leerlingnummer=5002;", rows(pupil));
		// The same menu activity is reused for the second entry, after the pupil card was opened
		// from it.
		row(more, "Schoolgegevens");
		BaseSchermSchaaf school = Harness.next(more, BaseSchermSchaaf.class);
		Harness.waitFor("the school", () -> school.layout.size() > 0);
		assertEquals("Naam=Stedelijk Testcollege;Adres=Schoolstraat 1, Utrecht;Telefoon=030-1234567;", rows(school));
	}

	/**
	 * columns is comma separated. Each row string is split with limit -1, so trailing empty fields
	 * are kept ("a," gives "a" and ""). Each row needs at least as many fields as there are
	 * columns.
	 */
	private static DataTable table(String name, String columns, String... rows)
	{
		DataTable t = new DataTable(columns.split(","));
		t.TableName = name;
		for (String r : rows)
		{
			DataRow row = new DataRow();
			for (int i = 0; i < t.Columns.size(); i++) row.put(columns.split(",")[i], r.split(",", -1)[i]);
			t.add(row);
		}
		return t;
	}

	@Test
	public void aServerListTakesItsLayoutAndSortsByEitherName()
	{
		BaseMenu more = home(Harness.install(), "Meer functies", BaseMenu.class);
		row(more, "Klasgenoten");
		BaseList list = Harness.next(more, BaseList.class);
		// The layout table names the display field and the table, and the data table holds two
		// pupils.
		list.setData(new DataTable[] { table("layout", "displayFields,Tablename", "achternaam,leerling"),
				table("leerling", "achternaam,roepnaam", "Smit,Anna", "Bakker,Piet") });
		// Applying the layout must set SortKey from displayFields and the subitem's TableName from
		// the layout row.
		list.onDataAvailable();
		assertEquals("achternaam", list.menuitem.SortKey);
		assertEquals("leerling", list.menuitem.Subitems.get(0).TableName);
		assertEquals(2, list.getListView().getCount());
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(list);
		assertTrue(list.onCreateOptionsMenu(menu));
		assertEquals("Sorteer op voornaam", menu.getItem(0).getTitle());
		// The first choice sorts by roepnaam, so Anna comes before Piet, and the title then offers
		// achternaam again.
		list.onOptionsItemSelected(menu.getItem(0));
		assertEquals("Sorteer op achternaam", menu.getItem(0).getTitle());
		assertEquals("Anna", list.adapter.table.get(0).get("roepnaam"));
		// The second choice returns to achternaam, so Bakker comes before Smit.
		list.onOptionsItemSelected(menu.getItem(0));
		assertEquals("Bakker", list.adapter.table.get(0).get("achternaam"));
	}

	@Test
	public void aListRefreshesAndGoesHome()
	{
		BaseMenu today = home(Harness.install(), "Vandaag", BaseMenu.class);
		row(today, "Toetsen");
		BaseList list = Harness.next(today, BaseList.class);
		Harness.waitFor("the first load", () -> Harness.text(list, R.id.infoTxt).startsWith("Bijgewerkt "));
		list.findViewById(R.id.refreshBtn).performClick();
		// The intermediate text must be seen before the final one, which shows that the button
		// started a new load.
		Harness.waitFor("the refresh to start", () -> Harness.text(list, R.id.infoTxt).equals("Wordt bijgewerkt..."));
		Harness.waitFor("the refresh", () -> Harness.text(list, R.id.infoTxt).startsWith("Bijgewerkt "));
		// The logo button must set GoBackCounter to -1 and finish the list.
		Harness.click(list, R.id.logobutton);
		assertEquals(-1, Global.GoBackCounter);
		assertTrue(list.isFinishing());
	}

	/** Long-presses a row of the profile list and chooses "Verwijder profiel". */
	private static void verwijder(ProfielenList profiles, int position)
	{
		// The caller must already have populated the list, or getChildAt returns null.
		final android.view.View view = profiles.getListView().getChildAt(position);
		// The menu item has id 0, and its menu info is overridden so onContextItemSelected sees
		// the long-pressed view and position.
		profiles.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new android.widget.AdapterView.AdapterContextMenuInfo(view, position, position);
			}
		});
	}

	@Test
	public void theOnlyProfileIsDeletedWithItsDatabase()
	{
		ProfielenList profiles = open(Harness.install(), "Instellingen", "Profielen", ProfielenList.class);
		shadowOf(profiles.getListView()).populateItems();
		android.view.View row = profiles.getListView().getChildAt(0);
		assertEquals("Jan Jansen (Meta)", ((TextView) row.findViewById(R.id.profilename)).getText().toString());
		assertTrue(row.findViewById(R.id.profilecheck).getVisibility() == android.view.View.VISIBLE);
		// The database file of the active profile is checked before and after the deletion.
		File db = RuntimeEnvironment.getApplication().getDatabasePath(Data.GetDatabase());
		assertTrue(db.exists());
		verwijder(profiles, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("opnieuw moeten personaliseren"));
		// Confirming must delete the file, empty the profile list, set GoBackCounter to -1 and
		// finish the screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertFalse(db.exists());
		assertEquals(0, Global.profiles.size());
		assertEquals(-1, Global.GoBackCounter);
		assertTrue(profiles.isFinishing());
	}

	@Test
	public void leavingTheAppClearsTheSession()
	{
		CreateScreen home = Harness.install();
		// The service is stopped before onDestroy. Only then does leaving close the database,
		// clear root and reset the paid flag; compare the last test, where the service still runs.
		Harness.stopService();
		home.onDestroy();
		assertFalse(nl.fenrira.database.database.Connected());
		assertNull(Global.root);
		assertFalse(Data.GetBetaald());
	}

	@Test
	public void onlyTheActiveProfileCanBeDeletedAndTheOthersStay()
	{
		CreateScreen home = Harness.install();
		java.util.HashMap<String, String> other = new java.util.HashMap<String, String>();
		other.put("naam", "Sara Smit");
		other.put("dbnr", "2");
		// A second profile is inserted at index 0, so the active profile moves to row 1.
		Global.profiles.add(0, other);
		ProfielenList profiles = open(home, "Instellingen", "Profielen", ProfielenList.class);
		shadowOf(profiles.getListView()).populateItems();
		// Deleting the non-active row must not open any dialog.
		verwijder(profiles, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		verwijder(profiles, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("zal " + Data.GetAppName() + " afsluiten"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
		// With another profile left, GoBackCounter becomes 1 instead of -1.
		assertEquals(1, Global.GoBackCounter);
		// The list is dropped and reloaded so the assertions check the stored profiles, not the
		// in-memory list.
		Global.profiles = null;
		Global.LoadProfiles();
		assertEquals("Sara Smit", Global.profiles.get(0).get("naam"));
		assertEquals(1, Global.profiles.size());
	}

	@Test
	public void turningTheNotificationsOffRemovesTheAlarm()
	{
		CreateScreen home = Harness.install();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Switching polling on and then off must leave no scheduled alarm.
		saveSettings(home, true, 0, 2, 6);
		saveSettings(home, false, 0, 4, 0);
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void whileTheQueueRunsTheServiceCleansUpWhenItStops()
	{
		CreateScreen home = Harness.install();
		// While the service still runs, onDestroy leaves the database open and the licence set.
		// Stopping the service afterwards closes the database and clears AppContext.
		home.onDestroy();
		assertTrue(nl.fenrira.database.database.Connected());
		assertEquals("TEST-4711", Data.GetLicentie());
		Harness.stopService();
		assertFalse(nl.fenrira.database.database.Connected());
		assertNull(Global.AppContext);
	}
}
