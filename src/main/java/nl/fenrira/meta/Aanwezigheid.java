/*
 * Lists attendance entries grouped into one section per day, taking days and rows from the shared
 * AanwezigheidController singleton. onCreate may reuse the controller's cached data when the app
 * is offline, then finds the list view once and turns on fast scrolling. Each time data arrives,
 * onDataAvailable updates the connection badge and reports errors. It then rebuilds the adapter's
 * sections, refreshes the list, and sets the empty-list text to either "no data found" or
 * "loading", depending on whether a server answer came in.
 */
package nl.fenrira.meta;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import nl.fenrira.common.AanwezigheidController;
import nl.fenrira.common.BaseList;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Global;
import nl.fenrira.common.MediusCall;
import nl.fenrira.common.SectionedAdapter;

public class Aanwezigheid extends BaseList {
    private ListView TBListView = null;
    private AanwezigheidController controller;

    public Aanwezigheid() {
        controller = AanwezigheidController.getSingleton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Offline with data already in the controller, the cached data is used as is and waiting
        // for data is switched off; both are set ahead of super.onCreate.
        if (MediusCall.IsOffline && controller.getData() != null){
            waitForData = false;
            data = controller.getData();
        }

        super.onCreate(savedInstanceState);

        Global.LoadAbsentieCodeDictionary();

        // The list view is looked up only while the field is still null, so later runs keep the
        // same reference.
        if (TBListView == null) {
            TBListView = (ListView) findViewById(android.R.id.list);
        }
        TBListView.setFastScrollEnabled(true);
        TBListView.setScrollingCacheEnabled(true);
        TBListView.setSmoothScrollbarEnabled(true);
    }

    @Override
    public void onDataAvailable() {
        // Global.onlineChanged holds the last offline state shown, so the badge and toast change
        // only when the state flips: stored false and now offline gives the "disconnected" image,
        // a "connection lost" toast and true stored, and the next call shows nothing.
        if (Global.onlineChanged != MediusCall.IsOffline) {
            logoBadge = (ImageView) findViewById(R.id.logoBadge);
            logoBadge.setImageResource(Global.getImageId(MediusCall.IsOffline ? "disconnected" : "empty", this));
            Global.onlineChanged = MediusCall.IsOffline;
            Toast.makeText(this, MediusCall.IsOffline ? "De verbinding is verbroken." : "De verbinding is hersteld.", Toast.LENGTH_LONG).show();
        }
        // Offline, no server answer will come, so the empty view says "no data found" and the
        // progress indicator is stopped.
        if (bottomControlBar != null && MediusCall.IsOffline) {
            if (findViewById(android.R.id.empty) != null) {
                ((TextView) findViewById(android.R.id.empty)).setText("Geen gegevens gevonden.");
            }
            bottomControlBar.InProgressStop();
        }
        // Each message is shown once and then cleared so the next call does not repeat it;
        // foutmelding is shown on the application context rather than this activity.
        if (!Global.IsNullOrEmpty(MediusCall.error)) {
            Global.showAlert(this, "Error", MediusCall.error, "Ok", false);
            MediusCall.error = null;
        }
        if (!Global.IsNullOrEmpty(MediusCall.foutmelding)) {
            Global.showAlert(Global.AppContext, "Error", MediusCall.foutmelding, "Ok", false);
            MediusCall.foutmelding = null;
        }

        // Only a SectionedAdapter is rebuilt: it is cleared, given one section per day in the
        // order of getDays, and then its header entries are created from those sections.
        if (adapter != null) {
            if (adapter instanceof SectionedAdapter) {
                ((SectionedAdapter) adapter).clear();
                String day;
                for (int i = 0; i < controller.getDays().size(); i++) {
                    day = controller.getDays().get(i);
                    ((SectionedAdapter) adapter).addSection(day, controller.getSections().get(day));
                }
                ((SectionedAdapter) adapter).CreateHeaderEntries();
            }
        }

        // Fast scroll is switched off during the refresh and layout pass and turned back on
        // afterwards, but only if it had been on.
        boolean restoreFastscroll = false;
        if (TBListView != null && TBListView.isFastScrollEnabled()) {
            TBListView.setFastScrollEnabled(false);
            restoreFastscroll = true;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Calls layout with the left edge moved by one pixel, forcing the list to lay out again
        // after the data change.
        TBListView.layout(TBListView.getLeft() - 1, TBListView.getTop(), TBListView.getRight(), TBListView.getBottom());

        if (restoreFastscroll) {
            TBListView.setFastScrollEnabled(true);
        }

        // After a server answer the list counts as empty when there is no adapter, no table or
        // zero rows; the empty text then says "no data found", progress stops and the flag resets.
        // Without a server answer an empty list says the data is loading.
        if (serverData) {
            if (((adapter == null) || (adapter != null && adapter.table == null) || (adapter != null && adapter.table != null && adapter.table.size() == 0)) && (findViewById(android.R.id.empty) != null)) {
                ((TextView) findViewById(android.R.id.empty)).setText("Geen gegevens gevonden.");
            }
            bottomControlBar.InProgressStop();
            serverData = false;
        }
        else
            if (!serverData && (((adapter == null) || (adapter != null && adapter.table == null) || (adapter != null && adapter.table != null && adapter.table.size() == 0)) && (findViewById(android.R.id.empty) != null))) {
                ((TextView) findViewById(android.R.id.empty)).setText("De gegevens worden geladen...");
            }
    }
}
