/*
 * Filterable list adapter backed by a SQLite query. The constructor builds a projection and a
 * WHERE clause that GLOB-matches each lowercased filter column. Each filter run fills every
 * placeholder with the typed prefix. Queries go to the memory database when memorydb is "1" and to
 * the main database otherwise, always ordered by the display column. convertToString turns a
 * chosen row into its display column text.
 */
package nl.fenrira.common;

import android.content.Context;
import android.database.Cursor;
import android.widget.Filterable;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.fenrira.database.database;

public class FilterableCursorAdapter extends SimpleCursorAdapter implements Filterable
{
	private String display;
	private String table;
	private String[] args;
	private String selection;
	private String[] projection=null;
	private boolean bMemoryDB = false;
	
	public FilterableCursorAdapter(Context context,int layout,String[] from,int[] to,String table,String key,String display,String memorydb,String[] filters)
	{
		super(context,layout,null,from,to);
		
		selection = null;
		
		this.display  = display;
		this.table    = table;
		
		if(memorydb != null)this.bMemoryDB = memorydb.equalsIgnoreCase("1");
		
		parseFields(table,key,display,filters,from);
	}
	
	public String getTableName()
	{
		return table;
	}
	
	private void parseFields(String table,String key,String display,String[] filters,String[] extra)
	{
		List<String> columns = new ArrayList<String>();
		boolean hasDisplay = false,hasPK=false;
		
		int idx=-1;
		// One placeholder argument per filter column, each starting as "*", which GLOB matches
		// against any text.
		this.args = new String[filters.length];
		StringBuilder buffer = new StringBuilder();

		//Parse de filters die in combinatie met "selection" als SQl SELECT fungeren
		for(String col : filters)
		{
			hasDisplay |= col.equalsIgnoreCase(display);
			hasPK |= col.equalsIgnoreCase(key);
			
			if(!columns.contains(col))columns.add(col);
			
			args[++idx]="*";
			if(idx > 0)buffer.append(" OR ");
			buffer.append("(LOWER(");
			buffer.append(col);
			// For filters {"naam","code"} the loop yields "(LOWER(naam) GLOB ?) OR (LOWER(code)
			// GLOB ?)" with args {"*","*"}.
			buffer.append(") GLOB ?)");
		}
		selection = buffer.toString();
		
		//Parse eventuele extra kolommen die worden meegenomen
		for(String col : extra)
		{
			hasDisplay |= col.equalsIgnoreCase(display);
			hasPK |= col.equalsIgnoreCase(key);
			
			if(!columns.contains(col))columns.add(col);
		}
		if(!hasDisplay)columns.add(display);
		// The cursor adapter needs a column named _id, so a key with another name is added
		// aliased, for example "id as _id", even if it is already listed plainly; a key that is
		// already "_id" is added only when missing.
		if(!hasPK || !key.equalsIgnoreCase("_id"))
		{
			//Sowieso nodig voor binding met de listitems
			columns.add(!key.equalsIgnoreCase("_id") ? (key + " as _id"):key);
		}
		
		projection = new String[columns.size()];
		columns.toArray(projection);
	}
	
	public Cursor buildCursor(CharSequence constraint,String querySelection,String[] queryArgs)
	{
		if(querySelection == null || querySelection.equals(""))querySelection = this.selection;
		if(queryArgs == null)queryArgs = this.args;
		
		String arg;
		if(constraint == null)
		{
			arg = "*";
		}
		else
		{
			// A constraint of "Ab" becomes "ab*", matching lowercased values that start with "ab";
			// a null constraint matches everything.
			arg = constraint.toString().toLowerCase() + "*"; 
		}
		
		// The prefix is written into the adapter's own args; when a caller passes its own
		// queryArgs, those go to the query as given.
		for(int idx=0;idx < args.length;idx++)
		{
			args[idx] = arg;
		}
		
		return this.bMemoryDB?database.getMemoryDB().query(table,projection ,querySelection,queryArgs,null,null,display):database.getDB().query(table,projection,querySelection,queryArgs,null,null,display);
	}

	@Override
	public CharSequence convertToString(Cursor cursor)
	{
		// Get the label for this row out of the "display name" column
		int columnIndex = cursor.getColumnIndex(display);
		
		// Set the column in the cursor we will use to get the label 
		this.setStringConversionColumn(columnIndex);
		
		return super.convertToString(cursor);
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
		// A FilterQueryProvider set on the adapter takes precedence over the query built here.
		if (getFilterQueryProvider() != null)
		{
			return getFilterQueryProvider().runQuery(constraint);
		}
		
		return buildCursor(constraint,null,null);
		
	}

}
