/*
 * Compound button view that inflates its own layout and exposes its image, the two overlay images,
 * the label and the count badge. setMenuItem fills the image and label from a menu item, and Clear
 * resets the view to a blank state so it can be reused.
 */
package nl.fenrira.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BaseButton extends RelativeLayout
{
	private Context		context;
	private MenuItem	menuitem;

	private ImageView	buttonImage;
	private ImageView	buttonSlot;
	private ImageView	buttonBetaling;
	private TextView	buttonText;
	private Widget		widget;
	private TextView	widgetText;

	public BaseButton( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflating with this as root attaches the children to this view, so the findViewById
		// calls below find them.
		layoutInflater.inflate( R.layout.basebutton, this );

		this.context = context;
		buttonImage = (ImageView) findViewById( R.id.image1 );
		buttonSlot = (ImageView) findViewById( R.id.image1slot );
		buttonBetaling = (ImageView) findViewById( R.id.image1betaling );
		buttonText = (TextView) findViewById( R.id.nameButton1 );
		widget = (Widget) findViewById( R.id.widgetbadge );
		widgetText = (TextView) findViewById( R.id.txtCount );
	}

	public void setMenuItem( final MenuItem menuitem )
	{
		this.menuitem = menuitem;
		// The menu item must not be null; only the image and label change, while the overlays and
		// badge keep their state.
		buttonImage.setImageResource( Global.getImageId( menuitem.ImageName, context ) );
		buttonText.setText( menuitem.Name );
	}

	public MenuItem getMenuItem()
	{
		return menuitem;
	}

	public ImageView getButtonImage()
	{
		return buttonImage;
	}

	public ImageView getButtonSlot()
	{
		return buttonSlot;
	}

	public ImageView getButtonBetaling()
	{
		return buttonBetaling;
	}

	public TextView getButtonText()
	{
		return buttonText;
	}

	public Widget getWidget()
	{
		return widget;
	}

	public void setWidgetText( String text )
	{
		widgetText.setText( text );
	}

	public void Clear()
	{
		// Clear removes the click listener, shows the "background" image, tags the image -1, and
		// hides both overlays and the badge.
		this.setOnClickListener( null );
		buttonImage.setImageResource( Global.getImageId( "background", context ) );
		getButtonImage().setTag( -1 );
		buttonSlot.setVisibility( View.GONE );
		buttonBetaling.setVisibility( View.GONE );
		buttonText.setText( "" );
		setWidgetText( "" );
		widget.setVisibility( View.GONE );
	}
}
