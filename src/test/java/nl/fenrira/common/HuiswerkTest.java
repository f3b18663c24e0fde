package nl.fenrira.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import nl.fenrira.database.database;
import nl.fenrira.meta.HuiswerkDetail;

@RunWith(RobolectricTestRunner.class)
public class HuiswerkTest
{
	@Before
	public void setUp()
	{
		Harness.reset();
	}

	/** The list position of the row for this agenda item, or -1. */
	static int position(ListActivity a, int idagendaitem)
	{
		ListAdapter adapter = a.getListView().getAdapter();
		for (int p = 0; p < adapter.getCount(); p++)
			if (adapter.getItem(p) instanceof DataRow && Global.DBInt(((DataRow) adapter.getItem(p)).get("idagendaitem")) == idagendaitem) return p;
		return -1;
	}

	@Test
	public void homeworkOfTheComingWeekOpensAndIsTickedDone()
	{
		CreateScreen home = Harness.install();
		Harness.click(home, R.id.imageButton4);
		BaseList huiswerk = Harness.next(home, BaseList.class);
		Harness.waitFor("the homework", () -> position(huiswerk, 1021) > 0);
		Harness.clickRow(huiswerk, position(huiswerk, 1021));
		HuiswerkDetail detail = Harness.next(huiswerk, HuiswerkDetail.class);
		assertEquals("Huiswerk", Harness.text(detail, R.id.huiswerktype));
		assertEquals("Lees hoofdstuk 3 van The Hobbit", Harness.text(detail, R.id.huiswerkomschrijving));
		CheckBox gemaakt = detail.findViewById(R.id.actiechkbx);
		assertTrue(gemaakt.isShown());
		gemaakt.performClick();
		assertEquals(10, Shadows.shadowOf(detail).getResultCode());
		assertEquals(true, Global.DBBool(database.OpenQuery("SELECT bgemaakt FROM agendahuiswerk WHERE idagendaitem = 1021").get(0).get("bgemaakt")));
	}
}
