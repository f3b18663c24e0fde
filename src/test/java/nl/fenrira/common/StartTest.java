/*
 * Starts the app with no profile, where it must open Install1 with its title and two buttons. The
 * instructions button must fire a VIEW intent for the instruction address, and the start button
 * must open Install2 as step 1 of 3.
 */
package nl.fenrira.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Before
	public void setUp()
	{
		Harness.reset();
	}

	@Test
	public void firstStartShowsTheInstallIntro()
	{
		Install1 install1 = (Install1) Harness.start();
		assertEquals("Installatie", Harness.text(install1, R.id.title));
		assertTrue(install1.findViewById(R.id.synchronisatie_btnStart).isShown());
		assertTrue(install1.findViewById(R.id.synchronisatie_btnInstructies).isShown());
	}

	@Test
	public void installIntroOpensStepOneAndTheInstructions()
	{
		Install1 install1 = (Install1) Harness.start();
		Harness.click(install1, R.id.synchronisatie_btnInstructies);
		// Only the intent that was started is inspected, and no browser actually runs.
		Intent browser = shadowOf(install1).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://meta.example", browser.getDataString());
		Harness.click(install1, R.id.synchronisatie_btnStart);
		Install2 install2 = Harness.next(install1, Install2.class);
		assertEquals("Stap 1 van 3", Harness.text(install2, R.id.title));
	}
}
