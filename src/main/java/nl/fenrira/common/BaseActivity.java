/*
 * Base screen with a custom title bar, built on the menu-item model. onCreate rebuilds global
 * state when neither the stored exit flag nor the in-memory root menu is present. It then picks
 * the menu item, inflates the subclass layout and wires the title-bar buttons. onStart unwinds the
 * GoBackCounter and fills the title bar from the menu item. The shared Global.isClicked flag marks
 * navigation inside the app, so onPause clears exit state and saves shared values only when the
 * screen is left in some other way.
 */
package nl.fenrira.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nl.fenrira.database.database;

public class BaseActivity extends Activity
{
	protected FrameLayout		leftToken;

	protected ImageView			logoBadge, logoButton;
	protected TextView			toptitle, title;
	protected ImageView			icons[]			= new ImageView[4];

	/**
	 * Set by a subclass before super.onCreate to skip the lookup from the "menuitemid" extra.
	 */
	protected MenuItem			menuitem		= null;

	/**
	 * Subclasses must assign a real layout resource before calling super.onCreate, since
	 * setContentView uses it as is.
	 */
	protected int				layoutID		= -1;

	private String				menuItemName	= "";

	protected boolean			doActivity		= false;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Global.AppContext = BaseActivity.this;

		// If either the stored flag or the root menu is present, only the flag is reset. Otherwise
		// the branch reloads shared values, device info, paths, profiles, licence and menu
		// structure in that order.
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

			// The licence is applied only once, while no crypto object exists, and only if one is
			// stored.
			if ( MediusCall.crypto == null && !Global.IsNullOrEmpty( Data.GetLicentie() ) )
				MediusCall.setLicense( Data.GetLicentie() );

			// The menu structure is loaded only when a user is stored.
			if ( !Global.IsNullOrEmpty( Data.GetUser() ) )
				Global.LoadMenuStructure();
		}

		if ( menuitem == null )
		{
			int miid = this.getIntent().getIntExtra( "menuitemid", -1 );
			// A missing extra (-1) leaves menuitem null; 0 selects the root; any other id is
			// looked up with MenuItem.Find.
			if ( miid > -1 )
			{
				if ( miid == 0 )
					menuitem = Global.root;
				else
					menuitem = MenuItem.Find( miid );
			}
		}

		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		setContentView( layoutID );
		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.title );

		title = (TextView) findViewById( R.id.title );
		toptitle = (TextView) findViewById( R.id.toptitle );

		leftToken = (FrameLayout) findViewById( R.id.icon );
		leftToken.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Setting isClicked first keeps onPause from treating this finish as leaving the
				// app.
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
				// -1 makes every BaseActivity below this one finish in its own onStart, unwinding
				// to the start.
				Global.GoBackCounter = -1;
				finish();
			}
		} );

		// Assumes the icon container has at least four children, one per title icon slot.
		for ( int i = 0; i < 4; i++ )
			icons[ i ] = (ImageView) leftToken.getChildAt( i );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Values of -2 or lower, and 0, do nothing. A positive counter is only decremented here,
		// e.g. 2 becomes 1 and the screen stays. -1 finishes the screen.
		if ( Global.GoBackCounter > -2 && Global.GoBackCounter != 0 )
		{
			if ( Global.GoBackCounter > 0 )
				Global.GoBackCounter--;
			else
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
			// Icons map to slots by position; an empty entry hides its slot.
			for ( String icontitle : icon )
			{
				idx++;
				if ( Global.IsNullOrEmpty( icontitle ) )
					icons[ idx ].setVisibility( View.GONE );
				else
				{
					icons[ idx ].setVisibility( View.VISIBLE );
					// Entries starting with "@" are resolved with the flag set before the image
					// lookup.
					icons[ idx ].setImageResource( Global.getImageId( Global.resolveString( icontitle, null, icontitle.startsWith( "@" ) ), this ) );
				}
			}

			// The whole left token hides when the first icon is empty.
			leftToken.setVisibility( Global.IsNullOrEmpty( icon[ 0 ] ) ? View.GONE : View.VISIBLE );

			findViewById( R.id.logobutton ).setVisibility( View.VISIBLE );

			logoBadge = (ImageView) findViewById( R.id.logoBadge );
			logoBadge.setImageResource( Global.getImageId( MediusCall.IsOffline ? "disconnected" : "empty", this ) );

			if ( findViewById( android.R.id.empty ) != null )
				( (TextView) findViewById( android.R.id.empty ) ).setText( "De gegevens worden geladen..." );

			menuItemName = menuitem.getName();
			// When the item has no name, the name stored by the previous screen is shown and then
			// cleared, so it is used once.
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

	/**
	 * Hook for subclasses, called when new data has arrived; empty here.
	 */
	public void onDataAvailable()
	{}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Returning from a child activity counts as navigation inside the app.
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
		// Only the first back press is counted; key repeats are ignored.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
			if ( event.getRepeatCount() == 0 )
				Global.isClicked = true;

		return super.onKeyDown( keyCode, event );
	}

	/**
	 * Hook for subclasses to receive data; empty here.
	 */
	public void setData( Object data )
	{}

}
