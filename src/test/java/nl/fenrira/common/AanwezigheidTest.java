package nl.fenrira.common;

import static org.junit.Assert.assertEquals;

import android.view.View;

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
}
