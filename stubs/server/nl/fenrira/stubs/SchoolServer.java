/*
 * Stand-in for the school's server (Medius), used by the tests and for trying the app locally.
 * It speaks the app's binary message protocol (nl.fenrira.common.Serializer, see MediusCall) over
 * HTTP POST on 127.0.0.1, answers from its own store and keeps what the app writes (agenda items,
 * messages, done flags) in memory. The store is seeded from a plain-text data file (school.txt):
 *
 *   -- comment
 *   # tablename
 *   column:Type<TAB>column:Type ...          (Type: Integer, Long, Double, Date, String, Boolean)
 *   value<TAB>value ...                       (one row per line; an empty cell is null)
 *
 * Date cells are relative to the day the server starts: "+0d 08:30" (today), "-2d", "+1w",
 * "mon 08:30" (Monday of this week), "fri+1w 12:00" (Friday of next week), or absolute
 * "2024-05-01 08:30". "\n" in a text cell is a line break.
 *
 * Each pupil gets his own rows, named by the id the app sends: agenda items whose idsleerling lists his
 * idpers (with his done flag and note from afgerond), grades and work info of his stamnr (= idpers),
 * absences of his idleer. The grade overview is computed from his grades (see overzicht).
 *
 * Run: java nl.fenrira.stubs.SchoolServer <port> [datafile]   (default stubs/server/school.txt)
 * Tests: SchoolServer s = SchoolServer.start(0); ... s.port() ... s.stop();
 */
package nl.fenrira.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.fenrira.common.DataColumn;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Serializer;

public class SchoolServer {
	public static final String DEFAULT_DATA = "stubs/server/school.txt";
	private static final Locale NL = new Locale("nl", "NL");

	/** A reply: the app's message writer, and the tables that only the server writes. */
	static class Antwoord extends Serializer {
		void writeDataTable(DataTable table) {
			writeString(table.TableName);
			writeInt32(table.Columns.size());
			for (DataColumn column : table.Columns) {
				writeString(column.Name);
				writeInt32(codeForType(column.DataType));
			}
			writeInt32(table.size());
			for (DataRow row : table)
				for (DataColumn column : table.Columns)
					writeVariant(row.get(column.Name));
		}

		private static int codeForType(Object type) {
			if (type == Integer.class) return VARIANT_INT32;
			if (type == Long.class) return VARIANT_INT64;
			if (type == Double.class) return VARIANT_DOUBLE;
			if (type == Date.class) return VARIANT_DATE;
			if (type == Boolean.class) return VARIANT_BOOLEAN;
			if (type == byte[].class) return VARIANT_BINARY;
			return VARIANT_STRING;
		}
	}

	/** A functional error: answered as an "Exception" message with this text. */
	static class Fout extends RuntimeException {
		Fout(String message) { super(message); }
	}

