/*
 * Keeps one on-disk SQLite database and one in-memory database behind static methods and fields
 * that every caller shares. On the disk database, text and dates are stored encrypted, written as
 * signed byte numbers joined by '&'. OpenQuery rewrites the literals after =, VALUES, LIKE and IN
 * into that form before running a query, and decrypts result columns by their type. AddTable
 * writes rows through a compiled INSERT OR REPLACE in batches. Each public entry point first calls
 * the constructor or initialize, which opens the file once, runs OpenHelper's create or upgrade
 * steps, and rebuilds DefaultColumnTypeMapping from the schema's datetime columns.
 */
package nl.fenrira.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.Blob;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.fenrira.common.DBNull;
import nl.fenrira.common.Data;
import nl.fenrira.common.DataColumn;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.DoDatabaseUpdate;
import nl.fenrira.common.Global;
import nl.fenrira.common.Log;
import nl.fenrira.common.TeaEncryption;
import nl.fenrira.common.UpdateDatabase;

public class database {
    /**
     * Passed to OpenHelper; raising it makes Android run onUpgrade, whose steps test the old and
     * new versions against 4, 5 and 6.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Created in initialize on each (re)open; every encrypt and decrypt in this class goes through
     * this one instance.
     */
    private static TeaEncryption tea;
    /**
     * Set by initialize before OpenHelper is built, because OpenHelper reads it in its
     * constructor.
     */
    private static String DATABASE_NAME = "";

    private static SimpleDateFormat sqliteDateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static Context theContext;
    /**
     * Told finished by the constructor when no upgrade is pending, and handed to UpdateDatabase by
     * the version-5 upgrade step.
     */
    private static DoDatabaseUpdate delegate = null;

    /**
     * Set only by the version-5 upgrade step, which runs inside getWritableDatabase during
     * initialize, so the constructor can read it right after initialize returns.
     */
    public static boolean mustUpdateDatabase = false;

    /**
     * Table name to key column pairs, copied into PrimaryKeys on every initialize; put overwrites,
     * so repeated loads leave the map unchanged.
     */
    private final static String[][] keys = {
            {"absentie", "id"},
            {"absentiecode", "id"},
            {"agendaitem", "idagendaitem"},
            {"docent", "id"},
            {"elopostvakin", "idelobericht"}
            ,{"gebruiker", "id"}
            ,{"leerling", "id"}
            ,{"les", "id"}
            ,{"lesgroep", "id"}
            ,{"lessoort", "idagendalessoort"}
            ,{"lestijden", "idabur"}
            ,{"locaties", "idblok"}
            ,{"lokaal", "id"}
            ,{"mapstructuur", "ideloberichtmap"}
            ,{"mededelingenpersoneel", "idmededeling"}
            ,{"melder", "id"}
            ,{"meldwijze", "id"}
            ,{"onlinedata", "id"}
            ,{"onlinemenu", "idddonderdeel"}
            ,{"persoon" , "id"}
            ,{"studie" , "id"}
            ,{"vak" , "id"} };

    /**
     * On-disk connection; null or closed makes the next initialize open the file again.
     */
    private static SQLiteDatabase db = null;
    /**
     * In-memory connection; OpenQuery and AddTable compare against it to skip encryption, so
     * values here are stored as plain text and typed numbers.
     */
    private static SQLiteDatabase memoryDB = null;
    private static OpenHelper openHelper = null;
    private static MemoryOpenHelper openHelperMemory = null;

    /**
     * Lowercase column name to Java type, filled only with Date.class by checkTableArray;
     * OpenQuery lowercases each result column name before looking it up.
     */
    public static final HashMap<String, Type> DefaultColumnTypeMapping = new HashMap<String, Type>();
    public static final HashMap<String, String> PrimaryKeys = new HashMap<String, String>();

    /** Constructor die de delegate instelt; meldt direct klaar als er geen database-update nodig is. */
    public database(DoDatabaseUpdate newDelegate) {
        // Stored before initialize because opening the file can run the version-5 upgrade, which
        // passes this delegate on to UpdateDatabase.
        delegate = newDelegate;

        // Always opens with Global.AppContext, since the static fields serve the whole app.
        initialize(Global.AppContext);

        // When an upgrade set mustUpdateDatabase, finished is not called here.
        if (delegate != null) {
            if (!mustUpdateDatabase)
                delegate.finished();
        }
    }

    /** Constructor, called at each database access. But only initialized once.*/
    public database(Context context) {
        // Every static entry point constructs a database this way; initialize only does work when
        // the connection is missing or closed.
        initialize(context);
    }

    /**
     * Does nothing while db is open. Otherwise it rebuilds the key, picks the file name, opens the
     * file (which runs OpenHelper.onCreate or onUpgrade) and then rebuilds the datetime column
     * mapping. An SQLiteException while opening is only logged and leaves db null.
     */
    public static void initialize(Context context) {
        if (db == null || !db.isOpen()) {
            tea = new TeaEncryption("database" + Global.Device.HardwareID);

            // Without a stored name a new numbered file is chosen: with Global.highestDBNR at 2 it
            // becomes "data3.db", saved through Data.SetDatabase so later opens reuse it.
            if (Data.GetDatabase().equalsIgnoreCase(""))
            {
                Global.highestDBNR += 1;
                DATABASE_NAME = String.format("data%d.db", Global.highestDBNR);
                Data.SetDatabase(DATABASE_NAME);
            }
            else
                DATABASE_NAME = Data.GetDatabase();

            // Kept for DeleteDB and InitMemoryDatabase, which have no context of their own.
            theContext = context;
            openHelper = new OpenHelper(theContext);

            try {
                for (String[] s : keys) {
                    PrimaryKeys.put(s[0], s[1]);
                }

                // getWritableDatabase creates or upgrades the file before returning; db is
                // assigned only afterwards, so upgrade code cannot use the static db.
                if (openHelper != null)
                    db = openHelper.getWritableDatabase();
            } catch (SQLiteException ex) {
                Log.Trace(ex.getMessage());
            }

            // Runs after the open so it reads the final, upgraded schema.
            checkTableArray();
        }
    }

