package nl.fenrira.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

/** Messages (J13..J16) against the stand-in server, whose store the other tests share. */
@RunWith(RobolectricTestRunner.class)
public class BerichtenTest
{
	@Before
	public void setUp()
	{
		Harness.reset();
	}

	static BerichtenList inbox(String user, String password)
	{
		CreateScreen home = Harness.install(user, password);
		Harness.home(home, "Berichten");
		BerichtenList list = Harness.next(home, BerichtenList.class);
		Harness.waitFor("the inbox", () -> count(list) > 0);
		return list;
	}

	static int count(BerichtenList list)
	{
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	static String text(BerichtenList list, int position, int id)
	{
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		shadowOf(lv).populateItems();
		return ((TextView) lv.getChildAt(position).findViewById(id)).getText().toString();
	}

	static boolean bold(BerichtenList list, int position)
	{
		text(list, position, R.id.onderwerp);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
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
		assertEquals(berichten(101, -101, false), count(list));
		assertEquals("J. de Vries", text(list, 0, R.id.afzender));
		assertEquals("Boek meenemen", text(list, 0, R.id.onderwerp));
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
		Harness.waitFor("the folders", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		shadowOf(lv).populateItems();
		assertEquals("(" + berichten(101, -101, true) + ")", ((TextView) lv.getChildAt(0).findViewById(R.id.ongelezenberichten)).getText().toString());
		Harness.clickRow(mappen, 2);
		assertTrue(mappen.isFinishing());
		Harness.back(list, mappen);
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
		Harness.waitFor("the read mark", () -> Global.DBBool(bericht(7001).get("bgelezen")));
		Harness.back(list, detail);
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
		DataRow laatste = Harness.server().table("bericht").get(Harness.server().table("bericht").size() - 1);
		assertEquals("Vraag", laatste.get("onderwerp"));
		assertEquals("<p></p>Regel 1<br/>Regel 2", laatste.get("inhoud"));
	}
}
