/*
 * A base list screen that picks an adapter, loads data for its menu item and keeps the bottom
 * bar's progress display in step. onCreate builds the adapter, by reflection or by screen type,
 * and can wrap it in a SectionedAdapter. onStart and onActivityResult call haalData, which hands
 * over cached or openAction data at once and queues a reflected loader task. onDataAvailable then
 * reports connection changes and errors, refreshes the list and stops the progress bar. The
 * needReload and serverData flags decide whether a load is queued and when progress may stop.
 */
package nl.fenrira.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class BaseWindow extends BaseListActivity implements ActivityInterface {

	protected Object data = null;
	public ProgressDialog progress;
	protected FillDataTask loaderTask = null;
	protected ProgressLoader loader = null;
	protected TBBaseAdapter<?> adapter = null;
	protected BottomControl bottomControlBar = null;
	/**
	 * Set when a loader task is queued; onDataAvailable clears it once the server result arrives.
	 */
	protected boolean serverData = false; // Geeft aan dat we met de server zijn
											// verbonden om data op te halen.
	protected boolean needReload = true; // Geeft aan dat het opvragen van data
											// noodzakelijk is (true).
	protected boolean waitForData = true; // Er wachten andere handelingen op
											// toevoegen data.

	protected ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The class named by menuitem.Adapter needs a public constructor taking a Context; any
		// reflection failure is swallowed and leaves adapter null, so no list adapter is set.
		if (menuitem != null && !menuitem.Adapter.equalsIgnoreCase("")) {
			Global.baseContext = this;
			try {
				Class<?> adpt = ResourceManager.getClass(menuitem.Adapter);
				adapter = (TBBaseAdapter<?>) adpt.getConstructor(Context.class)
						.newInstance(this);
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		} else if (menuitem != null) {
			if (this instanceof BaseMenu) {
				adapter = new MenuListAdapter(this);
				// The name is stored so that SectionedAdapter.setStandardAdapter below can receive
				// it.
				menuitem.Adapter = "MenuListAdapter";
			} else if (this instanceof BaseList) {
				adapter = new ListViewAdapter(this);
				menuitem.Adapter = "ListViewAdapter";
			}
		}
		if (adapter != null) {
			// When sectioned, the adapter created above is replaced in the field and on the list
			// by the SectionedAdapter.
			if(menuitem.sectioned) {
				SectionedAdapter sAdapter = new SectionedAdapter(this);
				sAdapter.setStandardAdapter(menuitem.Adapter);
				setListAdapter(sAdapter);
				adapter = sAdapter;
			}
			else {
				setListAdapter(adapter);
			}
		}
		// The content view must contain a bottomControl view; without one, the next line throws a
		// NullPointerException.
		bottomControlBar = (BottomControl) findViewById(R.id.bottomControl);
		bottomControlBar.setVisibility(View.VISIBLE);
		findViewById(R.id.refresh).setVisibility(View.VISIBLE);
	}

	@Override
	public ProgressDialog getProgress() {
		return progress;
	}

	@Override
	public void setData(Object mdata) {
		this.data = mdata;
	}

	@Override
	public Context getView() {
		return this;
	}

	public TBBaseAdapter<?> getAdapter() {
		return adapter;
	}

	@Override
	public void onStart() {
		super.onStart();
		Global.SetSharedValue("berichten", "haal berichten op");
		haalData();
	}

	public void haalData() {
		haalData(menuitem);
	}

	public void haalData(MenuItem menuitem) {
		if (menuitem != null) {
			// A tap-triggered refresh has already started the bar through BottomControl's task, so
			// it is not started a second time here.
			if (!bottomControlBar.IsRefreshing() && needReload)
			{
				bottomControlBar.InProgressStart();
			}
			// Cached data comes first, and an openAction result overrides it.
			if (MediusController.isCached(menuitem.CacheKey)) {
				data = MediusController.get(menuitem.CacheKey);
			}
			if (menuitem.openAction != null) {
				data = Global.InvokeMethod(menuitem, menuitem.openAction);
			}

			// This can run before the loader task is queued; because serverData is still false,
			// onDataAvailable then leaves the bar running until the server result arrives.
			if (data != null)
				onDataAvailable();
			if (menuitem.loaderTask != null && needReload) {
				// Cleared before the task is built, so later haalData calls, such as the one in
				// onStart, do not queue it again until doRefreshAction or onActivityResult sets
				// needReload.
				needReload = false;
				try {
					Class<?> taskClass = ResourceManager
							.getClass(menuitem.loaderTask);

					// Een '$' in de naam wijst op een inner class; die krijgt
					// de buitenklasse als eerste constructorparameter.
					int pos = menuitem.loaderTask.indexOf('$');
					if (pos >= 0) {
						Class<?> outerClass = ResourceManager
								.getClass(menuitem.loaderTask.substring(0, pos));
						// The outer-instance argument is passed as null.
						loaderTask = (FillDataTask) taskClass.getConstructor(
								new Class[] { outerClass, BaseWindow.class })
								.newInstance(new Object[] { null, this });
					} else {
						loaderTask = (FillDataTask) taskClass.getConstructor(
								new Class[] { BaseWindow.class }).newInstance(
								new Object[] { this });
					}
				} catch (IllegalArgumentException e) {
				} catch (SecurityException e) {
				} catch (InstantiationException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				} catch (NoSuchMethodException e) {
					// Only a missing constructor is logged; the other reflection failures pass
					// silently.
					android.util.Log.e(Data.GetAppName(),
							"Class mist constructor for basewindow: "
									+ e.getMessage());
				}
				if (loaderTask != null) {
					MediusQueue.add(this, loaderTask);
					serverData = true;
				}
			}
		}
	}

	@Override
	public void onDataAvailable() {
		// Global.onlineChanged holds the last offline state seen, so the badge and the toast
		// appear only when that state flips.
		if (Global.onlineChanged != MediusCall.IsOffline) {
			logoBadge = (ImageView) findViewById(R.id.logoBadge);
			logoBadge
					.setImageResource(Global.getImageId(
							MediusCall.IsOffline ? "disconnected" : "empty",
							this));
			Global.onlineChanged = MediusCall.IsOffline;
			Toast.makeText(
					this,
					MediusCall.IsOffline ? "De verbinding is verbroken."
							: "De verbinding is hersteld.",
					Toast.LENGTH_LONG).show();
		}
		if (bottomControlBar != null && MediusCall.IsOffline) {
			if (findViewById(android.R.id.empty) != null)
				((TextView) findViewById(android.R.id.empty)).setText("Geen gegevens gevonden.");
			bottomControlBar.InProgressStop();
		}
		// Each message is shown once and then cleared.
		if (!Global.IsNullOrEmpty(MediusCall.error)) {
			Global.showAlert(Global.AppContext, "Error", MediusCall.error, "Ok", false);
			MediusCall.error = null;
		}
		if (!Global.IsNullOrEmpty(MediusCall.foutmelding)) {
			Global.showAlert(Global.AppContext, "Error", MediusCall.foutmelding, "Ok", false);
			MediusCall.foutmelding = null;
		}
		TBBaseAdapter<?> adapt = (TBBaseAdapter<?>) getListAdapter();
		if(adapt != null) {
			adapt.notifyDataSetChanged();
		}
		// Progress stops after a server result, which also clears serverData, or when there is no
		// loader task at all. When data arrives early from cache or openAction while a task is
		// pending, the bar keeps running.
		if (this.serverData) {
			if (adapt == null
					|| adapt.table == null 
					|| (adapt.table != null && adapt.table.size() == 0)) {
				TextView emptyView = (TextView) findViewById(android.R.id.empty);
				if(emptyView != null)
					emptyView.setText("Geen gegevens gevonden.");
			}
			bottomControlBar.InProgressStop();
			this.serverData = false; // Wacht op nieuwe opdracht tot het
										// bijwerken.
		} else if (menuitem.loaderTask == null && !this.serverData) {
			if (adapt == null
					|| adapt.table == null 
					|| (adapt.table != null && adapt.table.size() == 0)) {
				TextView emptyView = (TextView) findViewById(android.R.id.empty);
				if(emptyView != null)
					emptyView.setText("Geen gegevens gevonden.");
			}
			bottomControlBar.InProgressStop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progress != null && progress.isShowing()) {
			progress.cancel();
		}
		if (loader != null) {
			try {
				if (loader.getStatus() == AsyncTask.Status.RUNNING) {
					loader.cancel(true);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resultaatcode 11 sluit dit venster; bij andere codes wordt bepaald of
	 * de gegevens opnieuw opgehaald moeten worden.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 11 closes this screen and has the screen below reload. RESULT_CANCELED and 10 skip
		// the reload; with 10 the adapter is asked to reload itself instead.
		if (resultCode == Global.CLOSE_EXTRA_ACTIVITY) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			// For example, RESULT_OK sets needReload, so the haalData call below queues the loader
			// task again. RESULT_CANCELED leaves it false, and haalData only hands over cached or
			// openAction data.
			needReload = resultCode != Activity.RESULT_CANCELED 
						&& resultCode != Global.CUSTOMRELOAD;
			if (adapter != null) {
				if (resultCode == Global.CUSTOMRELOAD) {
					adapter.setReload(true);
				}
				adapter.notifyDataSetChanged();
			}
			// With the target SDK the manifest gives, the result comes after onStart, so the reload
			// is started here.
			haalData();
		}
	}

}
