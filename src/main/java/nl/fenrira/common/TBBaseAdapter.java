/*
 * A list adapter backed by the DataTable of the hosting BaseWindow or CreateScreen. It reports one
 * item per row and uses row positions as ids. When the window's menu item has a single sort key,
 * CreateIndexes builds a sorted first-letter section index for fast scrolling. getView returns
 * null here, so rows must be rendered elsewhere.
 */
package nl.fenrira.common;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class TBBaseAdapter<T> extends BaseAdapter implements SectionIndexer
{
  static Cursor	cursor     = null;

  public Context	c          = null;
	public DataTable table = null;
	public MenuItem menuitem = null;

	protected String[] sections = null;
	protected HashMap<String, Integer> alphabetHash;
	protected boolean reload = false;
  protected boolean reloaded = false;

	public TBBaseAdapter(Context context)
  {
	  c = context;
	  // BaseWindow is checked before CreateScreen, and the table stays null if neither holds a
	  // DataTable.
	  if ((c instanceof BaseWindow) && (((BaseWindow) c).data instanceof DataTable))
	  	table = (DataTable) ((BaseWindow) c).data;
	  else if ((c instanceof CreateScreen) && (((CreateScreen) c).data instanceof DataTable))
	  	table = (DataTable) ((CreateScreen) c).data;
	  
	  if (c instanceof BaseWindow)
	  	menuitem = ((BaseWindow)c).menuitem;
	  alphabetHash = new HashMap<>();
  }

	public int getCount()
	{
		// A null table counts as zero items.
		return (table != null) ? table.size() : 0;
	}

	public Object getItem(int position)
	{
		return (table != null) ? table.get(position) : null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		return null;
	}

	public int getPositionForSection(int sectionIndex)
	{
		// Requires CreateIndexes to have filled sections, and returns the first row index stored
		// for that letter.
		String letter = sections[sectionIndex];
		return alphabetHash.get(letter);
	}

	public int getSectionForPosition(int position)
	{
		return 0;
	}

	public Object[] getSections()
	{
		return sections;
	}

	public void CreateIndexes()
	{
		// Requires a non-null table, and does nothing unless the sort key is a single field with
		// no comma.
		int recordcount = table.size();
		if ((menuitem != null) && (menuitem.SortKey != null) && (menuitem.SortKey.length() > 0) && (!menuitem.SortKey.contains(",")))
		{
			// Walking backwards lets each put overwrite with a smaller index, so every letter ends
			// up at its first row: rows Anna, Bob, Alex give A to 0 and B to 1.
			for (int i = recordcount - 1; i >= 0; i--)
			{
				String field = Global.DBString(table.get(i).get(menuitem.SortKey));
				if (field.length() > 0)
					alphabetHash.put(field.substring(0, 1), i);
				else
					alphabetHash.put("", i);
			}
	
			Set<String> keys = alphabetHash.keySet();
			Iterator<String> it = keys.iterator();
			ArrayList<String> keyList = new ArrayList<>();
			while (it.hasNext())
			{
				String key = it.next();
				keyList.add(key);
			}
			// Sorting puts the key for empty fields ahead of every letter.
			Collections.sort(keyList);
	
			sections = new String[keyList.size()];
			keyList.toArray(sections);
		}
	}
	
	public DataTable getTable()
	{
		return table;
	}

	public void setReload(boolean value)
	{
		reload = value;
		// Any new reload request clears the reloaded flag.
		reloaded = false;
	}
}
