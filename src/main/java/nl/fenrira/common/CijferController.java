/*
 * Holds one shared set of grade data: a subjects table (vakken), a list of grade tables (cijfers)
 * and a map of structure rows keyed by idckol. setDataCijfers replaces the subjects and grade
 * tables. setDataCijferStructuur rebuilds the map and writes weighting factors into the current
 * subjects rows. It should therefore run after setDataCijfers, because a later setDataCijfers
 * replaces vakken with a table that has no weights.
 */
package nl.fenrira.common;

import java.util.ArrayList;
import java.util.HashMap;

public class CijferController {
	
	// singleton class
	private static CijferController _current = null;
	
	private DataTable vakken = new DataTable();
	private HashMap<Integer, DataRow> werkInfo = new HashMap<Integer, DataRow>();
	private ArrayList<DataTable> cijfers = new ArrayList<DataTable>();
	// ruwe data
	public Object data = null;

		/**
		 * Creates the instance lazily on first call; Clear later swaps in a new one.
		 */
		public static CijferController getSingleton() {
	    	if (null == _current) {
	    		_current = new CijferController();
	    	}
	    	return _current;
	    }
	    
		/**
		 * Returns the live list itself, so later processing changes what callers hold.
		 */
		public ArrayList<DataTable> getData(){
			return cijfers;
		}
		
		// maak werkinfoHashMap beschikbaar
		public HashMap<Integer, DataRow> getWerkInfo(){
			return werkInfo;
		}
		
		/**
		 * The raw value is kept in data before processing, even if processing ignores it.
		 */
		public void setDataCijfers(Object value){
			this.data = value;
			processDataCijfers(value);
		}

		public void setDataCijferStructuur(Object value){
			processDataCijferStructuur(value);
		}
		
		// maak vakkenDataTabel beschikbaar
		public DataTable getVakken(){
			return vakken;
		}

	private void clearTables(){
		vakken.clear();
		cijfers.clear();
	}

	/**
	 * Anything other than an Object array is ignored, and the tables keep their previous contents.
	 */
	private void processDataCijfers(Object value){
		if (value == null || !(value instanceof Object [])){
			return;
		}
		clearTables();
		if (((Object [])value).length > 0){
			DataTable tempTable;
			for (int i = 0; i < ((Object [])value).length; i++){
				// Every element must be a DataTable, or the cast throws. Element 0 is the subjects
				// table and the rest are grade tables; for [vakTable, empty, gradeTable], vakken
				// becomes vakTable and cijfers holds only gradeTable.
				tempTable = (DataTable)((Object [])value)[i];
				// An empty or null element 0 leaves vakken as the table cleared above.
				if (tempTable == null || tempTable.size() == 0){
					continue;// niets toevoegen
				}
				if (i == 0){
					vakken = tempTable;
				}else{
					cijfers.add(tempTable);
				}
			}
		}
	}

	private void processDataCijferStructuur(Object value){
		synchronized(werkInfo){
			// in ieder geval vullen van werkInfo
			werkInfo = new HashMap<Integer, DataRow>();
	        // The map is rebuilt from scratch on each call, so old entries never survive; a
	        // non-null value that is not an Object array makes the cast throw.
	        if ((value != null) && (((Object [])value).length > 0)) {
	        	DataTable table;
	        	for (int idx = 0; idx < ((Object [])value).length; idx++){
	        		if (!(((Object [])value)[idx] instanceof DataTable)){
	        			continue;
	        		}
	        		table = (DataTable)((Object [])value)[idx];
	        		for (int i = 0; i < table.size(); i++){
	        			// When a key repeats, the later row wins.
	        			werkInfo.put(Global.DBInt(table.get(i).get("idckol")), table.get(i));
	        		}
	        	}
			}
		}
		synchronized(vakken){
			// gewichten nu al toepassen op de vakkenTabel
			int idckol;
			DataRow row;
			// Each subject row has two references, lidckol and gidckol; an id of 0, or one missing
			// from the map, leaves that factor unset.
			for (int j = 0; j < vakken.size(); j++){
				idckol = Global.DBInt(vakken.get(j).get("lidckol"));
				if (idckol != 0){
					row = werkInfo.get(idckol);
					if (row != null){
						// The wfac value is turned into a string, then into a double, and stored
						// as the weighting for that reference.
						vakken.get(j).put("lfactorweging", Global.DBDouble(Global.DBString(row.get("wfac"))));
					}
				}
				idckol = Global.DBInt(vakken.get(j).get("gidckol"));
				if (idckol != 0){
					row = werkInfo.get(idckol);
					if (row != null){
						vakken.get(j).put("gfactorweging", Global.DBDouble(Global.DBString(row.get("wfac"))));
					}
				}
			}
		}
	}

	public void Clear()	{
		// Replaces the singleton with an empty instance; callers that already hold the old
		// instance or its tables keep the old data.
		_current = new CijferController();
	}
}