	private final HttpServer http;
	private final Map<String, DataTable> store = new LinkedHashMap<String, DataTable>();
	/**
	 * Sign-ins live only in memory, keyed by the hex of the client id, and are lost on a restart.
	 * An account whose devicecode equals that hex needs no sign-in (see account).
	 */
	private final Map<String, DataRow> sessions = new HashMap<String, DataRow>();
	private final Map<String, DataRow> pending = new HashMap<String, DataRow>();
	/**
	 * Ids for new agenda items and messages are shared by both and count up from here. They are
	 * not checked against ids already loaded from the data file.
	 */
	private int nextId = 900000;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		SchoolServer server = start(port, args.length > 1 ? args[1] : DEFAULT_DATA);
		System.out.println("School server on http://127.0.0.1:" + server.port() + "/");
	}

	public static SchoolServer start(int port) throws IOException {
		return start(port, DEFAULT_DATA);
	}

	/** Starts on 127.0.0.1; port 0 picks a free port. */
	public static SchoolServer start(int port, String dataFile) throws IOException {
		return new SchoolServer(port, new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
	}

	private SchoolServer(int port, String data) throws IOException {
		load(data);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() { http.stop(0); }

	/** A table of the store (lower-case name), e.g. for tests to check what the app wrote. */
	public synchronized DataTable table(String name) {
		DataTable t = store.get(name.toLowerCase());
		if (t == null) throw new Fout("Tabel " + name + " bestaat niet.");
		return t;
	}

	// ------------------------------------------------------------------ data file

	private void load(String data) {
		DataTable current = null;
		boolean header = false;
		for (String line : data.split("\r?\n")) {
			if (line.trim().isEmpty() || line.startsWith("--")) continue;
			if (line.startsWith("#")) {
				current = new DataTable();
				current.TableName = line.substring(1).trim();
				store.put(current.TableName.toLowerCase(), current);
				header = true;
			} else if (header) {
				for (String col : line.split("\t")) {
					String[] p = col.trim().split(":");
					current.Columns.add(new DataColumn(p[0], type(p.length > 1 ? p[1] : "String")));
				}
				header = false;
			} else {
				String[] cells = line.split("\t", -1);
				DataRow row = new DataRow();
				for (int i = 0; i < current.Columns.size(); i++) {
					DataColumn c = current.Columns.get(i);
					row.put(c.Name, parse(i < cells.length ? cells[i].trim() : "", c.DataType));
				}
				current.add(row);
			}
		}
	}

	private static Class<?> type(String name) {
		switch (name.toLowerCase()) {
			case "integer": return Integer.class;
			case "long": return Long.class;
			case "double": return Double.class;
			case "date": return Date.class;
			case "boolean": return Boolean.class;
			default: return String.class;
		}
	}

	private static final Pattern RELATIEF = Pattern.compile("(mon|tue|wed|thu|fri|sat|sun)?((?:[+-]\\d+[dw])*)(?:\\s+(\\d{1,2}):(\\d{2}))?");
	private static final List<String> DAGEN = Arrays.asList("mon", "tue", "wed", "thu", "fri", "sat", "sun");

	private static Object parse(String s, Object type) {
		if (s.isEmpty()) return null;
		if (type == Integer.class) return Integer.valueOf(s);
		if (type == Long.class) return Long.valueOf(s);
		if (type == Double.class) return Double.valueOf(s);
		if (type == Boolean.class) return s.equals("1") || s.equalsIgnoreCase("true");
		if (type != Date.class) return s.replace("\\n", "\n");
		try {
			if (s.matches("\\d{4}-\\d{2}-\\d{2}.*"))
				return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(s);
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(s);
		}
		Matcher m = RELATIEF.matcher(s);
		if (!m.matches()) throw new IllegalArgumentException("Datum: " + s);
		Calendar cal = dag(new Date());
		// A weekday name first moves to that day of the current Monday-to-Sunday week, before any
		// offset is added. So "fri+1w" read on a Sunday goes back two days to this week's Friday,
		// then forward seven, ending five days after that Sunday.
		if (m.group(1) != null) cal.add(Calendar.DAY_OF_MONTH, DAGEN.indexOf(m.group(1)) - (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7);
		Matcher d = Pattern.compile("([+-]\\d+)([dw])").matcher(m.group(2));
		while (d.find()) cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(d.group(1)) * (d.group(2).equals("w") ? 7 : 1));
		if (m.group(3) != null) {
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(3)));
			cal.set(Calendar.MINUTE, Integer.parseInt(m.group(4)));
		}
		return cal.getTime();
	}

	/** Start of the day of a date. */
	private static Calendar dag(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	private static Date plusDagen(Date date, int dagen) {
		Calendar cal = dag(date);
		cal.add(Calendar.DAY_OF_MONTH, dagen);
		return cal.getTime();
	}

	private static Date maandag() {
		Calendar cal = dag(new Date());
		// (DAY_OF_WEEK + 5) % 7 counts the days since Monday: Monday (2) gives 0, Saturday (7)
		// gives 5 and Sunday (1) gives 6. So a Sunday belongs to the week that started six days
		// earlier.
		cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		return cal.getTime();
	}

	// ------------------------------------------------------------------ helpers

	private static int i(Object o) {
		if (o instanceof Number) return ((Number) o).intValue();
		if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
		if (o == null || o.toString().trim().isEmpty()) return 0;
		return Integer.parseInt(o.toString().trim());
	}

	private static String s(Object o) { return o == null ? "" : o.toString(); }

	private static boolean b(Object o) { return o instanceof Boolean ? (Boolean) o : i(o) != 0; }

	private static Date d(Object o) { return o instanceof Date ? (Date) o : null; }

	private static Object[] arr(Object o) { return o instanceof Object[] ? (Object[]) o : new Object[0]; }

	private static boolean binnen(Object date, Date van, Date tot) {
		Date x = d(date);
		return x != null && !x.before(van) && x.before(tot);
	}

	private DataTable select(String name, Predicate<DataRow> where) {
		DataTable src = table(name), result = new DataTable();
		result.TableName = src.TableName;
		result.Columns.addAll(src.Columns);
		for (DataRow row : src) if (where.test(row)) result.add(row);
		return result;
	}

	private DataRow find(String name, String column, Object value) {
		for (DataRow row : table(name)) if (s(row.get(column)).equalsIgnoreCase(s(value))) return row;
		return null;
	}

	private static DataTable newTable(String name, Object... columns) {
		DataTable t = new DataTable();
		t.TableName = name;
		for (int k = 0; k < columns.length; k += 2) t.Columns.add(new DataColumn((String) columns[k], (Class<?>) columns[k + 1]));
		return t;
	}

	private static DataRow row(Object... values) {
		DataRow r = new DataRow();
		for (int k = 0; k < values.length; k += 2) r.put((String) values[k], values[k + 1]);
		return r;
	}

	private DataRow school() { return table("school").get(0); }

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		byte[] reply;
		int status = 200;
		try {
			reply = answer(readAll(ex.getRequestBody()));
			if (reply == null) { status = 400; reply = "Geen RO-bericht".getBytes(StandardCharsets.UTF_8); }
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(status, reply.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		return buf.toByteArray();
	}

	/** Decodes one request and builds the reply; null when it is no RO message. */
	synchronized byte[] answer(byte[] request) throws IOException {
		Serializer in = new Serializer(request);
		try {
			if (!in.readROHeader(null, null, null)) return null;
		} catch (Exception e) {
			return null;
		}
		// The offsets are fixed: bytes 12 to 27 are the client id and the call starts at byte 28.
		// readROHeader only decides yes or no.
		byte[] clientId = Arrays.copyOfRange(request, 12, 28);
		StringBuilder hex = new StringBuilder();
		for (byte x : clientId) hex.append(String.format("%02x", x));
		in.pos = 28;
		String iface = in.readString(), method = in.readString();
		List<Object> args = new ArrayList<Object>();
		while (in.pos < in.getBufferLength()) args.add(in.readVariant());

		Antwoord out = new Antwoord();
		out.writeROHeader(clientId, iface, method);
		try {
			dispatch(iface + "." + method, args.toArray(), hex.toString(), out);
			return out.toByteArray();
		} catch (Fout f) {
			Antwoord err = new Antwoord();
			err.writeROHeader(clientId, iface, "Exception");
			err.writeString(f.getMessage());
			return err.toByteArray();
		}
	}

	private DataRow account(String client, boolean verplicht) {
		DataRow acc = find("account", "devicecode", client);
		if (acc == null) acc = sessions.get(client);
		if (acc == null && verplicht) throw new Fout("U bent niet aangemeld.");
		return acc;
	}

	// ------------------------------------------------------------------ calls

	private void dispatch(String call, Object[] a, String client, Antwoord out) {
		switch (call) {
			case "Login.GetSchoolName": out.writeString(s(school().get("naam"))); return;
			case "Login.GetSchoolID": out.writeVariant(school().get("id")); return;
			case "Login.GetMediusVersion": out.writeVariant(school().get("versie")); return;
			// Always answers true and forgets only a password sign-in. An account matched by
			// devicecode stays signed in.
			case "Login.CloseSession": sessions.remove(client); out.writeVariant(true); return;
			case "Login.Login": login(a, client, out); return;
			case "Login.ChallengeLogin": challenge(s(a[0]), client, out); return;
			case "Login.updateDeviceInfo": deviceInfo(client, out); return;
		}
		DataRow acc = account(client, true);
		switch (call) {
			case "Login.haalGebruikersRechten":
				out.writeDataTable(table("rechten"));
				out.writeDataTable(table("defaultabtys"));
				return;
			case "Synchronisatie.SynchronisatieData": synchronisatie(s(a[0]), acc, out); return;
			case "Agenda.EigenAgenda": {
				Date van = dag(d(a[1])).getTime(), tot = plusDagen(d(a[2]), 1);
				out.writeDataTable(agenda(i(a[0]), r -> binnen(r.get("dstart"), van, tot)));
				return;
			}
			case "Agenda.RoosterWijzigingen":
				out.writeDataTable(venster(a, r -> Arrays.asList(2, 3, 4, 5, 9, 10).contains(i(r.get("idagendastatus")))));
				return;
			case "Agenda.Toetsen":
				out.writeDataTable(venster(a, r -> i(r.get("idagendalessoort")) >= 2 && i(r.get("idagendalessoort")) <= 5));
				return;
			case "Agenda.Huiswerk":
				out.writeDataTable(venster(a, r -> !s(r.get("bericht")).isEmpty() || !s(r.get("aantekeningleer")).isEmpty()));
				return;
			case "Agenda.WeekAgenda": weekAgenda(i(a[0]), d(a[1]), d(a[2]), out); return;
			case "Agenda.agendaitemToevoegen": toevoegen(a, acc, out); return;
			case "Agenda.agendaitemBewerken": bewerken(a); out.writeVariant(true); return;
			case "Agenda.agendaitemVerwijderen": table("agendaitem").remove(eigenItem(i(a[0]))); out.writeVariant(true); return;
			case "Agenda.SynchAfgerondStatussen": afgerond(a); out.writeVariant(true); return;
			case "Maestro.GetAgendaitemDocumenten":
				out.writeDataTable(select("documenten", r -> i(r.get("idagendaitem")) == i(a[0])));
				return;
			case "Leerling.leerlingAbsentiesNew": absenties(i(a[0]), out); return;
			case "Leerling.LeerlingCijfersNew": cijfers(i(a[0]), out); return;
			case "Leerling.CijferStructuur": structuur(i(a[0]), out); return;
			case "DD.openQueryDDWithCacheKey": query(s(a[0]), a.length > 2 ? d(a[2]) : null, out); return;
			case "DD.OnlineData": onlineData(i(a[0]), i(a[1]), i(a[2]), out); return;
			case "ELO.eloGetMappen": mappen(acc, out); return;
			case "ELO.eloGetBerichten": berichten(acc, i(a[0]), Math.max(1, i(a[1])), a.length > 2 ? Math.max(1, i(a[2])) : 20, out); return;
			case "ELO.GetELOBericht":
				out.writeDataTable(select("bericht", r -> i(r.get("idelobericht")) == i(a[0]) && i(r.get("eigenaar")) == i(acc.get("id"))));
				out.writeDataTable(select("ontvanger", r -> i(r.get("idelobericht")) == i(a[0])));
				return;
			case "ELO.eloAddBericht": versturen(acc, a, out); return;
			case "ELO.eloDeleteBerichten": verwijderBerichten(acc, arr(a[0])); out.writeVariant(true); return;
			case "ELO.eloMarkBerichtenAsRead":
				// a[1] is not read; a[2] sets every listed message to read or unread.
				for (Object id : arr(a[0])) eigenBericht(acc, i(id)).put("bgelezen", b(a[2]) ? 1 : 0);
				out.writeVariant(true);
				return;
			default: throw new Fout("Onbekende aanroep " + call);
		}
	}

	private void login(Object[] a, String client, Antwoord out) {
		DataRow acc = find("account", "loginnaam", s(a[0]));
		// The licence is checked only when the school row has one. The app's licence is the third
		// argument, and a missing one fails that check.
		String licentie = s(school().get("licentie")), gevraagd = a.length > 2 ? s(a[2]) : "";
		if (!licentie.isEmpty() && !licentie.equalsIgnoreCase(gevraagd))
			loginAntwoord(out, 1, "De licentie hoort niet bij deze school.", "");
		else if (acc == null || !s(acc.get("wachtwoord")).equals(s(a[1])))
			loginAntwoord(out, 1, "Onbekende gebruikersnaam of onjuist wachtwoord.", "");
		else if (!s(acc.get("token")).isEmpty()) {
			pending.put(client, acc);
			loginAntwoord(out, 5, "Vul de verificatiecode in.", "");
		} else
			aangemeld(acc, client, out);
	}

	private void challenge(String token, String client, Antwoord out) {
		DataRow acc = pending.get(client);
		if (acc == null)
			loginAntwoord(out, 1, "Meld u eerst aan met gebruikersnaam en wachtwoord.", "");
		else if (!s(acc.get("token")).equals(token.trim()))
			loginAntwoord(out, 5, "De verificatiecode is onjuist.", "");
		else {
			pending.remove(client);
			aangemeld(acc, client, out);
		}
	}

	private void aangemeld(DataRow acc, String client, Antwoord out) {
		sessions.put(client, acc);
		loginAntwoord(out, 0, "", s(acc.get("devicecode")));
	}

	private static void loginAntwoord(Antwoord out, int state, String tekst, String devicecode) {
		out.writeVariant(state);
		out.writeVariant(tekst);
		out.writeVariant(devicecode);
	}

	/** ROBoolean aangemeld, ROBinary, then user fields and the rights and payment tables. */
	private void deviceInfo(String client, Antwoord out) {
		DataRow acc = account(client, false);
		out.writeROBoolean(acc != null);
		// The binary is always empty, and the two flags after the id are fixed to true and false
		// for every account.
		out.writeROBinary(new byte[0]);
		if (acc == null) {
			out.writeString("Dit apparaat is niet aangemeld bij de school.");
			return;
		}
		out.writeVariant(acc.get("id"));
		out.writeVariant(true);
		out.writeVariant(false);
		out.writeVariant(s(acc.get("magistersuite")));
		out.writeVariant(s(acc.get("naam_vol")));
		out.writeVariant(s(school().get("naam")));
		out.writeDataTable(table("rechten"));
		out.writeDataTable(table("betaald"));
	}

	private void synchronisatie(String onderdeel, DataRow acc, Antwoord out) {
		switch (onderdeel.toLowerCase()) {
			case "profiel": {
				StringBuilder rechten = new StringBuilder();
				for (DataRow r : table("rechten")) rechten.append(",").append(s(r.get("recht")).trim().toLowerCase());
				DataTable g = newTable("gebruiker", "id", Integer.class, "naam_vol", String.class, "code", String.class, "idDB", Integer.class,
						"idPers", Integer.class, "loginnaam", String.class, "devicecode", String.class, "rechten", String.class,
						"idtype", Integer.class, "idLeer", Integer.class, "licentietoken", String.class);
				g.add(row("id", acc.get("id"), "naam_vol", acc.get("naam_vol"), "code", acc.get("code"), "idDB", acc.get("id"),
						"idPers", acc.get("idpers"), "loginnaam", acc.get("loginnaam"), "devicecode", acc.get("devicecode"),
						"rechten", rechten.append(",").toString(), "idtype", acc.get("idtype"), "idLeer", acc.get("idleer"), "licentietoken", ""));
				out.writeDataTable(g);
				out.writeDataTable(table("defaultabtys"));
				if (store.containsKey("onlinemenu")) out.writeDataTable(table("onlinemenu"));
				return;
			}
			case "schoolstructuur":
				// A table missing from the data file is left out of the reply rather than sent
				// empty, so the number of tables varies with the data (as with onlinemenu in
				// profiel).
				for (String t : new String[] { "lessoort", "lestijden", "absentiecode", "melder", "meldwijze", "locaties", "les", "lesgroep", "vak", "lokaal" })
					if (store.containsKey(t)) out.writeDataTable(table(t));
				return;
			case "personeel": out.writeDataTable(table("persoon")); out.writeDataTable(table("docent")); return;
			case "leerlingen": out.writeDataTable(table("leerling")); return;
			case "agenda": {
				// Only the section name is read, so the agenda always covers two weeks from Monday
				// 00:00 of this week. For example, on Wednesday the 10th it runs from Monday the
				// 8th up to, but not including, Monday the 22nd.
				Date van = maandag(), tot = plusDagen(van, 14);
				out.writeDataTable(agenda(i(acc.get("idpers")), r -> binnen(r.get("dstart"), van, tot)));
				return;
			}
			default: throw new Fout("Onbekend onderdeel " + onderdeel);
		}
	}

	/** The pupil's agenda items (idsleerling lists his idpers), each with his own done flag and note. */
	private DataTable agenda(int idpers, Predicate<DataRow> where) {
		DataTable items = table("agendaitem");
		DataTable t = newTable(items.TableName, "bafgerond", Integer.class, "aantekeningLeer", String.class, "dwijzafgerond", Date.class);
		t.Columns.addAll(0, items.Columns);
		for (DataRow r : items) {
			if (!("," + s(r.get("idsleerling")).replace(" ", "") + ",").contains("," + idpers + ",")) continue;
			DataRow k = row("bafgerond", 0);
			k.putAll(r);
			DataRow v = vlag(i(r.get("idagendaitem")), idpers);
			if (v != null) k.putAll(v);
			if (where.test(k)) t.add(k);
		}
		return t;
	}

	private DataRow vlag(int item, int idpers) {
		for (DataRow r : table("afgerond")) if (i(r.get("idagendaitem")) == item && i(r.get("idpers")) == idpers) return r;
		return null;
	}

	/** Agenda items from the start of the first day up to the end date (idPers, begin, eind). */
	private DataTable venster(Object[] a, Predicate<DataRow> where) {
		Date van = dag(d(a[1])).getTime(), tot = d(a[2]);
		return agenda(i(a[0]), r -> (binnen(r.get("dstart"), van, tot) || binnen(r.get("dfinish"), van, tot)) && where.test(r));
	}

	private void weekAgenda(int idpers, Date begin, Date eind, Antwoord out) {
		DataTable t = newTable("weekagenda", "datum", Date.class, "aantal", Integer.class);
		for (Date dag = dag(begin).getTime(); !dag.after(eind); dag = plusDagen(dag, 1)) {
			Date van = dag, tot = plusDagen(dag, 1);
			t.add(row("datum", dag, "aantal", agenda(idpers, r -> binnen(r.get("dstart"), van, tot)).size()));
		}
		out.writeDataTable(t);
	}

	private static Date opTijd(Date dag, String tijd) {
		Calendar cal = dag(dag);
		String[] p = tijd.split(":");
		if (p.length == 2) {
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0].trim()));
			cal.set(Calendar.MINUTE, Integer.parseInt(p[1].trim()));
		}
		return cal.getTime();
	}

	/** type, omschrijving, bericht, dStart, dFinish, idBlok, lesuurVan, lesuurTm, begintijd, eindtijd, idsLokaal, idsPers, idsStamnrs, idsBgrp, idsVak, notificatie */
	private void toevoegen(Object[] a, DataRow acc, Antwoord out) {
		int type = i(a[0]);
		// Only types 1 and 16 are taken. idBlok (a[5]) and notificatie (a[15]) are not read, and
		// status 2 and lessoort 6 are fixed.
		if (type != 1 && type != 16) throw new Fout("Dit soort afspraak kan niet worden toegevoegd.");
		if (s(a[1]).trim().isEmpty()) throw new Fout("Geef de afspraak een omschrijving.");
		DataTable items = table("agendaitem");
		DataRow r = items.newRow();
		r.putAll(row("idagendaitem", nextId++, "idtype", type, "idagendastatus", 2, "idagendalessoort", 6, "omschrijving", s(a[1]),
				"bericht", s(a[2]), "dstart", opTijd(d(a[3]), s(a[8])), "dfinish", opTijd(d(a[4]), s(a[9])), "lesuurvan", i(a[6]),
				"lesuurtm", i(a[7]), "idslokaal", s(a[10]), "idspersoneel", s(a[11]), "idsleerling", s(a[12]), "idsgroep", s(a[13]),
				"idsvak", s(a[14]), "datumwijz", new Date()));
		items.add(r);
		out.writeDataTable(agenda(i(acc.get("idpers")), x -> i(x.get("idagendaitem")) == i(r.get("idagendaitem"))));
	}

	private DataRow eigenItem(int id) {
		DataRow r = find("agendaitem", "idagendaitem", id);
		if (r == null) throw new Fout("Het agendaitem bestaat niet (meer).");
		if (i(r.get("idtype")) != 1 && i(r.get("idtype")) != 16) throw new Fout("Dit agendaitem mag u niet wijzigen.");
		return r;
	}

	/** id, lessoort, omschrijving, bericht, dStart, dFinish, begintijd, eindtijd, notificatie */
	private void bewerken(Object[] a) {
		DataRow r = eigenItem(i(a[0]));
		// notificatie (a[8]) is not read; idtype, the id lists and the lesson hours keep their
		// values.
		r.putAll(row("idagendalessoort", i(a[1]), "omschrijving", s(a[2]), "bericht", s(a[3]), "dstart", opTijd(d(a[4]), s(a[6])),
				"dfinish", opTijd(d(a[5]), s(a[7])), "datumwijz", new Date()));
	}

	/** Parallel lists: agendaitems, stamnrs, deelnemertypes, statussen, aantekeningen; kept per pupil in afgerond. */
	private void afgerond(Object[] a) {
		// deelnemertypes (a[2]) is not read. Any status other than 1 is stored as not done, and an
		// item missing from agendaitem is skipped without an error.
		Object[] items = arr(a[0]), stamnrs = arr(a[1]), statussen = arr(a[3]), notities = arr(a[4]);
		for (int k = 0; k < items.length; k++) {
			if (find("agendaitem", "idagendaitem", items[k]) == null) continue;
			DataRow r = vlag(i(items[k]), i(stamnrs[k]));
			if (r == null) table("afgerond").add(r = row("idagendaitem", i(items[k]), "idpers", i(stamnrs[k])));
			r.put("bafgerond", i(statussen[k]) == 1 ? 1 : 0);
			r.put("aantekeningleer", k < notities.length ? s(notities[k]) : "");
			r.put("dwijzafgerond", new Date());
		}
	}

	/** [0] one row per day with absences, then per day a table "_" + dag (spaces as '_'). */
	private void absenties(int idleer, Antwoord out) {
		DataTable dagen = newTable("aanwezigheid", "daanwezigheid", Date.class, "dag", String.class, "geoorloofdcount", Integer.class,
				"ongeoorloofdcount", Integer.class);
		Map<Date, DataTable> perDag = new LinkedHashMap<Date, DataTable>();
		DataTable alle = select("absenties", r -> i(r.get("idleer")) == idleer);
		for (DataRow r : alle) {
			Date dag = dag(d(r.get("daanwezigheid"))).getTime();
			if (!perDag.containsKey(dag)) {
				String label = new SimpleDateFormat("EEEE d MMMM yyyy", NL).format(dag);
				DataTable t = newTable("_" + label.replace(' ', '_'));
				t.Columns.addAll(alle.Columns);
				perDag.put(dag, t);
				dagen.add(row("daanwezigheid", dag, "dag", label, "geoorloofdcount", 0, "ongeoorloofdcount", 0));
			}
			perDag.get(dag).add(r);
			// dagen gets a row exactly when perDag gets a key, so a day's position among perDag's
			// keys is its row in dagen.
			DataRow d = dagen.get(new ArrayList<Date>(perDag.keySet()).indexOf(dag));
			String teller = b(r.get("geoorloofd")) ? "geoorloofdcount" : "ongeoorloofdcount";
			d.put(teller, i(d.get(teller)) + 1);
		}
		out.writeDataTable(dagen);
		for (DataTable t : perDag.values()) out.writeDataTable(t);
	}

	/** [0] subjects (overzicht), then per period and subject a table "c_periode.c_vak" with the grades. */
	private void cijfers(int stamnr, Antwoord out) {
		out.writeDataTable(overzicht(stamnr));
		for (DataTable t : perVak(stamnr).values()) out.writeDataTable(t);
	}

	private Map<String, DataTable> perVak(int stamnr) {
		Map<String, DataTable> perVak = new LinkedHashMap<String, DataTable>();
		DataTable alle = select("cijfers", r -> i(r.get("stamnr")) == stamnr);
		for (DataRow r : alle) {
			String naam = (s(r.get("c_periode")) + "." + s(r.get("c_vak"))).toLowerCase();
			if (!perVak.containsKey(naam)) {
				DataTable t = newTable(naam);
				t.Columns.addAll(alle.Columns);
				perVak.put(naam, t);
			}
			perVak.get(naam).add(r);
		}
		return perVak;
	}

	/** A grade or weight as a number ("6,5", "2"); 0 when it is none. */
	private static double getal(Object o) {
		try {
			return Double.parseDouble(s(o).trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The weight (wfac) of a column in the pupil's work info; 1 without one. */
	private double weging(int stamnr, int idckol) {
		for (DataRow r : table("cijferstructuur"))
			if (i(r.get("stamnr")) == stamnr && i(r.get("idckol")) == idckol && !s(r.get("wfac")).isEmpty()) return getal(r.get("wfac"));
		return 1;
	}

	/**
	 * One row per period and subject, by the rules the app shows the grades with (CijferData, CijferDetailAdapter):
	 * only grade rows (soort 1) count, resits (soort 3) being the chances of the grade row after them; a grade that
	 * does not count (btelt_mee 0), is still to be made (binhalen), exempted (bvrijstelling) or no number is left out.
	 * lcijfer/lidckol: the last grade row and its column; gcijfer: the average weighted by wfac, one decimal;
	 * gidckol: a column -n of the average, whose wfac (sum of the weights, kept in the row) CijferStructuur gives.
	 */
	private DataTable overzicht(int stamnr) {
		DataTable t = newTable("cijfervakken", "vak", String.class, "c_vak", String.class, "c_periode", String.class, "lcijfer", String.class,
				"gcijfer", String.class, "lidckol", Integer.class, "gidckol", Integer.class);
		for (DataTable cijfers : perVak(stamnr).values()) {
			DataRow laatste = null, vak = find("vak", "c_vak", cijfers.get(0).get("c_vak"));
			double som = 0, gewicht = 0;
			for (DataRow r : cijfers) {
				if (i(r.get("soort")) != 1) continue;
				laatste = r;
				double w = weging(stamnr, i(r.get("idckol")));
				if (getal(r.get("cijfer")) > 0 && b(r.get("btelt_mee")) && !b(r.get("binhalen")) && !b(r.get("bvrijstelling"))) {
					som += getal(r.get("cijfer")) * w;
					gewicht += w;
				}
			}
			t.add(row("vak", vak == null ? cijfers.get(0).get("c_vak") : vak.get("omschr"), "c_vak", cijfers.get(0).get("c_vak"),
					"c_periode", cijfers.get(0).get("c_periode"), "lcijfer", laatste == null ? null : laatste.get("cijfer"),
					"lidckol", laatste == null ? 0 : i(laatste.get("idckol")), "gcijfer", gewicht > 0 ? String.format(NL, "%.1f", som / gewicht) : null,
					"gidckol", gewicht > 0 ? -(t.size() + 1) : 0, "wfac", String.valueOf(gewicht)));
		}
		return t;
	}

	/** The pupil's work info, and per subject the average's column with its weight. */
	private void structuur(int stamnr, Antwoord out) {
		DataTable t = select("cijferstructuur", r -> i(r.get("stamnr")) == stamnr);
		// Each average column becomes a row with only idckol and wfac. For example, a subject
		// whose counted weights add up to 3 gives idckol -1 and wfac "3.0".
		for (DataRow v : overzicht(stamnr)) if (i(v.get("gidckol")) != 0) t.add(row("idckol", v.get("gidckol"), "wfac", v.get("wfac")));
		out.writeDataTable(t);
	}

	private void query(String query, Date datum, Antwoord out) {
		// Only this one query is answered, and a[1] is not read.
		if (!query.equalsIgnoreCase("SL:Mededeling:GetMededelingenLeer")) throw new Fout("Onbekende query " + query);
		Date nu = datum == null ? new Date() : datum;
		out.writeDataTable(select("mededelingen", r -> (d(r.get("dbegin")) == null || !d(r.get("dbegin")).after(nu))
				&& (d(r.get("deinde")) == null || d(r.get("deinde")).after(nu))));
	}

	/** A list of the online menu (ddlijst): its "layout" and the rows of its table; a card (ddscherm): a
	 *  "screen" table of label/value rows from the row with the key, or the first row for key 0. */
	private void onlineData(int lijst, int scherm, int key, Antwoord out) {
		if (lijst > 0) {
			DataRow def = find("ddlijst", "id", lijst);
			if (def == null) throw new Fout("Onbekende lijst " + lijst + ".");
			DataTable layout = newTable("layout", "displayFields", String.class, "Tablename", String.class, "Sleutelveld", String.class);
			layout.add(row("displayFields", def.get("displayfields"), "Tablename", def.get("tabelnaam"), "Sleutelveld", def.get("sleutelveld")));
			out.writeDataTable(layout);
			out.writeDataTable(table(s(def.get("tabelnaam"))));
			return;
		}
		DataTable velden = select("ddscherm", r -> i(r.get("id")) == scherm);
		if (velden.isEmpty()) throw new Fout("Onbekend scherm " + scherm + ".");
		String tabel = s(velden.get(0).get("tabelnaam"));
		// Key 0 takes the table's first row, whatever key that row has.
		DataRow rij = key == 0 ? table(tabel).get(0) : find(tabel, s(velden.get(0).get("sleutelveld")), key);
		if (rij == null) throw new Fout("Het gegeven bestaat niet (meer).");
		DataTable screen = newTable("screen", "label", String.class, "value", String.class);
		for (DataRow v : velden) screen.add(row("label", v.get("label"), "value", s(rij.get(s(v.get("kolom"))))));
		out.writeDataTable(screen);
	}

	// ------------------------------------------------------------------ messages

	private boolean vanAccount(DataRow bericht, DataRow acc) {
		return i(bericht.get("eigenaar")) == i(acc.get("id"));
	}

	private void mappen(DataRow acc, Antwoord out) {
		DataTable mappen = table("mapstructuur");
		for (DataRow map : mappen) {
			int id = i(map.get("ideloberichtmap"));
			map.put("aantal", select("bericht", r -> vanAccount(r, acc) && i(r.get("ideloberichtmap")) == id && !b(r.get("bgelezen"))).size());
		}
		out.writeDataTable(mappen);
	}

	/** Total number of pages, then the page (newest first) and the recipients of its messages. */
	private void berichten(DataRow acc, int map, int pagina, int grootte, Antwoord out) {
		DataTable alle = select("bericht", r -> vanAccount(r, acc) && i(r.get("ideloberichtmap")) == map && !b(r.get("bverwijderdefinitief")));
		alle.sort((x, y) -> d(y.get("dverzonden")).compareTo(d(x.get("dverzonden"))));
		DataTable pag = select("bericht", r -> false);
		pag.addAll(alle.subList(Math.min(alle.size(), (pagina - 1) * grootte), Math.min(alle.size(), pagina * grootte)));
		List<Integer> ids = new ArrayList<Integer>();
		for (DataRow r : pag) ids.add(i(r.get("idelobericht")));
		// The page count is rounded up: 45 messages at 20 a page give 3 pages, the last holding 5.
		// A page past the end comes back empty.
		out.writeVariant((alle.size() + grootte - 1) / grootte);
		out.writeDataTable(pag);
		out.writeDataTable(select("ontvanger", r -> ids.contains(i(r.get("idelobericht")))));
	}

	private DataRow eigenBericht(DataRow acc, int id) {
		DataRow r = find("bericht", "idelobericht", id);
		if (r == null || !vanAccount(r, acc)) throw new Fout("Het bericht bestaat niet (meer).");
		return r;
	}

	private void verwijderBerichten(DataRow acc, Object[] ids) {
		for (Object id : ids) {
			DataRow r = eigenBericht(acc, i(id));
			// A message already in map -102 is removed for good; any other is moved there. So
			// deleting a message twice removes it.
			if (i(r.get("ideloberichtmap")) == -102) table("bericht").remove(r);
			else r.put("ideloberichtmap", -102);
		}
	}

	/** Contact name for a recipient: 3 teacher (persoon id), 4 pupil (idleer), 1 class (lesgroep id). */
	private String naam(int id, int type) {
		DataRow r = type == 3 ? find("persoon", "id", id) : type == 4 ? find("leerling", "idleer", id) : find("lesgroep", "id", id);
		if (r == null) throw new Fout("Onbekende ontvanger " + id + ".");
		if (type == 4) return (s(r.get("roepnaam")) + " " + s(r.get("tussenvoeg")) + " " + s(r.get("achternaam"))).replaceAll(" +", " ").trim();
		return s(r.get("naam"));
	}

	/** ids, types, cc, onderwerp, inhoud, (null), prio, bijlagen, idOrg, idOntvangersOrg, historyType */
	private void versturen(DataRow acc, Object[] a, Antwoord out) {
		Object[] ids = arr(a[0]), types = arr(a[1]), cc = arr(a[2]);
		if (ids.length == 0) throw new Fout("Het bericht heeft geen ontvangers.");
		DataTable berichten = table("bericht");
		int id = nextId++;
		Date nu = new Date();
		DataRow verzonden = berichten.newRow();
		verzonden.putAll(row("idelobericht", id, "eigenaar", acc.get("id"), "ideloberichtmap", -103, "ideloberichtdeelnamesoort", 4,
				"afzenderid", acc.get("idleer"), "afzenderomschr", acc.get("naam_vol"), "bbijlage", 0, "bgelezen", 1,
				"bprio", b(a[6]) ? 1 : 0, "bverwijderdefinitief", 0, "dverzonden", nu, "idkey", acc.get("idleer"), "inhoud", s(a[4]),
				"onderwerp", s(a[3]), "ideloberichtontvanger", id));
		List<DataRow> bezorgd = new ArrayList<DataRow>();
		for (int k = 0; k < ids.length; k++) {
			int type = i(types[k]);
			table("ontvanger").add(row("idelobericht", id, "idkey", i(ids[k]), "ideloberichtdeelnamesoort", type,
					"omschr", naam(i(ids[k]), type), "bcc", k < cc.length && i(cc[k]) == 1 ? 1 : 0));
			// Only pupil recipients (type 4) that have an account get a copy, in map -101 and
			// owned by that account. Teachers and classes get only an ontvanger row.
			for (DataRow ander : table("account"))
				if (type == 4 && i(ander.get("idleer")) == i(ids[k])) {
					DataRow kopie = berichten.newRow();
					kopie.putAll(verzonden);
					int kid = nextId++;
					kopie.putAll(row("idelobericht", kid, "ideloberichtontvanger", kid, "eigenaar", ander.get("id"), "ideloberichtmap", -101, "bgelezen", 0));
					bezorgd.add(kopie);
				}
		}
		berichten.add(verzonden);
		berichten.addAll(bezorgd);
		out.writeDataTable(select("bericht", r -> r == verzonden));
	}
}
