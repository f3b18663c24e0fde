/*
 * Robolectric tests drive the agenda screens end to end against the server tables that Harness
 * exposes, asserting on adapters, view text and server rows. Navigation helpers build on each
 * other: started or Harness.install gives the home screen, today opens the week list and then the
 * current day, tomorrow steps one day on from there, and open unfolds a day's groups and taps an
 * item. Each wait polls a condition through Harness.waitFor, because loads finish on the looper
 * after the click that starts them. Tests that add or remove server rows put them back in finally
 * blocks so later tests see the same data.
 */
package nl.fenrira.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import nl.fenrira.common.AgendaController;
import nl.fenrira.common.BaseButton;
import nl.fenrira.common.CreateScreen;
import nl.fenrira.common.Data;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Global;
import nl.fenrira.common.Harness;
import nl.fenrira.common.MediusLocale;
import nl.fenrira.common.MenuItem;
import nl.fenrira.common.WeekList;

/** Home screen, week, day, item details, afronden and appointments. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest
{
	@Before
	public void setUp()
	{
		// Runs before each test so every test starts from the same Harness state.
		Harness.reset();
	}

	private static Date dag(int plus)
	{
		// Keeps the current time of day and only shifts the date, so dag(1) at 14:37 is tomorrow
		// at 14:37.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, plus);
		return cal.getTime();
	}

	private static List<Object> items(ListActivity a)
	{
		List<Object> items = new ArrayList<Object>();
		// Reads through the adapter rather than the views, so rows that are not laid out still
		// count; the element type varies per screen (DataRow, MenuItem or String[]).
		for (int i = 0; i < a.getListAdapter().getCount(); i++) items.add(a.getListAdapter().getItem(i));
		return items;
	}

	private static String names(ListActivity a)
	{
		StringBuilder sb = new StringBuilder();
		// Joins each row's omschrijving with a trailing bar, e.g. "ne - 2a|Voetbaltraining|",
		// which lets tests match a whole name with "Tandarts|".
		for (Object row : items(a)) sb.append(((DataRow) row).get("omschrijving")).append("|");
		return sb.toString();
	}

	private static Map<String, String> fields(AgendaItemActivity item)
	{
		Map<String, String> fields = new HashMap<String, String>();
		// Item detail rows are String arrays holding a label at index 1 and a value at index 2; if
		// a label repeats, the later value wins.
		for (Object row : items(item)) fields.put(((String[]) row)[1], ((String[]) row)[2]);
		return fields;
	}

	private static void clickRow(ListActivity a, int position)
	{
		// The shadow list only has child views to click after populateItems, so this must come
		// before performItemClick.
		shadowOf(a.getListView()).populateItems();
		shadowOf(a.getListView()).performItemClick(position);
		// Lets the click's queued work, such as starting an activity or toggling a group, run
		// before the caller inspects anything.
		Harness.idle();
	}

	/** Jan's done flag of an item at the server. */
	private static int afgerond(int id)
	{
		// Returns the first matching row's flag for this item and person 12345, and 0 when the
		// server has no row at all, so "never marked" and "undone" look the same.
		for (DataRow r : Harness.server().table("afgerond"))
			if (Global.DBInt(r.get("idagendaitem")) == id && Global.DBInt(r.get("idpers")) == 12345) return Global.DBInt(r.get("bafgerond"));
		return 0;
	}

	private static DataRow server(String omschrijving)
	{
		// The first row whose description matches, or null; the delete tests rely on that null to
		// show the row has left the server.
		for (DataRow r : Harness.server().table("agendaitem"))
			if (omschrijving.equals(r.get("omschrijving"))) return r;
		return null;
	}

	/** Home → Agenda button: the week list opens today's day straight away. */
	private static AgendaActivity today(CreateScreen home)
	{
		home.findViewById(R.id.imageButton1).performClick();
		// Advances the main looper clock by a second so that work posted with a delay after the
		// click also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		WeekList week = Harness.next(home, WeekList.class);
		AgendaActivity day = Harness.next(week, AgendaActivity.class);
		// Voetbaltraining is the marker the tests use to recognise today's list.
		waitForDay(day, "today's items", names -> names.contains("Voetbaltraining"));
		return day;
	}

	private static AgendaActivity tomorrow(CreateScreen home)
	{
		AgendaActivity day = today(home);
		Harness.click(day, R.id.rightBtn);
		// A day counts as tomorrow once it shows a folded lesson group (its header text contains
		// "lessen") and no longer shows today's marker.
		waitForDay(day, "tomorrow's items", names -> names.contains("lessen") && !names.contains("Voetbaltraining"));
		return day;
	}

	private static void waitForDay(AgendaActivity day, String what, Predicate<String> shows)
	{
		// The refresh button only counts once it is visible again, and the names must also match,
		// so a list left over from the previous day is not accepted.
		Harness.waitFor(what, () -> day.findViewById(R.id.refreshBtn).getVisibility() == View.VISIBLE && shows.test(names(day)));
	}

	/** Unfolds every group, then gives the row of the item. */
	private static int row(AgendaActivity day, int id)
	{
		// items(day) is read again on every pass because unfolding a header inserts its lessons
		// right after it, so the loop goes on to visit those new rows.
		for (int i = 0; i < items(day).size(); i++)
		{
			DataRow row = (DataRow) items(day).get(i);
			// An idtype of -1 marks a group header; clicking it unfolds the group's lessons into
			// the list.
			if (Global.DBInt(row.get("idtype")) == -1) clickRow(day, i);
			if (Global.DBInt(row.get("idagendaitem")) == id) return i;
		}
		// Reaching here means the item is neither a visible row nor inside any group that was
		// unfolded.
		throw new AssertionError("no row for " + id + " in " + names(day));
	}

	private static AgendaItemActivity open(AgendaActivity day, int id)
	{
		clickRow(day, row(day, id));
		AgendaItemActivity item = Harness.next(day, AgendaItemActivity.class);
		// The shared "animate" value going false is taken as the sign that the item's attachment
		// load has finished.
		Harness.waitFor("the attachments", () -> !Global.DBBool(Global.GetSharedValue("animate")));
		return item;
	}

	private static String buttons(CreateScreen home)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++)
		{
			// The eight buttons are checked in a fixed order, and only visible buttons with text
			// are added, so hidden slots leave no gap in the joined string.
			BaseButton button = (BaseButton) home.findViewById(new int[] { R.id.imageButton1, R.id.imageButton2, R.id.imageButton3,
					R.id.imageButton4, R.id.imageButton5, R.id.imageButton6, R.id.imageButton7, R.id.imageButton8 }[i]);
			if (button.isShown() && button.getButtonText().length() > 0) sb.append(button.getButtonText().getText()).append("|");
		}
		return sb.toString();
	}

	/** The home screen once its start-up calls have answered. */
	private static CreateScreen started()
	{
		CreateScreen home = Harness.install();
		// All three conditions must hold: the messages value mentions "nieuw", the local settings
		// table has its 'ondergrens' row, and the agenda status view is hidden.
		Harness.waitFor("the start-up calls", () -> String.valueOf(Global.GetSharedValue("berichten")).contains("nieuw")
				&& nl.fenrira.database.database.OpenQuery("SELECT value FROM settings WHERE name = 'ondergrens'").size() == 1
				&& !home.findViewById(R.id.agenda_statusview).isShown());
		return home;
	}

	private static void ok()
	{
		// Confirms whichever alert dialog was shown last, then idles so its handler runs before
		// the test's next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void homeShowsTheButtonsAndTodaysRemainingItems()
	{
		CreateScreen home = started();
		assertEquals("Komende (les)uren", Harness.text(home, R.id.title));
		// The joined string lists only visible buttons with text, in slot order, so an extra,
		// missing or moved button changes it.
		assertEquals("Agenda|Berichten|Cijfers|Huiswerk|Aanwezigheid|Vandaag|Instellingen|Meer functies|", buttons(home));
		ListView list = (ListView) home.findViewById(R.id.agendalist);
		assertTrue(list.isShown());
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i));
		assertEquals("Voetbaltraining", ((DataRow) rows.get(rows.size() - 1)).get("omschrijving"));
		// Every row on the home list must end after now, which shows that items already over today
		// are left out.
		for (Object row : rows) assertTrue(((Date) ((DataRow) row).get("dfinish")).after(new Date()));
	}

	@Test
	public void homeSaysSoWhenNothingIsLeftToday()
	{
		// With the hour set to 0, a run at 14:37 gives tomorrow 00:37; items that end after now
		// and start before that moment count as today's remaining ones.
		Date morgen = dag(1);
		morgen.setHours(0);
		List<DataRow> vandaag = new ArrayList<DataRow>();
		for (DataRow r : Harness.server().table("agendaitem"))
			if (((Date) r.get("dfinish")).after(new Date()) && ((Date) r.get("dstart")).before(morgen)) vandaag.add(r);
		// Removes today's remaining items from the server before the home screen loads, so it has
		// nothing left to show.
		Harness.server().table("agendaitem").removeAll(vandaag);
		try
		{
			CreateScreen home = started();
			assertTrue(home.findViewById(R.id.agenda_messagetv).isShown());
			assertEquals("Er zijn vandaag geen (les)uren meer.", Harness.text(home, R.id.agenda_messagetv));
		}
		finally
		{
			// Restores the removed rows even when an assertion fails, so later tests still find
			// today's items.
			Harness.server().table("agendaitem").addAll(vandaag);
		}
	}

	@Test
	public void weekShowsSevenDaysWithTheirCountsAndOpensADay()
	{
		AgendaActivity day = today(Harness.install());
		Harness.click(day, R.id.title);
		WeekList week = Harness.next(day, WeekList.class);
		Calendar monday = Calendar.getInstance();
		monday.setTime(Global.getFirstDateInWeek(new Date()));
		// Waits for seven rows and for the first description to change from "geen afspraken",
		// which shows the counts have arrived.
		Harness.waitFor("the week's counts", () -> items(week).size() == 7 && !((MenuItem) items(week).get(0)).Description.equals("geen afspraken"));
		for (int i = 0; i < 7; i++, monday.add(Calendar.DAY_OF_MONTH, 1))
		{
			int count = 0;
			// Expected count: server items whose idsleerling contains 12345 and whose start falls
			// on the same yyyy-MM-dd day as the loop's date.
			for (DataRow r : Harness.server().table("agendaitem"))
				if (String.valueOf(r.get("idsleerling")).contains("12345") && Global.FormatDate((Date) r.get("dstart"), "yyyy-MM-dd").equals(Global.FormatDate(monday.getTime(), "yyyy-MM-dd"))) count++;
			MenuItem row = (MenuItem) items(week).get(i);
			assertEquals(Global.EnkelOfMeer(count, "afspraak", "afspraken"), row.Description);
			// Only today's row starts with a bold "Vandaag"; every other day must not.
			assertEquals(Global.FormatDate(monday.getTime(), "yyyy-MM-dd").equals(Global.FormatDate(new Date(), "yyyy-MM-dd")), row.Name.startsWith("<b>Vandaag"));
		}
		String thisWeek = Harness.text(week, R.id.title);
		Harness.click(week, R.id.rightBtn);
		Harness.waitFor("next week", () -> !Harness.text(week, R.id.title).equals(thisWeek));
		// The loop left monday seven days on, that is next Monday, which this page now starts
		// with, so no row says "Vandaag".
		assertFalse(((MenuItem) items(week).get(0)).Name.contains("Vandaag"));
		clickRow(week, 0);
		AgendaActivity nextMonday = Harness.next(week, AgendaActivity.class);
		// Row 0 of next week opens a day titled with the same date the loop ended on.
		assertEquals(MediusLocale.customdag.format(monday.getTime()), Harness.text(nextMonday, R.id.title));

		Harness.click(week, R.id.logobutton);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar picked = Calendar.getInstance();
		picked.setTime(dag(2));
		// The picker is set to two days from now; confirming it must open that day, not a day in
		// the week shown.
		picker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AgendaActivity pickedDay = Harness.next(week, AgendaActivity.class);
		assertEquals(MediusLocale.customdag.format(dag(2)), Harness.text(pickedDay, R.id.title));
	}

	@Test
	public void dayStepsAndFoldsLessonsOfOnePeriod()
	{
		AgendaActivity day = tomorrow(Harness.install());
		assertEquals(MediusLocale.customdag.format(dag(1)), Harness.text(day, R.id.title));
		int header = -1, avond = -1;
		for (int i = 0; i < items(day).size(); i++)
		{
			// The last row whose lesuurvan is 5 is taken as the group header, and row 1028 as the
			// evening item that has to come after it.
			if (Global.DBInt(((DataRow) items(day).get(i)).get("lesuurvan")) == 5) header = i;
			if (Global.DBInt(((DataRow) items(day).get(i)).get("idagendaitem")) == 1028) avond = i;
		}
		DataRow group = (DataRow) items(day).get(header);
		assertEquals(-1, Global.DBInt(group.get("idtype")));
		assertTrue(header < avond);
		// The header's description starts with its lesson count, so a description beginning "2 "
		// gives 2 here.
		int lessen = Integer.parseInt(((String) group.get("omschrijving")).split(" ")[0]);
		assertTrue(lessen >= 2);
		int folded = items(day).size();
		clickRow(day, header);
		// Unfolding inserts exactly that many lessons, e.g. 6 folded rows and 2 lessons give 8.
		assertEquals(folded + lessen, items(day).size());
		assertTrue(names(day).contains("ne - 2a") && names(day).contains("wi - 2a-wi"));
		clickRow(day, header);
		assertEquals(folded, items(day).size());

		// leftBtn steps back one day, and the day's title must show today's date again.
		Harness.click(day, R.id.leftBtn);
		waitForDay(day, "today again", names -> names.contains("Voetbaltraining"));
		assertEquals(MediusLocale.customdag.format(new Date()), Harness.text(day, R.id.title));
	}

	@Test
	public void itemShowsItsDetailsAndAttachmentsAndSteps()
	{
		AgendaItemActivity item = open(tomorrow(Harness.install()), 1025);
		Map<String, String> fields = fields(item);
		assertEquals("ne", fields.get("Vak"));
		assertEquals("J. de Vries", fields.get("Docent"));
		assertEquals("A101", fields.get("Lokaal"));
		assertEquals("08:30 - 09:20", fields.get("Tijd"));
		assertEquals("Maak de opdrachten van les 5", fields.get("Huiswerk"));
		assertEquals("Opdrachten les 5.pdf", fields.get("Bijlagen"));

		Harness.click(item, R.id.rightBtn);
		// A Bijlagen value that still starts with "bijlagen" is treated as still loading, and the
		// map must also differ from the first item's before the next item counts as shown.
		Harness.waitFor("the next item", () -> !fields(item).get("Bijlagen").startsWith("bijlagen") && !fields(item).equals(fields));
		assertEquals("", fields(item).get("Bijlagen"));
		Harness.click(item, R.id.leftBtn);
		Harness.waitFor("the item again", () -> "Opdrachten les 5.pdf".equals(fields(item).get("Bijlagen")));
		// Stepping forward and back must give the first item's details unchanged, attachments
		// included.
		assertEquals(fields, fields(item));
	}

	@Test
	public void itemStaysWhenTheDayReloadsUnderIt()
	{
		AgendaActivity day = tomorrow(Harness.install());
		AgendaItemActivity item = open(day, 1026);
		Map<String, String> fields = fields(item);
		// The day's load lands while the item is open, as when an item is tapped before the day has loaded.
		DataTable rooster = AgendaController.getSingleton().roosterdata;
		Harness.click(day, R.id.refreshBtn);
		// Waits on reference inequality: the controller swaps in a new roosterdata table when the
		// reload finishes.
		Harness.waitFor("the day's reload", () -> AgendaController.getSingleton().roosterdata != rooster);
		Harness.click(item, R.id.leftBtn);
		// Stepping back and forward again must land on the same item, even though the rows behind
		// it were replaced.
		Harness.click(item, R.id.rightBtn);
		assertEquals(fields, fields(item));
	}

	@Test
	public void aChangedAndMovedKwtHourWithHomeworkShowsItsIcons()
	{
		DataRow kwt = new DataRow();
		// Starts from a copy of item 1025 so every field the day list reads is present, then
		// overrides id, type, status, lesson hour and text.
		kwt.putAll(Harness.server().table("agendaitem").stream().filter(r -> Global.DBInt(r.get("idagendaitem")) == 1025).findFirst().get());
		kwt.put("idagendaitem", 1029);
		kwt.put("idtype", 7);
		kwt.put("idAgendaStatus", 10);
		kwt.put("lesuurvan", 6);
		kwt.put("lesuurtm", 6);
		kwt.put("omschrijving", "kwt - 2a");
		kwt.put("bericht", "Werk aan je werkstuk");
		// Both ends move 5 * 3600000 ms, i.e. 18,000,000 ms or five hours, so the copy sits later
		// that day next to the lesson-6 slot.
		kwt.put("dstart", new Date(((Date) kwt.get("dstart")).getTime() + 5 * 3600000L));
		kwt.put("dfinish", new Date(((Date) kwt.get("dfinish")).getTime() + 5 * 3600000L));
		Harness.server().table("agendaitem").add(kwt);
		try
		{
			AgendaActivity day = tomorrow(Harness.install());
			// With a null convertView the adapter builds a fresh row view, and its icons can then
			// be read straight from it.
			View view = day.getListAdapter().getView(row(day, 1029), null, day.getListView());
			assertEquals(Global.getImageId("wijzigingen", day), shadowOf(((ImageView) view.findViewById(R.id.ivicon2)).getDrawable()).getCreatedFromResId());
			assertEquals(Global.getImageId("verplaatst", day), shadowOf(((ImageView) view.findViewById(R.id.ivicon1)).getDrawable()).getCreatedFromResId());
		}
		finally
		{
			Harness.server().table("agendaitem").remove(kwt);
		}
	}

	@Test
	public void afrondenMarksTheItemDoneAtTheServer()
	{
		AgendaItemActivity item = open(tomorrow(Harness.install()), 1025);
		// The done button is only expected while the paid flag is true, so this precondition is
		// checked first.
		assertTrue(Data.GetBetaald());
		assertTrue(item.findViewById(R.id.centerTxt).isShown());
		assertEquals("afronden", Harness.text(item, R.id.centerTxt));
		Harness.click(item, R.id.centerTxt);
		// The label switches at once on click, before the server confirms; the waits below check
		// the server and local copies afterwards.
		assertEquals("afgerond", Harness.text(item, R.id.centerTxt));
		Harness.waitFor("the server to keep it", () -> afgerond(1025) == 1);
		assertEquals("1", local("SELECT bafgerond FROM agendaitem WHERE idagendaitem = 1025"));
		Harness.click(item, R.id.centerTxt);
		Harness.waitFor("the server to undo it", () -> afgerond(1025) == 0);
		assertEquals("afronden", Harness.text(item, R.id.centerTxt));
		assertEquals("0", local("SELECT bafgerond FROM agendaitem WHERE idagendaitem = 1025"));
		// Undoing also has to leave the item's homework row in the local database marked not made.
		assertEquals("0", local("SELECT bgemaakt FROM agendahuiswerk WHERE idagendaitem = 1025"));
	}

	private static String local(String query)
	{
		// Returns the first column of the first row, so it suits only single-value queries; if the
		// query finds no rows, get(0) throws.
		return Global.DBString(nl.fenrira.database.database.OpenQuery(query).get(0).values().iterator().next());
	}

	@Test
	public void personalAppointmentIsMadeChangedAndDeleted()
	{
		AgendaActivity day = today(Harness.install());
		Harness.click(day, R.id.logobutton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// logobutton opens a chooser dialog, and its personal-appointment button starts the
		// editor.
		dialog.findViewById(R.id.btnPersAfspraak).performClick();
		AgendaPersoonlijkeAfspraakActivity editor = Harness.next(day, AgendaPersoonlijkeAfspraakActivity.class);
		assertTrue(editor.findViewById(R.id.toptitle).isShown());
		assertEquals(MediusLocale.customdag.format(new Date()), Harness.text(editor, R.id.toptitle));
		Harness.type(editor, R.id.omschrijving, "Tandarts");
		Harness.click(editor, R.id.actiebutton);
		Harness.waitFor("the editor to close", editor::isFinishing);
		// The server row found by its description must carry idtype 1, the type a personal
		// appointment is saved with.
		assertEquals(1, Global.DBInt(server("Tandarts").get("idtype")));
		Harness.back(day, 1, editor);
		waitForDay(day, "the new appointment in the day", names -> names.contains("Tandarts|"));

		AgendaItemActivity item = open(day, Global.DBInt(server("Tandarts").get("idagendaitem")));
		assertEquals("Tandarts", fields(item).get("Onderwerp"));
		Harness.click(item, R.id.actiebutton);
		AgendaPersoonlijkeAfspraakActivity change = Harness.next(item, AgendaPersoonlijkeAfspraakActivity.class);
		Harness.type(change, R.id.omschrijving, "Tandarts controle");
		Harness.click(change, R.id.actiebutton);
		Harness.waitFor("the change to be saved", change::isFinishing);
		// The editor ends with result code 11 after a change, and the open item then finishes
		// itself, as the next assertion shows.
		assertEquals(11, shadowOf(change).getResultCode());
		Harness.back(item, 1, change);
		assertTrue(item.isFinishing());
		Harness.back(day, 1, item);
		waitForDay(day, "the changed appointment in the day", names -> names.contains("Tandarts controle|"));

		item = open(day, Global.DBInt(server("Tandarts controle").get("idagendaitem")));
		Harness.click(item, R.id.actiebutton);
		AgendaPersoonlijkeAfspraakActivity delete = Harness.next(item, AgendaPersoonlijkeAfspraakActivity.class);
		// The delete button asks for confirmation; ok() confirms it, and the server row must then
		// be gone.
		Harness.click(delete, R.id.btnPersoonlijkVerwijderen);
		ok();
		assertEquals(null, server("Tandarts controle"));
		Harness.back(item, 1, delete);
		Harness.back(day, 1, item);
		waitForDay(day, "the appointment to leave the day", names -> !names.contains("Tandarts"));
	}

	@Test
	public void planningAppointmentIsMadeAndDeleted()
	{
		AgendaActivity day = today(Harness.install());
		Harness.click(day, R.id.logobutton);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnPlanningsAfspraak).performClick();
		AgendaPlanningsAfspraakActivity editor = Harness.next(day, AgendaPlanningsAfspraakActivity.class);
		assertEquals("Planningsafspraak", Harness.text(editor, R.id.title));
		assertTrue(editor.findViewById(R.id.toptitle).isShown());
		assertEquals(MediusLocale.customdag.format(new Date()), Harness.text(editor, R.id.toptitle));
		Harness.type(editor, R.id.omschrijving, "Werkstuk plannen");
		Harness.click(editor, R.id.actiebutton);
		Harness.waitFor("the editor to close", editor::isFinishing);
		// A planning appointment is saved with idtype 16, unlike the personal one's 1.
		assertEquals(16, Global.DBInt(server("Werkstuk plannen").get("idtype")));
		Harness.back(day, 1, editor);
		waitForDay(day, "the new appointment in the day", names -> names.contains("Werkstuk plannen|"));

		AgendaItemActivity item = open(day, Global.DBInt(server("Werkstuk plannen").get("idagendaitem")));
		assertEquals("Werkstuk plannen", fields(item).get("Onderwerp"));
		Harness.click(item, R.id.actiebutton);
		AgendaPlanningsAfspraakActivity delete = Harness.next(item, AgendaPlanningsAfspraakActivity.class);
		Harness.click(delete, R.id.btnPlanningVerwijderen);
		ok();
		assertEquals(null, server("Werkstuk plannen"));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void rightsDecideTheButtonsAndTheAgendaList()
	{
		DataTable rechten = Harness.server().table("rechten");
		List<DataRow> weg = new ArrayList<DataRow>();
		for (DataRow r : rechten)
			if (r.get("recht").equals("*MetaAgenda") || r.get("recht").equals("MetaCijfers")) weg.add(r);
		rechten.removeAll(weg);
		try
		{
			CreateScreen home = Harness.install();
			// Waits for the button string itself, because the rights arrive after the screen is
			// built.
			Harness.waitFor("the rights", () -> buttons(home).equals("Berichten|Huiswerk|Aanwezigheid|Vandaag|Instellingen|Meer functies|"));
			// Without the agenda right, the title becomes "Meta" rather than the upcoming-lessons
			// heading.
			assertEquals("Meta", Harness.text(home, R.id.title));
			assertFalse(home.findViewById(R.id.agendalist).isShown());
		}
		finally
		{
			rechten.addAll(weg);
		}
	}

	@Test
	public void withoutTheServerHomeShowsOfflineAndNoAppointmentCanBeMade()
	{
		CreateScreen home = started();
		android.app.Instrumentation host = new android.app.Instrumentation();
		// Pause and resume go through Instrumentation so the home screen's resume reload runs
		// against a server URL that cannot be reached.
		host.callActivityOnPause(home);
		Data.SetMediusURL("http://127.0.0.1:1");
		host.callActivityOnResume(home);
		Harness.waitFor("the home screen to go offline", () -> Harness.text(home, R.id.agenda_errorview).equals("De gegevens konden niet worden opgehaald."));
		// The logo badge must switch to the disconnected image while offline.
		assertEquals(Global.getImageId("disconnected", home), shadowOf(((ImageView) home.findViewById(R.id.logoBadge)).getDrawable()).getCreatedFromResId());

		AgendaActivity day = today(home);
		Harness.waitFor("the day to show offline", () -> day.findViewById(R.id.errorview).isShown());
		Harness.click(day, R.id.logobutton);
		// While offline, logobutton shows this message instead of the appointment chooser.
		assertEquals("Er kunnen geen afspraken gemaakt worden zonder internetverbinding.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void anEveningElsewhereShowsItsLocationAndOpensNothing()
	{
		AgendaActivity day = tomorrow(Harness.install());
		int position = row(day, 1028);
		View view = day.getListAdapter().getView(position, null, day.getListView());
		// The evening item's time has its location in brackets after it.
		assertEquals("19:30 - 21:00 (Aula)", ((android.widget.TextView) view.findViewById(R.id.lestijd)).getText().toString());
		clickRow(day, position);
		// Tapping it starts no activity, so the item has no detail screen.
		assertEquals(null, shadowOf(day).getNextStartedActivity());
	}

	@Test
	public void anAppointmentNeedsASubject()
	{
		AgendaActivity day = today(Harness.install());
		Harness.click(day, R.id.logobutton);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnPersAfspraak).performClick();
		AgendaPersoonlijkeAfspraakActivity editor = Harness.next(day, AgendaPersoonlijkeAfspraakActivity.class);
		int before = Harness.server().table("agendaitem").size();
		Harness.type(editor, R.id.bericht, "zonder onderwerp");
		Harness.click(editor, R.id.actiebutton);
		// Only the body was filled in; the save is refused with this alert, the editor stays open
		// and the server gets no new row.
		assertEquals("Er is geen onderwerp ingevuld.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(editor.isFinishing());
		assertEquals(before, Harness.server().table("agendaitem").size());
	}
}
