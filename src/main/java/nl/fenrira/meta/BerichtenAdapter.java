package nl.fenrira.meta;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.fenrira.common.DataRow;
import nl.fenrira.common.DataTable;
import nl.fenrira.common.Global;
import nl.fenrira.common.TBBaseAdapter;
import nl.fenrira.database.database;

public class BerichtenAdapter extends TBBaseAdapter<Object> 
{
	private LinearLayout rowLayout = null;
	private TextView textView = null;
	private ImageView imageView = null;
	private SimpleDateFormat formatter = null;
	
	private DataRow row = null;
	// Whether the list was last told of a "load more" row. The shared values change on the
	// service thread while the list still shows the previous table.
	private boolean meerBerichten = false;
	
	public BerichtenAdapter(Context context) 
	{	
		super(context);
	}
	
	/**
	 * One extra "load more" row is counted when nieuweBerichten is set and the current page is
	 * below totalPages. For example, page 2 of 5 with 20 rows gives 21. totalPages is read as a
	 * double and truncated. The values are read when the list is told of a change.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		int page = Global.DBInt(Global.GetSharedValue("berichtenPage"));
		int totalPages = (int)Global.DBDouble(Global.GetSharedValue("totalPages"));
		meerBerichten = Global.DBBool(Global.GetSharedValue("nieuweBerichten")) && page < totalPages;
		super.notifyDataSetChanged();
	}

	/**
	 * A null table gives 0.
	 */
	public int getCount() 
	{
		if (table == null)
			return 0; 
		
		if (meerBerichten)
			return table.size() + 1;

		return table.size();
	}

	/**
	 * Returns null for an empty or null table.
	 */
	public Object getItem(int position) 
	{
		if (table != null && table.size() > 0)
			return table.get(position);
		else
			return null;
	}

	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The "load more" row sits at position table.size(), under the same condition getCount
		// uses to add it.
		if (meerBerichten && position == table.size())
		{
			// The list can hand back either kind of row, so a recycled view is only reused when it
			// contains this layout's own view id; otherwise a new one is inflated.
			if (convertView != null && convertView.findViewById(R.id.more_berichten_label) != null) {
				rowLayout = (LinearLayout) convertView;
			}
			else {
			    rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.meerberichtenrow, parent, false);
			}

	        ProgressBar progress = (ProgressBar) rowLayout.findViewById(R.id.more_berichten_progress);
	        TextView label = (TextView) rowLayout.findViewById(R.id.more_berichten_label);
	        progress.setVisibility(View.INVISIBLE);
	        label.setText("Laad meer berichten...");
			
			((TextView) rowLayout.findViewById(R.id.more_berichten_date)).setText("laad de volgende 20 berichten");
		}
		else 
		{
			if (convertView != null && convertView.findViewById(R.id.berichtstatus) != null) {
				rowLayout = (LinearLayout) convertView;
			}
			else {
				rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.berichtrow, parent, false);
			}
			
		    row = table.get(position);

		    imageView = (ImageView)rowLayout.findViewById(R.id.berichtstatus);
		    
		  // Read messages get the "berichten" icon and a normal typeface; unread ones get the
		  // "bericht" icon and bold text.
		  if (Global.DBBool(row.get("bgelezen")))
		    {
		    	imageView.setImageResource(Global.getImageId("berichten", c));
		    	((TextView) rowLayout.findViewById(R.id.afzender)).setTypeface(Typeface.DEFAULT);
		    	((TextView) rowLayout.findViewById(R.id.onderwerp)).setTypeface(Typeface.DEFAULT);
		    	((TextView) rowLayout.findViewById(R.id.datum)).setTypeface(Typeface.DEFAULT);
		    }
		    else
		    {
		    	imageView.setImageResource(Global.getImageId("bericht", c));
		    	((TextView) rowLayout.findViewById(R.id.afzender)).setTypeface(Typeface.DEFAULT_BOLD);
		    	((TextView) rowLayout.findViewById(R.id.onderwerp)).setTypeface(Typeface.DEFAULT_BOLD);
		    	((TextView) rowLayout.findViewById(R.id.datum)).setTypeface(Typeface.DEFAULT_BOLD);
		    }
		  
		    textView = (TextView) rowLayout.findViewById(R.id.afzender);
		    textView.setText("");
		    
		    // In folder -103 the local recipients of the message are listed, separated by ';',
		    // instead of the sender.
		    if (Global.DBInt(row.get("ideloberichtmap")) == -103) // bij map -103 de ontvangers tonen in plaats van de afzender
		    {
		    	 String ontvangers = "";
		    	 DataTable dt = database.OpenQuery("SELECT omschr FROM eloberichtontvangers WHERE idelobericht = '" +  Global.DBInt(row.get("idelobericht")) + "'");
		    	 if (dt != null && dt.size() > 0)
		    	 {
		    		 for(DataRow ontvanger : dt)
			    	 {
		    			 ontvangers += Global.DBString(ontvanger.get("omschr")) + ";";
			    	 }
		    		 if (ontvangers.length() > 0)
		    			 ontvangers = ontvangers.substring(0, ontvangers.length() - 1);
		    		 
		    		 textView.setText(ontvangers);
		    	 }
		     }
		     else
		     {
		    	 textView.setText(Global.DBString(row.get("afzenderomschr")));
		     }
		    
		    textView = (TextView) rowLayout.findViewById(R.id.onderwerp);
			textView.setText(Global.DBString(row.get("onderwerp")));
			
			textView = (TextView) rowLayout.findViewById(R.id.datum);
			// A missing date, failing cast or failing format leaves the field empty, so a recycled
			// row does not keep the previous message's date.
			try{
				Date date = (Date)row.get("dverzonden");
				textView.setText(Global.FormatDate(date, "dd-MM-yyyy"));
			}catch(Exception e){ textView.setText(""); }
		}

		return rowLayout;
	}
}
