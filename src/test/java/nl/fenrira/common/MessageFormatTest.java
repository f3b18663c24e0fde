package nl.fenrira.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's binary message format as the app's response processors read it. */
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
	public void tableKeepsItsNameTypedColumnsAndValues() throws Exception
	{
		DataTable table = new DataTable();
		table.TableName = "agendaitem";
		table.Columns.add(new DataColumn("idAgendaitem", Integer.class));
		table.Columns.add(new DataColumn("dStart", Date.class));
		table.Columns.add(new DataColumn("omschrijving", String.class));
		DataRow row = new DataRow();
		Date start = new Date(126, 11, 15, 8, 30);
		row.put("idAgendaitem", 7);
		row.put("dStart", start);
		row.put("omschrijving", null);
		table.add(row);
		Serializer out = reply("Agenda", "EigenAgenda");
		out.writeDataTable(table);

		Serializer in = new Serializer(out.toByteArray());
		assertTrue(in.readROHeader(null, "agenda", "eigenagenda"));
		DataTable read = new DataTableResponse(-1).processResult(in)[0];
		assertEquals("agendaitem", read.TableName);
		assertEquals(Date.class, read.Columns.get(1).DataType);
		assertEquals(7, read.get(0).get("idagendaitem"));
		assertEquals(start, read.get(0).get("DSTART"));
		assertTrue(read.get(0).containsKey("omschrijving"));
	}

	@Test
	public void truncatedReplyGivesNoValueInsteadOfACrash() throws Exception
	{
		Serializer out = reply("Login", "GetSchoolID");
		out.writeVariant(4711);
		byte[] whole = out.toByteArray();
		Serializer in = new Serializer(Arrays.copyOf(whole, whole.length - 2));
		in.readROHeader(null, "Login", "GetSchoolID");
		assertArrayEquals(new Object[] { null }, VariantResponse.getSingleton().processResult(in));
		assertNull(new AgendaResponse().processResult(new Serializer(new byte[0])));
	}

	@Test
	public void headerChecksTheInterfaceAndCarriesServerErrors() throws Exception
	{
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
