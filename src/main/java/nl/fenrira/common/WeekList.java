/*
 * Shows the seven days of one week as list items, each labelled with a Dutch day name, its date
 * and a count of appointments, and lets the user step a week back or forward or pick any date.
 * startDate holds the first day of the shown week. gotoWeek moves it by seven days, writes the
 * StartDay and EndDay shared values and queues a GetAfsprakenPerDag task. onDataAvailable then
 * retitles the screen and rebuilds the items through loadWeekMenu. Tapping a day or choosing a
 * date stores that day as shared value "Dag" and opens the first subitem's activity.
 */
package nl.fenrira.common;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.fenrira.database.database;

public class WeekList extends BaseMenu {

	/**
	 * First day of the displayed week; read by onListItemClick, onDataAvailable and loadWeekMenu,
	 * and replaced in onCreate and on every gotoWeek.
	 */
	private Date startDate = new Date();

	private final DatePickerDialog.OnDateSetListener setDate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Global.isClicked = true;
			Calendar cal = Calendar.getInstance(MediusLocale.getLocale());
			// The deprecated Date constructor takes the year as an offset from 1900 and a
			// zero-based month, the same form the picker passes; the time is set to 12:00.
			cal.setTime(new Date(year - 1900, monthOfYear, dayOfMonth, 12, 0));
			Global.SetSharedValue("Dag", cal.getTime());
			// The menu name shows the week number of the picked date while its day view is open.
			menuitem.Name = "Week " + cal.get(Calendar.WEEK_OF_YEAR);
			// Request code 0; onActivityResult sets the name back to "Agenda" when that activity
			// returns.
			startActivityForResult(menuitem.Subitems.get(0).getIntent(WeekList.this), 0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter wraps menuitem, whose Subitems loadWeekMenu rewrites in place.
		setListAdapter(new MenuListAdapter(this, menuitem));

		bottomControlBar.setVisibility(View.VISIBLE);
		findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		
		bottomControlBar.getLeftButton().setImageResource(Global.getImageId("previous", this));
		bottomControlBar.getLeftButton().setVisibility(View.VISIBLE);
		bottomControlBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoWeek(true);
			}
		});

		bottomControlBar.getRightButton().setImageResource(Global.getImageId("next", this));
		bottomControlBar.getRightButton().setVisibility(View.VISIBLE);
		bottomControlBar.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoWeek(false);
			}
		});

		logoButton.setVisibility(View.VISIBLE);
		logoButton.setImageResource(Global.getImageId("jaarkalender", this));
		logoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				// The dialog always starts on today, not on the shown week; a chosen date goes to
				// setDate.
				DatePickerDialog dpd = new DatePickerDialog(WeekList.this, 
															setDate, 
															cal.get(Calendar.YEAR), 
															cal.get(Calendar.MONTH), 
															cal.get(Calendar.DAY_OF_MONTH));
				dpd.setTitle("Selecteer datum");
				dpd.show();
			}
		});
		
		title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				DatePickerDialog dpd = new DatePickerDialog(WeekList.this, 
															setDate, 
															cal.get(Calendar.YEAR), 
															cal.get(Calendar.MONTH), 
															cal.get(Calendar.DAY_OF_MONTH));
				dpd.setTitle("Selecteer datum");
				dpd.show();
			}
		});
		
		// The first fetch covers the current week, bounded by its first and last date.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		Global.SetSharedValue("StartDay", Global.getFirstDateInWeek(cal.getTime()));
		Global.SetSharedValue("EndDay", Global.getLastDateInWeek(cal.getTime()));
		DataTasks.GetAfsprakenPerDag gapd = new DataTasks.GetAfsprakenPerDag(this);
		MediusQueue.add(this, gapd);

		loadWeekMenu();
		
		startDate=Global.getFirstDateInWeek(new Date());
		Global.SetSharedValue("Dag", new Date());

		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		menuitem.Name = "Week " + c.get(Calendar.WEEK_OF_YEAR);
		
		// When Data is not marked loaded, the day view for "Dag" (today) opens straight away.
		if (Data.GetLoaded() == false) {
			Global.isClicked = true;
			startActivityForResult(menuitem.Subitems.get(0).getIntent(WeekList.this), 0);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press resets "Dag" to today and clears the loaded flag, so the next
		// onCreate opens the day view again.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Global.SetSharedValue("Dag", new Date());
			Data.SetLoaded(false);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only this check guards the click; loadWeekMenu itself reads seven subitems.
		if (menuitem.Subitems != null && menuitem.Subitems.size() >= 2) {
			Global.isClicked = true;
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) startDate.clone());
			// offset of the week's first day from Monday, used to move to the clicked day
			int startOffset = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			// Together the two branches add position minus startOffset days. For example, if
			// startDate is a Monday (offset 0), position 3 adds three days to reach Thursday; if
			// the offset equals the position, the date stays unchanged.
			if (startOffset > position)
				cal.add(Calendar.DAY_OF_MONTH, -(startOffset - position));
			if (startOffset < position)
				cal.add(Calendar.DAY_OF_MONTH, (position - startOffset));
			Global.SetSharedValue("Dag", cal.getTime());
			startActivityForResult(menuitem.Subitems.get(0).getIntent(WeekList.this), 0);
		}
	}

	/**
	 * Moves startDate seven days back or forward, stores the new week's bounds as StartDay and
	 * EndDay, and queues a fetch for that range.
	 */
	private void gotoWeek(boolean back) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		Date beginDate;
		Date endDate;

		if (back) {
			cal.add(Calendar.DAY_OF_MONTH, -7);
			beginDate = (Date) Global.getFirstDateInWeek(cal.getTime()).clone();
			endDate = (Date) Global.getLastDateInWeek(cal.getTime()).clone();
			Global.SetSharedValue("StartDay", beginDate);
			Global.SetSharedValue("EndDay", endDate);
		} else {
			cal.add(Calendar.DAY_OF_MONTH, 7);
			beginDate = (Date) Global.getFirstDateInWeek(cal.getTime()).clone();
			endDate = (Date) Global.getLastDateInWeek(cal.getTime()).clone();
			Global.SetSharedValue("StartDay", beginDate);
			Global.SetSharedValue("EndDay", endDate);
		}
		// startDate gets its own clone, so it shares no Date object with the StartDay value.
		startDate = (Date) beginDate.clone();
		DataTasks.GetAfsprakenPerDag gapd = new DataTasks.GetAfsprakenPerDag(this);
		MediusQueue.add(this, gapd);
		// The progress indicator starts here, while the queued fetch runs.
		bottomControlBar.InProgressStart();
		
		serverData = true;
	}
	
	@Override
	public void onDataAvailable() {
		// The title follows the week number of the new startDate.
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		menuitem.Name = "Week " + cal.get(Calendar.WEEK_OF_YEAR);
		title.setText(menuitem.Name);

		// The items are rebuilt before the base class handles the new data.
		loadWeekMenu();
		super.onDataAvailable();
	}
	
	/**
	 * Fills subitems 0 to 6 with consecutive days from the week's first date, so Subitems must
	 * hold at least seven entries.
	 */
	private void loadWeekMenu() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMMM", MediusLocale.getLocale());

		String dayStr = "";
		cal.setTime(Global.getFirstDateInWeek(startDate));
		for (int i = 0; i < 7; i++) {
			MenuItem item = menuitem.Subitems.get(i);
			item.ImageName = "";

			// Comparing yyyy-MM-dd strings ignores the time of day; today's item is labelled
			// "Vandaag" instead of a weekday name.
			if (Global.FormatDate(cal.getTime(), "yyyy-MM-dd").equals(Global.FormatDate(new Date(), "yyyy-MM-dd"))) {
				dayStr = "Vandaag";
			} else {
				switch (cal.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					dayStr = "Zondag";
					break;
				case Calendar.MONDAY:
					dayStr = "Maandag";
					break;
				case Calendar.TUESDAY:
					dayStr = "Dinsdag";
					break;
				case Calendar.WEDNESDAY:
					dayStr = "Woensdag";
					break;
				case Calendar.THURSDAY:
					dayStr = "Donderdag";
					break;
				case Calendar.FRIDAY:
					dayStr = "Vrijdag";
					break;
				case Calendar.SATURDAY:
					dayStr = "Zaterdag";
					break;
				}
			}
			String dateStr = dateFormatter.format(cal.getTime());
			// Drops a leading zero from the day number, so "05 maart" becomes "5 maart".
			if (dateStr.startsWith("0"))
				dateStr = dateStr.substring(1);
			item.Name = String.format("%s %s", dayStr, dateStr);
			
			// Only today's label gets wrapped in <b> tags.
			if (item.Name.contains("Vandaag")) 
				item.Name = "<b>" + item.Name + "</b>";

			// Counts local agendaitem rows whose dStart falls on this day; both sides of the
			// comparison use the yyyy-MM-dd form.
			DataTable countTable = database.OpenQuery("SELECT COUNT(*) AS aantal FROM agendaitem WHERE strftime('%Y-%m-%d', dStart) = '" + Global.FormatDate(cal.getTime(), "yyyy-MM-dd") + "'");
			if (countTable != null && countTable.size() > 0) {
				// EnkelOfMeer pairs the count with the singular or plural word.
				item.Description = "" + Global.EnkelOfMeer(Global.DBInt(countTable.get(0).get("aantal")), "afspraak", "afspraken");
			} else {
				item.Description = "" + Global.EnkelOfMeer(0, "afspraak", "afspraken");
			}

			// A row in the fetched data whose datum matches this day replaces the local count; the
			// first match wins.
			if (data != null && data instanceof DataTable && ((DataTable) data).size() > 0) {
				for (DataRow row : (DataTable)data) {
					if (Global.FormatDate((Date) row.get("datum"), "yyyy-MM-dd").equals(Global.FormatDate(cal.getTime(),"yyyy-MM-dd"))) {
						item.Description = "" + Global.EnkelOfMeer(Global.DBInt(row.get("aantal")), "afspraak", "afspraken");
						break;
					}
				}
			}
			// Advances to the next day for the next item.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The name is reset on any returning result, whatever the request or result code.
		menuitem.Name = "Agenda";
	}
}
