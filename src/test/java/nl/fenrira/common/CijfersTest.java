/*
 * Robolectric tests of the grades screens: the per-subject overview, one subject's grade list and
 * one grade's details, all read from the shared server. openOverview installs the app and opens
 * the overview. The row and text helpers, which other tests also use, build a row view straight
 * from the adapter. Tests that change server tables undo the change in finally, because the server
 * outlives each test.
 */
package nl.fenrira.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.fenrira.meta.CijferData;
import nl.fenrira.meta.CijferInfo;
import nl.fenrira.meta.CijferList;

@RunWith(RobolectricTestRunner.class)
public class CijfersTest
{
	@Before
	public void setUp()
	{
		Harness.reset();
	}

	private static CijferData openOverview()
	{
		CreateScreen home = Harness.install();
		Harness.click(home, R.id.imageButton3);
		CijferData cijfers = Harness.next(home, CijferData.class);
		// The test waits for work info as well as for three rows because the weights come from it;
		// idle then runs whatever the last load posted.
		Harness.waitFor("the grades and their weights", () -> cijfers.getListView().getCount() == 3
				&& CijferController.getSingleton().getWerkInfo().size() > 0);
		Harness.idle();
		return cijfers;
	}

	static View row(android.app.ListActivity a, int position)
	{
		ListView list = a.getListView();
		// A null convertView makes the adapter build a fresh view, so no recycled state carries
		// over.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void overviewShowsEachSubjectsLastGradeAndAverage()
	{
		CijferData cijfers = openOverview();
		View engels = row(cijfers, 0);
		assertEquals("Engels", text(engels, R.id.vak));
		assertEquals("7,4", text(engels, R.id.cijfer));
		assertEquals("7,4", text(engels, R.id.gemiddelde));
		View wiskunde = row(cijfers, 2);
		assertEquals("Wiskunde", text(wiskunde, R.id.vak));
		assertEquals("4,1", text(wiskunde, R.id.cijfer));
		// Weights show with a point, while grades and averages show with a comma.
		assertEquals("3.0", text(wiskunde, R.id.wegingcijferg));
		assertEquals(Color.RED, ((TextView) wiskunde.findViewById(R.id.cijfer)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) engels.findViewById(R.id.cijfer)).getCurrentTextColor());
	}

	@Test
	public void subjectListsItsGradesAndOpensOneGradesDetails()
	{
		CijferData cijfers = openOverview();
		// Row 2 is Wiskunde, whose grade list has two entries.
		Harness.clickRow(cijfers, 2);
		CijferList vak = Harness.next(cijfers, CijferList.class);
		Harness.waitFor("the subject's grades", () -> vak.getListView().getCount() == 2);
		assertEquals("Hoofdstuk 1 breuken", text(row(vak, 0), R.id.cijferinfo));
		assertEquals("5,6 ", text(row(vak, 0), R.id.cijfer));
		Harness.clickRow(vak, 0);
		CijferInfo info = Harness.next(vak, CijferInfo.class);
		assertEquals("5,6", Harness.text(info, R.id.beoordeling));
		assertEquals("PW1", Harness.text(info, R.id.kol_naam));
		assertEquals("M. Visser", Harness.text(info, R.id.ingevoerddoor));
		// The child count is halved, so two child views count as one resit.
		assertEquals(2, ((android.widget.LinearLayout) info.findViewById(R.id.herkansingen)).getChildCount() / 2);
	}