    /**
     * Opens the chosen database first, then looks the table up in sqlite_master.
     */
    public static boolean TableExists(String tableName, boolean useMemoryDB) {
        if (useMemoryDB)
            InitMemoryDatabase();
        else
            new database(Global.AppContext);  //laat altijd de database zien waar endusers mee werkt

        // The name is glued to '=' with no space, so convertToValidDatabaseQuery sees the token
        // "='name'" and leaves the plain name unencrypted; the result has no '&', so it is also
        // returned as stored.
        DataTable temp = OpenQuery("SELECT name FROM sqlite_master WHERE name =\'" + tableName + "\'", DefaultColumnTypeMapping, useMemoryDB ? memoryDB : db);
        // OpenQuery gives null on errors and an empty, column-only table when nothing matches;
        // both yield false.
        return temp != null && temp.size() > 0;
    }

    public static boolean TableColumnExists(String tableName, String columnName, boolean useMemoryDB) {
        if (useMemoryDB)
            InitMemoryDatabase();
        else
            new database(Global.AppContext);  //laat altijd de database zien waar endusers mee werkt

        // The LIKE matches columnName as a substring anywhere in the table's CREATE text, so it is
        // true for "naam" when only "naam_vol" exists. The token "LIKE('%...%')" is not a bare
        // keyword and is not encrypted.
        DataTable temp = OpenQuery("SELECT name FROM sqlite_master WHERE name =\'" + tableName + "\' AND sql LIKE('%" + columnName + "%')", DefaultColumnTypeMapping, useMemoryDB ? memoryDB : db);
        return temp != null && temp.size() > 0;
    }

    /**
     * Deletes the file through the context saved by initialize; if initialize never ran, the
     * exception is swallowed and the result is false.
     */
    public static boolean DeleteDB(String databasename) {
        boolean delFile = false;
        try {
            delFile = theContext.deleteDatabase(databasename);
        } catch (Exception ex) { }

        return delFile;
    }

    /**
     * Nulls every field after closing, so the next entry point's initialize reopens the file,
     * rebuilds the key and reloads the column mapping; the in-memory database and its contents are
     * discarded.
     */
    public static void Close() {
        if (db != null)
            db.close();

        db = null;

        if (openHelper != null)
            openHelper.close();

        openHelper = null;

        if (memoryDB != null)
            memoryDB.close();

        memoryDB = null;

        if (openHelperMemory != null)
            openHelperMemory.close();

        openHelperMemory = null;
    }

