/*
 * List screen built on BaseWindow. onDataAvailable takes the latest result from the data field and
 * updates the offline badge, shows pending errors once, and loads a table into the adapter,
 * optionally configured by a leading layout table. It then sorts, rebuilds sections and repaints
 * the list. The options menu switches sorting between the surname and first-name keys, and a row
 * click opens the first subitem with the tapped row.
 */
package nl.fenrira.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class BaseList extends BaseWindow
{
	/**
	 * Id of the only option this screen adds.
	 */
	private static final int	SORT	= 0;

	protected ListView			TBListView	= null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// A list view assigned earlier is kept; otherwise the standard android list id is looked
		// up.
		if ( TBListView == null )
			TBListView = (ListView) findViewById( android.R.id.list );

		TBListView.setFastScrollEnabled( true );
		TBListView.setScrollingCacheEnabled( true );
		TBListView.setSmoothScrollbarEnabled( true );
	}

	@Override
	public void onDataAvailable()
	{

		// onlineChanged holds the last offline state seen. E.g. it was false and IsOffline is now
		// true: the badge shows "disconnected", one toast appears and true is stored, so the next
		// call shows no toast.
		if ( Global.onlineChanged != MediusCall.IsOffline )
		{
			logoBadge = (ImageView) findViewById( R.id.logoBadge );
			logoBadge.setImageResource( Global.getImageId( MediusCall.IsOffline ? "disconnected" : "empty", this ) );

			Global.onlineChanged = MediusCall.IsOffline;
			Toast.makeText( this, MediusCall.IsOffline ? "De verbinding is verbroken." : "De verbinding is hersteld.", Toast.LENGTH_LONG ).show();
		}

		// When offline, the empty view shows the no-data text and the progress indicator in the
		// bottom bar stops.
		if ( bottomControlBar != null && MediusCall.IsOffline )
		{
			if ( findViewById( android.R.id.empty ) != null )
				( (TextView) findViewById( android.R.id.empty ) ).setText( "Geen gegevens gevonden." );
			bottomControlBar.InProgressStop();
		}

		// Each error is shown once and cleared so the next callback does not repeat it.
		if ( !Global.IsNullOrEmpty( MediusCall.error ) )
		{
			Global.showAlert( Global.AppContext, "Error", MediusCall.error, "Ok", false );
			MediusCall.error = null;
		}

		if ( !Global.IsNullOrEmpty( MediusCall.foutmelding ) )
		{
			Global.showAlert( Global.AppContext, "Error", MediusCall.foutmelding, "Ok", false );
			MediusCall.foutmelding = null;
		}

		if ( adapter != null && data != null && data instanceof DataTable )
		{
			// enkel de juist data in tabel
			adapter.table = (DataTable) data;
			adapter.CreateIndexes();
		}
		else if ( adapter != null && data != null && data instanceof DataTable[] )
		{
			DataTable[] dt = (DataTable[]) data;
			if ( dt.length > 0 )
			{
				// eerste tabel is layout voor alle andere tabellen
				DataTable tab = dt[ 0 ];
				// For [layout, pupils], row 0 of the layout table sets display fields, and pupils
				// becomes the adapter table. Without a "layout" name, the first table is the data.
				if ( tab.TableName.equalsIgnoreCase( "layout" ) )
				{
					// layout laden uit eerste rij
					loadLayout( tab.get( 0 ) );
					tab = dt[ 1 ];
				}
				adapter.table = tab;
				adapter.CreateIndexes();
			}
		}
		// menuitem and adapter must not be null here. Sorting happens only when a SortKey is set
		// and the sort flag is on. Indexes are rebuilt after sorting so they match the new row order.
		if ( !Global.IsNullOrEmpty( menuitem.SortKey ) && adapter.table != null && menuitem.sort )
		{
			adapter.table.Sort( menuitem.SortKey );
			adapter.CreateIndexes();
		}

		// Sections are rebuilt after any sort so they follow the final row order.
		if ( adapter instanceof SectionedAdapter )
		{
			( (SectionedAdapter) adapter ).createSections();
		}

		// Fast scroll is turned off during the refresh; the flag records whether to turn it back
		// on afterwards.
		boolean fastscroll = false;
		if ( TBListView != null )
		{
			if ( TBListView.isFastScrollEnabled() )
			{
				TBListView.setFastScrollEnabled( false );
				fastscroll = true;
			}
		}

		super.onDataAvailable();
		// force repaint
		TBListView.layout( TBListView.getLeft() - 1, TBListView.getTop(), TBListView.getRight(), TBListView.getBottom() );

		if ( fastscroll )
			TBListView.setFastScrollEnabled( true );
	}

	/**
	 * The option appears only for the four name keys; its title names the order it switches to.
	 * Returning false shows no menu.
	 */
	public boolean onCreateOptionsMenu( Menu menu )
	{
		boolean result = false;
		if ( menuitem != null && menuitem.SortKey != null )
		{
			if ( menuitem.SortKey.equalsIgnoreCase( "achternaam" ) || menuitem.SortKey.equalsIgnoreCase( "achternaamraw" ) )
			{
				menu.add( 0, SORT, 0, "Sorteer op voornaam" );
				result = true;
			}
			else if ( menuitem.SortKey.equalsIgnoreCase( "roepnaam" ) || menuitem.SortKey.equalsIgnoreCase( "roepnaamraw" ) )
			{
				menu.add( 0, SORT, 0, "Sorteer op achternaam" );
				result = true;
			}
		}
		return result;
	}

	public boolean onOptionsItemSelected( android.view.MenuItem item )
	{
		boolean result = true;
		switch ( item.getItemId() )
		{
			case SORT:
				if ( adapter != null && adapter.table != null && menuitem != null && menuitem.SortKey != null && menuitem.SortKey.length() > 0 )
				{
					// Keys switch within pairs, keeping the raw suffix: achternaam with roepnaam,
					// achternaamraw with roepnaamraw. Any other key is left as is but still
					// re-sorted.
					if ( menuitem.SortKey.equalsIgnoreCase( "achternaam" ) )
						menuitem.SortKey = "roepnaam";
					else if ( menuitem.SortKey.equalsIgnoreCase( "roepnaam" ) )
						menuitem.SortKey = "achternaam";
					else if ( menuitem.SortKey.equalsIgnoreCase( "achternaamraw" ) )
						menuitem.SortKey = "roepnaamraw";
					else if ( menuitem.SortKey.equalsIgnoreCase( "roepnaamraw" ) )
						menuitem.SortKey = "achternaamraw";

					// The title now describes the next switch.
					if ( menuitem.SortKey.equalsIgnoreCase( "achternaam" ) || menuitem.SortKey.equalsIgnoreCase( "achternaamraw" ) )
						item.setTitle( "Sorteer op voornaam" );
					else if ( menuitem.SortKey.equalsIgnoreCase( "roepnaam" ) || menuitem.SortKey.equalsIgnoreCase( "roepnaamraw" ) )
						item.setTitle( "Sorteer op achternaam" );

					// Same sort, index and repaint steps as onDataAvailable, without loading new
					// data.
					adapter.table.Sort( menuitem.SortKey );
					adapter.CreateIndexes();

					boolean fastscroll = false;
					if ( TBListView != null )
					{
						if ( TBListView.isFastScrollEnabled() )
						{
							TBListView.setFastScrollEnabled( false );
							fastscroll = true;
						}
					}

					super.onDataAvailable();
					// force repaint
					TBListView.layout( TBListView.getLeft() - 1, TBListView.getTop(), TBListView.getRight(), TBListView.getBottom() );

					if ( fastscroll )
						TBListView.setFastScrollEnabled( true );
				}

				break;
			default:
				// Switch logic ends here for non app defined actions, so call
				// super.
				result = super.onOptionsItemSelected( item );
				break;
		}
		return result;
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );

		// Only the first subitem is opened; its CurrentKey is reset to 0 so a row without a key
		// field leaves 0.
		if ( menuitem != null && menuitem.Visible && menuitem.Subitems != null && menuitem.Subitems.size() >= 1 )
		{
			MenuItem subitem = menuitem.Subitems.get( 0 );
			subitem.CurrentKey = 0;
			Intent intent = subitem.getIntent( this );
			if ( intent != null )
			{
				DataTable table;
				if ( adapter != null && ( table = adapter.getTable() ) != null && table.size() != 0 )
				{
					// The click position is used directly as the row index in the adapter table.
					DataRow row = table.get( position );

					// The key comes from the row column named by the subitem's key field.
					if ( subitem.getSleutelveld() != null )
						subitem.CurrentKey = Global.DBInt( row.get( subitem.getSleutelveld() ) );

					// With Headerkolom 1 and DisplayFields splitting into three parts, the second
					// part is resolved against the row as the subitem name. Otherwise the whole
					// DisplayFields template is used.
					if ( menuitem.Headerkolom != -1 && menuitem.Headerkolom < Global.SplitStringOnValidChar( menuitem.DisplayFields ).length )
						subitem.Name = Global.resolveString( Global.SplitStringOnValidChar( menuitem.DisplayFields )[ menuitem.Headerkolom ], row, true );
					else if ( !Global.IsNullOrEmpty( menuitem.DisplayFields ) )
						subitem.Name = Global.resolveString( menuitem.DisplayFields, row, true );

					intent.putExtra( "datarow", row );
					// Request code 0; onActivityResult marks the return as navigation inside the
					// app.
					startActivityForResult( intent, 0 );
				}
			}
		}
	}

	/**
	 * Copies display fields from the layout row. SortKey takes them only when still null, and the
	 * first subitem gets the row's table name.
	 */
	private void loadLayout( DataRow row )
	{
		if ( menuitem != null && row != null )
		{
			menuitem.DisplayFields = Global.DBString( row.get( "displayFields" ) );

			if ( menuitem.SortKey == null )
				menuitem.SortKey = menuitem.DisplayFields;

			if ( menuitem.Subitems != null && menuitem.Subitems.size() > 0 )
			{
				MenuItem submenu = menuitem.Subitems.get( 0 );
				submenu.TableName = Global.DBString( row.get( "Tablename" ) );
			}
		}
	}
}
