/*
 * Opens entries of the Vandaag menu by row (0 tests, 1 schedule changes, 2 announcements), waits
 * for the expected agenda item or count, and checks the row texts and the label/value pairs on the
 * detail screen. Tests that edit a server table row keep the old value that put returns and write
 * it back in finally. That way a failed assertion still leaves the shared server data as it was.
 */
package nl.fenrira.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.fenrira.meta.AgendaItemActivity;

@RunWith(RobolectricTestRunner.class)
public class VandaagTest
{
	@Before
	public void setUp()
	{
		Harness.reset();
	}

	/** Opens row `entry` of the Vandaag menu and waits for the list to hold agenda item `id`. */
	private static BaseList open(CreateScreen home, int entry, int id)
	{
		Harness.click(home, R.id.imageButton6);
		BaseMenu vandaag = Harness.next(home, BaseMenu.class);
		Harness.clickRow(vandaag, entry);
		BaseList list = Harness.next(vandaag, BaseList.class);
		// The wait accepts only a position above 0, as in HuiswerkTest.
		Harness.waitFor("the list", () -> HuiswerkTest.position(list, id) > 0);
		return list;
	}

	/** The value shown next to `label` on a detail screen. */
	static String value(android.app.ListActivity a, String label)
	{
		// Rows are scanned for the first matching label, and null is returned when none has it.
		for (int p = 0; p < a.getListView().getCount(); p++)
		{
			View row = CijfersTest.row(a, p);
			if (CijfersTest.text(row, R.id.label).equals(label)) return CijfersTest.text(row, R.id.value);
		}
		return null;
	}

	@Test
	public void testsOfTheComingWeekOpenTheirDetail()
	{
		BaseList toetsen = open(Harness.install(), 0, 1023);
		View row = CijfersTest.row(toetsen, HuiswerkTest.position(toetsen, 1023));
		assertEquals("Proefwerk spelling hoofdstuk 1 t/m 3", CijfersTest.text(row, R.id.toetsomschrijving));
		// The sub line is built as subject followed by "(begin - end)".
		assertEquals("ne (09:20 - 10:10)", CijfersTest.text(row, R.id.toetssubregel));
		Harness.clickRow(toetsen, HuiswerkTest.position(toetsen, 1023));
		AgendaItemActivity detail = Harness.next(toetsen, AgendaItemActivity.class);
		assertEquals("ne", value(detail, "Vak"));
		assertEquals("J. de Vries", value(detail, "Docent"));
	}

	@Test
	public void scheduleChangesOfTheComingWeekOpenTheirDetail()
	{
		DataRow les = null;
		Object lokaal = null;
		try
		{
			CreateScreen home = Harness.install();
			les = Harness.server().table("agendaitem").stream().filter(r -> Global.DBInt(r.get("idagendaitem")) == 1022).findFirst().get();
			// put returns the previous room, which the finally block restores.
			lokaal = les.put("lokaal", "C301");
			les.put("datumwijz", new java.util.Date());
			BaseList wijzigingen = open(home, 1, 1022);
			// item returns an empty DataRow while the row is missing, so get gives null and the
			// check stays false instead of throwing.
			Harness.waitFor("the change", () -> "C301".equals(item(wijzigingen, 1022).get("lokaal")));
			// Only the room was changed, so the times stay as they were.
			assertEquals("10:30", item(wijzigingen, 1022).get("begin"));
			assertEquals("11:20", item(wijzigingen, 1022).get("end"));
			Harness.clickRow(wijzigingen, HuiswerkTest.position(wijzigingen, 1022));
			AgendaItemActivity detail = Harness.next(wijzigingen, AgendaItemActivity.class);
			assertEquals("wi", value(detail, "Vak"));
			assertEquals("C301", value(detail, "Lokaal"));
		}
		finally
		{
			if (les != null) les.put("lokaal", lokaal);
		}
	}

	private static DataRow item(BaseList list, int id)
	{
		int position = HuiswerkTest.position(list, id);
		return position < 0 ? new DataRow() : (DataRow) list.getListView().getAdapter().getItem(position);
	}

	@Test
	public void announcementsShowSubjectAndText()
	{
		// The second one is written in HTML with an empty body: its subject says it all.
		DataRow html = Harness.server().table("mededelingen").get(1);
		Object inhoud = html.put("inhoud", "<html><head><style>p {margin:0}</style></head><body></body></html>");
		try
		{
			CreateScreen home = Harness.install();
			Harness.click(home, R.id.imageButton6);
			BaseMenu vandaag = Harness.next(home, BaseMenu.class);
			Harness.clickRow(vandaag, 2);
			BaseList mededelingen = Harness.next(vandaag, BaseList.class);
			Harness.waitFor("the announcements", () -> mededelingen.getListView().getCount() == 3);
			View row = CijfersTest.row(mededelingen, 0);
			assertEquals("Schoolfeest", CijfersTest.text(row, R.id.mededelingOnderwerp));
			assertEquals("Vrijdag is er een schoolfeest in de aula vanaf 20:00 uur.", CijfersTest.text(row, R.id.mededelingOmschrijving));
			row = CijfersTest.row(mededelingen, 1);
			assertEquals("Bibliotheek gesloten", CijfersTest.text(row, R.id.mededelingOnderwerp));
			// An HTML body with no text gives an empty description, and the subject is still
			// shown.
			assertEquals("", CijfersTest.text(row, R.id.mededelingOmschrijving));
			// Opened again, the stored announcements are counted first; the one without an end date stays.
			Harness.back(vandaag, 0, mededelingen);
			Harness.clickRow(vandaag, 2);
			BaseList opnieuw = Harness.next(vandaag, BaseList.class);
			assertEquals(3, opnieuw.getListView().getCount());
			// The announcement without an end date is still listed third.
			assertEquals("Kluisjes", CijfersTest.text(CijfersTest.row(opnieuw, 2), R.id.mededelingOnderwerp));
		}
		finally
		{
			// Runs even when an assertion fails, so the original inhoud is always put back.
			html.put("inhoud", inhoud);
		}
	}
}
