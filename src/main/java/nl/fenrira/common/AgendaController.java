/*
 * Holds one day's schedule from the local agendaitem table. readFromDatabase picks the items that
 * overlap the chosen day, deletes items that finished over a month ago, and sorts the rest into
 * roosterdata. addLesuurContainers then builds the displayed list dagrooster, folding several
 * lessons of one period into a collapsible summary row whose members are kept in groeplessen.
 * toggle expands or collapses such a row. Synchronize replaces the stored items of the day with
 * received ones and reloads. LoadAgendaItem copies one item into shared values by type for a
 * detail view. One shared instance is reached through getSingleton and replaced by Clear.
 */
package nl.fenrira.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import nl.fenrira.database.database;

public class AgendaController {
	
	private static AgendaController _current = null;
	/**
	 * Fields given to visualComparer; their count, plus NONVISUAL_FIELDS and one extra slot, sizes
	 * insertBuffer in Initialize.
	 */
	private static String[] VISUAL_FIELDS = { 
		"dstart", "dfinish", "lesuurvan", "lesuurtm", "idAgendaStatus", "idtype",
		"idAgendaLessoort", "omschrijving", "bericht", "lokaal", "aantekeningLeer",
		"aantekeningPers" , "bafgerond"
	};
	private static String[] NONVISUAL_FIELDS = { 
		"istart", "ifinish", "idsgroep", "idsstudie",
		"idspersoneel", "idsleerling", "idsvak", "idslocatie",
		"idsgebruiker", "idslokaal", "groep", "studie", "personeel",
		"leerling", "vak", "locatie", "gebruiker"
	};
    /**
     * Negative markers stored under "idType" of summary rows; toggle switches on them, so they
     * must not equal a real item type.
     */
    public final static int COLLAPSED = -1;
    public final static int EXPANDED =  -2;
	/**
	 * Only the calendar date of dag is used; readFromDatabase resets the time to midnight.
	 */
	public Date dag = new Date();
	public DataTable roosterdata  = new DataTable();
	public DataTable dagrooster = new DataTable();
	/**
	 * Maps a period number to the lessons folded into its summary row; null until
	 * addLesuurContainers first runs, which makes toggle a no-op.
	 */
	public HashMap<Integer, List<DataRow>> groeplessen = null;
    private String insertQuery = null;
    private Object[] insertBuffer = null;
	private DataRowComparer visualComparer = null, nonvisualComparer = null;
	private boolean toonVervallenLessen = false;
		
	/**
	 * Creating the controller queries the database right away, for today's date.
	 */
	public AgendaController() {
		readFromDatabase();
	}
	
	public static AgendaController getSingleton() {
		if(_current == null) {
			// The "animate" shared value is set only when a new instance is created, not on later
			// calls.
			Global.SetSharedValue("animate", true);
			_current = new AgendaController();
		}
		return _current;
	}
	
	/**
	 * Zet de datum voor het dagrooster. Wanneer de waarde veranderd wordt de data opnieuw opgevraagd
	 * bij de database.
	 * @param value De datum
	 */
	public void setDate(Date value) {
		// This compares references, so a different Date object holding the same moment still
		// triggers a reload.
		if (value != dag) {
			dag = value;
			readFromDatabase();
		}
	}
	
