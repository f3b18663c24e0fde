/*
 * Shows a list of string arrays as rows: index 0 is a title in its own container, 1 a label, 2 a
 * value with clickable web links, and an optional index 3 of "1" adds a loading spinner while the
 * shared "animate" value is true. Row views are inflated once and then reused through convertView.
 */
package nl.fenrira.common;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SchermSchaafAdapter extends TBBaseAdapter<Object>
{
	public ArrayList<String[]> rows = null;

	public SchermSchaafAdapter(Context context, ArrayList<String[]> layout)
	{
		super(context);
		rows = layout;
	}

	@Override 
	public int getCount() 
	{
		// A null list counts as empty.
		return (rows != null ? rows.size() : 0);
	}

	@Override 
	public Object getItem(int position) 
	{
		// Positions past the end give null rather than an exception.
		return (rows != null && rows.size() > position ? rows.get(position) : null);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout layout;
		// A reused view keeps the state of its previous row, so each branch below sets visibility
		// explicitly.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			layout = (LinearLayout) inflater.inflate(R.layout.schermschaafrow, parent, false);
		}
		else
		{
			layout = (LinearLayout) convertView;
		}
		if (rows != null)
		{
			if(!Global.IsNullOrEmpty(rows.get(position)[0]))
			{
				layout.findViewById(R.id.container1).setVisibility(View.VISIBLE);
				((TextView) layout.findViewById(R.id.titel)).setText(rows.get(position)[0]);
			}
			else
			{
				layout.findViewById(R.id.container1).setVisibility(View.GONE);
			}
			TextView tv = (TextView) layout.findViewById(R.id.label);  
			if(!Global.IsNullOrEmpty(rows.get(position)[1]))
			{
				tv.setText(rows.get(position)[1]);
				tv.setVisibility(View.VISIBLE);
			}
			else
			{
				tv.setVisibility(View.GONE);
			}
			tv = (TextView) layout.findViewById(R.id.value);
			ProgressBar pb = (ProgressBar) layout.findViewById(R.id.agendaitemloading);
			// Index 3 is optional and its length is checked first; e.g. {"T","L","V","1"} with
			// animate on shows the spinner and drops the value's indent.
			if(rows.get(position).length > 3 && rows.get(position)[3].equals("1") && Global.DBBool(Global.GetSharedValue("animate")))
			{
				pb.setVisibility(View.VISIBLE);
				tv.setPadding(0, 0, 0, 0);
			}
			else
			{
				pb.setVisibility(View.GONE);
				// Without the spinner the value is indented 25 pixels instead.
				tv.setPadding(25, 0, 0, 0);
			}
			tv.setText((rows.get(position)[2]));
			tv.setVisibility(View.VISIBLE);
			Linkify.addLinks(tv, Linkify.WEB_URLS);
			if(Global.IsNullOrEmpty(rows.get(position)[0]) && Global.IsNullOrEmpty(rows.get(position)[1]) && Global.IsNullOrEmpty(rows.get(position)[2]))
			{
				//allow at least the whitespace to be there.
				tv.setText("");
				tv.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Without rows the title is hidden and label and value are cleared.
			layout.findViewById(R.id.container1).setVisibility(View.GONE);
			((TextView) layout.findViewById(R.id.label)).setText("");
			((TextView) layout.findViewById(R.id.value)).setText("");
		}
		return layout;
	}
}
