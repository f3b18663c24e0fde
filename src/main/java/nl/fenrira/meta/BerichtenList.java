/*
 * Shows a paged list of messages from the current folder and lets the user open a message, load
 * the next page, switch folder or compose a new one. The folder key and name live in shared
 * values: they are set to the inbox once, on the first create, and read back into the menu item on
 * every start. setData merges incoming data by appending the first table of a new result to the
 * table already held. Child screens report back through result codes. A plain OK drops the data so
 * it reloads, while the two custom codes patch or remove the row at the stored click position.
 */
package nl.fenrira.meta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.fenrira.common.BaseList;
import nl.fenrira.common.Data;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.DataTasks;
import nl.fenrira.common.Global;
import nl.fenrira.common.MaestroRechten;
import nl.fenrira.common.MediusCall;
import nl.fenrira.common.MediusQueue;

public class BerichtenList extends BaseList {

    /**
     * Custom result code from a child screen: the clicked row's read flag is updated in place.
     */
    private static final int GELEZEN_STATUS = 10;
    /**
     * Custom result code from a child screen: the clicked row is removed from the table.
     */
    private static final int VERWIJDEREN = 20;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs only while the shared flag is unset, so the folder is forced to the inbox once and
        // later creates keep whatever folder is stored.
        if (!Data.GetIsExecuted()) {
            // om eens en altijd naar inbox te gaan.
            Data.SetIsExecuted(true);
            menuitem.CurrentKey = -101;
            Global.SetSharedValue("eloberichtmap", menuitem.CurrentKey);
            Global.SetSharedValue("eloberichtmapName", "Postvak IN");
        }

        // Kept for the click listeners, where this refers to the listener object and not to the
        // activity.
        context = this;
        // The compose button is shown only with write permission on messages; otherwise it is
        // hidden.
        if (MaestroRechten.canWrite("metaberichten")) {

            logoButton.setVisibility(View.VISIBLE);
            logoButton.setImageResource(Global.getImageId("add", this));
            logoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline, composing is blocked with an alert instead of opening the editor.
                    if (MediusCall.IsOffline == true) {
                        Global.showAlert(context, "waarschuwing",
                                "Er kunnen geen berichten verstuurd worden zonder internetverbinding.", "Ok", false);
                    } else {
                        Global.isClicked = true;
                        addMessage();
                    }

                }
            });
        } else {
            logoButton.setVisibility(View.GONE);
        }


        bottomControlBar.getRightButton().setImageResource(
                Global.getImageId("folders", this));
        bottomControlBar.getRightButton().setVisibility(View.VISIBLE);
        bottomControlBar.getRightButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the parent menu item's screen for a result. The shared folder
                        // values it may change are read back in onStart.
                        waitForData = false;
                        Global.isClicked = true;
                        startActivityForResult(menuitem.Parent()
                                .getIntent(context), 0);
                    }
                });

    }

    @Override
    public void onStart() {
        waitForData = false;

        // Copied before super.onStart so the base class works with the stored folder; a folder
        // chosen elsewhere takes effect on the next start.
        menuitem.CurrentKey = Global.DBInt(Global
                .GetSharedValue("eloberichtmap"));
        menuitem.Name = Global.DBString(Global
                .GetSharedValue("eloberichtmapName"));
        super.onStart();

    }

    @Override
    public void setData(Object data) {
        // There are two paths. If data is already held and the new value is not a plain Object[]
        // (a DataTable[] counts as allowed), a different DataTable[] has its first table appended
        // to the held one, and identical or other values are ignored. Otherwise the value must be
        // an Object[] whose element 0 is a success flag and whose element 1 is the payload.
        if (this.data != null && (!(data instanceof Object[]) || data instanceof DataTable[])) {

            if (this.data != data) {
                if (this.data instanceof DataTable[]
                        && data instanceof DataTable[]) {
                    // now add data to existing
                    DataTable oldTable = ((DataTable[]) this.data)[0];
                    DataTable newTable = ((DataTable[]) data)[0];
                    oldTable.addAll(newTable);
                    // Rewrapped so this.data stays a one-element DataTable[]; any further tables
                    // in the new array are dropped.
                    this.data = new DataTable[]{oldTable};

                }
            }
        } else {
            // more berichten load! so, check first element for true/false
            if (data != null
                    && Global.DBBool(((Object[]) data)[0])) {
                // Example: {true, tables} stores tables, while {false, ...} leaves the current
                // data as it was.
                this.data = ((Object[]) data)[1];
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Stored so onActivityResult knows which row the child screen acted on.
        Global.SetSharedValue("selectedItemPos", position);
        // The row at position == table size exists only while the adapter counts the "load more"
        // row, one past the last message.
        if (adapter.getCount() > adapter.table.size() && position == adapter.table.size()) {
            // als de laatste item een button is;
            // dan mogen we niet naar een detail pagina maar de volgende pagina ophalen.
            if (v.findViewById(R.id.more_berichten_label) != null) {
                // The more row shows its progress and loading text before the next page is queued.
                ProgressBar progress = (ProgressBar) v.findViewById(R.id.more_berichten_progress);
                TextView textView = (TextView) v.findViewById(R.id.more_berichten_label);
                textView.setText("Meer berichten laden...");
                progress.setVisibility(View.VISIBLE);
                // The page index is kept in shared values and advanced by one per tap.
                int pageIdx = Global.DBInt(Global.GetSharedValue("berichtenPage")) + 1;
                Global.SetSharedValue("berichtenPage", pageIdx);

                DataTasks.GetELOBerichtenStatic task = new DataTasks.GetELOBerichtenStatic(this);
                MediusQueue.add(this, task);
            }

        } else {
            // Ordinary message rows get the base class handling.
            super.onListItemClick(l, v, position, id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Position saved by the last list click; both custom result codes rely on it still
        // pointing at the same row.
        int position = Global.DBInt(Global.GetSharedValue("selectedItemPos"));

        switch (resultCode) {
            case Activity.RESULT_OK:
                // Clearing data before super makes the next setData take its second path, so the
                // next response replaces the list instead of being appended.
                this.data = null;
                super.onActivityResult(requestCode, resultCode, data);
                break;
            // The new read flag is taken from the shared value readValue.
            case GELEZEN_STATUS:
                ((DataTable[]) this.data)[0].get(position).put("bgelezen", Global.DBBool(Global.GetSharedValue("readValue")));
                adapter.notifyDataSetChanged();
                break;
            case VERWIJDEREN:
                ((DataTable[]) this.data)[0].remove(position);
                adapter.notifyDataSetChanged();
                break;
        }

    }


    /**
     * Clears the shared draft fields so the compose screen starts empty, passes the list title and
     * menu id, and opens it for a result; an OK result then reloads the list via onActivityResult.
     */
    private void addMessage() {

        Global.SetSharedValue("bericht.onderwerp", "");
        Global.SetSharedValue("bericht.inhoud", "");
        Global.SetSharedValue("bericht.idorg", 0);
        Global.SetSharedValue("bericht.idontvangerorg", 0);
        Global.SetSharedValue("bericht.historytype", 0);
        Global.SetSharedValue("bericht.toptitle", title.getText());
        Global.SetSharedValue("bericht.afzenders", null);
        Global.SetSharedValue("bericht.ontvangers", null);
        Intent openIntent = new Intent(this, NieuwBericht.class);
        openIntent.putExtra("menuitemid", menuitem.MenuID);
        this.startActivityForResult(openIntent, 0);

    }

}
