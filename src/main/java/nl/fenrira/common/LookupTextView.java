/*
 * Combines a multi-value autocomplete field and a lookup button into one view for picking database
 * records by a display column. Attributes from the layout XML name the table and the key, display
 * and search columns, and a FilterableCursorAdapter built from them drives the suggestions. The
 * text holds display values separated by "; ". getKeys maps them back to primary keys, getIds
 * parses those keys into ints, and setIds goes the other way. The button opens a multi-choice
 * dialog filled from the adapter's cursor, optionally after a first dialog that picks a filter
 * value.
 */
package nl.fenrira.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.fenrira.database.database;

public class LookupTextView extends RelativeLayout {

    private MultiAutoCompleteTextView text;
    private Button lookupButton;

    private String table = null;
    private String primarykey = "id";
    private String displaykey = "id";
    private String memorydb = null;
    private String showExtraDialog = null;
    /**
     * Only the attribute value "1" switches on the filter dialog.
     */
    private boolean bShowExtraDialog = false;
    private String extraDialogOptions = null;
    private String extraDialogTypes = null;
    /**
     * Labels of the filter dialog, paired by index with dialogTypes, whose entry is bound as the
     * filter value.
     */
    private String[] dialogOptions = null;
    private String[] dialogTypes = null;
    /**
     * Column compared with the chosen dialogTypes value.
     */
    private String selectionFilter = null;
    private FilterableCursorAdapter adapter = null;

    private static final char SEPERATOR = ';';
    /**
     * Values in the text are separated by ';' plus a space, and getKeys splits on exactly this
     * pair.
     */
    private static final String SPANNER = SEPERATOR + " ";
    private static final String HINT = "Tap to edit";

    /**
     * Cached choices and check states for the lookup dialog; they are built on first use and
     * reused until a filter is applied.
     */
    private String[] selectList = null;
    private boolean[] selected = null;