	/**
	 * Haalt alle informatie uit de database voor de geselecteerde dag.
	 * Ruimt automatisch items ouder dan een maand op
	 */
	public void readFromDatabase() {
		roosterdata.clear();
		Calendar c_dag = Calendar.getInstance();
		c_dag.setTime(dag);
		Calendar cal = Calendar.getInstance();
		// Midnight at the start of the selected day in the default time zone; endDag is the next
		// midnight, so the window is [beginDag, endDag).
		cal.set(c_dag.get(Calendar.YEAR), c_dag.get(Calendar.MONTH), c_dag.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date beginDag = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		Date endDag = cal.getTime();
		String selectedItems = "";
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		Date oneMonthAgo = c.getTime();
		String itemsOlderThenOneMonth = "";
		
		//Ophalen van alle agendaitems en controleren wat de datum hen is.
		DataTable agendaitems = database.OpenQuery( "select idagendaitem, dstart, dfinish from agendaitem");
		// An item is selected when it starts before the next midnight and finishes after this
		// midnight. An item from 23:00 the day before to 01:00 counts; one ending exactly at
		// beginDag does not.
		for (int i = 0; i < agendaitems.size(); i++) {
			if (Global.DBDate(agendaitems.get(i).get("dstart")) != null
					&& Global.DBDate(agendaitems.get(i).get("dstart")).compareTo(endDag) < 0
					&& Global.DBDate(agendaitems.get(i).get("dfinish")) != null
					&& Global.DBDate(agendaitems.get(i).get("dfinish")).compareTo(beginDag) > 0) {
				//Als item voor de geselecteerde dag is, toevoegen aan selectedItems
				selectedItems += Global.DBString(agendaitems.get(i).get("idagendaitem")) + ",";
			}
			// The cutoff is one month before now, not before the selected day, and it is checked
			// apart from the selection.
			if (Global.DBDate(agendaitems.get(i).get("dfinish")) != null && Global.DBDate(agendaitems.get(i).get("dfinish")).compareTo(oneMonthAgo) < 0) {
				//Als item ouder is dan 1 maand, item opruimen uit de agendaitems
				itemsOlderThenOneMonth += Global.DBString(agendaitems.get(i).get("idagendaitem")) + ",";
			}	
		}
		if (!Global.IsNullOrEmpty(itemsOlderThenOneMonth)) {
			// Drops the trailing comma of the id list, e.g. "12,15," becomes "12,15".
			itemsOlderThenOneMonth = itemsOlderThenOneMonth.substring(0, itemsOlderThenOneMonth.length() - 1);
			database.OpenQuery("delete from agendaitem where idagendaitem in (" + itemsOlderThenOneMonth + ")");
			Log.Trace("Removed items: " + itemsOlderThenOneMonth);
		}
		//Rooster van geselecteerde dag opvragen en sorteren op begintijd en lesuur.
		if (!Global.IsNullOrEmpty(selectedItems)) {
			selectedItems = selectedItems.substring(0, selectedItems.length() - 1);
			// Items with idagendastatus 4 or 5 are left out of the day's rows here.
			roosterdata = database.OpenQuery("select * from agendaitem where idagendaitem in (" + selectedItems + ") and idagendastatus not in (4,5)");
    		roosterdata.Sort("dstart,lesuurvan", true);
		}
		// A limit of 0 returns no rows, so dagrooster starts empty. Because of that,
		// addLesuurContainers finds no expanded groups to restore after a reload; only a rebuild
		// through BuildDagRooster keeps them open.
		dagrooster = database.OpenQuery("select * from agendaitem limit 0");
		
		// Sets up the comparers before the list is grouped.
		Initialize();
		addLesuurContainers();
	}
	
	/**
	 * Toggled de geklikte les, expand als deze collapsed en andersom.
	 * @param position, Positie
	 */
	public void toggle(int position){
		// Ignores clicks that come before any grouping or that fall past the end of the list.
		if (groeplessen == null || position >= dagrooster.size())
			return;

		DataRow row = dagrooster.get(position);
		int lesuur = Global.DBInt(row.get("lesuurvan"));
		
		// Only rows whose period has a group can toggle; a plain lesson returns here.
		if (!groeplessen.containsKey(lesuur))
			return;
		switch (Global.DBInt(row.get("idType"))) {
		case EXPANDED:
			row.put("idType", COLLAPSED);
			// Removes the member rows that were inserted when the group was expanded.
			dagrooster.removeAll(groeplessen.get(lesuur));
			break;
		case COLLAPSED:
			row.put("idType", EXPANDED);
			// Inserts the members right after the summary row. A summary at position 3 with two
			// members puts them at 4 and 5.
			dagrooster.addAll((position + 1), groeplessen.get(lesuur));
			break;
		}
	}
	
	/**
	 * Rooster opsplitsen in groepen
	 */
	private void addLesuurContainers() {
		// Records the periods that are expanded now, so they can be reopened after the rebuild.
		List<Integer> openGroups = null;
		if (!dagrooster.isEmpty()) {
			openGroups = new ArrayList<Integer>();
			for (DataRow row : dagrooster) {
				if (Global.DBInt(row.get("idType")) == EXPANDED)
					openGroups.add(Global.DBInt(row.get("lesuurvan")));
			}
		}
		dagrooster.clear();
		List<DataRow> group = new ArrayList<DataRow>();
		groeplessen = new HashMap<Integer, List<DataRow>>();
		// Starting at -1 means the first lesson can never join a group.
		int prev = -1;
		for (int idx = 0; idx < roosterdata.size(); idx++) {
			DataRow les = roosterdata.get(idx);
			// Cancelled and automatically cancelled lessons are skipped unless toonVervallenLessen
			// is set.
			if (!(toonVervallenLessen) 
					&& (Global.DBInt(les.get("idagendastatus")) == Global.AgendaStatus.Vervallen.getValue()
						|| Global.DBInt(les.get("idagendastatus")) == Global.AgendaStatus.Automatisch_vervallen.getValue()))
					continue;
			int huidig = Global.DBInt(les.get("lesuurvan"));
			// A lesson joins the previous one when it has the same period, the period is not 0,
			// and it has a vak and a groep. Only the current lesson is checked for these. For
			// periods 1,3,3,3 the list becomes lesson 1 plus one summary row "3 lessen" for period
			// 3.
			if (prev == huidig && prev != 0 
					&& !Global.DBString(les.get("vak")).equalsIgnoreCase("")
					&& !Global.DBString(les.get("groep")).equalsIgnoreCase("")) {
				if (group.isEmpty()) {
					// The previous lesson was already added as a normal row, so it is taken back
					// off the end and becomes the first member. The same list object is stored in
					// groeplessen now and keeps growing.
					group.add(dagrooster.remove(dagrooster.size() - 1));
					groeplessen.put(huidig, group);
				}
				group.add(les);
			} else {
				// A group closes when a lesson does not qualify. Its summary row gets period prev
				// and the start and finish of the last member, and it is placed before the current
				// lesson.
				if (!group.isEmpty()) {
					DataRow multiles = new DataRow();
					multiles.put("idType", COLLAPSED);
					multiles.put("lesuurvan", prev);
					multiles.put("omschrijving", String.format("%d lessen", group.size()));
					multiles.put("dstart", group.get(group.size() - 1).get("dstart"));
					multiles.put("dfinish", group.get(group.size() - 1).get("dfinish"));
					dagrooster.add(multiles);
					// A fresh list keeps the one stored in groeplessen from being changed.
					group = new ArrayList<DataRow>();
				}
				dagrooster.add(les);
				// prev changes only here; inside a group it already equals huidig.
				prev = huidig;
			}
		}
		// Closes a group that is still open after the last lesson.
		if (!group.isEmpty()) {
			DataRow multiles = new DataRow();
			multiles.put("idType", COLLAPSED);
			multiles.put("lesuurvan", prev);
			multiles.put("omschrijving", String.format("%d lessen", group.size()));
			multiles.put("dstart", group.get(group.size() - 1).get("dstart"));
			multiles.put("dfinish", group.get(group.size() - 1).get("dfinish"));
			dagrooster.add(multiles);
		}
		// Reopens the recorded periods by toggling their summary rows. The break leaves the inner
		// loop as soon as toggle changes dagrooster, so iteration does not go on over a changed
		// list.
		if (openGroups != null && !openGroups.isEmpty()) {
			for (Integer uur : openGroups) {
				for (DataRow row : dagrooster) {
					if (Global.DBInt(row.get("idType")) == COLLAPSED && Global.DBInt(row.get("lesuurvan")) == uur) {
						toggle(dagrooster.indexOf(row));
						break;
					}
				}
			}
		}
	}
	
	public boolean getVervallenLessenTonen() {
		return toonVervallenLessen;
	}
	
	/**
	 * Rebuilds only when the setting changes; dagrooster is not emptied first, so expanded groups
	 * stay open.
	 */
	public void BuildDagRooster(boolean toonVervallenLessen) {
		if (this.toonVervallenLessen != toonVervallenLessen) {
			this.toonVervallenLessen = toonVervallenLessen;
			addLesuurContainers();
		}
	}
	
	/**
	 * Opzetten van de compars en bufs voor de synchronisatie
	 */
	private void Initialize() {
		// Built once; later reloads reuse the same comparers and buffer.
		if (visualComparer == null) {
			visualComparer = new DataRowComparer(VISUAL_FIELDS);
			nonvisualComparer = new DataRowComparer(NONVISUAL_FIELDS);
	        insertBuffer = new Object[VISUAL_FIELDS.length + NONVISUAL_FIELDS.length + 1];
		}
	}
	
	/**
	 * Synchroniseert de lokale agendaitems met de nieuw ontvangen items uit de database, alle bestaande
	 * items van die bepaalde datum word verwijderd uit de database.
	 * @param nieuw De nieuwe altijd ontvangen items
	 */
	public boolean Synchronize(DataTable nieuw, boolean persist) {		
		
		// Uses the same day-overlap window as readFromDatabase to find the stored items of the
		// selected day.
		DataTable agendaitems = database.OpenQuery("SELECT idagendaitem, dstart, dfinish FROM agendaitem");
		Calendar c_dag = Calendar.getInstance();
		c_dag.setTime(dag);
		Calendar cal = Calendar.getInstance();
		cal.set(c_dag.get(Calendar.YEAR), c_dag.get(Calendar.MONTH), c_dag.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date beginDag = cal.getTime();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		Date endDag = cal.getTime();
		String dayItems = "";
		
		for (int i = 0; i < agendaitems.size(); i++) {
			if (Global.DBDate(agendaitems.get(i).get("dstart")) != null
					&& Global.DBDate(agendaitems.get(i).get("dstart")).compareTo(endDag) < 0
					&& Global.DBDate(agendaitems.get(i).get("dfinish")) != null
					&& Global.DBDate(agendaitems.get(i).get("dfinish")).compareTo(beginDag) > 0) {
				dayItems += Global.DBString(agendaitems.get(i).get("idagendaitem")) + ",";
			}
		}
		
		//Alle items verwijderen zolang er dagitems zijn
		if(!Global.IsNullOrEmpty(dayItems)) {
			dayItems = dayItems.substring(0, dayItems.length() - 1);
			// All of the day's stored items are deleted before the received ones are added, so the
			// received set fully replaces them.
			database.OpenQuery(String.format("delete from agendaitem where idagendaitem in (" + dayItems + ")"));
		}
		
		//Nieuwe items opslaan
		nieuw.TableName = "agendaitem";
		// The TableName set above makes AddTable write the rows into agendaitem.
		database.AddTable(nieuw, false);	
		// Reloading rebuilds roosterdata and dagrooster from the new rows; every path that returns
		// gives true.
		readFromDatabase();
		return true;
	}
	
	/**
	 * Ophalen van alle gewijzigde huiswerk uit de database
	 * van de huidige geselecteerde dag (voor de Lessenlijst).
	 * haalt alle refs uit de rows en wordt opgeslagen als "string,..." in StringBuilder
	 * Wanneer sb.size > 0 dan wordt er voor alle items gekeken of er een aanpassing is
	 * geweest. Gebaseerd op de update datum van de items.
	 * @param table De toegevoegde agendaitems aan de queue
	 * @return table
	 */
	public DataTable ReloadAgendaItems(DataTable table) {
		// Collects the ids as ",12,15"; the leading comma is removed below. Rows without
		// idagendaitem are skipped.
		StringBuilder sb = new StringBuilder();
		for (Iterator<DataRow> rowIterator = table.iterator(); 
    			rowIterator.hasNext();) {
			DataRow row = rowIterator.next();
			if (row.containsKey("idagendaitem")) {
				sb.append(String.format(",%d", Global.DBInt(row.get("idagendaitem"))));
			}
		}
    	
		if(sb.length() > 0) {
			sb.deleteCharAt(0);
		}
    	
		if(sb.length() > 0) {
			final String query = String.format("SELECT * FROM agendahuiswerk WHERE idagendaitem IN (%s)", sb.toString());
			final DataTable huiswerk = database.OpenQuery(query);
			// For each homework row, looks for items in table with the same id and copies its
			// state into the first one that passes the date check.
			if(huiswerk != null && huiswerk.size() > 0) {
    			for (Iterator<DataRow> rowIterator = huiswerk.iterator(); 
		    			rowIterator.hasNext();) {
					final DataRow row = rowIterator.next();
					for(int i = 0; i < table.size(); i++) {
						final DataRow currentRow = table.get(i);
						if(currentRow.containsKey("idagendaitem") &&
								Global.DBInt(currentRow.get("idagendaitem")) == Global.DBInt(row.get("idagendaitem"))) {
							// The copy happens when the item has no dwijzafgerond and the homework
							// has datumWijz, or when datumWijz is later than dwijzafgerond. With a
							// null datumWijz nothing is copied.
							if((currentRow.get("dwijzafgerond") == null && row.get("datumWijz") != null) || (row.get("datumWijz") != null && currentRow.get("dwijzafgerond") != null && ((Date)row.get("datumWijz")).after(((Date)currentRow.get("dwijzafgerond"))))) {								
								currentRow.put("bafgerond", row.get("bgemaakt"));
								currentRow.put("dwijzafgerond", row.get("datumWijz"));
								currentRow.put("aantekeningLeer", row.get("aantekeningLeer"));
								break;
							}							
						}
					}
    			}
			}
		}
		// Sorts the given table in place and returns that same object.
		table.Sort("dstart,lesuurvan", true);
		return table;
	}

	
	/**
	 * The loader is chosen by idtype: 1 uses LoadData, 16 uses LoadPlanningData, and every other
	 * type uses LoadLesData. The return code maps 1 to 1, 16 to 2, and 103, 101, 6 and 3 to -1;
	 * all other types give 0.
	 */
	public int LoadAgendaItem(DataRow row) {
		int returncode = 1;
        int idType = Global.DBInt(row.get("idtype"));   
		if (idType == 1) {
			LoadData(row);
		} else if(idType == 16) {
			LoadPlanningData(row);
		} else {
			LoadLesData(row);
		}
		
		switch (idType) {
		case 1:
			returncode = 1;
			break;
		case 2:
		case 7:
		case 13:
            returncode = 0;
			break;
        case 103:
		case 101:
		case 6:
		case 3:
            returncode = -1;
			break;
		case 16:
            returncode = 2;
			break;
		default:
			returncode = 0;
			break;
		}    
		

		return returncode;

	}

	/**
	 * Values go under the "persoonlijk." prefix. "tijd" becomes "Gehele dag" when start and finish
	 * both format to 00:00, and otherwise a range such as "08:30 - 09:20".
	 */
	private void LoadData(DataRow row) {
		Global.SetSharedValue("persoonlijk.idagendaitem", row.get("idagendaitem"));
		Global.SetSharedValue("persoonlijk.idtype", row.get("idtype"));
		Global.SetSharedValue("persoonlijk.verwijderd", Global.DBInt(row.get("idAgendaStatus")) == Global.AgendaStatus.Vervallen.getValue());
		Global.SetSharedValue("persoonlijk.onderwerp", row.get("omschrijving"));
		Global.SetSharedValue("persoonlijk.omschrijving", row.get("bericht"));
		Global.SetSharedValue("tijd", 
				Global.FormatDate((Date)row.get("dstart"), "HH:mm").equals("00:00") && Global.FormatDate((Date)row.get("dfinish"), "HH:mm").equals("00:00") ? 
						"Gehele dag" : Global.FormatDate((Date)row.get("dstart"), "HH:mm") +  " - " + Global.FormatDate((Date)row.get("dfinish"), "HH:mm"));
	}
	
	/**
	 * Same as LoadData, but under the "planning." prefix.
	 */
	private void LoadPlanningData(DataRow row) {
		Global.SetSharedValue("planning.idagendaitem", row.get("idagendaitem"));
		Global.SetSharedValue("planning.idtype", row.get("idtype"));
		Global.SetSharedValue("planning.verwijderd", Global.DBInt(row.get("idAgendaStatus")) == Global.AgendaStatus.Vervallen.getValue());
		Global.SetSharedValue("planning.onderwerp", row.get("omschrijving"));
		Global.SetSharedValue("planning.omschrijving", row.get("bericht"));
		Global.SetSharedValue("tijd", 
				Global.FormatDate((Date)row.get("dstart"), "HH:mm").equals("00:00") && Global.FormatDate((Date)row.get("dfinish"), "HH:mm").equals("00:00") ? 
						"Gehele dag" : Global.FormatDate((Date)row.get("dstart"), "HH:mm") +  " - " + Global.FormatDate((Date)row.get("dfinish"), "HH:mm"));
	}
	
	private void LoadLesData(DataRow row) {
		Global.SetSharedValue("les.begintijd", Global.FormatDate((Date)row.get("dstart"), "HH:mm"));
		Global.SetSharedValue("les.eindtijd", Global.FormatDate((Date)row.get("dfinish"), "HH:mm"));
		Global.SetSharedValue("les.omschrijving",row.get("omschrijving"));
		// Looks up the teacher by idspersoneel and builds "voorletters tussenvoegsel achternaam",
		// dropping the tussenvoegsel when it is empty. The result overwrites row "personeel",
		// which the line after the if/else publishes.
		DataTable docenten = database.OpenQuery("SELECT achternaam, tussenvoegsel, voorletters FROM persoon WHERE id IN ("+ Global.DBInt(row.get("idspersoneel")) +")");
		if (docenten != null && docenten.size() > 0) {
			String docent = "";
			for (DataRow row1 : docenten) {
				if (Global.IsNullOrEmpty(Global.DBString(docenten.get(0).get("tussenvoegsel")))) {
					docent += String.format("%s %s", Global.DBString(docenten.get(0).get("voorletters")), Global.DBString(docenten.get(0).get("achternaam")));
				} else {
					docent += (String.format("%s %s %s", Global.DBString(docenten.get(0).get("voorletters")), Global.DBString(docenten.get(0).get("tussenvoegsel")), Global.DBString(docenten.get(0).get("achternaam"))));
				}
			} 
			row.put("personeel", docent);
		} else {
			Global.SetSharedValue("les.docent", row.get("personeel"));
		}
		Global.SetSharedValue("les.docent", row.get("personeel"));
		Global.SetSharedValue("les.klas", row.get("groep"));
		Global.SetSharedValue("les.dstart", row.get("dstart"));
		Global.SetSharedValue("les.dfinish", row.get("dfinish"));
		Global.SetSharedValue("les.datum", MediusLocale.customdag.format(row.get("dstart")));
		Global.SetSharedValue("les.lesuurvan", row.get("lesuurvan"));
		Global.SetSharedValue("les.idagendaitem", row.get("idagendaitem"));
		Global.SetSharedValue("les.info.status", Global.AgendaStatus(Global.DBInt(row.get("idAgendaStatus"))));
		// Period 0 gives an empty "les.lesuur" and sets no "les.uur". Otherwise period 5 gives
		// "uur5", and "les.lesuur" is "5", or "5 - 6" when lesuurtm differs.
		if (Global.DBInt(row.get("lesuurvan")) == 0) {
			Global.SetSharedValue("les.lesuur", "");
		} else {
			Global.SetSharedValue("les.uur", "uur" + Global.DBString(row.get("lesuurvan")));
			if (Global.DBInt(row.get("lesuurvan")) == Global.DBInt(row.get("lesuurtm"))) {
				Global.SetSharedValue("les.lesuur", Global.DBString(row.get("lesuurvan")));
			} else {
				Global.SetSharedValue("les.lesuur", String.format("%s - %s", Global.DBString(row.get("lesuurvan")), Global.DBString(row.get("lesuurtm"))));
			}
		}
		Global.SetSharedValue("les.vak", "");
		if (!Global.IsNullOrEmpty(Global.DBString(row.get("vak")))) {
			Global.SetSharedValue("les.vak", Global.DBString(row.get("vak")));
		}
		// Only these types get time, room, lesson kind and homework values.
		if (Global.DBInt(row.get("idtype")) == 103 
				|| Global.DBInt(row.get("idtype")) == 101 
				|| Global.DBInt(row.get("idtype")) == 13 
				|| Global.DBInt(row.get("idtype")) == 7 
				|| Global.DBInt(row.get("idtype")) == 6 
				|| Global.DBInt(row.get("idtype")) == 3 
				|| Global.DBInt(row.get("idtype")) == 2) {
			Global.SetSharedValue("tijd", 
					Global.DBString(Global.GetSharedValue("les.begintijd")).equals("00:00") && Global.DBString(Global.GetSharedValue("les.eindtijd")).equals("00:00") ? 
						"Gehele dag" : Global.GetSharedValue("les.begintijd") +  " - " + Global.GetSharedValue("les.eindtijd"));
			Global.SetSharedValue("les.info.lokaal", Global.DBString(row.get("lokaal")));
			int lessoort = Global.DBInt(row.get("idAgendaLessoort"));
			Global.SetSharedValue("les.lessoort", lessoort);
			Global.SetSharedValue("les.huiswerk", Global.DBString(row.get("bericht")));	
			DataRow lessoortRow = Global.GetLesSoortData(lessoort);
			// When the lesson kind is not found, default "Huiswerk" labels and image are used.
			if(lessoortRow != null) {
				Global.SetSharedValue("les.huiswerkName", Global.DBString(lessoortRow.get("omschr")));
				Global.SetSharedValue("les.huiswerkImage", Global.GetHuiswerkIconName(Global.DBInt(lessoortRow.get("afbeelding"))).toLowerCase());
				Global.SetSharedValue("les.huiswerkLabel", Global.DBString(lessoortRow.get("omschr")));
			} else {
				Global.SetSharedValue("les.huiswerkName", "Huiswerk");
				Global.SetSharedValue("les.huiswerkImage", "huiswerk");
				Global.SetSharedValue("les.huiswerkLabel", "Huiswerk");
			}
		}
		// The stored note is RTF and is turned into text before it is shared.
		Global.SetSharedValue("les.aantekeningLeer", Global.rtfToString(Global.DBString(row.get("aantekeningleer"))));
	}
		
	/**
	* Maakt een nieuwe controller, zodra Clear() wordt aangeroepen
	*/
    public void Clear() {
    	// Replaces the shared instance; holders of this object keep it. The new one reads the
    	// database at once.
    	_current = new AgendaController();
    }
}
