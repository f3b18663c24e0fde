/*
 * Lets the user pick a message folder from the list. A tap stores the row's key field, omschr and
 * parentid as shared values and closes with RESULT_OK.
 */
package nl.fenrira.meta;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import nl.fenrira.common.BaseList;
import nl.fenrira.common.Global;

public class Berichten extends BaseList 
{
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	public void onDataAvailable() 
	{
		super.onDataAvailable();
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Global.isClicked = true;
		// The key column is taken from menuitem's key field and not from a fixed column name.
		Global.SetSharedValue("eloberichtmap",adapter.getTable().get(position).get(menuitem.getSleutelveld()));
		Global.SetSharedValue("eloberichtmapName",adapter.getTable().get(position).get("omschr"));
		Global.SetSharedValue("eloberichtmapparent",adapter.getTable().get(position).get("parentid"));
		setResult(RESULT_OK);	
		finish();
	}
	
}
