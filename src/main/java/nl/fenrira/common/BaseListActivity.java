/*
 * List-based twin of BaseActivity with the fixed menuview layout and a styled error view. onCreate
 * rebuilds global state after a lost session, resolves the menu item and wires the title-bar
 * buttons. onStart unwinds the GoBackCounter and fills the title bar. Global.isClicked marks
 * navigation inside the app, and is also set by list clicks and returns from child activities, so
 * onPause saves shared values only when the app is left otherwise.
 */
package nl.fenrira.common;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import nl.fenrira.database.database;

public class BaseListActivity extends ListActivity
{
	protected FrameLayout	leftToken;

	protected ImageView		logoBadge, logoButton;
	protected TextView		toptitle, title;
	protected ImageView		icons[]			= new ImageView[ 4 ];

	protected MenuItem		menuitem		= null;

	private String			menuItemName	= "";

	protected boolean		doActivity		= false;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Global.AppContext = BaseListActivity.this;

		// If either the stored flag or the root menu is present, only the flag is reset. Otherwise
		// shared values, device info, paths, profiles, licence and menu structure are reloaded in
		// that order.
		if ( Data.GetNormalExit() || Global.root != null )
		{
			Data.SetNormalExit( false );
		}
		else
		{
			Data.SetNormalExit( true );
			database.Close();
			Global.LoadSharedValues();

			Global.LoadDeviceInfo();
			Global.initializePaths();
			Global.LoadProfiles();

			// The licence is applied only while no crypto object exists and one is stored.
			if ( MediusCall.crypto == null && !Global.IsNullOrEmpty( Data.GetLicentie() ) )
				MediusCall.setLicense( Data.GetLicentie() );

			if ( !Global.IsNullOrEmpty( Data.GetUser() ) )
				Global.LoadMenuStructure();
		}

		if ( menuitem == null )
		{
			int miid = this.getIntent().getIntExtra( "menuitemid", -1 );
			// 0 selects the root; any other value, including the -1 of a missing extra, goes
			// through MenuItem.Find.
			if ( miid == 0 )
				menuitem = Global.root;
			else
				menuitem = MenuItem.Find( miid );
		}

		// The window feature must be requested before setContentView.
		requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		setContentView( R.layout.menuview );
		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.title );

		// The menuview layout must contain this view; it shows a white-on-red failure message.
		TextView emptyview = (TextView) findViewById( R.id.errorview );
		emptyview.setBackgroundColor( Color.rgb( 178, 34, 34 ) );
		emptyview.setTextColor( Color.WHITE );
		emptyview.setText( "De gegevens konden niet worden opgehaald." );

		title = (TextView) findViewById( R.id.title );
		toptitle = (TextView) findViewById( R.id.toptitle );

		leftToken = (FrameLayout) findViewById( R.id.icon );
		leftToken.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Setting isClicked before finishing keeps onPause from clearing exit state.
				Global.isClicked = true;
				finish();
			}
		} );

		logoButton = (ImageView) findViewById( R.id.logobutton );
		logoButton.setImageResource( Global.getImageId( "home", this ) );
		logoButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				Global.isClicked = true;
				// -1 makes each screen below finish in its onStart in turn, unwinding to the
				// start.
				Global.GoBackCounter = -1;
				finish();
			}
		} );

		for ( int i = 0; i < 4; i++ )
			icons[ i ] = (ImageView) leftToken.getChildAt( i );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Any value above -2 other than 0 finishes this screen. E.g. 2: this screen finishes and
		// leaves 1, the next finishes and leaves 0, and the third stays. -1 finishes every screen.
		if ( Global.GoBackCounter > -2 && Global.GoBackCounter != 0 )
		{
			if ( Global.GoBackCounter > 0 )
				Global.GoBackCounter--;

			// Marks the finish as navigation inside the app; the title bar is still filled below.
			Global.isClicked = true;
			finish();
		}

		if ( menuitem != null )
		{
			MenuItem parent = menuitem.Parent();
			if ( parent != null )
			{
				toptitle.setText( parent.getName() );
				toptitle.setVisibility( View.VISIBLE );
			}
			else
				toptitle.setVisibility( View.GONE );

			String[] icon = menuitem.getActiveTitleIcon();
			int idx = -1;
			// Icons map to the four slots by position; empty entries hide their slot.
			for ( String icontitle : icon )
			{
				idx++;
				if ( Global.IsNullOrEmpty( icontitle ) )
					icons[ idx ].setVisibility( View.GONE );
				else
				{
					icons[ idx ].setVisibility( View.VISIBLE );
					icons[ idx ].setImageResource( Global.getImageId( Global.resolveString( icontitle, null, icontitle.startsWith( "@" ) ), this ) );
				}
			}

			// The left token hides when the first icon is empty.
			leftToken.setVisibility( Global.IsNullOrEmpty( icon[ 0 ] ) ? View.GONE : View.VISIBLE );

			findViewById( R.id.logobutton ).setVisibility( View.VISIBLE );

			logoBadge = (ImageView) findViewById( R.id.logoBadge );
			logoBadge.setImageResource( Global.getImageId( MediusCall.IsOffline ? "disconnected" : "empty", this ) );

			if ( findViewById( android.R.id.empty ) != null )
				( (TextView) findViewById( android.R.id.empty ) ).setText( "De gegevens worden geladen..." );

			menuItemName = menuitem.getName();
			// An empty name falls back to the name stored by the previous screen, which is then
			// cleared so it is used once.
			if ( !Global.IsNullOrEmpty( menuItemName ) )
			{
				title.setText( menuItemName );
				Global.SetSharedValue( "menuitemname", menuItemName );
			}
			else
			{
				title.setText( Global.DBString( Global.GetSharedValue( "menuitemname" ) ) );
				Global.SetSharedValue( "menuitemname", "" );
			}
		}
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );
		// A list click counts as navigation inside the app.
		Global.isClicked = true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		Global.isClicked = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// isClicked is reset on every pause, so each navigation must set it again.
		if ( !Global.isClicked )
		{
			Data.ClearExitAndAppFolder();
			Global.SaveSharedValues();
		}
		Global.isClicked = false;
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Only the first back press counts; key repeats are ignored.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
			if ( event.getRepeatCount() == 0 )
				Global.isClicked = true;

		return super.onKeyDown( keyCode, event );
	}
}
