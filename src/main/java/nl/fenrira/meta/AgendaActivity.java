/*
 * Shows one day of the agenda as a list and lets the user step a day back or forward, open an
 * item, or plan a new appointment. The shown day is held in the field date and in the shared value
 * "Dag". setDay keeps both of these, the menu title and the AgendaController's date in step.
 * getDay empties the list before haalData loads the new day. Rows come from the controller's
 * dagrooster, which onDataAvailable passes through ReloadAgendaItems into the adapter. onPause and
 * onResume use the shared value "reloadAgenda" as a flag, so coming back to this screen triggers a
 * server refresh unless doActivity was set, as a list click does.
 */
package nl.fenrira.meta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import nl.fenrira.common.AgendaController;
import nl.fenrira.common.BaseWindow;
import nl.fenrira.common.Data;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Global;
import nl.fenrira.common.MaestroRechten;
import nl.fenrira.common.MediusCall;
import nl.fenrira.common.MediusLocale;
import nl.fenrira.common.MenuItem;

public class AgendaActivity extends BaseWindow {

	private Context context;
	/**
	 * The day shown; onCreate replaces it with the shared value "Dag" and getDay moves it one day
	 * at a time.
	 */
	Date date = new java.util.Date();
	/**
	 * Shared singleton taken in onCreate; it holds the day's rows (roosterdata, dagrooster) and
	 * the state that toggle changes on list clicks.
	 */
	private AgendaController controller = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (controller == null) {
			controller = AgendaController.getSingleton();
		}

		// The shared value "Dag" carries the chosen day between screens; setDay writes it back.
		date = Global.DBDate(Global.GetSharedValue("Dag"));
		data = null;

		controller.setDate(date);

		// When the controller already holds rows for the day, they become data at once and
		// waitForData is cleared; otherwise data stays null.
		if (controller.roosterdata.size() != 0) {
			waitForData = false;
			data = controller.dagrooster;
		}

		context = this;
		
