/*
 * Menu screen that lists the subitems of its menu item. For a sectioned adapter, onCreate groups
 * subitem names into one table per section header. A click finds the chosen subitem and either
 * starts its activity or, when it has a loader task or open action, loads its data in place.
 */
package nl.fenrira.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class BaseMenu extends BaseWindow
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// als er subitems zijn, maak entries
		if ( adapter instanceof SectionedAdapter )
		{
			DataTable table = null;
			String tempSectionHeader = "";
			( (SectionedAdapter) adapter ).clear();
			String[] columns = { "title" };
			// A new section starts when a non-empty header differs from the previous one, ignoring
			// case; other subitems join the current table. E.g. headers A, A, B give section A
			// with two rows and B with one.
			for ( int i = 0; i < menuitem.Subitems.size(); i++ )
			{
				DataRow dRow = new DataRow();
				dRow.put( "title", menuitem.Subitems.get( i ).Name );

				if ( !Global.IsNullOrEmpty( menuitem.Subitems.get( i ).SectionHeader ) && !tempSectionHeader.equalsIgnoreCase( menuitem.Subitems.get( i ).SectionHeader ) )
				{
					tempSectionHeader = menuitem.Subitems.get( i ).SectionHeader;
					// nieuwe section
					table = new DataTable( columns );
					table.TableName = tempSectionHeader;
					table.add( dRow );
					( (SectionedAdapter) adapter ).addSection( table.TableName, table );
				}
				else
					table.add( dRow );
			}
			( (SectionedAdapter) adapter ).CreateHeaderEntries();

			adapter.notifyDataSetChanged();
		}

		// The bottom control bar is not used on menu screens.
		bottomControlBar.setVisibility( View.GONE );
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );

		if ( menuitem.Visible && menuitem.Subitems != null && menuitem.Subitems.size() >= 1 )
		{
			// This screen is stored under "context" before the chosen item runs.
			Global.SetSharedValue( "context", this );

			MenuItem chosen = null;

			if ( menuitem.sectioned )
			{
				// In sectioned lists the position includes headers, so the subitem is found by the
				// label text in the row view. This relies on the row's second child holding that
				// TextView first.
				chosen = menuitem.FindByName( ( (TextView) ( (LinearLayout) ( (LinearLayout) v ).getChildAt( 1 ) ).getChildAt( 0 ) ).getText().toString() );
			}
			else
			{
				// Without sections, the position indexes the visible subitems.
				chosen = menuitem.VisibleItems().get( position );
			}

			Intent intent = null;

			// "Berichten" opens its first subitem instead of itself.
			if ( chosen.Name.equalsIgnoreCase( "Berichten" ) )
				intent = chosen.Subitems.get( 0 ).getIntent( this );
			else
				intent = chosen.getIntent( this );

			if ( intent != null )
				startActivityForResult( intent, 0 );
			else if ( ( chosen.loaderTask != null && chosen.loaderTask.length() > 0 ) || ( chosen.openAction != null && chosen.openAction.length() > 0 ) )
			{
				// Each chosen action asks for its data, as a refresh does.
				needReload = true;
				haalData( chosen );

				// After loading, the menu closes only if the chosen item asks for it.
				if ( chosen.CloseOnSelection() )
					finish();
			}
		}
	}
}
