/*
 * Robolectric tests of the attendance screen, opened from the home screen's fifth button, against
 * the shared server. The first test follows a list row into AbsentieInfo. The second changes the
 * server's absences between two openings and checks that the second list shows only what the
 * server now has.
 */
package nl.fenrira.common;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.fenrira.meta.AbsentieInfo;
import nl.fenrira.meta.Aanwezigheid;

@RunWith(RobolectricTestRunner.class)
public class AanwezigheidTest
{
	@Before
	public void setUp()
	{
		Harness.reset();
	}

	@Test
	public void absencesPerDayOpenTheirDetails()
	{
		CreateScreen home = Harness.install();
		Harness.click(home, R.id.imageButton5);
		Aanwezigheid aanwezigheid = Harness.next(home, Aanwezigheid.class);
		// The list mixes String day headers and DataRow absences, as the second test's checks
		// show, and the count of seven covers both.
		Harness.waitFor("the absences", () -> aanwezigheid.getListView().getCount() == 7);
		View row = CijfersTest.row(aanwezigheid, 3);
		assertEquals("TL", CijfersTest.text(row, R.id.absentieview));
		assertEquals("Te laat", CijfersTest.text(row, R.id.omschrijvingview));
		Harness.clickRow(aanwezigheid, 3);
		AbsentieInfo info = Harness.next(aanwezigheid, AbsentieInfo.class);
		assertEquals("Absentie", CijfersTest.text(CijfersTest.row(info, 0), R.id.titel));
		assertEquals("2 - 2", VandaagTest.value(info, "Lesuren"));
		assertEquals("10", VandaagTest.value(info, "Minuten te laat"));
		assertEquals("A. Bakker", VandaagTest.value(info, "Docent"));
		assertEquals("Via de docent", VandaagTest.value(info, "Meldwijze"));
	}

	@Test
	public void reopeningShowsExactlyTheServersAbsences()
	{
		DataTable absenties = Harness.server().table("absenties");
		// The sick row is removed and a copy of the second row dated today is added, so the count
		// stays seven and today's header is expected first.
		DataRow ziek = absenties.get(0), telaat = new DataRow();
		telaat.putAll(absenties.get(1));
		telaat.put("daanwezigheid", new Date());
		CreateScreen home = Harness.install();
		Harness.click(home, R.id.imageButton5);
		Aanwezigheid eerste = Harness.next(home, Aanwezigheid.class);
		Harness.waitFor("the absences", () -> eerste.getListView().getCount() == 7);
		// The table is changed only after the first list has loaded, so the second opening has to
		// fetch anew.
		absenties.remove(ziek);
		absenties.add(telaat);
		try
		{
			Harness.click(home, R.id.imageButton5);
			Aanwezigheid tweede = Harness.next(home, Aanwezigheid.class);
			String vandaag = new SimpleDateFormat("EEEE d MMMM yyyy", new Locale("nl", "NL")).format(new Date());
			Harness.waitFor("today's late arrival on top", () -> vandaag.equals(tweede.getListAdapter().getItem(0)));
			assertEquals(7, tweede.getListView().getCount());
			for (int i = 0; i < 7; i++)
				if (tweede.getListAdapter().getItem(i) instanceof DataRow)
					assertEquals(false, "ZK".equals(((DataRow) tweede.getListAdapter().getItem(i)).get("code")));
		}
		finally
		{
			// The server lives for the whole run, so the table is restored, with the sick row back
			// at index 0 where other tests expect it.
			absenties.remove(telaat);
			absenties.add(0, ziek);
		}
	}
}