		bottomControlBar.getLeftButton().setImageResource(Global.getImageId("previous", context));
		bottomControlBar.getLeftButton().setVisibility(View.VISIBLE);
		bottomControlBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDay(false);
			}
		});

		bottomControlBar.getRightButton().setImageResource(Global.getImageId("next", context));
		bottomControlBar.getRightButton().setVisibility(View.VISIBLE);
		bottomControlBar.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDay(true);
			}
		});

		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.isClicked = true;
				Data.SetLoaded(true);
				
				// Opens the first subitem of the root menu with request code 0, sliding in from
				// the left.
				startActivityForResult(Global.root.Subitems.get(0).getIntent(getContext()), 0);
				Global.overridePendingTransition((Activity)context, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
	}

	private Context getContext() {
		return this;
	}

	private void getDay(boolean next) {
		// The list is emptied and redrawn first: with data null, onDataAvailable keeps the cleared
		// table, so the old day's rows are gone while the new day loads.
		data = null;
		if ((adapter != null) && (adapter.table != null)) {
			adapter.table.clear();
		}
		onDataAvailable();

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.add carries over month and year ends, e.g. 31 Jan plus one day gives 1 Feb, and
		// 1 Jan minus one day gives 31 Dec of the year before.
		cal.add(Calendar.DAY_OF_MONTH, (next ? 1 : -1));

		setDay(cal.getTime());
		
		needReload = true;

		haalData();
	}

	/**
	 * Moves every holder of the shown day to datum: the shared "Dag", the field date, the menu
	 * title and the controller; when the controller then has rows, they become data at once.
	 */
	private void setDay(Date datum) {
		Global.SetSharedValue("Dag", datum);
		date = datum;
		menuitem.Name = MediusLocale.customdag.format(datum);

		controller.setDate(datum);

		if (controller.roosterdata.size() != 0) {
			waitForData = false;
			data = controller.dagrooster;
		}

		// The week number follows the app locale's week rules (first day of the week, minimal days
		// in the first week), so the same date can get another number in another locale.
		Calendar cal = Calendar.getInstance(MediusLocale.getLocale());
		cal.setTime(datum);
		toptitle.setText("Week " + cal.get(Calendar.WEEK_OF_YEAR));

		title.setText(menuitem.Name);
	}

	@Override
	public void onPause() {
		super.onPause();
		// doActivity is set by a list click, so leaving for an opened item does not mark the
		// agenda; any other pause stores -1 so that onResume refreshes.
		if (!doActivity)
		{
			// Onthoud dat de agenda gerefreshed moet worden bij het inladen
			Global.SetSharedValue("reloadAgenda", -1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// -1 means a refresh is pending; the value is reset to 1 afterwards, even when there is no
		// control bar, so each pause causes at most one refresh.
		if (Global.DBInt(Global.GetSharedValue("reloadAgenda")) == -1) {
			// Refresh the agenda
			if ((bottomControlBar != null))
			{
				Global.doMediusCallToServer = true;
				bottomControlBar.doRefresh();
			}
			Global.SetSharedValue("reloadAgenda", 1);
		}
	}

	@Override
	public void onStart() {
		// Runs before super.onStart(), so the base class already sees the day as the item name;
		// the name "Rooster" is kept as it is.
		if ((menuitem != null) && !menuitem.Name.equals("Rooster")) {
			menuitem.Name = MediusLocale.customdag.format(date);
		}
		super.onStart();

		leftToken.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.isClicked = true;
				Global.GoBackCounter = -1;
				finish();
			}
		});

		// The add button shows only with write rights on "MetaAgenda"; the planning choice in the
		// dialog also needs rights on "AgendaPlanning".
		logoButton.setVisibility(MaestroRechten.canWrite("MetaAgenda") ? View.VISIBLE : View.GONE);
		logoButton.setImageResource(Global.getImageId("add", this));
		logoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Planning needs the server, so when offline the click only shows a warning.
				if(MediusCall.IsOffline)
				{
					Global.showAlert(AgendaActivity.this, "waarschuwing", "Er kunnen geen afspraken gemaakt worden zonder internetverbinding.", "Ok", false);
					return;
				}
			
				LinearLayout root = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.afspraak, null);
				final Dialog dialog = new AlertDialog.Builder(AgendaActivity.this).setView(root).create();

				dialog.setTitle("Afspraak plannen");
				dialog.setCanceledOnTouchOutside(false);

				root.findViewById(R.id.btnPersAfspraak).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Global.isClicked = true;
						DataRow row = new DataRow();
						// date is read when the button is clicked, so the new appointment starts
						// on the day shown at that moment.
						row.put("dStart", date);

						startActivityForResult(new Intent(AgendaActivity.this, AgendaPersoonlijkeAfspraakActivity.class).putExtra("row", row), 1);
						dialog.dismiss();
					}
				});

				root.findViewById(R.id.btnPlanningsAfspraak).setVisibility(MaestroRechten.canWrite("AgendaPlanning") ? View.VISIBLE : View.GONE);
				root.findViewById(R.id.btnPlanningsAfspraak).setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						Global.isClicked = true;
						DataRow dRow = new DataRow();
						dRow.put("dStart", date);

						startActivityForResult(new Intent(AgendaActivity.this, AgendaPlanningsAfspraakActivity.class).putExtra("row", dRow), 1);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}
	
	@Override
	public void onDataAvailable()
	{
		// Only a DataTable is loaded; when data is null, as after getDay, the adapter keeps its
		// current table. The table is set before super.onDataAvailable() runs.
		if (data instanceof DataTable) {
			adapter.table = controller.ReloadAgendaItems((DataTable) data);
		}
		
		super.onDataAvailable();
		
		TextView errorView = (TextView)findViewById(R.id.errorview);
		// The error view shows whenever the app is offline, whatever the data.
		if(MediusCall.IsOffline)
		{
			errorView.setVisibility(View.VISIBLE);
		}
		else
		{
			errorView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Marks that an activity is opened from the list, so onPause does not ask for an agenda
		// refresh.
		doActivity = true;
		super.onListItemClick(l, v, position, id);

		Intent openIntent = null;

		DataTable table = adapter.table;

		if ((table != null) && (table.get(position) != null)) {
			DataRow row = table.get(position);

			MenuItem menuItem = null;
			
			// Rows of type -1 and -2 open nothing: the controller toggles their state and the list
			// is redrawn; the adapter draws -2 with an up arrow and -1 with a down arrow.
			switch (Global.DBInt(row.get("idtype"))) {
				case -1: {
					controller.toggle(position);
					adapter.notifyDataSetChanged();
				}
				break;
				case -2: {
					controller.toggle(position);
					adapter.notifyDataSetChanged();
				}
				break;
				default: {
					if ((menuitem != null) && !menuitem.Name.equals("Rooster")) {
						menuitem.Name = MediusLocale.customdag.format(date);
					}
					
					// LoadAgendaItem gives the index in menuitem.Subitems of the screen for this
					// row, or -1, in which case nothing opens.
					int menuItemNr = controller.LoadAgendaItem(row);
					
					if(menuItemNr != -1)
					{
						openIntent = menuitem.Subitems.get(menuItemNr).getIntent(this);
					}
					
					if (openIntent != null) {
						menuItem = menuitem.Subitems.get(menuItemNr);

						if (menuItem != null) {
							menuItem.CurrentKey = 0;
							menuItem.setTitleIcons(String.format("uur%s", Global.DBString(row.get("lesuurvan"))));
							
							if ((13 == Global.DBInt(row.get("idType"))) || (2 == Global.DBInt(row.get("idType")))) {
								// ++idx leaves index 0 alone, so the closed icon goes to index 1
								// and the homework icon goes to index 2. Without a closed status,
								// the homework icon takes index 1.
								int idx = 0;
								if (Global.AgendaStatus.Afgesloten.getValue() == Global.DBInt(row.get("idAgendaStatus"))) {
									menuItem.titleIcon[++idx] = "afsluiten";
								}
									
								if ((!Global.IsNullOrEmpty(Global.DBString(row.get("bericht")))) || (!Global.IsNullOrEmpty(Global.DBString(row.get("aantekeningLeer"))))) {
									// titleIcon gets the key of a shared value with a leading @.
									// That value holds "huiswerk" unless the lesson type has its
									// own icon name.
									Global.SetSharedValue("les.huiswerkImage", "huiswerk");

									DataRow lessoortRow = Global.GetLesSoortData(Global.DBInt(row.get("idAgendaLessoort")));
									if (lessoortRow != null) {
										Global.SetSharedValue("les.huiswerkImage", Global.GetHuiswerkIconName(Global.DBInt(lessoortRow.get("afbeelding"))));
									}

									menuItem.titleIcon[++idx] = "@les.huiswerkImage";
								}
							}

							// When the screen has a key field, that field's value in this row
							// becomes CurrentKey; otherwise CurrentKey stays 0.
							if (menuItem.Sleutelveld != null) {
								menuItem.CurrentKey = Global.DBInt(row.get(menuItem.Sleutelveld));
							}
							
							// The opened screen is titled with the shared value "tijd".
							menuItem.Name = Global.DBString(Global.GetSharedValue("tijd"));
							
							openIntent.putExtra("datarow", row);
							startActivityForResult(openIntent, 1);
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event, not auto-repeats, resets the menu title to Monday of today's
		// week (not of the day shown) before the base class handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Data.SetLoaded(true);
			menuitem.Name = "Maandag " + MediusLocale.dag.format(Global.getFirstDateInWeek(new java.util.Date()));
			Global.GoBackCounter = -1;
		}

		return super.onKeyDown(keyCode, event);
	}
}
