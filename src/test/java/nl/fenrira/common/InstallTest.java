/*
 * Tests the install flow, starting from Harness.install or Harness.login. A complete install must
 * land on the home screen with the profile code, person id and rows in lessoort and agendaitem.
 * Install3 must show its validation and server messages in container2, and must ask for a token
 * for the account that needs verification. The tests also check that each pupil sees only her own
 * data, and they cover restarts with a saved profile and with a database still marked as version
 * 3.
 */
package nl.fenrira.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.fenrira.database.database;
import nl.fenrira.meta.Aanwezigheid;
import nl.fenrira.meta.CijferData;

@RunWith(RobolectricTestRunner.class)
public class InstallTest
{
	@Before
	public void setUp()
	{
		Harness.reset();
	}

	/**
	 * Every error test depends on this: it waits until container2 becomes visible, then reads the
	 * message text inside it.
	 */
	private static String waitForMessage(final Install3 install3)
	{
		Harness.waitFor("the error box", () -> install3.findViewById(R.id.container2).getVisibility() == View.VISIBLE);
		return Harness.text(install3, R.id.message);
	}

	@Test
	public void wholeInstallEndsOnTheHomeScreenWithProfileAndSchoolData()
	{
		CreateScreen home = Harness.install();
		assertTrue(home.findViewById(R.id.imageButton1).isShown());
		assertEquals("jan.jansen", Global.profiles.get(0).get("code"));
		assertEquals(12345, Data.GetidPers());
		assertTrue(database.OpenQuery("SELECT * FROM lessoort").size() > 0);
		assertTrue(database.OpenQuery("SELECT * FROM agendaitem").size() > 0);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage()
	{
		Install3 install3 = Harness.login("jan.jansen", "fout");
		assertEquals("Onbekende gebruikersnaam of onjuist wachtwoord.", waitForMessage(install3));
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnyCall()
	{
		Install3 install3 = Harness.login("", "welkom01");
		assertEquals("Er is geen geldige gebruikersnaam ingevuld.", waitForMessage(install3));
		Harness.type(install3, R.id.synchronisatie_gebruikersnaam, "jan.jansen");
		// A password of only spaces must be refused with the password message, so blank input is
		// treated like empty input.
		Harness.type(install3, R.id.synchronisatie_wachtwoord, "   ");
		Harness.click(install3, R.id.actiebutton);
		assertEquals("Er is geen geldig wachtwoord ingevuld.", waitForMessage(install3));
	}

	@Test
	public void accountWithVerificationAsksForTheToken()
	{
		Install3 install3 = Harness.login("sara.smit", "welkom02");
		// For this account the token container becomes visible instead of the install moving on.
		Harness.waitFor("the token field", () -> install3.findViewById(R.id.container).getVisibility() == View.VISIBLE);
		// Pressing the button with the token still empty gives the token message first.
		Harness.click(install3, R.id.actiebutton);
		assertEquals("Er is geen geldige token ingevuld.", waitForMessage(install3));
		Harness.type(install3, R.id.synchronisatie_token, "111111");
		Harness.click(install3, R.id.actiebutton);
		assertEquals("De verificatiecode is onjuist.", waitForMessage(install3));
		// Only after the accepted code does the flow pass through Install4 to the home screen, and
		// the person id becomes 12346.
		Harness.type(install3, R.id.synchronisatie_token, "834271");
		Harness.click(install3, R.id.actiebutton);
		Install4 install4 = Harness.next(install3, Install4.class);
		Harness.next(install4, CreateScreen.class);
		assertEquals(12346, Data.GetidPers());
	}

	private static String names(android.widget.ListView list)
	{
		StringBuilder sb = new StringBuilder();
		// Each omschrijving is followed by "|", giving for example "Zwemles|Rekenen|", so
		// contains("Zwemles|") matches an entry that ends in that name. Every adapter item must be
		// a DataRow, or the cast fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(((DataRow) list.getAdapter().getItem(i)).get("omschrijving")).append("|");
		return sb.toString();
	}

	@Test
	public void theSecondPupilGetsHerOwnAppointmentsGradesAndAbsences()
	{
		CreateScreen home = Harness.install("sara.smit", "welkom02", "834271");
		android.widget.ListView komend = home.findViewById(R.id.agendalist);
		Harness.waitFor("her appointments", () -> names(komend).contains("Zwemles|"));
		// An appointment of the first pupil must not show up in the second pupil's list.
		assertFalse(names(komend).contains("Voetbaltraining"));
		Harness.click(home, R.id.imageButton3);
		CijferData cijfers = Harness.next(home, CijferData.class);
		Harness.waitFor("her grades", () -> cijfers.getListView().getCount() > 0);
		assertEquals(1, cijfers.getListView().getCount());
		// The grade and the average are shown with a decimal comma.
		assertEquals("6,5", CijfersTest.text(CijfersTest.row(cijfers, 0), R.id.cijfer));
		assertEquals("7,5", CijfersTest.text(CijfersTest.row(cijfers, 0), R.id.gemiddelde));
		Harness.click(home, R.id.imageButton5);
		Aanwezigheid aanwezigheid = Harness.next(home, Aanwezigheid.class);
		Harness.waitFor("her absences", () -> aanwezigheid.getListView().getCount() > 0);
		assertEquals(2, aanwezigheid.getListView().getCount());
	}

	@Test
	public void restartWithTheSavedProfileOpensTheHomeScreen()
	{
		Harness.install();
		// After the reset, a new start must go straight to the home screen and restore the person
		// id from the saved profile.
		Harness.reset();
		assertTrue(Harness.start() instanceof CreateScreen);
		assertEquals(12345, Data.GetidPers());
	}

	@Test
	public void restartOnADatabaseOfVersionThreeClearsThePersonalData()
	{
		Harness.install();
		// the persoon table of version 3 still holds the personal columns
		android.database.sqlite.SQLiteDatabase db = database.getDB();
		// The ten personal columns are added to the current persoon table so that it looks like
		// the version 3 layout.
		for (String kolom : "geslacht foto telefoon1 telefoon2 straat postcode woonplaats e_mail e_mailprive dgeboorte".split(" "))
			db.execSQL("ALTER TABLE persoon ADD COLUMN " + kolom + " nvarchar(255)");
		database.OpenQuery("UPDATE persoon SET telefoon1 = '030-1234567'");
		assertEquals("030-1234567", database.OpenQuery("SELECT telefoon1 FROM persoon").get(0).get("telefoon1"));
		// Setting the version to 3 makes the next open treat the file as the old version.
		db.setVersion(3);
		Harness.reset();
		assertTrue(Harness.start() instanceof CreateScreen);
		// After the restart the phone number column reads as an empty string, so the personal data
		// was cleared.
		assertEquals("", database.OpenQuery("SELECT telefoon1 FROM persoon").get(0).get("telefoon1"));
	}
}
