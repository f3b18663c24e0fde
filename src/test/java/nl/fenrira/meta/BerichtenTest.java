/*
 * Robolectric tests for the messages screens: the inbox list, the folder list, message detail and
 * the composer, checked against the server's bericht and ontvanger tables. inbox logs in and opens
 * the list, and compose opens the composer and waits out its contacts sync; the other helpers read
 * rows and count server messages by owner, folder and read state. Tests change shared server rows,
 * so each test sets the read flags it relies on first, and tearDown restores them and drops any
 * rows added with negative ids.
 */
package nl.fenrira.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import nl.fenrira.common.CreateScreen;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.Global;
import nl.fenrira.common.Harness;
import nl.fenrira.database.database;

/** Messages against the stand-in server, whose store the other tests share. */
@RunWith(RobolectricTestRunner.class)
public class BerichtenTest
{
	@Before
	public void setUp()
	{
		// Runs before each test so every test starts from the same Harness state.
		Harness.reset();
	}

	/** Puts back the seed state of the messages these tests read, mark and delete. */
	@After
	public void tearDown()
	{
		// Only these three messages and any negative-id rows are touched, because the tests only
		// mark, move or add those.
		bericht(7001).put("bgelezen", 0);
		bericht(7002).put("bgelezen", 0);
		bericht(7003).put("bgelezen", 1);
		bericht(7003).put("ideloberichtmap", -101);
		// Negative ids are used only by rows added in tests, such as the paging test's twenty
		// copies, so removing them leaves the original messages.
		Harness.server().table("bericht").removeIf(r -> Global.DBInt(r.get("idelobericht")) < 0);
	}

	static BerichtenList inbox(String user, String password)
	{
		CreateScreen home = Harness.install(user, password);
		Harness.home(home, "Berichten");
		BerichtenList list = Harness.next(home, BerichtenList.class);
		// Waits until the list has at least one row, which shows the first page has loaded.
		Harness.waitFor("the inbox", () -> count(list) > 0);
		return list;
	}