    public LookupTextView(Context context, AttributeSet attribs) {
        super(context, attribs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lookuptextview, this);
        // Attributes are read without a namespace, so they must be written unprefixed in the
        // layout XML.
        table = attribs.getAttributeValue(null,"dbtable");
        primarykey = attribs.getAttributeValue(null,"dbkey");
        displaykey = attribs.getAttributeValue(null,"dbdisplay");
        memorydb = attribs.getAttributeValue(null,"dbmemory");
        showExtraDialog = attribs.getAttributeValue(null,"showExtraDialog");
        extraDialogOptions = attribs.getAttributeValue(null,"extraDialogOptions");
        extraDialogTypes = attribs.getAttributeValue(null,"extraDialogTypes");
        selectionFilter = attribs.getAttributeValue(null,"selectionFilter");
        if(showExtraDialog != null){
            bShowExtraDialog = showExtraDialog.equals("1");
        }
        // When the filter dialog is on, extraDialogOptions and extraDialogTypes must both be set,
        // because they are split here.
        if(bShowExtraDialog){
            dialogOptions = extraDialogOptions.split(",");
            dialogTypes = extraDialogTypes.split(",");
        }
        // The dropdown row layout defaults to dropdown_item_white.
        int resId = attribs.getAttributeResourceValue(null, "dropdownitem", R.layout.dropdown_item_white);
        // An empty or missing attribute falls back to "id".
        if (Global.IsNullOrEmpty(primarykey)) {primarykey = "id";}
        if (Global.IsNullOrEmpty(displaykey)) {displaykey = "id";}
        String[] searchfields, projectionfields;
        String search = attribs.getAttributeValue(null, "dbsearch");
        if (!Global.IsNullOrEmpty(search)) {
            searchfields = search.split(",");
        }
        else {
            // Without dbsearch, suggestions are matched on the display column.
            searchfields = new String[] { displaykey };
        }
        String projection = attribs.getAttributeValue(null,"dbprojection");
        if (!Global.IsNullOrEmpty(projection)) {
            projectionfields = projection.split(",");
        }
        else {
            projectionfields = new String[] { displaykey };
        }
        int[] projectioncontrols;
        // One projected field fills only the title; more than one fills the title and the
        // description.
        if (projectionfields.length == 1)
        {
            projectioncontrols = new int[] { R.id.title };
        }
        else
        {
            projectioncontrols = new int[] { R.id.title, R.id.description };
        }
        String hint = attribs.getAttributeValue(null,"hint");
        // A missing hint falls back to "Tap to edit".
        if (hint == null)
        {
            hint = HINT;
        }
        adapter = new FilterableCursorAdapter(context, resId, projectionfields, projectioncontrols, table, primarykey, displaykey, memorydb , searchfields);
        this.text = (MultiAutoCompleteTextView)this.findViewById(R.id.autocomplete);
        // The tokenizer is built on ';', so each value in the text is completed on its own.
        this.text.setTokenizer(new CharacterTokenizer(SEPERATOR));
        this.text.setHint(hint);
        this.text.setAdapter(this.adapter);
        this.lookupButton = (Button)this.findViewById(android.R.id.button1);
        this.lookupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bShowExtraDialog) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Zoeken")
                            .setItems(dialogOptions, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chosen option's type is bound to "selectionFilter = ?",
                                    // and passing a selection makes loadDialog rebuild its list.
                                    loadDialog(String.format("%s = ?", selectionFilter), new String[]{dialogTypes[which]});
                                }
                            });
                    builder.show();
                } else {
                    loadDialog(null,null);
                }
            }

        });
    }
    public void setHint(CharSequence value) {
        this.text.setHint(value);
    }
    /**
     * Replacing the adapter also adopts its table name, which getKeys and setIds query; the key
     * and display columns stay as read from XML.
     */
    public void setAdapter(FilterableCursorAdapter value) {
        this.adapter = value;
        this.table = this.adapter.getTableName();
        this.text.setAdapter(this.adapter);
    }
    /**
     * Returns null for empty text. When the key and display columns are the same, the split
     * display values are returned unchanged. Otherwise each trimmed, non-blank value is looked up,
     * so with dbkey "id" and dbdisplay "naam", "Jansen; Smit; " might become {"12","40"}, with
     * each key kept once.
     */
    public String[] getKeys()
    {
        String raw = this.text.getText().toString();
        String[] keys;
        if (raw.length() < 1) {
            keys = null;
        }
        else {
            keys = raw.split(SPANNER);
            if (this.primarykey.equalsIgnoreCase(this.displaykey) == false)
            {
                SQLiteStatement sqlstmt;
                // dbmemory "1" selects the in-memory database; any other value selects the regular
                // one.
                if(memorydb != null && memorydb.equalsIgnoreCase("1")){
                    sqlstmt = database.getMemoryDB().compileStatement(String.format("SELECT %s FROM %s WHERE %s = ?", this.primarykey, this.table, this.displaykey));
                }else{
                    sqlstmt = database.getDB().compileStatement(String.format("SELECT %s FROM %s WHERE %s = ?", this.primarykey, this.table, this.displaykey));
                }
                List<String> list = new ArrayList<String>();
                for (String key : keys) {
                    key = key.trim();
                    if (key.length() < 1) {
                        continue;
                    }
                    else {
                        sqlstmt.bindString(1, key);
                        try {
                            key = sqlstmt.simpleQueryForString();
                        }
                        catch (SQLiteDoneException sqlex) {
                            // an unknown display value invalidates the whole selection
                            sqlstmt.close();
                            return null;
                        }
                        if (list.contains(key) == false) {
                            list.add(key);
                        }
                    }
                }
                sqlstmt.close();
                keys = new String[list.size()];
                list.toArray(keys);
            }
        }
        return keys;
    }
    /**
     * Keys that are not integers become 0, and a null key array gives null.
     */
    public int[] getIds() {
        String[] keys = this.getKeys();
        int[] ids;
        if (keys == null) {
            ids = null;
        }
        else {
            ids = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                try {
                    ids[i] = Integer.parseInt(keys[i]);
                }
                catch (NumberFormatException NFEx) {
                    ids[i] = 0;
                }
            }
        }
        return ids;
    }
    /**
     * Looks up display values for the ids in the in-memory database, whatever dbmemory says, and
     * writes them as "a; b; " in the order the query returns them; when no row matches, the text
     * is left unchanged.
     */
    public void setIds(ArrayList<Integer> ids) {
        String joinedIds = Global.join(ids);
        String query= String.format("SELECT %s FROM %s WHERE %s IN (%s)", this.displaykey, this.table, this.primarykey, joinedIds);
        DataTable rows= database.OpenQuery(query,database.DefaultColumnTypeMapping,database.getMemoryDB());
        if(null != rows &&rows.size() > 0){
            StringBuilder sb = new StringBuilder();
            for(DataRow row : rows){
                sb.append(Global.DBString(row.get(this.displaykey)).trim() + SPANNER);
            }
            this.text.setText(sb.toString());
        }
    }
    private void loadDialog(String selection, String[] selectionArgs) {
        // The list is built on the first open and whenever a filter is given; a plain open reuses
        // the last list and its check states, even if that list was filtered.
        if (this.selectList == null || (selection != null && selectionArgs != null)) {
            Cursor cursor = this.adapter.buildCursor(null, selection, selectionArgs);
            List<String> list = new ArrayList<String>();
            List<Integer> selects = new ArrayList<Integer>();
            int displayColumn = cursor.getColumnIndex(this.displaykey);
            String current = this.text.getText().toString();
            int index = -1;
            while (cursor.moveToNext()) {
                String value = cursor.getString(displayColumn);
                if (value != null) {
                    // index counts only non-null values, so it stays aligned with list.
                    index++;
                    list.add(value);
                    // An item starts checked when its value followed by "; " already occurs in the
                    // text.
                    if (current.contains(value + SPANNER)) {
                        selects.add(Integer.valueOf(index));
                    }
                }
            }
            cursor.close();
            this.selectList = new String[list.size()];
            list.toArray(this.selectList);
            this.selected = new boolean[list.size()];
            Arrays.fill(this.selected, false);
            for (Integer i : selects) {
                this.selected[i.intValue()] = true;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder
                (new ContextThemeWrapper(this.getContext(), R.style.CustomAlertTextColor));
        builder.setTitle("Zoeken")
                .setMultiChoiceItems(selectList, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Check changes are written straight into selected, so they carry over
                        // when the list is reused.
                        selected[which] = isChecked;
                    }
                })
                .setPositiveButton("Selecteren", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i]) {
                                builder.append(selectList[i] + SPANNER);
                            }
                        }
                        // Checked values are appended to the existing text, each followed by "; ",
                        // instead of replacing it.
                        text.setText(text.getText().toString() + builder.toString());
                    }
                });
        builder.show();
    }
}
