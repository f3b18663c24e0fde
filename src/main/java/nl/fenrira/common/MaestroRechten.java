/*
 * Caches the current user's rights in two forms: a comma-separated string stored in the gebruiker
 * table, and a lowercase map from right name to Read or Write. An entry starting with '*' grants
 * Write; any other entry grants Read. GetRechten loads the string once and builds the map, while
 * werkRechtenBij replaces both from a table of rights and stores the string back. canRead,
 * canWrite and readOnly call GetRechten first, so the map is ready before they use it.
 */
package nl.fenrira.common;

import java.util.HashMap;

import nl.fenrira.database.database;

public class MaestroRechten {
    public static final int Read = 1, Write = 2;
    private static String rechten  = null;
    private static HashMap<String,Integer> authorisation = null;

    public static String GetRechten(){
        if (rechten == null){
            // Only the first call queries the database; later calls return the cached string until
            // werkRechtenBij replaces it.
            rechten = Global.DBString(database.OpenQuery("SELECT rechten FROM gebruiker WHERE idDB = " + Data.GetidGebr()).get(0).get("rechten"));
            createHashMap();
        }
        return rechten;
    }
    public static void werkRechtenBij(DataTable data){
        if (data != null){
            String recht = createStringFromRights(data);
            // Single quotes are doubled so the string fits inside the SQL literal.
            database.OpenQuery("UPDATE gebruiker SET rechten = '" + recht.replace("'", "''") + "' WHERE idDB = " + Data.GetidGebr());
            rechten = recht;
            createHashMap();
        }
    }
    public static boolean canRead(String value){
        if(value.equals("")) return true;

        GetRechten();
        // An empty name list counts as readable; names are matched in lowercase and unknown names
        // are skipped.
        for(String entry : value.split(",")){
            if(authorisation.containsKey(entry.toLowerCase())){
                return authorisation.get(entry.toLowerCase()) > 0;
            }
        }
        return false;
    }
    public static boolean canWrite(String value){
        if(value.equals("")) return true;

        GetRechten();
        // Only the first listed name that has an entry decides: with rights ",*cijfers,rooster,",
        // canWrite("rooster,cijfers") is false because rooster is read-only.
        for(String entry : value.split(",")){
            if(authorisation.containsKey(entry.toLowerCase())){
                return authorisation.get(entry.toLowerCase()) > Read;
            }
        }
        return false;
    }
    public static boolean readOnly(String value){
        if(value.equals("")) return false;

        GetRechten();
        for(String entry : value.split(",")){
            if(authorisation.containsKey(entry.toLowerCase())){
                return authorisation.get(entry.toLowerCase()) == Read;
            }
        }
        return false;
    }

    private static String createStringFromRights(DataTable data){
        if (data != null){
            StringBuilder sb = new StringBuilder();
            for(DataRow dataRow : data){
                // Produces ",a,b," with each right trimmed and lowercased; createHashMap skips the
                // empty pieces from the outer commas.
                sb.append("," + dataRow.get("recht").toString().trim().toLowerCase());
            }
            sb.append(",");
            return sb.toString();
        }
        else return "";
    }
    private static void createHashMap(){
        if(authorisation == null) authorisation = new HashMap<String,Integer>();

        authorisation.clear();
        // a leading '*' marks write access, otherwise read access
        for(String entry : rechten.split(",")){
            if(!Global.IsNullOrEmpty(entry)){
                if (entry.startsWith("*")){
                    authorisation.put(entry.substring(1).toLowerCase(),MaestroRechten.Write);
                } else {
                    authorisation.put(entry.toLowerCase(),MaestroRechten.Read);
                }
            }
        }
    }
}
