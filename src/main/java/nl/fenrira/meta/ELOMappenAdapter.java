/*
 * Shows a list of message folders, one row per DataTable row. The folder id picks the icon: three
 * fixed negative ids map to inbox, deleted items and sent items, and any other id gets a plain
 * folder icon. Each row also shows the description and an unread count that is hidden when it is
 * zero or less. A null table gives an empty list.
 */
package nl.fenrira.meta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.fenrira.common.DataRow;
import nl.fenrira.common.Global;
import nl.fenrira.common.TBBaseAdapter;

public class ELOMappenAdapter extends TBBaseAdapter<Object> {
	
	/**
	 * These fields are overwritten on every getView call and only hold the most recently bound
	 * row.
	 */
	private LinearLayout rowLayout = null;
	private ImageView image = null;
	private TextView text = null;
	private int mapID = 0;
	private DataRow row = null;
	
	/**
	 * Negative ids handled by the switch in getView; any other id falls to its default case.
	 */
	private final int POSTVAK_IN = -101;
	private final int VERWIJDERDE_ITEMS = -102;
	private final int VERZONDEN_ITEMS = -103;

	public ELOMappenAdapter(Context c) {
		super(c);
	}
	

	@Override
    public int getCount() {
        return table != null ? table.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (table != null)
        	return table.get(position);
        else
        	return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
//    	Find the layout holding the row
        if (convertView == null) {
//            Create a new layout when no convertible layout was provided
        	rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.elomaprow, parent, false);
        } else{
//        	Use the provided, convertible layout
        	rowLayout = (LinearLayout) convertView;
        }
        
//        Add a reference to the image
        image = (ImageView)rowLayout.findViewById(R.id.mapImage);
        
//        Get the current row
        row = table.get(position);
        
//        Determine the image to show
        mapID = Global.DBInt(row.get("ideloberichtmap"));
        switch (mapID) {
	    	case POSTVAK_IN:
	    		image.setImageResource(Global.getImageId("inbox", c));
	    		break;
	    	case VERWIJDERDE_ITEMS:
	    		image.setImageResource(Global.getImageId("verwijderdeitems", c));
	    		break;
	    	case VERZONDEN_ITEMS:
	    		image.setImageResource(Global.getImageId("verzondenitems", c));
	    		break;
	    	default:
	    		image.setImageResource(Global.getImageId("folderleeg", c));
	    		break;
        }

//        Show the description
        text = (TextView)rowLayout.findViewById(R.id.mapOmschr);
        text.setText(Global.DBString(row.get("omschr")));
        
//      Show the number of unread messages
        text = (TextView)rowLayout.findViewById(R.id.ongelezenberichten);
        int aantal = Global.DBInt(row.get("aantal"));
        // The text is set even when hidden: 3 shows "(3)", while 0 or a negative count hides the
        // view with GONE so it takes no space.
        text.setText(String.format("(%d)", aantal));
        if (aantal > 0) {
        	text.setVisibility(View.VISIBLE);
        } else {
        	text.setVisibility(View.GONE);
        }
        
        return rowLayout;
    }
}
