/*
 * Writes replies with Serializer, using an RO header plus a payload, and reads them back through
 * the app's response parsers. A truncated or empty reply must give null values rather than an
 * exception. readROHeader must return false on bytes that are not a message, throw ROException
 * when another interface answers, and turn an "Exception" reply into an ROException that carries
 * the server's text.
 */
package nl.fenrira.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the app's reader takes a reply that is no answer: truncated, from another interface, or a server error. */
@RunWith(RobolectricTestRunner.class)
public class MessageFormatTest
{
	private static Serializer reply(String iface, String method)
	{
		Serializer out = new Serializer();
		out.writeROHeader(null, iface, method);
		return out;
	}

	@Test
	public void truncatedReplyGivesNoValueInsteadOfACrash() throws Exception
	{
		Serializer out = reply("Login", "GetSchoolID");
		out.writeVariant(4711);
		byte[] whole = out.toByteArray();
		// Cutting the last two bytes leaves the variant unreadable, and processResult must then
		// return an array holding one null.
		Serializer in = new Serializer(Arrays.copyOf(whole, whole.length - 2));
		in.readROHeader(null, "Login", "GetSchoolID");
		assertArrayEquals(new Object[] { null }, VariantResponse.getSingleton().processResult(in));
		assertNull(new AgendaResponse().processResult(new Serializer(new byte[0])));
		Serializer tabel = reply("ELO", "GetELOBericht");
		// Only the table name is written, with no table body after it, so DataTableResponse must
		// give null.
		tabel.writeString("elobericht");
		in = new Serializer(tabel.toByteArray());
		in.readROHeader(null, "ELO", "GetELOBericht");
		assertNull(new DataTableResponse(-1).processResult(in));
	}

	@Test
	public void headerChecksTheInterfaceAndCarriesServerErrors() throws Exception
	{
		// Non-message bytes give false rather than an exception.
		assertTrue(!new Serializer("<html>".getBytes()).readROHeader(null, "login", "getschoolname"));
		try
		{
			new Serializer(reply("Agenda", "GetSchoolName").toByteArray()).readROHeader(null, "login", "getschoolname");
			fail();
		}
		catch (ROException e)
		{
			assertTrue(e.getMessage().startsWith("Wrong interface responded:"));
		}
		// A reply whose method is "Exception", followed by a string, must surface that string as
		// the ROException message.
		Serializer error = reply("Login", "Exception");
		error.writeString("U bent niet aangemeld.");
		try
		{
			new Serializer(error.toByteArray()).readROHeader(null, "login", "getschoolname");
			fail();
		}
		catch (ROException e)
		{
			assertEquals("U bent niet aangemeld.", e.getMessage());
		}
	}
}
