/*
 * Shows one agenda item on a detail screen and lets the user step to neighbouring items, open an
 * edit screen for personal or planning appointments, and mark the item as done. onCreate picks the
 * parent table, binds the bottom bar's previous and next arrows and status toggle, and onStart
 * queues a document fetch for the current row and draws it. Each navigation cancels the pending
 * document task, queues a new one and redraws through parseLayout. onDataAvailable gathers the
 * returned document descriptions into the shared value "les.bijlagen", clears the "animate" flag
 * and redraws. Toggling the status queues a sync task and writes the new status to the local
 * agendahuiswerk and agendaitem tables.
 */
package nl.fenrira.meta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nl.fenrira.common.AgendaController;
import nl.fenrira.common.BaseSchermSchaaf;
import nl.fenrira.common.Data;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.DataTasks;
import nl.fenrira.common.FillDataTask;
import nl.fenrira.common.Global;
import nl.fenrira.common.MaestroRechten;
import nl.fenrira.common.MediusQueue;
import nl.fenrira.database.database;

public class AgendaItemActivity extends BaseSchermSchaaf {

	/**
	 * Holds the activity itself; used for image lookups and cast to Activity for the sync task.
	 */
	private Context context;
	
	protected Button actieButton;
	
	private AgendaController controller = AgendaController.getSingleton();
	
	/**
	 * Mirrors the bafgerond column of datarow; re-read on each navigation and flipped by the
	 * center text.
	 */
	private boolean afgerond = false;
	/**
	 * Only set in onCreate to decide the first arrow visibility; the navigation handlers set
	 * visibility from the row's more_items instead.
	 */
	private boolean previous = false;
	private boolean next = false;
	
	/**
	 * Last neighbour found by a navigation handler, or null when none was found.
	 */
	private DataRow row = null;
	/**
	 * Stays null when the parent id is not 10 and there is no adapter; getAgendaItem then returns
	 * null for every call.
	 */
	private DataTable parentTable = null;
	
	/**
	 * Only the latest document fetch is kept: each new one cancels the one before it.
	 */
	private FillDataTask mediusTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Items opened from menu parent 10 navigate through the controller's roster data; any
		// other parent uses the table behind the current adapter.
		if (menuitem.ParentID == 10)
			this.parentTable = this.controller.roosterdata;
		else
			if (Global.baseContext != null && Global.baseContext.getAdapter() != null)
				this.parentTable = Global.baseContext.getAdapter().table;
		
		// Swaps the incoming row for the matching row of parentTable, so navigation and status
		// changes act on the shared table. If the id is not in the table, the incoming row stays and
		// both arrows stay hidden.
		DataRow current = this.getCurrentAgendaItem(Global.DBInt((datarow.get("idagendaitem"))));
		if (current != null)
			this.datarow = current;
				
		this.context = this;
		
		this.bottomControlBar.setVisibility(View.VISIBLE);
		if (this.datarow != null)
			this.previous =  this.getAgendaItem(Global.DBInt(this.datarow.get("idagendaitem")), false) != null;
		this.bottomControlBar.getLeftButton().setVisibility(this.previous? View.VISIBLE:View.GONE);
		this.bottomControlBar.getLeftButton().setImageResource(Global.getImageId("previous", this.context));
		
		final Activity activity = this;
		