	static int count(BerichtenList list)
	{
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Before the first load the list has no adapter, so this returns 0 instead of failing.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	static String text(BerichtenList list, int position, int id)
	{
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// The shadow ListView only lays out child views after populateItems, and getChildAt
		// depends on that.
		shadowOf(lv).populateItems();
		return ((TextView) lv.getChildAt(position).findViewById(id)).getText().toString();
	}

	static boolean bold(BerichtenList list, int position)
	{
		// Called only to lay out the children before the row is read.
		text(list, position, R.id.onderwerp);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Checks that the typeface is the shared DEFAULT_BOLD instance, the way unread rows are
		// shown in bold.
		return ((TextView) lv.getChildAt(position).findViewById(R.id.onderwerp)).getTypeface() == android.graphics.Typeface.DEFAULT_BOLD;
	}

	/** The server's copy of a message; a test sets its read state first, as other tests change it. */
	static DataRow bericht(int id)
	{
		for (DataRow r : Harness.server().table("bericht"))
			if (Global.DBInt(r.get("idelobericht")) == id) return r;
		return null;
	}

	static int berichten(int eigenaar, int map, boolean ongelezen)
	{
		int n = 0;
		for (DataRow r : Harness.server().table("bericht"))
			if (Global.DBInt(r.get("eigenaar")) == eigenaar && Global.DBInt(r.get("ideloberichtmap")) == map && !(ongelezen && Global.DBBool(r.get("bgelezen")))) n++;
		return n;
	}

	static NieuwBericht compose(BerichtenList list)
	{
		Harness.click(list, R.id.logobutton);
		NieuwBericht nieuw = Harness.next(list, NieuwBericht.class);
		// Opening the composer may start a contacts sync dialog, and the composer is returned only
		// once the latest dialog has closed.
		Harness.waitFor("the contacts", () -> !ShadowDialog.getLatestDialog().isShowing());
		return nieuw;
	}

	static void aan(NieuwBericht nieuw, int id, String namen)
	{
		((TextView) nieuw.findViewById(id).findViewById(R.id.autocomplete)).setText(namen);
	}

	@Test
	public void inboxListsMessagesWithUnreadInBold()
	{
		bericht(7001).put("bgelezen", 0);
		bericht(7003).put("bgelezen", 1);
		BerichtenList list = inbox("jan.jansen", "welkom01");
		assertEquals("Postvak IN", Harness.text(list, R.id.title));
		// The inbox must list exactly as many rows as the server holds for owner 101 in folder
		// -101.
		assertEquals(berichten(101, -101, false), count(list));
		assertEquals("J. de Vries", text(list, 0, R.id.afzender));
		assertEquals("Boek meenemen", text(list, 0, R.id.onderwerp));
		// Message 7001 was just set to unread, so the newest row is bold, while 7003, set to read,
		// is the last row and plain.
		assertTrue(bold(list, 0));
		assertEquals("Presentatie", text(list, count(list) - 1, R.id.onderwerp));
		assertFalse(bold(list, count(list) - 1));
	}

	@Test
	public void folderListSwitchesToSentItems()
	{
		BerichtenList list = inbox("jan.jansen", "welkom01");
		Harness.click(list, R.id.rightBtn);
		Berichten mappen = Harness.next(list, Berichten.class);
		ListView lv = (ListView) mappen.findViewById(android.R.id.list);
		// The folder list must show three folders; its first row shows the inbox unread count in
		// brackets.
		Harness.waitFor("the folders", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		shadowOf(lv).populateItems();
		assertEquals("(" + berichten(101, -101, true) + ")", ((TextView) lv.getChildAt(0).findViewById(R.id.ongelezenberichten)).getText().toString());
		Harness.clickRow(mappen, 2);
		// Picking a folder finishes the folder list, and the message list then reloads that
		// folder.
		assertTrue(mappen.isFinishing());
		Harness.back(list, 0, mappen);
		// The title, the row count for folder -103 and the last subject must all match before the
		// sent folder counts as loaded.
		Harness.waitFor("the sent items", () -> "Verzonden items".equals(Harness.text(list, R.id.title)) && count(list) == berichten(101, -103, false)
				&& "Opdracht inleveren".equals(text(list, count(list) - 1, R.id.onderwerp)));
		assertEquals("A. Bakker", text(list, count(list) - 1, R.id.afzender));
	}

	@Test
	public void openingAMessageShowsItAndMarksItRead()
	{
		bericht(7001).put("bgelezen", 0);
		BerichtenList list = inbox("jan.jansen", "welkom01");
		Harness.clickRow(list, 0);
		BerichtDetail detail = Harness.next(list, BerichtDetail.class);
		assertEquals("Boek meenemen", Harness.text(detail, R.id.berichtonderwerp));
		assertEquals("J. de Vries", Harness.text(detail, R.id.berichtafzender));
		assertEquals("Jan Jansen", Harness.text(detail, R.id.berichtaan));
		Harness.waitFor("the body", () -> Harness.text(detail, R.id.berichtview).contains("Vergeet je boek niet"));
		// Opening the message has to set its read flag at the server as well; back on the list,
		// its row is no longer bold.
		Harness.waitFor("the read mark", () -> Global.DBBool(bericht(7001).get("bgelezen")));
		Harness.back(list, 0, detail);
		assertFalse(bold(list, 0));
	}

	@Test
	public void composedMessageLandsInSentItems()
	{
		BerichtenList list = inbox("jan.jansen", "welkom01");
		NieuwBericht nieuw = compose(list);
		assertEquals("Nieuw bericht", Harness.text(nieuw, R.id.title));
		int verzonden = berichten(101, -103, false);
		aan(nieuw, R.id.nieuwberichtaan, "M. Visser; ");
		Harness.type(nieuw, R.id.nieuwberichtonderwerp, "Vraag");
		Harness.type(nieuw, R.id.nieuwberichtinhoud, "Regel 1\nRegel 2");
		Harness.click(nieuw, R.id.actiebutton);
		assertTrue(nieuw.isFinishing());
		Harness.waitFor("the sent message", () -> berichten(101, -103, false) == verzonden + 1);
		// The newest server row is the one just sent, because this test adds it last.
		DataRow laatste = Harness.server().table("bericht").get(Harness.server().table("bericht").size() - 1);
		assertEquals("Vraag", laatste.get("onderwerp"));
		// The body is stored as HTML: an empty paragraph first, then the lines joined with <br/>.
		assertEquals("<p></p>Regel 1<br/>Regel 2", laatste.get("inhoud"));
	}

	static String melding()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void markingUnreadAndDeletingUpdateTheListRow()
	{
		BerichtenList list = inbox("jan.jansen", "welkom01");
		Harness.clickRow(list, 0);
		BerichtDetail detail = Harness.next(list, BerichtDetail.class);
		// Menu item 2 of the detail screen marks the message unread again.
		shadowOf(detail).clickMenuItem(2);
		Harness.waitFor("the unread mark", () -> !Global.DBBool(bericht(7001).get("bgelezen")));
		Harness.back(list, 0, detail);
		assertTrue(bold(list, 0));
		int aantal = count(list);
		Harness.clickRow(list, aantal - 1);
		detail = Harness.next(list, BerichtDetail.class);
		// Menu item 3 deletes after a confirm dialog; the message moves to folder -102 instead of
		// leaving the server.
		shadowOf(detail).clickMenuItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.waitFor("the delete", () -> Global.DBInt(bericht(7003).get("ideloberichtmap")) == -102);
		Harness.back(list, 0, detail);
		assertEquals(aantal - 1, count(list));
		// The list is one row shorter, so the former second-to-last row is now last, at index
		// aantal - 2.
		assertEquals("SO wiskunde", text(list, aantal - 2, R.id.onderwerp));
	}

	@Test
	public void replyAndForwardFillTheComposerAndANewMessageStartsEmpty()
	{
		BerichtenList list = inbox("jan.jansen", "welkom01");
		Harness.clickRow(list, 0);
		BerichtDetail detail = Harness.next(list, BerichtDetail.class);
		Harness.waitFor("the body", () -> Harness.text(detail, R.id.berichtview).contains("Vergeet je boek niet"));
		// The action button replies: the subject gets "RE: ", the sender is filled in as the
		// recipient, and the quoted body starts after two empty lines.
		Harness.click(detail, R.id.actiebutton);
		NieuwBericht nieuw = Harness.next(detail, NieuwBericht.class);
		assertEquals("Beantwoorden", Harness.text(nieuw, R.id.title));
		assertEquals("RE: Boek meenemen", Harness.text(nieuw, R.id.nieuwberichtonderwerp));
		assertEquals("J. de Vries; ", ((TextView) nieuw.findViewById(R.id.nieuwberichtaan).findViewById(R.id.autocomplete)).getText().toString());
		assertTrue(Harness.text(nieuw, R.id.nieuwberichtinhoud).startsWith("\n\nHoi Jan,"));
		// A composer opened from the list must not keep the reply's fields.
		nieuw = compose(list);
		assertEquals("Nieuw bericht", Harness.text(nieuw, R.id.title));
		assertEquals("", ((TextView) nieuw.findViewById(R.id.nieuwberichtaan).findViewById(R.id.autocomplete)).getText().toString());
		// Menu item 1 of the detail screen forwards: the subject gets "FW: " and no recipient is
		// filled in.
		shadowOf(detail).clickMenuItem(1);
		nieuw = Harness.next(detail, NieuwBericht.class);
		assertEquals("Doorsturen", Harness.text(nieuw, R.id.title));
		assertEquals("FW: Boek meenemen", Harness.text(nieuw, R.id.nieuwberichtonderwerp));
		assertEquals("", ((TextView) nieuw.findViewById(R.id.nieuwberichtaan).findViewById(R.id.autocomplete)).getText().toString());
	}

	@Test
	public void sendingNeedsARecipientASubjectAndABody()
	{
		NieuwBericht nieuw = compose(inbox("jan.jansen", "welkom01"));
		aan(nieuw, R.id.nieuwberichtaan, "M. Visser; ");
		Harness.type(nieuw, R.id.nieuwberichtinhoud, "Tekst");
		// The subject is empty, so sending is refused.
		Harness.click(nieuw, R.id.actiebutton);
		assertTrue(melding().startsWith("Niet alle benodigde velden zijn ingevuld"));
		assertFalse(nieuw.isFinishing());
		// The subject is now filled in, but "Onbekend" matches no contact, so sending is still
		// refused.
		aan(nieuw, R.id.nieuwberichtaan, "M. Visser; Onbekend; ");
		Harness.type(nieuw, R.id.nieuwberichtonderwerp, "Vraag");
		// Clears the previous alert, so melding() can only see one shown by this send.
		ShadowAlertDialog.reset();
		Harness.click(nieuw, R.id.actiebutton);
		assertTrue(melding().startsWith("Niet alle benodigde velden zijn ingevuld"));
		assertFalse(nieuw.isFinishing());
		aan(nieuw, R.id.nieuwberichtaan, "");
		aan(nieuw, R.id.nieuwberichtcc, "Klas 2a; ");
		Harness.click(nieuw, R.id.actiebutton);
		assertTrue(nieuw.isFinishing());
		// Sending succeeds with only a cc recipient; the server must have the group as an
		// ontvanger row with bcc set to 1.
		Harness.waitFor("the cc message", () -> Harness.server().table("ontvanger").stream().anyMatch(r -> "Klas 2a".equals(r.get("omschr")) && Global.DBInt(r.get("bcc")) == 1));
	}

	@Test
	public void contactsAreSyncedOnceADay()
	{
		BerichtenList list = inbox("jan.jansen", "welkom01");
		Dialog eerste = ShadowDialog.getLatestDialog();
		compose(list);
		Dialog sync = ShadowDialog.getLatestDialog();
		// The first compose runs a sync, so a new dialog appears after the inbox's own.
		assertTrue(sync != eerste);
		Date stempel = Global.DBDate(database.OpenQuery("SELECT value FROM settings WHERE name = 'lastPersonalSync'").get(0).get("value"));
		// The sync writes its time to lastPersonalSync; it must lie within 60 seconds of now.
		assertTrue(Math.abs(stempel.getTime() - new Date().getTime()) < 60000);
		compose(list);
		// A second compose on the same day shows no new dialog.
		assertSame(sync, ShadowDialog.getLatestDialog());
		// Backdating the stamp by two days makes the next compose sync again.
		database.OpenQuery("UPDATE settings SET value='" + database.SQLDate(Global.AddDaysToDate(new Date(), -2)) + "' WHERE name = 'lastPersonalSync'");
		compose(list);
		// Compares the old dialog with the latest and keeps the latest in sync, all in one
		// expression.
		assertTrue(sync != (sync = ShadowDialog.getLatestDialog()));
		compose(list);
		assertSame(sync, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aTeacherNewAtTheSchoolCanBeWrittenOnceTheContactsAreSynced()
	{
		BerichtenList list = inbox("jan.jansen", "welkom01");
		DataRow persoon = new DataRow();
		// Copies the second person and teacher rows so the new teacher has every field, then gives
		// both id 3004 and a new name.
		persoon.putAll(Harness.server().table("persoon").get(1));
		persoon.put("id", 3004);
		persoon.put("achternaam", "Smits");
		persoon.put("voorletters", "K.");
		persoon.put("roepnaam", "Karin");
		persoon.put("naam", "K. Smits");
		DataRow docent = new DataRow();
		docent.putAll(Harness.server().table("docent").get(1));
		docent.put("id", 3004);
		docent.put("naam", "K. Smits");
		docent.put("code", "SMI");
		docent.put("persoon", 3004);
		Harness.server().table("persoon").add(persoon);
		Harness.server().table("docent").add(docent);
		try
		{
			// This compose runs after the rows were added, so its contacts sync picks up the new
			// teacher and the name resolves.
			NieuwBericht nieuw = compose(list);
			aan(nieuw, R.id.nieuwberichtaan, "K. Smits; ");
			Harness.type(nieuw, R.id.nieuwberichtonderwerp, "Kennismaking");
			Harness.type(nieuw, R.id.nieuwberichtinhoud, "Welkom op school");
			Harness.click(nieuw, R.id.actiebutton);
			assertTrue(nieuw.isFinishing());
			// The message must reach the server with a recipient row whose idkey is 3004.
			Harness.waitFor("the message to the new teacher", () -> Harness.server().table("ontvanger").stream().anyMatch(r -> Global.DBInt(r.get("idkey")) == 3004));
		}
		finally
		{
			// Removed even on failure so other tests do not see the extra teacher.
			Harness.server().table("persoon").remove(persoon);
			Harness.server().table("docent").remove(docent);
		}
	}

	@Test
	public void moreThanOnePageEndsInALoadMoreRow()
	{
		DataRow oud = bericht(7003);
		for (int k = 1; k <= 20; k++)
		{
			DataRow r = new DataRow();
			r.putAll(oud);
			r.put("idelobericht", -k);
			r.put("onderwerp", "Oud " + k);
			// Each copy is k days older than 7003, so "Oud 20" is the oldest and sorts last.
			r.put("dverzonden", Global.AddDaysToDate((Date) oud.get("dverzonden"), -k));
			Harness.server().table("bericht").add(r);
		}
		BerichtenList list = inbox("jan.jansen", "welkom01");
		// The first page holds 20 messages plus a load-more row, which gives 21 rows with that row
		// at index 20.
		assertEquals(21, count(list));
		assertEquals("Laad meer berichten...", text(list, 20, R.id.more_berichten_label));
		// A refresh of the folder begins on the service thread; the list keeps the rows it was told of.
		Global.SetSharedValue("nieuweBerichten", false);
		assertEquals(21, count(list));
		Harness.clickRow(list, 20);
		// Loading the next page grows the list to 23 rows, with the oldest copy, "Oud 20", last.
		Harness.waitFor("the second page", () -> count(list) == 23);
		assertEquals("Oud 20", text(list, 22, R.id.onderwerp));
		// Only a folder of one page keeps its recipients; this one gets them with the message.
		Harness.clickRow(list, 0);
		BerichtDetail detail = Harness.next(list, BerichtDetail.class);
		// The recipient line fills in once the message is loaded.
		Harness.waitFor("the recipients", () -> "Jan Jansen".equals(Harness.text(detail, R.id.berichtaan)));
	}
}
