package nl.fenrira.common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Controleert de data van de aanwezigheidpagina
 * Bevat alleen functies die te maken hebben met de field 'data'
 *
 */
public class AanwezigheidController {
	
	private static AanwezigheidController _current = null;
	
	//Verzameling van datatables voor alle pagina's die getoond worden op aanwezigheidspagina
	private HashMap<String, DataTable> sections = new HashMap<String, DataTable>();
	//Verzameling van alle dagen die te tonen zijn met bijbehorende index
	private ArrayList<String> days = new ArrayList<String>();
	
	//De ontvangen data.
	public Object data = null;
	
	/**
	 * Created on first use. Clear() swaps in a fresh instance, so references taken earlier keep
	 * the old data.
	 */
	public static AanwezigheidController getSingleton() {
		if(_current == null)
			_current = new AanwezigheidController();
		return _current;
	}
	
	public ArrayList<String> getDays() {
		return days;
	}
	
	public HashMap<String, DataTable> getSections() {
		return sections;
	}
	
	public Object getData() {
		return data;
	}
	
	/**
	 * Roept processData aan na het zetten van data
	 */
	public void setData(Object data) {
		this.data = data;
		processData();
	}
	
	/**
	 * Doorloopt de eerste DataTable van data en vult daarmee sections en days
	 */
	private void processData() {
		// data must be an Object[] with the main DataTable first and the day tables after it. An
		// empty array changes nothing.
		Object[] tables = ((Object[])data);
		
		if(tables.length != 0) {
			// Each load replaces the days and sections of the previous one.
			sections.clear();
			days.clear();
			//De hoofdtabel, bevat de header-informatie
			DataTable mainTable = (DataTable)tables[0]; 
			//Sorteren de tabel op daanwezigheid.
		    mainTable.Sort("daanwezigheid");
		    
		    //Voor alle dagen in de maintable
		    for (int i = mainTable.size() - 1; i > -1; i--) {
				DataRow row = mainTable.get(i);
				
				//Voor alle extra tabellen
				for(int j = 1; j < tables.length; j++) {
					//Als tabelname hetzelfde is als de naam van de dag
					if(((DataTable)tables[j]).TableName.substring(1).replace('_', ' ')
							.equalsIgnoreCase(Global.DBString(row.get("dag")))) {
						//Voeg de dag toe aan de lijst, al gesorteerd.
						sections.put(Global.DBString(row.get("dag")), (DataTable)tables[j]);
				   		days.add(Global.DBString(row.get("dag")));
				   		// Only the first matching table is kept per day. A table matches when its
				   		// name, minus the first character and with underscores as spaces, equals
				   		// "dag" ignoring case. For example, "_Dag_1" matches "dag 1".
				   		break;
					}	
				}
			}
		}
	}
	/**
	 * Maakt een nieuwe controller, zodra Clear() wordt aangeroepen
	 */
    public void Clear() {
    	_current = new AanwezigheidController();
    }
}