    // registreer via pragma table_info alle datetime kolommen van iedere tabel als Date
    private static void checkTableArray() {
        // Cleared first so columns from dropped tables do not linger; since only Date.class is
        // ever stored, the containsKey test below just skips names already seen in another table.
        DefaultColumnTypeMapping.clear();

        // Passes through convertToValidDatabaseQuery unchanged: "type='table'" is neither a bare
        // '=' token nor a name=digits token.
        DataTable temp = OpenQuery("SELECT name FROM sqlite_master WHERE type='table'");

        for (DataRow dataRow : temp) {
            if (!Global.DBString(dataRow.get("name")).equalsIgnoreCase("android_metadata")) {

                DataTable columns = OpenQuery("pragma table_info(" + Global.DBString(dataRow.get("name")) + ")");
                for (DataRow tempRow : columns) {
                    // Exact, case-sensitive match on the declared type, so only columns written as
                    // lowercase "datetime" in the CREATE statements become Date.
                    if (tempRow.get("type").equals("datetime")) {
                        if (!DefaultColumnTypeMapping.containsKey(Global.DBString(tempRow.get("name")).toLowerCase())) {
                            DefaultColumnTypeMapping.put(Global.DBString(tempRow.get("name")).toLowerCase(), Date.class);
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes sure the disk database is open, then runs the query on it.
     */
    public static DataTable OpenQuery(String sql, HashMap<? extends String, ? extends Type> columnTypeMapping) {
        new database(Global.AppContext);  //laat altijd de database zien waar endusers mee werkt
        return OpenQuery(sql, columnTypeMapping, db);
    }

    /**
     * Writes (text starting with insert, delete or update) run through execSQL in their own
     * transaction and always return null. Reads return a DataTable whose columns are typed from
     * columnTypeMapping; on the disk database each value is decrypted from its '&' form. Errors
     * are logged, not thrown: the result is null, or the rows read before the failure.
     */
    public static DataTable OpenQuery(String sql, HashMap<? extends String, ? extends Type> columnTypeMapping, SQLiteDatabase dbExec) {
        // Only queries for the disk database are rewritten; with memoryDB still null, equals is
        // false and the query is rewritten.
        if (!dbExec.equals(memoryDB))
            sql = convertToValidDatabaseQuery(sql);

        // Taken from the rewritten text, so count aliases survive the rewrite and are returned
        // without decryption.
        ArrayList<String> countValues = checkCountValues(sql);
        DataTable newTable = null;
        DataRow tmpRow;

        try {
            // Only one trailing ';' is removed.
            if (sql.endsWith(";")) {
                sql = sql.substring(0, sql.length() - 1);    //remove the last ";"
            }

            // Tested on the very first characters, so leading spaces or a WITH clause send the
            // statement down the read path instead.
            if (sql.toLowerCase().startsWith("insert")
                    || sql.toLowerCase().startsWith("delete")
                    || sql.toLowerCase().startsWith("update")) {

                try {
                    dbExec.beginTransaction();
                    dbExec.execSQL(sql);
                    dbExec.setTransactionSuccessful();
                } catch (SQLiteException ex) {
                    Log.Error(ex.getMessage());
                } finally {
                    dbExec.endTransaction();
                }

                return newTable;
            }

            Cursor cursor = null;

            try {
                int i;

                cursor = dbExec.rawQuery(sql, null);

                // moveToFirst is false when there are no rows; that case is handled below.
                if (cursor.moveToFirst()) {
                    newTable = new DataTable();

                    // create the columns
                    String[] columns = cursor.getColumnNames();

                    for (i = 0; i < columns.length; i++) {
                        DataColumn tmpColumn = new DataColumn(columns[i]);

                        // Names missing from the mapping default to String, which routes their
                        // values through the default text branch below.
                        if (columnTypeMapping.containsKey(tmpColumn.Name.toLowerCase()))
                            tmpColumn.setDataType(columnTypeMapping.get(tmpColumn.Name.toLowerCase()));
                        else
                            tmpColumn.DataType = String.class;

                        newTable.Columns.add(tmpColumn);
                    }

                    do {
                        tmpRow = new DataRow();

                        for (i = 0; i < newTable.Columns.size(); i++) {
                            DataColumn column = newTable.Columns.get(i);
                            // The case labels follow their own comments (2 long, 3 double, 4 blob,
                            // 5 datetime). The memory database uses the cursor's typed getters.
                            // The disk database reads the column as text, turns the '&' list back
                            // into bytes, decrypts them and parses the result.
                            switch (column.Affinity) {
                                case 2: //long
                                    tmpRow.put(column.Name, dbExec.equals(memoryDB) ? cursor.getLong(i) : Global.DBLong(new String(tea.decryptData(convertToByteArray(cursor.getString(i))))));
                                    break;
                                case 3: //double
                                    tmpRow.put(column.Name, dbExec.equals(memoryDB) ? cursor.getDouble(i) : Global.DBDouble(new String(tea.decryptData(convertToByteArray(cursor.getString(i))))));
                                    break;
                                case 4: //BLOB
                                    tmpRow.put(column.Name, dbExec.equals(memoryDB) ? cursor.getBlob(i) : Global.DBBlob(new String(tea.decryptData(convertToByteArray(cursor.getString(i))))));
                                    break;
                                case 5: //DATETIME
                                    // On disk only a value that contains '&' is decrypted and
                                    // parsed to a Date; any other value is put in the row as the
                                    // raw string rather than a Date.
                                    tmpRow.put(column.Name, dbExec.equals(memoryDB) ? FromSQLDate(cursor.getString(i)) :
                                            (!Global.IsNullOrEmpty(cursor.getString(i)) && cursor.getString(i).contains("&")) ? FromSQLDate(new String(tea.decryptData(convertToByteArray(cursor.getString(i))))) :
                                                    cursor.getString(i));
                                    break;
                                default:
                                    // On disk, count aliases, empty values and values without '&'
                                    // are kept as stored. For "SELECT count(*) as n FROM les", n
                                    // is a number SQLite computed and must not be decrypted.
                                    // Everything else goes through getDatabaseString.
                                    tmpRow.put(column.Name, dbExec.equals(memoryDB) ? Global.DBString(cursor.getString(i)) :
                                            (countValues.contains(column.Name.toLowerCase()) || Global.IsNullOrEmpty(cursor.getString(i))
                                                    || !(cursor.getString(i).contains("&"))) ? Global.DBString(cursor.getString(i)) :
                                                    getDatabaseString(cursor.getString(i)));
                                    break;
                            }
                        }
                        newTable.add(tmpRow);
                    } while (cursor.moveToNext());
                } else if (cursor.getColumnCount() > 0) {
                    // geen rijen: geef een lege tabel met alleen de kolommen terug
                    newTable = new DataTable();

                    String[] columns = cursor.getColumnNames();

                    for (i = 0; i < columns.length; i++) {
                        DataColumn tmpColumn = new DataColumn(columns[i]);

                        if (columnTypeMapping.containsKey(tmpColumn.Name.toLowerCase()))
                            tmpColumn.DataType = columnTypeMapping.get(tmpColumn.Name.toLowerCase());
                        else
                            tmpColumn.DataType = String.class;

                        newTable.Columns.add(tmpColumn);
                    }
                }
            } catch (Exception ex) {
                Log.Error(ex.getMessage());
            } finally {
                // Closes the cursor on every path, including after an exception.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        catch (SQLiteException problem) {
            Log.Trace(problem.getMessage());
        }

        return newTable;
    }

    /**
     * Shortest form: disk database, default datetime mapping.
     */
    public static DataTable OpenQuery(String sql) {
        return OpenQuery(sql, DefaultColumnTypeMapping);
    }

    /**
     * Verzamelt de aliassen van "count(...) as alias" kolommen; deze waarden worden niet ontsleuteld.
     */
    private static ArrayList<String> checkCountValues(String sql) {
        // Splits on single spaces. A token containing "count(", followed by "as" and then a word,
        // adds that word: "SELECT count(*) as aantal FROM les" gives ["aantal"]. A token such as
        // "count(id)as" breaks the pattern and adds nothing.
        ArrayList<String> countValues = new ArrayList<String>();
        if (sql.toLowerCase().contains("count")) {
            String[] values = sql.split(" ");
            for (int i = 0; i < values.length; i++) {
                if (values[i].toLowerCase().contains("count(") && i + 1 < values.length
                        && values[i + 1].toLowerCase().trim().equalsIgnoreCase("as") && i + 2 < values.length) {
                    countValues.add(values[i + 2].toLowerCase().trim());

                    // Skips past "as" and the alias so the alias is not examined again.
                    i = i + 2;
                }
            }
        }
        return countValues;
    }

    private static String convertToValidDatabaseQuery(String rawQuery) {
        // Quick prefilter only. The "in" test matches words such as insert, info or inner too, so
        // most queries are tokenized; only exact keyword tokens below trigger encryption.
        if (rawQuery.indexOf("=") != -1
                || rawQuery.toLowerCase().indexOf("values") != -1
                || rawQuery.toLowerCase().indexOf("like") != -1
                || rawQuery.toLowerCase().indexOf("in") != -1) {
            // Set when the previous token was =, VALUES, LIKE or IN, which marks the current token
            // as the value to encrypt.
            boolean found = false;
            // Splits on spaces but keeps parentheses and quoted text whole, so "IN (1, 'a b')"
            // yields "IN" and "(1, 'a b')".
            String[] subStringRawQuery = split(rawQuery,' ', '(', ')');

            for (int i = 0; i < subStringRawQuery.length; i++) {
                // Example: "WHERE code = 'abc'": the "=" token sets found, then "'abc'" becomes a
                // quote, the '&' list of the encrypted bytes of abc, and a closing quote.
                if (found) {
                    // "SET a = 1, b = 'x'": the comma that ends a value stays outside it
                    String komma = subStringRawQuery[i].endsWith(",") ? "," : "";
                    subStringRawQuery[i] = subStringRawQuery[i].substring(0, subStringRawQuery[i].length() - komma.length());
                    // A leading '@' marks a value to keep plain: "= @5" becomes "= 5". A bare null
                    // is left as the SQL keyword.
                    if (subStringRawQuery[i].trim().startsWith("@"))
                        subStringRawQuery[i] = subStringRawQuery[i].substring(1);
                    else if (!subStringRawQuery[i].trim().equalsIgnoreCase("null"))
                        subStringRawQuery[i] = convertParameters(subStringRawQuery[i]);
                    subStringRawQuery[i] += komma;
                    found = false;
                } else if (subStringRawQuery[i].matches("(?i)[\\w.]+=\\d+|values\\(.*")) {
                    // "a.id=5" and "VALUES(5,1)" without spaces: encrypt the values as well
                    String[] parts = subStringRawQuery[i].split("(?<==)|(?i)(?<=values)(?=\\()", 2);
                    subStringRawQuery[i] = parts[0] + convertParameters(parts[1]);
                } else if (subStringRawQuery[i].trim().equalsIgnoreCase("=")
                        || subStringRawQuery[i].trim().equalsIgnoreCase("values")
                        || subStringRawQuery[i].trim().equalsIgnoreCase("like")
                        || subStringRawQuery[i].trim().equalsIgnoreCase("in"))
                    found = true;
            }

            // Rejoined with single spaces; since split(" ") made an empty token for each extra
            // space, runs of spaces survive, and trim drops the trailing one.
            String output = "";
            for (int i = 0; i < subStringRawQuery.length; i++) {
                output += subStringRawQuery[i] + " ";
            }

            rawQuery = output.trim();
        }

        return rawQuery;
    }

    /**
     * Marks each splitCharacter inside a begin/end pair or inside single quotes with '~', splits
     * on splitCharacter, then turns the '~' marks back. Nesting is not tracked: the first end
     * character clears found. When begin and end are both '\'' (as convertParameters passes), the
     * checks below toggle found on each quote.
     */
    private static String[] split(String text, char splitCharacter, char doNotConvertCharBegin, char doNotConvertCharEnd) {
        String temp = "";
        boolean found = false;
        // a quoted value such as '2024-05-01 08:30:00' is never split either
        boolean quoted = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // Toggled on every single quote, so the whole of 'a b' stays one token even outside
            // parentheses.
            if (c == '\'')
                quoted = !quoted;
            if (c == doNotConvertCharBegin && !found)
                found = true;
            else if (c == doNotConvertCharEnd)
                found = false;
            else if ((found || quoted) && c == splitCharacter)
                c='~';

            temp += c;
        }

        // Only space and comma are passed as splitCharacter, neither of which is special in a
        // regular expression.
        String[] result = temp.split(Global.DBString(splitCharacter));
        for (int i = 0; i < result.length; i++)
            result[i] = result[i].replace('~', splitCharacter);

        return result;
    }

    /**
     * Converteer de parameters die in een query staan.
     */
    private static String convertParameters(String subStringRawQuery) {
        String output;

        if (subStringRawQuery.trim().startsWith("(") && subStringRawQuery.trim().endsWith(")")) {
            output = "(";

            String[] input = split(subStringRawQuery.substring(1, subStringRawQuery.length() - 1),',', '\'', '\'');

            for (int i = 0; i < input.length; i++) {
                output += convertParameter(input[i].trim()) + ",";
            }

            // Removes the comma added after the last item.
            output = output.substring(0, output.length() - 1);
            output = output + ")";
        } else
            output = convertParameter(subStringRawQuery);

        return output;
    }

    /**
     * Converteer de parameter die de query bevat.
     */
    private static String convertParameter(String subStringRawQuery) {
        // Cases: empty or exactly '' gives ''. A quoted value without % has its inner text
        // encrypted and requoted. '%abc%', '%abc' and 'abc%' keep their wildcards outside the
        // encrypted part, so '%abc%' becomes '%' + list for abc + '%'. An unquoted value such as 5
        // has all its text encrypted and is quoted.
        return !Global.IsNullOrEmpty(subStringRawQuery.trim())
                && !(subStringRawQuery.trim().length() == 2 && subStringRawQuery.equalsIgnoreCase("''")) ?
                subStringRawQuery.trim().startsWith("\'") && subStringRawQuery.trim().endsWith("\'") ?
                        !subStringRawQuery.trim().contains("%") ?
                                "'" + convertToString(tea.encryptData(subStringRawQuery.substring(1, subStringRawQuery.length() - 1).getBytes())) + "'" :
                                subStringRawQuery.trim().charAt(1) == '%' && subStringRawQuery.trim().charAt(subStringRawQuery.length() - 2) == '%' ?
                                        "'%" + convertToString(tea.encryptData(subStringRawQuery.substring(2, subStringRawQuery.length() - 2).getBytes())) + "%'" :
                                        subStringRawQuery.trim().charAt(1) == '%' ?
                                                "'%" + convertToString(tea.encryptData(subStringRawQuery.substring(2, subStringRawQuery.length() - 1).getBytes())) + "'" :
                                                "'" + convertToString(tea.encryptData(subStringRawQuery.substring(1, subStringRawQuery.length() - 2).getBytes())) + "%'"
                        : "'" + convertToString(tea.encryptData(subStringRawQuery.getBytes())) + "'" : "''";
    }

    /**
     * Writes each byte as a signed decimal and joins them with '&': {12, -5, 7} becomes "12&-5&7".
     * Null or empty input gives "". The '&' is what OpenQuery tests to decide whether a stored
     * value is encrypted.
     */
    private static String convertToString(byte[] bytes) {
        String result = "";

        if (bytes != null && bytes.length != 0) {
            for (int i = 0; i < bytes.length; i++)
                result += bytes[i] + "&";

            return result.substring(0, result.length() - 1);
        }
        else
            return result;
    }

    /**
     * A value with spaces is treated as several '&' lists: each part is decrypted and trimmed, and
     * the parts are rejoined with single spaces, so "1&2 3&4" comes back as two decrypted words.
     * Values written by this class hold only digits, '-' and '&', so they take the single-decrypt
     * path.
     */
    private static String getDatabaseString(String str) {
        String result = "";

        if (str.contains(" ")) {
            for (int i = 0; i < str.split(" ").length; i++)
                result += new String(tea.decryptData(convertToByteArray(str.split(" ")[i]))).trim() + " ";

            return result.trim();
        }

        return new String(tea.decryptData(convertToByteArray(str)));
    }

    /**
     * Reverses convertToString: "12&-5&7" gives {12, -5, 7}. A part that is not a number from -128
     * to 127 is logged and leaves 0 at that position. Null or empty input gives an empty array.
     */
    private static byte[] convertToByteArray(String str) {
        if (Global.IsNullOrEmpty(str))
            return new byte[0];

        String[] items = str.split("&");
        byte[] value = new byte[items.length];
        int i = 0;

        while (i < items.length) {
            try {
                value[i] = new Byte(items[i]);
            } catch (NumberFormatException nfe) {
                Log.Trace(nfe.getMessage());
            }
            i++;
        }

        return value;
    }

    public static String SQLDate(Date value) {
        try
        {
            // Uses the same pattern FromSQLDate parses, so values round-trip; a null or otherwise
            // failing value is written as Global.NODATE.
            return sqliteDateformatter.format(value);
        }
        catch(Exception ex)
        {
            return sqliteDateformatter.format(Global.NODATE);
        }
    }

    public static Date FromSQLDate(String value)
    {
        // Null or unparsable text gives Global.NODATE, never null, so callers need no null check.
        if (value == null)
            return Global.NODATE;

        try
        {
            return sqliteDateformatter.parse(value);
        }
        catch (ParseException e)
        {
            return Global.NODATE;
        }
    }

    /**
     * Writes to the disk database.
     */
    public static List<Integer> AddTable(DataTable newTable, boolean deleteLocal) {
        return AddTable(newTable, deleteLocal, false);
    }

    public static List<Integer> AddTable(DataTable newTable, boolean deleteLocal, boolean memorydb) {
        // The disk open comes first even for the memory database, because it sets theContext,
        // which InitMemoryDatabase passes to MemoryOpenHelper.
        new database(Global.AppContext);  //laat altijd de database zien waar endusers mee werkt

        if (memorydb)
            InitMemoryDatabase();

        return AddTable(newTable, deleteLocal, memorydb ? memoryDB : db);
    }

    /**
     * Reads the target's columns, optionally clears the table, and writes every row through one
     * compiled INSERT OR REPLACE, binding only the columns both tables share. Errors are logged
     * and stop only the batch they occur in.
     */
    public static List<Integer> AddTable(DataTable newTable, boolean deleteLocal, SQLiteDatabase dbExec)
    {
        List<Integer> insertedIds = null;

        if (newTable != null) {
            try {
                // LIMIT 0 returns no rows, so OpenQuery gives a column-only table; a missing table
                // makes it null and nothing is written.
                DataTable Table = OpenQuery(String.format("SELECT * FROM %s LIMIT 0", newTable.TableName), DefaultColumnTypeMapping, dbExec);

                if (Table != null) {
                    if (deleteLocal) {
                        try {
                            dbExec.beginTransaction();
                            // Committed in its own transaction before any insert, so the rows stay
                            // deleted even if every later batch fails.
                            dbExec.execSQL(String.format("DELETE FROM %s", newTable.TableName));
                            dbExec.setTransactionSuccessful();
                        } catch (SQLiteException ex) {
                            Log.Error(ex.getMessage());
                        } finally {
                            dbExec.endTransaction();
                        }
                    }

                    // Looked up with lowercased source names; only columns present in both tables
                    // take part.
                    Map<String, Integer> columnMapping = Table.getColumnMapping();
                    List<DataColumn> Columns = new ArrayList<DataColumn>();
                    List<DataColumn> srcColumns = new ArrayList<DataColumn>();
                    int i, j;

                    // vul de arrays in voor alleen de kolommen die in de sourcetable zit ook aanwezig zijn in de targettable
                    for (i = 0; i < newTable.Columns.size(); i++) {
                        if (columnMapping.containsKey(newTable.Columns.get(i).Name.toLowerCase())) {
                            Columns.add(Table.Columns.get(columnMapping.get(newTable.Columns.get(i).Name.toLowerCase())));
                            srcColumns.add(newTable.Columns.get(i));
                        }
                    }

                    // Without a shared column nothing is inserted.
                    if (Columns.size() >= 1) {
                        String sql = buildInsertQuery(newTable, Columns);

                        SQLiteStatement sqlstmt = dbExec.compileStatement(sql);
                        DataRow tmpRow;
                        DataColumn column;
                        Object value;
                        int ix;

                        // voeg de rijen toe in transacties van 100 rijen; een mislukte transactie wordt overgeslagen
                        for (ix = 0; ix < newTable.size(); ix += 100) {
                            try {
                                dbExec.beginTransaction();

                                // With 250 rows the batches are rows 0-99, 100-199 and 200-249. An
                                // SQLiteException leaves setTransactionSuccessful uncalled, so
                                // that batch's rows roll back while the other batches still
                                // commit.
                                for (i = 0; (i < 100) && (ix + i < newTable.size()); i++) {
                                    tmpRow = newTable.get(ix + i);

                                    for (j = 0; j < srcColumns.size(); j++) {
                                        column = srcColumns.get(j);
                                        value = tmpRow.get(column.Name);

                                        // The bind type follows the source column's DataType, not
                                        // the target's declared type; null, DBNull.Value or a
                                        // missing type binds SQL NULL.
                                        if (value == null || DBNull.Value == value || column.DataType == null)
                                            sqlstmt.bindNull(j + 1);
                                        else if (column.DataType.equals(Date.class))
                                            sqlstmt.bindString(j + 1, dbExec.equals(memoryDB) ? SQLDate(getDate(value)) : convertToString(tea.encryptData(SQLDate(getDate(value)).getBytes())));
                                        else if (column.DataType.equals(Double.class))
                                            sqlstmt.bindDouble(j + 1, Global.DBDouble(tmpRow.get(column.Name)));
                                        else if (column.DataType.equals(Long.class))
                                            sqlstmt.bindLong(j + 1, Global.DBLong(tmpRow.get(column.Name)));
                                        else if (column.DataType.equals(Blob.class))
                                            sqlstmt.bindBlob(j + 1, Global.DBBlob(tmpRow.get(column.Name)));
                                        else
                                            sqlstmt.bindString(j + 1, dbExec.equals(memoryDB) ? Global.DBString(tmpRow.get(column.Name)) : convertToString(tea.encryptData(Global.DBString(tmpRow.get(column.Name)).getBytes())));
                                    }

                                    sqlstmt.executeInsert();
                                }

                                dbExec.setTransactionSuccessful();
                            } catch (SQLiteException ex) {
                                Log.Trace(ex.getMessage());
                            } finally {
                                dbExec.endTransaction();
                            }
                        }

                        // The statement is reused by every batch and closed once after the last
                        // one.
                        sqlstmt.close();
                    }
                }
            } catch (SQLiteException problem) {
                Log.Trace(problem.getMessage());
            }
        }

        return insertedIds;
    }

    public static Date getDate(Object obj) {
        Date result;

        try
        {
            // A String is parsed (Global.NODATE on failure) and a Date passes through. Any other
            // type is logged and gives null, which SQLDate then writes as Global.NODATE.
            if (obj instanceof String)
                result =  FromSQLDate(Global.DBString(obj));
            else
                result =  (Date)obj;
        }
        catch (ClassCastException cce) {
            Log.Trace(cce.getMessage());
            result =  null;
        }

        return result;
    }

    /**
     * Only checks the field; unlike the other entry points it does not open the database.
     */
    public static boolean isNull() {
        return db == null;
    }

    /**
     * Reports the current state without trying to open.
     */
    public static boolean Connected() {
        if (db == null)
            return false;
        else
            return db.isOpen();
    }

    public static int Delete(String tableName, String whereClause, String[] whereArgs) {
        new database(Global.AppContext);  //laat altijd de database zien waar endusers mee werkt

        // Goes straight to Android's delete, so the where arguments are not encrypted; to match
        // encrypted columns they must already be in the stored '&' form.
        return db.delete(tableName, whereClause, whereArgs);
    }

    public static long Insert(String tableName, String nullColumnHack, ContentValues values) {
        new database(Global.AppContext);  //laat altijd de database zien waar endusers mee werkt

        // The ContentValues are stored as given, without encryption, unlike rows written by
        // AddTable.
        return db.insert(tableName, nullColumnHack, values);
    }

    public static SQLiteDatabase getDB() {
        // Opens the disk database if needed before handing out the shared connection.
        new database(Global.AppContext);

        return db;
    }

    public static SQLiteDatabase getMemoryDB() {
        // Builds the in-memory database if it is not open, using the context saved by initialize.
        InitMemoryDatabase();

        return memoryDB;
    }

    private static String buildInsertQuery(DataTable table, List<DataColumn> columns)
    {
        // Null, or no columns, gives null.
        if (table == null || columns == null || columns.size() < 1)
            return null;

        List<String> values = new ArrayList<String>();
        List<String> columnNames = new ArrayList<String>();

        // One '?' per column: table vak with columns id and omschr gives "INSERT OR REPLACE INTO
        // vak (id,omschr) values (?,?)"; a row whose primary key already exists is replaced.
        for(int i = 0; i < columns.size(); i++) {
            values.add("?");

            columnNames.add(columns.get(i).Name);
        }

        return String.format("INSERT OR REPLACE INTO %s (%s) values (%s)", table.TableName,Global.join(columnNames, ","), Global.join(values, ","));
    }

    /**
     * Query and arguments are run as given, with no rewriting or encryption. On the disk database
     * the statement runs in its own transaction and errors are logged; on the memory database it
     * runs without a transaction and errors propagate.
     */
    public static void ExecuteInsertQuery(String query, Object[] insertBuffer, boolean useMemoryDB) {
        if (useMemoryDB)
        {
            if (memoryDB == null || !memoryDB.isOpen())
                memoryDB = database.getMemoryDB();

            memoryDB.execSQL(query, insertBuffer);
        }
        else
        {
            if (db == null || !db.isOpen())
                db = database.getDB();

            try {
                db.beginTransaction();
                db.execSQL(query, insertBuffer);
                db.setTransactionSuccessful();
            } catch (SQLiteException ex) {
                Log.Error(ex.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    public static void InitMemoryDatabase() {
        // A closed or missing memory database is replaced by a new, empty one, so anything stored
        // before Close is gone.
        if (memoryDB == null || !memoryDB.isOpen()) {
            openHelperMemory = new MemoryOpenHelper(theContext);

            try {
                memoryDB = openHelperMemory.getWritableDatabase();
            }
            catch (SQLiteException ex) {
                Log.Error(ex.getMessage());
            }
        }
    }

    public static void createTable(String createQuery) {
        InitMemoryDatabase();

        // No transaction or catch, so an SQLiteException reaches the caller.
        memoryDB.execSQL(createQuery);
    }

    public static void dropTable(String tablename) {
        InitMemoryDatabase();

        // Errors such as a missing table are logged, not thrown.
        try {
            memoryDB.beginTransaction();
            memoryDB.execSQL(String.format("DROP TABLE %s", tablename));
            memoryDB.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            Log.Error(ex.getMessage());
        } finally {
            memoryDB.endTransaction();
        }
    }

    public static void fillTable(DataTable table) {
        // Clears the memory table with the same name before inserting, so its contents are
        // replaced.
        AddTable(table, true, true);
    }

    /**
     * Its database exists only while open, so version 1 and an empty onUpgrade are enough.
     */
    private static class MemoryOpenHelper extends SQLiteOpenHelper {
        MemoryOpenHelper(Context context) {
            // A null name makes SQLiteOpenHelper create an in-memory database instead of a file.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.beginTransaction();
                // Runs on every new memory database, so contacts always exists after
                // InitMemoryDatabase.
                db.execSQL("CREATE TABLE contacts (id int PRIMARY KEY, naam nvarchar(255), code nvarchar(50), type int)");
                db.setTransactionSuccessful();
            } catch (SQLiteException ex) {
                Log.Error(ex.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            // Reads DATABASE_NAME at construction, which is why initialize sets the name before
            // creating the helper.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds a new file directly at DATABASE_VERSION; Android then skips onUpgrade,
            // mustUpdateDatabase stays false and the constructor reports finished at once. Columns
            // declared as datetime here are what checkTableArray maps to Date.
            db.execSQL("CREATE TABLE absentie(id int PRIMARY KEY, datumWijz datetime, idStud int, idBGrp int, stamnr int, dAbsent datetime, datum datetime, omschr nvarchar(255), opmerking nvarchar(255), vak int, c_vak nvarchar(16), tijd nvarchar(5), uur int, telaat bit DEFAULT 0, type int, code nvarchar(4), sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0, minuten int, idPers int, gemelddoor int, meldwijze int, notatiedr int, idagendaitem int);");
            db.execSQL("CREATE TABLE absentiecode(id int PRIMARY KEY,datumWijz datetime,code nvarchar(16),omschr nvarchar(255),geoorloofd  bit DEFAULT 0,typemaat int,bSuggmtr  bit DEFAULT 0,sys_rowstate int,sys_id int, sys_modified bit DEFAULT 0);");
            db.execSQL("CREATE TABLE agendaitem(idagendaitem int PRIMARY KEY, idAgendaStatus int, idAgendaLessoort int, istart int, ifinish int, dstart datetime, dfinish datetime, lesuurvan int, lesuurtm int, omschrijving nvarchar(255), bericht nvarchar(3000), idtype int, idsgroep nvarchar(255), idsstudie nvarchar(255), idspersoneel nvarchar(255), idsleerling nvarchar(255), idsvak nvarchar(255), idslocatie nvarchar(255), idsgebruiker nvarchar(255), idslokaal nvarchar(255), groep nvarchar(255), studie nvarchar(255), personeel nvarchar(255), leerling nvarchar(255), vak nvarchar(255), locatie nvarchar(255), gebruiker nvarchar(255), lokaal nvarchar(255), sys_rowstate tinyint DEFAULT 0, sys_modified bit DEFAULT 0, datumWijz datetime, leerlingen int, presenties int, absenties int, vrijgestelden int, aantekeningLeer nvarchar(3000), aantekeningPers nvarchar(3000), bafgerond bit DEFAULT 0, dwijzafgerond datetime);");
            db.execSQL("CREATE TABLE agendahuiswerk(idagendaitem int PRIMARY KEY, bgemaakt bit DEFAULT 0, aantekeningLeer nvarchar(3000), datumWijz datetime);");
            db.execSQL("CREATE TABLE defaultabtys(idabtypresent int, idabtytelaat int, idabtyabsent int, idabtyziek int, idabtyuitgestuurd int, idabtyboeken int, idabtyhuiswerk int, idabtyvrijstelling int);");
            db.execSQL("CREATE TABLE docent(id int PRIMARY KEY, datumWijz datetime, sys_id int, sys_modified bit DEFAULT 0, sys_rowstate int, naam nvarchar(255), code nvarchar(10), persoon int);");
            db.execSQL("CREATE TABLE eloberichtontvangers(bcc bit, idelobericht int, ideloberichtdeelnamesoort int, idkey int, omschr nvarchar(255), PRIMARY KEY(idelobericht,idkey,ideloberichtdeelnamesoort));");
            db.execSQL("CREATE TABLE elopostvakin(idelobericht int PRIMARY KEY, ideloberichtmap int, ideloberichtdeelnamesoort int, afzenderid int, afzenderomschr nvarchar(255), bbijlage bit, bgelezen bit, " +
                    "bprio bit, bverwijderdefinitief bit, dverzonden datetime, idkey int, inhoud blob, onderwerp nvarchar(255), ideloberichtontvanger int);");
            db.execSQL("CREATE TABLE gebruiker(id int PRIMARY KEY, naam_vol nvarchar(255), code nvarchar(32), password nvarchar(255), idDB int, idPers int, loginnaam nvarchar(255), devicecode nvarchar(255), rechten nvarchar(3072), idtype int, idLeer int, licentietoken nvarchar(255));");
            db.execSQL("CREATE TABLE leerling( id int PRIMARY KEY, datumWijz datetime, tussenvoeg nvarchar(10), achternaam nvarchar(255), roepnaam nvarchar(255), idLeer int, idStud int, sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0 );");
            db.execSQL("CREATE TABLE les(id int PRIMARY KEY, idPers int, vak int, idBgrp int, omschr_groep nvarchar(32), datumWijz datetime, sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0);");
            db.execSQL("CREATE TABLE les2leerling(les int, leerling int, datumWijz datetime, sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0, PRIMARY KEY(les,leerling) );");
            db.execSQL("CREATE TABLE lesgroep(id int PRIMARY KEY, datumWijz datetime, groep nvarchar(30), naam nvarchar(255), sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0, mentor int, idStud int, mentor2 int);");
            db.execSQL("CREATE TABLE lesgroep2leerling(lesgroep int, leerling int, datumWijz datetime, sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0, PRIMARY KEY(lesgroep,leerling) );");
            db.execSQL("CREATE TABLE lessoort(idagendalessoort int PRIMARY KEY, omschr nvarchar(50), afbeelding int, type int);");
            db.execSQL("CREATE TABLE lestijden(idAbur int PRIMARY KEY, lesnr int, tijd_van datetime, tijd_tot datetime, van nvarchar(6), tot nvarchar(6), c_lokatie nvarchar(4), weekdag int);");
            db.execSQL("CREATE TABLE locaties(idblok int PRIMARY KEY, code nvarchar(4), omschrijving nvarchar(30), brin nvarchar(7), woonplaats nvarchar(50), volgnr inr);");
            db.execSQL("CREATE TABLE lokaal(id int PRIMARY KEY, datumWijz datetime, c_lokaal nvarchar(30), omschr nvarchar(255), sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0);");
            db.execSQL("CREATE TABLE mapstructuur(ideloberichtmap int PRIMARY KEY, idkey int, omschr nvarchar(255), parentid int, ideloberichtdeelnamesoort int, aantal int);");
            db.execSQL("CREATE TABLE mededelingen(idmededeling int PRIMARY KEY, blichtkrant int, bvandaag int, dbegin datetime, deinde datetime, eigenaarid int, eigenaaromschr nvarchar(255), iddeelnamesoort int, idkey int, inhoud nvarchar(3000), onderwerp nvarchar(3000));");
            db.execSQL("CREATE TABLE melder(id int PRIMARY KEY, datumWijz datetime, sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0, omschr nvarchar(255));");
            db.execSQL("CREATE TABLE meldwijze(id int PRIMARY KEY, datumWijz datetime, sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0, omschr nvarchar(255));");
            db.execSQL("CREATE TABLE onlinedata(id int PRIMARY KEY, created datetime, mediuscall nvarchar(255), mediuskey nvarchar(255), volgnr int, data BINARY);");
            db.execSQL("CREATE TABLE onlinemenu(idDDOnderdeel int PRIMARY KEY, datumWijz datetime, ParentID int, tabelnaam nvarchar(255), naam nvarchar(255), idKaartSoort int, idddscreen int, idddlijsten int, volgnr int, hint nvarchar(255), Image int);");
            db.execSQL("CREATE TABLE persoon( id int PRIMARY KEY, datumWijz datetime, sys_id int, sys_modified bit DEFAULT 0, sys_rowstate int, achternaam nvarchar(255), tussenvoegsel nvarchar(16), voorletters nvarchar(10), roepnaam nvarchar(255), naam nvarchar(255));");
            db.execSQL("CREATE TABLE settings( name nvarchar(255) PRIMARY KEY,value nvarchar(255) );");
            db.execSQL("CREATE TABLE studie(id int PRIMARY KEY, datumWijz datetime, studie nvarchar(50), omschr nvarchar(255), sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0);");
            db.execSQL("CREATE TABLE systeem( databaseversie int, created datetime );");
            db.execSQL("CREATE TABLE vak(id int PRIMARY KEY, datumWijz datetime, omschr nvarchar(255), c_vak nvarchar(16), sys_rowstate int, sys_id int, sys_modified bit DEFAULT 0 );");

            db.execSQL("CREATE INDEX iAbsentie_groep on absentie(idBGrp);");
            db.execSQL("CREATE INDEX iAbsentie_leerling on absentie(stamnr);");
            db.execSQL("CREATE INDEX iAbsentie_rowstate on absentie(sys_rowstate);");
            db.execSQL("CREATE INDEX iG2L_Leerling on lesgroep2leerling(leerling);");
            db.execSQL("CREATE INDEX iG2L_Lesgroep on lesgroep2leerling(lesgroep);");
            db.execSQL("CREATE INDEX iL2L_Leerling on les2leerling(leerling);");
            db.execSQL("CREATE INDEX iL2L_Les on les2leerling(les);");
            db.execSQL("CREATE INDEX iLeerling_rowstate on leerling(sys_rowstate);");
            db.execSQL("CREATE INDEX iLes_groep on les(idBgrp);");
            db.execSQL("CREATE INDEX iLesgroep_rowstate on lesgroep(sys_rowstate);");
            db.execSQL("CREATE INDEX iLesgroep_studie on lesgroep(idStud);");
            db.execSQL("CREATE INDEX iLestijden_c_lokatie on lestijden(c_lokatie);");
            db.execSQL("CREATE INDEX iLestijden_weekdag on lestijden(weekdag);");
            db.execSQL("CREATE INDEX iStudie_rowstate on studie(sys_rowstate);");
            db.execSQL("CREATE INDEX iVak_rowstate on vak(sys_rowstate);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 4 && newVersion > 3) {
                // maak de persoonsgegevens leeg als de oude persoon-tabel deze kolommen nog bevat
                // (zonder spatie na = en LIKE versleutelt convertToValidDatabaseQuery de naam niet, zoals in TableColumnExists)
                DataTable temp = database.OpenQuery("SELECT name FROM sqlite_master WHERE name ='persoon' AND sql LIKE('%geslacht%')", database.DefaultColumnTypeMapping, db);
                // Runs on the db argument because the static db is not yet assigned while the file
                // is being opened.
                if (temp != null && temp.size() > 0) {
                    // In the rewrite each "''," token keeps its comma and "''" stays empty, so
                    // these columns are set to plain empty text.
                    database.OpenQuery("UPDATE persoon SET foto = '', telefoon1 = '', telefoon2 = '', straat = '', postcode = '', woonplaats = '', e_mail = '', e_mailprive = '', dgeboorte = ''", database.DefaultColumnTypeMapping, db);
                }

                // Removes the files under the app folder as part of the version-4 step.
                Global.RemoveFilesRecursive(new File(Data.GetAppFolder()));
            }

            if (oldVersion < 5 && newVersion > 4) {
                // update naar versie 5: de gegevens moeten daarna opnieuw opgehaald worden
                mustUpdateDatabase = true;

                try {
                    db.beginTransaction();

                    // wijzig een tabel om te voldoen aan de nieuwe database-structuur
                    db.execSQL("DROP TABLE elopostvakin");
                    db.execSQL("CREATE TABLE elopostvakin(idelobericht int, ideloberichtmap int, ideloberichtdeelnamesoort int, afzenderid int, afzenderomschr nvarchar(255), bbijlage bit, bgelezen bit, " +
                            "bprio bit, bverwijderdefinitief bit, dverzonden datetime, idkey int, inhoud blob, onderwerp nvarchar(255), ideloberichtontvanger int, " +
                            "PRIMARY KEY ( idelobericht, ideloberichtmap ) );");

                    db.setTransactionSuccessful();
                } catch (SQLiteException ex) {
                    Log.Error(ex.getMessage());
                } finally {
                    db.endTransaction();
                }

                //voer de opdracht uit op de MainThread in plaats van de thread waar deze database code in uitgevoerd wordt
                final SQLiteDatabase sdb = db;
                ((Activity)Global.AppContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new UpdateDatabase(delegate).execute(sdb);
                        } catch (Exception ex) { }
                    }
                });
            }

            if (oldVersion < 6 && newVersion > 5) {
                try {
                    db.beginTransaction();
                    // Clears all agendaitem rows as part of the version-6 step.
                    db.execSQL("DELETE FROM agendaitem");
                    db.setTransactionSuccessful();
                } catch (SQLiteException ex) {
                    Log.Error(ex.getMessage());
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
