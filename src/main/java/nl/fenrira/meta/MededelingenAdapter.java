package nl.fenrira.meta;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import nl.fenrira.common.DataRow;
import nl.fenrira.common.Global;
import nl.fenrira.common.TBBaseAdapter;

/**
 * Announcement rows with subject, start date and plain-text content.
 */
public class MededelingenAdapter extends TBBaseAdapter<Object> {
	
	/**
	 * Shared across getView calls and holds only the last bound row.
	 */
	private LinearLayout rowLayout;
	
	private TextView onderwerp;
	private TextView datum;
	private TextView omschrijving;
	private DataRow row;

	public MededelingenAdapter(Context c) {
		super(c);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.mededelingrow, parent, false);
        } else{
            rowLayout = (LinearLayout) convertView;
        }
        
        this.onderwerp = (TextView)rowLayout.findViewById(R.id.mededelingOnderwerp);
        this.datum = (TextView)rowLayout.findViewById(R.id.mededelingDatum);
        this.omschrijving = (TextView)rowLayout.findViewById(R.id.mededelingOmschrijving);
        
        this.row = table.get(position);

        // dbegin may arrive as a String or as a Date. An unparseable string shows an empty date.
        if (row.get("dbegin") instanceof String) {
        	Date tmpDate = Global.ConvertStringToDate(Global.DBString(row.get("dbegin")));
        	if (tmpDate != null) {
	    		datum.setText(Global.FormatDate(tmpDate, "dd-MM-yyyy"));
        	} else
        		datum.setText("");
        } else
        	datum.setText(Global.FormatDate((Date)row.get("dbegin"), "dd-MM-yyyy"));
        this.onderwerp.setText(Global.DBString(row.get("onderwerp")));
        
        this.omschrijving.setText(htmlToString(Global.DBString(row.get("inhoud"))));
        
        return rowLayout;
    }

	/**
	 * Content starting with "<html" (case-sensitive) is rendered to text. Everything after the
	 * last "}" is kept, skipping 3 more characters, then trimmed. With no "}" the index is -1, so
	 * only the first three characters are dropped. A text that ends before that gives an empty
	 * string. Other content is returned unchanged.
	 */
	private String htmlToString(String inhoud) {
		
		String s;
		
		if (inhoud.startsWith("<html")) {
			String tekst = Html.fromHtml(inhoud).toString();
			s = tekst.substring(Math.min(tekst.lastIndexOf("}") + 4, tekst.length())).trim();
		} else
			s = inhoud;
		
		return s;
	}
}