		this.bottomControlBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (datarow != null)
				{
					// getAgendaItem also stores more_items on the returned row, which decides the
					// arrow below.
					row = getAgendaItem(Global.DBInt(datarow.get("idagendaitem")), false);
					if (row != null)
					{
						if (mediusTask != null)
							mediusTask.cancel();
						// The fetch targets the new row; its result reaches onDataAvailable, which
						// fills "les.bijlagen".
						mediusTask = new DataTasks.AgendaitemDocumenten(activity, Global.DBInt(row.get("idagendaitem")));						
						MediusQueue.add(activity, mediusTask);
						// While "animate" stays true, onStart queues another fetch if the screen
						// restarts before onDataAvailable clears it.
						Global.SetSharedValue("animate", true);
						Global.SetSharedValue("les.bijlagen", "bijlagen worden opgehaald.");
						parseLayout(row);
					}
					// A table emptied by a reload gives no neighbour; the item shown stays.
					if (row != null)
						datarow = row;
					// Example: with the current item at index 2, the previous row is index 1 and
					// more_items is 0 >= 0, true, so the left arrow stays.
					if (row != null && Global.DBBool(row.get("more_items")))
						bottomControlBar.getLeftButton().setVisibility(View.VISIBLE);
					else
						bottomControlBar.getLeftButton().setVisibility(View.GONE);
					// After stepping back, the item just left lies ahead, so a next item always
					// exists.
					bottomControlBar.getRightButton().setVisibility(View.VISIBLE);
					
					// Since && binds tighter than ||, the toggle shows for a paid account when the
					// type is 16, or when it is 13 or 2 and the trimmed message or student note is
					// non-empty.
					bottomControlBar.getCenterText().setVisibility((Data.GetBetaald() && 
							(16 == Global.DBInt(datarow.get("idType"))
							|| (13 == Global.DBInt(datarow.get("idType")) || 2 == Global.DBInt(datarow.get("idType")))
							&& (!Global.IsNullOrEmpty(Global.DBString(datarow.get("bericht")).trim())
									|| !Global.IsNullOrEmpty(Global.DBString(datarow.get("aantekeningLeer")).trim()))
							)
							)? View.VISIBLE:View.GONE);
					
					// Re-read from the newly shown row so the toggle text matches it.
					afgerond = Global.DBBool(datarow.get("bafgerond"));
					bottomControlBar.getCenterText().setText(afgerond? "afgerond":"afronden");
				}
			}
		});

		if (this.datarow != null)
			this.next =  this.getAgendaItem(Global.DBInt(this.datarow.get("idagendaitem")), true) != null;
		this.bottomControlBar.getRightButton().setVisibility(this.next? View.VISIBLE:View.GONE);
		this.bottomControlBar.getRightButton().setImageResource(Global.getImageId("next", this.context));
		this.bottomControlBar.getRightButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (datarow != null)
				{
					row = getAgendaItem(Global.DBInt(datarow.get("idagendaitem")), true);
					if (row != null)
					{
						if (mediusTask != null)
							mediusTask.cancel();
						mediusTask = new DataTasks.AgendaitemDocumenten(activity, Global.DBInt(row.get("idagendaitem")));						
						MediusQueue.add(activity, mediusTask);
						Global.SetSharedValue("animate", true);
						Global.SetSharedValue("les.bijlagen", "bijlagen worden opgehaald.");
						parseLayout(row);
					}
					if (row != null)
						datarow = row;
					if (row != null && Global.DBBool(row.get("more_items")))
						bottomControlBar.getRightButton().setVisibility(View.VISIBLE);
					else
						bottomControlBar.getRightButton().setVisibility(View.GONE);
					bottomControlBar.getLeftButton().setVisibility(View.VISIBLE);
					
					bottomControlBar.getCenterText().setVisibility((Data.GetBetaald() && 
							(16 == Global.DBInt(datarow.get("idType"))
							|| (13 == Global.DBInt(datarow.get("idType")) || 2 == Global.DBInt(datarow.get("idType")))
							&& (!Global.IsNullOrEmpty(Global.DBString(datarow.get("bericht")).trim())
									|| !Global.IsNullOrEmpty(Global.DBString(datarow.get("aantekeningLeer")).trim()))
							)
							)? View.VISIBLE:View.GONE);
					
					// Same status refresh as the left handler, for the row just moved to.
					afgerond = datarow != null && Global.DBBool(datarow.get("bafgerond"));
					bottomControlBar.getCenterText().setText(afgerond? "afgerond":"afronden");
				}
			}
		});
		
		this.bottomControlBar.getRefreshComponent().setVisibility(View.GONE);
		// The text requirement covers types 13 and 2, and type 16 shows without it, as in the
		// navigation handlers.
		this.bottomControlBar.getCenterText().setVisibility((Data.GetBetaald() && datarow != null &&
				((16 == Global.DBInt(datarow.get("idType")) || 
				(13 == Global.DBInt(datarow.get("idType")) 
				|| 2 == Global.DBInt(datarow.get("idType")) 
				 ) 
				&& (!Global.IsNullOrEmpty(Global.DBString(datarow.get("bericht")).trim())
						|| !Global.IsNullOrEmpty(Global.DBString(datarow.get("aantekeningLeer")).trim()))
				))
				)? View.VISIBLE:View.GONE);
		afgerond = datarow != null && Global.DBBool(datarow.get("bafgerond"));
		this.bottomControlBar.getCenterText().setText(afgerond? "afgerond":"afronden");
		this.bottomControlBar.getCenterText().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The flag flips and the text changes even without a row; the database is touched
				// only when datarow exists.
				afgerond = !afgerond;
				bottomControlBar.getCenterText().setText(afgerond? "afgerond":"afronden");
				if (datarow != null)
				{
					// datarow is the parentTable row when onCreate found a match, so the list sees
					// the new status too.
					datarow.put("bafgerond", !afgerond? 0:1);
					sendSynchAfgerondStatus(Global.DBInt(datarow.get("idagendaitem")), afgerond, Global.DBString(datarow.get("aantekeningLeer")));
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (datarow != null)
		{
			if (mediusTask != null)
				mediusTask.cancel();
			// Without the shared flag no fetch is queued and the screen draws with whatever
			// "les.bijlagen" already holds.
			if (Global.DBBool(Global.GetSharedValue("animate")))
			{
				mediusTask = new DataTasks.AgendaitemDocumenten(this, Global.DBInt(datarow.get("idagendaitem")));
				MediusQueue.add(this, mediusTask);
				Global.SetSharedValue("les.bijlagen", "bijlagen worden opgehaald.");
			}
			parseLayout(datarow);		
		}
	}
	
	@Override
	public void onDataAvailable() {
		
		// The result must be an Object[] with a DataTable first; otherwise the attachment text is
		// left as it was, though "animate" is still cleared.
		if (this.data instanceof Object[] && ((Object[])this.data)[0] instanceof DataTable)
		{
			StringBuilder sb = new StringBuilder();
			DataTable table = (DataTable)((Object[])this.data)[0];
			for (DataRow row : table) {
				// The separator goes only between entries, so an empty table yields an empty
				// string.
				if (sb.length() > 0)
					sb.append("\r\n");
				sb.append(Global.DBString(row.get("omschr")));
			}
			Global.SetSharedValue("les.bijlagen", sb.toString());
		}

		Global.SetSharedValue("animate", false);
		
		super.onDataAvailable();
		// Redraw so the new attachment text is shown.
		parseLayout(datarow);
	}
	
	/**
	 * Resets the four left tokens, loads the row into the controller, sets icons by item type and
	 * shows the edit button when the shared type and right checks allow it.
	 */
	private void parseLayout(final DataRow row)
	{
		
		// Relies on leftToken having at least four ImageView children.
		for (int i=0; i<4; i++) {
			((ImageView)this.leftToken.getChildAt(i)).setImageResource(Global.getImageId("empty", context));
			this.leftToken.getChildAt(i).setVisibility(View.GONE);
		}
		
		// On -1 the earlier layoutDescription stays in place.
		int menuItemNr = controller.LoadAgendaItem(row);
		if (  menuItemNr != -1)
		{
			this.layoutDescription = (List<HashMap<String, Object>>) this.menuitem.Parent().Subitems.get(menuItemNr).Settings.get("layout");
		}
		
		// Types 1 and 16 and unknown types get the agenda icon, 7 gets "kwt", and 2 and 13 may
		// fill up to three slots.
		switch (Global.DBInt(row.get("idType"))) {
        case 1:
        case 16:
			((ImageView)this.leftToken.getChildAt(0)).setImageResource(Global.getImageId("agenda", context));
			this.leftToken.getChildAt(0).setVisibility(View.VISIBLE);
       	  break;
        case 2:
        case 13:
        {
    		// idx points at the slot last filled, so the closed and homework icons land after the
    		// first icon.
    		int idx=0;

			if (13 == Global.DBInt(row.get("idType"))){
				((ImageView)this.leftToken.getChildAt(idx)).setImageResource(Global.getImageId("uur"+ Global.DBString(Global.GetSharedValue("les.lesuurvan")), context));
			}
			else {
				((ImageView)this.leftToken.getChildAt(idx)).setImageResource(Global.getImageId("agenda", context));
			}
			this.leftToken.getChildAt(idx).setVisibility(View.VISIBLE);
			
			if (Global.AgendaStatus.Afgesloten.getValue() == Global.DBInt(row.get("idAgendaStatus"))) {
				idx++;
				((ImageView)this.leftToken.getChildAt(idx)).setImageResource(Global.getImageId("afsluiten", context));
				this.leftToken.getChildAt(idx).setVisibility(View.VISIBLE);
			}
			
			// Any message or student note adds the homework icon; its name comes from the lesson
			// type's image when a lesson type row exists, else "huiswerk", and the same name goes
			// into "les.huiswerkImage".
			if (!Global.IsNullOrEmpty(Global.DBString(row.get("bericht"))) 	|| !Global.IsNullOrEmpty(Global.DBString(row.get("aantekeningLeer"))))
			{
				Global.SetSharedValue("les.huiswerkImage", "huiswerk");
				DataRow soort = Global.GetLesSoortData(Global.DBInt(row.get("idAgendaLessoort")));
				if (soort != null)
					Global.SetSharedValue("les.huiswerkImage", Global.GetHuiswerkIconName(Global.DBInt(soort.get("afbeelding"))));
				idx++;
				((ImageView)this.leftToken.getChildAt(idx)).setImageResource(Global.getImageId((soort == null)? "huiswerk":Global.GetHuiswerkIconName(Global.DBInt(soort.get("afbeelding"))), context));
				this.leftToken.getChildAt(idx).setVisibility(View.VISIBLE);
	        }
     	  break;
        }
        case 7:
			((ImageView)this.leftToken.getChildAt(0)).setImageResource(Global.getImageId("kwt", context));
			this.leftToken.getChildAt(0).setVisibility(View.VISIBLE);
 	      break;
		default:
			((ImageView)this.leftToken.getChildAt(0)).setImageResource(Global.getImageId("agenda", context));
			this.leftToken.getChildAt(0).setVisibility(View.VISIBLE);
		}
		
		// The title text comes from the shared "tijd" value, not from the row.
		this.title.setText(Global.DBString(Global.GetSharedValue("tijd")));

	
		this.actieButton = (Button) this.findViewById(R.id.actiebutton);
		if (1 == Global.DBInt(row.get("idType")) || 16 == Global.DBInt(row.get("idType")))
		{
			// && binds tighter than ||: edit shows for shared personal type 1 not deleted, or for
			// shared planning type 16 not deleted with write rights on AgendaPlanning.
			if (Global.DBInt(Global.GetSharedValue("persoonlijk.idtype")) == 1 && ! Global.DBBool(Global.GetSharedValue("persoonlijk.verwijderd"))
					|| Global.DBInt(Global.GetSharedValue("planning.idtype")) == 16 
					&& ! Global.DBBool(Global.GetSharedValue("planning.verwijderd"))
					&& MaestroRechten.canWrite("AgendaPlanning")
			) {
				this.logoButton.setVisibility(View.GONE);
				this.actieButton.setVisibility(View.VISIBLE);
				this.actieButton.setEnabled(true);
				this.actieButton.setText("Wijzig");
				this.actieButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (1 == Global.DBInt((row.get("idType"))))
						{
							// Both edit screens use request code 1 and get the row as the "row"
							// extra.
							AgendaItemActivity.this.startActivityForResult(new Intent(AgendaItemActivity.this.context, AgendaPersoonlijkeAfspraakActivity.class).putExtra("row", ((row == null)? new DataRow():row)), 1);
						}
						else if (16 == Global.DBInt((row.get("idType"))))
						{
							AgendaItemActivity.this.startActivityForResult(new Intent(AgendaItemActivity.this.context, AgendaPlanningsAfspraakActivity.class).putExtra("row", ((row == null)? new DataRow():row)), 1);
						}

					}
				});
			}
			else {
				// Without the rights the logo comes back in place of the edit button.
				this.logoButton.setVisibility(View.VISIBLE);
				this.actieButton.setVisibility(View.GONE);
				this.actieButton.setEnabled(false);
			}
		}
		else {
			this.logoButton.setVisibility(View.VISIBLE);
			this.actieButton.setVisibility(View.GONE);
		}

		// Local layout runs after the token and button setup, with the same row.
		this.parseLocalLayout(row);
		
		// Runs on each redraw, including those from navigation and onStart.
		super.onDataAvailable();
	
	}

	// Returns the neighbouring row in parentTable and marks whether more rows follow in that direction.
	private DataRow getAgendaItem(int idagendaitem, boolean next)
	{
		
		// With fewer than two rows there can be no neighbour.
		if (this.parentTable == null || this.parentTable.size() < 2)
			return null;
		
		DataRow row = null;
		for (int c=0; c<this.parentTable.size(); c++)
		{
			if (Global.DBInt(this.parentTable.get(c).get("idagendaitem")) == idagendaitem)
			{
				// The neighbour must have an idtype (lowercase key) of at least 0. Example: five
				// rows with the current at index 3, next gives index 4 and more_items is 5 < 5,
				// false.
				if (next && c < this.parentTable.size()-1 && Global.DBInt(this.parentTable.get(c+1).get("idtype")) >= 0)
				{
					row = this.parentTable.get(c+1);
					row.put("more_items", c+2 < this.parentTable.size());
				}
				else if (!next && c > 0 && Global.DBInt(this.parentTable.get(c-1).get("idtype")) >= 0)
				{
					row = this.parentTable.get(c-1);
					row.put("more_items", c-2 >= 0);
				}
				
				// The search stops at the first matching id, so a duplicated id navigates from its
				// first row.
				break;
			}
		}
		return row;
	}
	
	/**
	 * Linear search returning the first row whose idagendaitem matches, or null.
	 */
	private DataRow getCurrentAgendaItem(int idAgendaItem)
	{
		if (this.parentTable == null || this.parentTable.size() == 0)
			return null;
		
		DataRow row = null;
		for (int i=0; i<this.parentTable.size(); i++)
		{
			row = this.parentTable.get(i);
			if (Global.DBInt(row.get("idagendaitem")) == idAgendaItem)
				return row;			
		}
		return null;
	}
	
	private void sendSynchAfgerondStatus(int idagendaitem, boolean afgerond, String aantekening)
	{
		// The server sync is queued before the local writes, so it does not wait on them.
		DataTasks.SynchAfgerondStatussen synchAfgerond = new DataTasks.SynchAfgerondStatussen((Activity)this.context).EnkeleStatus(idagendaitem, Data.GetidPers(), 4, (afgerond? 1:0), aantekening);
		MediusQueue.add((Activity)this.context, synchAfgerond);

		// One timestamp is shared by both local writes.
		String dAfgerond = database.SQLDate(new Date());
		// Escape quotes so the note cannot break out of the SQL string literal
		String aantekeningSql = (aantekening == null)? null : aantekening.replace("'", "''");
		String query;
		
		// An existing homework row for the item is updated; otherwise one is inserted.
		DataTable huiswerk = database.OpenQuery("SELECT bgemaakt FROM agendahuiswerk WHERE idagendaitem = " + idagendaitem);
		if (huiswerk.size() > 0){
			query = "UPDATE agendahuiswerk SET bgemaakt = " + (afgerond? 1:0) + ", " +
					"aantekeningLeer = '" + aantekeningSql + "', " +
					"datumWijz = '" + dAfgerond + "' " +
					"WHERE idagendaitem = " + idagendaitem;		
		} else {
			query = "INSERT INTO agendahuiswerk (idagendaitem, bgemaakt, aantekeningLeer, datumWijz) " +
					"VALUES ("  + idagendaitem + ", " + (afgerond? 1:0) + ", " +
					"'" + aantekeningSql + "', " +
					"'" + dAfgerond + "')";
		}
		database.OpenQuery(query);

		// The agendaitem row is updated in either case, keeping bafgerond and the note in step
		// with agendahuiswerk.
		query = "UPDATE agendaitem SET bafgerond = " + (!afgerond? 0:1) + ", " +
				"aantekeningLeer = '" + aantekeningSql + "', " +
				"dwijzafgerond = '" + dAfgerond + "' " +
				"WHERE idagendaitem = " + idagendaitem;		
		
		database.OpenQuery(query);
	}
	
}
