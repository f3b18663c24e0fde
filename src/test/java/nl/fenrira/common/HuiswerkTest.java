/*
 * Drives the homework flow from the home screen: it opens the Huiswerk list, opens the detail of
 * agenda item 1021, flips its "gemaakt" box and checks both the list row's checkmark and the
 * server's afgerond table. The test ticks the item, reopens it to see the tick kept, and reloads
 * the list until the server holds bafgerond 1. It then unticks the item the same way and waits for
 * bafgerond 0. The static position helper is shared with VandaagTest.
 */
package nl.fenrira.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
		// Items that are not DataRow are skipped, and the first row whose idagendaitem matches
		// wins.
		ListAdapter adapter = a.getListView().getAdapter();
		for (int p = 0; p < adapter.getCount(); p++)
			if (adapter.getItem(p) instanceof DataRow && Global.DBInt(((DataRow) adapter.getItem(p)).get("idagendaitem")) == idagendaitem) return p;
		return -1;
	}

	/** Home → Huiswerk, as loaded from the server. */
	static BaseList huiswerk(CreateScreen home)
	{
		Harness.click(home, R.id.imageButton4);
		BaseList huiswerk = Harness.next(home, BaseList.class);
		// The wait needs both the item's row and a shown refresh button, and it accepts only a
		// position above 0, so a match in the first row would not end it.
		Harness.waitFor("the homework", () -> position(huiswerk, 1021) > 0 && huiswerk.findViewById(R.id.refreshBtn).isShown());
		return huiswerk;
	}

	/** Opens the item's detail, whose "gemaakt" box shows `klaar`. */
	static HuiswerkDetail open(BaseList huiswerk, boolean klaar)
	{
		Harness.clickRow(huiswerk, position(huiswerk, 1021));
		HuiswerkDetail detail = Harness.next(huiswerk, HuiswerkDetail.class);
		CheckBox gemaakt = detail.findViewById(R.id.actiechkbx);
		assertTrue(gemaakt.isShown());
		assertEquals(klaar, gemaakt.isChecked());
		return detail;
	}

	/** Turns the box and returns to the list, whose row then shows the new state. */
	static void turn(BaseList huiswerk, HuiswerkDetail detail)
	{
		CheckBox gemaakt = detail.findViewById(R.id.actiechkbx);
		gemaakt.performClick();
		// The click alone must already have set result code 10 on the detail before the screen is
		// left.
		assertEquals(10, Shadows.shadowOf(detail).getResultCode());
		Harness.back(huiswerk, 0, detail);
		// A fresh row view is built with a null convertView, so its checkmark reflects the
		// adapter's current data rather than a recycled view.
		View row = huiswerk.getListAdapter().getView(position(huiswerk, 1021), null, huiswerk.getListView());
		// The expected drawable follows the box: checked gives huiswerkcheckmark, unchecked gives
		// empty.
		assertEquals(gemaakt.isChecked() ? R.drawable.huiswerkcheckmark : R.drawable.empty,
				Shadows.shadowOf(((CheckedTextView) row.findViewById(R.id.omschrijving)).getCheckMarkDrawable()).getCreatedFromResId());
	}

	static boolean server(int bafgerond)
	{
		// True when any afgerond row for item 1021 and person 12345 has bafgerond equal to the
		// argument, so server(1) and server(0) can both be true across different rows.
		return Harness.server().table("afgerond").stream().anyMatch(r -> Global.DBInt(r.get("idagendaitem")) == 1021 && Global.DBInt(r.get("idpers")) == 12345 && Global.DBInt(r.get("bafgerond")) == bafgerond);
	}

	@Test
	public void homeworkOfTheComingWeekIsTickedAndUntickedDone() throws InterruptedException
	{
		CreateScreen home = Harness.install();
		BaseList huiswerk = huiswerk(home);
		HuiswerkDetail detail = open(huiswerk, false);
		assertEquals("Huiswerk", Harness.text(detail, R.id.huiswerktype));
		assertEquals("Lees hoofdstuk 3 van The Hobbit", Harness.text(detail, R.id.huiswerkomschrijving));
		turn(huiswerk, detail);
		// Reopening the detail must show the box ticked, so the change is kept on the device
		// before any server round trip.
		Harness.back(huiswerk, 0, open(huiswerk, true));
		// The list is reloaded from the home screen so the wait below sees a sync rather than the
		// cached screen.
		huiswerk = huiswerk(home);
		Harness.waitFor("the tick at the server", () -> server(1));
		// The server stamps the change it takes over; an untick in that same second would not be newer.
		Thread.sleep(1000);
		turn(huiswerk, open(huiswerk, true));
		Harness.back(huiswerk, 0, open(huiswerk, false));
		huiswerk = huiswerk(home);
		Harness.waitFor("the untick at the server", () -> server(0));
		open(huiswerk, false);
	}
}