	@Test
	public void aGradeThatDoesNotCountIsStruckThrough()
	{
		CijferData cijfers = openOverview();
		Harness.clickRow(cijfers, 0);
		CijferList vak = Harness.next(cijfers, CijferList.class);
		Harness.waitFor("the subject's grades", () -> vak.getListView().getCount() == 2);
		for (int i = 0; i < 2; i++)
		{
			TextView cijfer = row(vak, i).findViewById(R.id.cijfer);
			// A grade is struck through exactly when its text starts with 4,0.
			assertEquals(cijfer.getText().toString().startsWith("4,0"), (cijfer.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		}
	}

	@Test
	public void anExemptionShowsNoWeightInARowThatShowedOne()
	{
		DataRow vrij = new DataRow();
		// An exemption in Engels, beside the 7,4 of weight 2
		vrij.putAll(Harness.server().table("cijfers").get(3));
		vrij.put("idckol", 9214);
		vrij.put("cijfer", "Vr");
		vrij.put("omschr", "Luistertoets");
		vrij.put("bvrijstelling", 1);
		Harness.server().table("cijfers").add(vrij);
		try
		{
			CijferData cijfers = openOverview();
			Harness.clickRow(cijfers, 0);
			CijferList vak = Harness.next(cijfers, CijferList.class);
			Harness.waitFor("the subject's grades", () -> vak.getListView().getCount() == 3);
			View gewogen = null;
			int vrijstelling = -1;
			for (int i = 0; i < 3; i++)
			{
				if (text(row(vak, i), R.id.cijfer).startsWith("7,4")) gewogen = row(vak, i);
				if (text(row(vak, i), R.id.cijfer).startsWith("Vr")) vrijstelling = i;
			}
			assertEquals("2.0", text(gewogen, R.id.wegingcijfer));
			// The list hands the weighted row's view back for the exemption.
			assertEquals("", text(vak.getListView().getAdapter().getView(vrijstelling, gewogen, vak.getListView()), R.id.wegingcijfer));
		}
		finally
		{
			Harness.server().table("cijfers").remove(vrij);
		}
	}

	@Test
	public void aGradeAddedAtTheServerCountsInTheAverage()
	{
		DataRow cijfer = new DataRow();
		// Jan's 7,4 in Engels (weight 2) again as 5,4, in a column without work info (weight 1)
		cijfer.putAll(Harness.server().table("cijfers").get(3));
		cijfer.put("idckol", 9213);
		cijfer.put("cijfer", "5,4");
		Harness.server().table("cijfers").add(cijfer);
		try
		{
			// The expected average is (7,4 × 2 + 5,4 × 1) / 3 = 20,2 / 3 ≈ 6,73, shown as 6,7, and
			// the cijfer field now shows 5,4.
			View engels = row(openOverview(), 0);
			assertEquals("5,4", text(engels, R.id.cijfer));
			assertEquals("6,7", text(engels, R.id.gemiddelde));
		}
		finally
		{
			Harness.server().table("cijfers").remove(cijfer);
		}
	}

	@Test
	public void theSchoolsPassMarkDecidesWhichGradesAreRed()
	{
		DataRow betaald = null;
		try
		{
			betaald = Harness.server().table("betaald").get(0);
			// Raising the pass mark from 5,5 to 7,0 turns row 1's average red while row 0's 7,4
			// stays black; inside subject 1, only the first grade falls below it.
			betaald.put("ondergrens", "7,0");
			CijferData cijfers = openOverview();
			assertEquals(Color.RED, ((TextView) row(cijfers, 1).findViewById(R.id.gemiddelde)).getCurrentTextColor());
			assertEquals(Color.BLACK, ((TextView) row(cijfers, 0).findViewById(R.id.gemiddelde)).getCurrentTextColor());
			Harness.clickRow(cijfers, 1);
			CijferList vak = Harness.next(cijfers, CijferList.class);
			Harness.waitFor("the subject's grades", () -> vak.getListView().getCount() == 2);
			assertEquals(Color.RED, ((TextView) row(vak, 0).findViewById(R.id.cijfer)).getCurrentTextColor());
			assertEquals(Color.BLACK, ((TextView) row(vak, 1).findViewById(R.id.cijfer)).getCurrentTextColor());
		}
		finally
		{
			// The mark is put back to 5,5 for later tests; the null check covers a failure while
			// fetching the row.
			if (betaald != null) betaald.put("ondergrens", "5,5");
		}
	}
}
