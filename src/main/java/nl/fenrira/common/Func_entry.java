/*
 * Row view made of a status image and a caption, inflated from func_entry. SetImage shows
 * "blauwebol" for true and "rodebol" for false, and SetText sets the caption.
 */
package nl.fenrira.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Func_entry extends RelativeLayout
{
    private ImageView iv;
    private TextView tv;
    private Context context;
	
	public Func_entry(Context context)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.func_entry, this);
		
		this.context = context;
		
		iv = (ImageView)findViewById(R.id.ivbol);
		tv = (TextView)findViewById(R.id.tvitemname);
	}

	/**
	 * This constructor inflates nothing and leaves iv, tv and context null, so SetImage and
	 * SetText need a row built with the one-argument constructor.
	 */
	public Func_entry(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void SetImage(boolean beschikbaar)
	{
		if(beschikbaar)
		{
			iv.setImageResource(Global.getImageId("blauwebol",this.context));
		}
		else
		{
			iv.setImageResource(Global.getImageId("rodebol",this.context));
		}
	}
	
	public void SetText(String name)
	{
		tv.setText(name);
	}
}
