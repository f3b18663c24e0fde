/*
 * Renders each row of the inherited table as one list item with a left text and an optional
 * right-aligned text, both filled from HTML templates. buildDisplay turns menuitem.DisplayFields
 * into those templates. splitStringOnBrackets cuts the field list into bracketed groups and plain
 * runs, and createResolvableFormat turns each piece into a template that puts sort-key fields in
 * bold brackets. getView fills each template for the row through Global.resolveString and shows
 * the result with Html.fromHtml. The templates are built in the constructor and again before every
 * notifyDataSetChanged, so they follow changes to menuitem.
 */
package nl.fenrira.common;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends TBBaseAdapter<Object>{
    /**
     * Template for the left text of each row; while it is empty, getView leaves that TextView as
     * inflated.
     */
    String displayFormat = "";
    /**
     * Template for the right-aligned text; it only gets content when the menu item asks for right
     * alignment of its last column.
     */
    String displayFormatRight = "";

    public ListViewAdapter(Context context) {
        super(context);
        buildDisplay();
    }

    @Override
    public int getCount(){
        return null == table ? 0 : table.size();
    }

    @Override
    public Object getItem(int position) {
        return null == table ? null:table.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, or -1 when no table is set.
        return null == table ? -1:position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rowView;
        try{
            // A recycled convertView is reused, and only a null one causes a new inflation.
            rowView = (RelativeLayout) convertView;
            if(rowView == null){
                rowView = (RelativeLayout) LayoutInflater.from(c).inflate(R.layout.listviewitem,parent,false);
            }
            if(!Global.IsNullOrEmpty(displayFormat)){
                TextView content = (TextView)rowView.findViewById(R.id.content);
                content.setText(Html.fromHtml(Global.resolveString(displayFormat,table.get(position))));
            }
            if(!Global.IsNullOrEmpty(displayFormatRight)){
                TextView content_right = (TextView)rowView.findViewById(R.id.content_right);
                content_right.setText(Html.fromHtml(Global.resolveString(displayFormatRight,table.get(position))));
            }
        }catch (Exception e){
            rowView = null;
        }
        return rowView;
    }

    /**
     * Builds a template from a comma-separated field list: consecutive fields that match a sort
     * key are grouped as <b>[a,b]</b>, and other runs as [c,d]. With SortKey "naam", "[naam,klas]"
     * gives "<b>[naam]</b> [klas] " and "naam,klas" gives "<b>[naam]</b> klas". A plain run is
     * left bare only when it comes last and the input had no brackets. Null or empty input gives
     * an empty string.
     */
    String createResolvableFormat(String displayfields){
        boolean bKeyFields = false;
        StringBuilder formatstring = new StringBuilder("");
        boolean bField = false;
        String[] fields;
        String[] keys;
        List<String> format;
        if(Global.IsNullOrEmpty(displayfields)){
            return formatstring.toString();
        }
        // Brackets anywhere in the input are stripped; bField only records that they were there,
        // which decides how a final plain run is wrapped.
        if(displayfields.contains("[") && displayfields.contains("]")){
            displayfields = displayfields.replace("[","").replace("]","");
            bField = true;
        }
        fields = displayfields.split(",");
        // buildDisplay only calls this after checking that menuitem is non-null.
        keys = menuitem.SortKey.split(",");
        format = new ArrayList<String>();
        for(String f : fields){
            boolean bIsKey = false;

            for(String k : keys){
                // OR-accumulates, so a field counts as a key if it equals any sort key, ignoring
                // case.
                bIsKey |= f.equalsIgnoreCase(k);
            }
            if(bIsKey){
                // Switching from plain to key fields flushes the pending plain run in brackets.
                if(!bKeyFields && !format.isEmpty()){
                    formatstring.append("["+ Global.join(format,",")+"] ");
                    format.clear();
                }
                bKeyFields = true;
                format.add(f);
            }
            else{
                // Switching from key to plain fields flushes the pending key run in bold brackets.
                if(bKeyFields && !format.isEmpty()){
                    formatstring.append("<b>"+"["+Global.join(format,",")+"]</b> ");
                    format.clear();
                }
                bKeyFields = false;
                format.add(f);
            }
        }
        // Flushes whatever run is still pending at the end of the list.
        if(!format.isEmpty()){
            if(bKeyFields){
                formatstring.append("<b>"+"["+Global.join(format,",")+"]</b> ");
            }
            else{
                if(!bField){
                    formatstring.append(Global.join(format,","));
                }
                else{
                    formatstring.append("["+Global.join(format,",")+"] ");
                }
            }
        }
        return formatstring.toString();
    }

    void buildDisplay(){
        String[] left,right;
        String fields = "";
        String fields_right = null;

        // Without a menu item or display fields the method returns early and keeps the current
        // templates, which are empty right after construction.
        if(null == menuitem || menuitem != null && Global.IsNullOrEmpty(menuitem.DisplayFields))
            return;
        left = Global.SplitStringOnValidChar(menuitem.DisplayFields);
        // With right alignment, the last element of the split list becomes the right column and
        // the loop below leaves it out of the left list.
        if(menuitem.LastColumnRightAlignment) fields_right = left[left.length - 1];
        for(int i = 0; i < (fields_right == null ? left.length : left.length - 1);i++){
            fields += left[i]+",";
        }
        // Drops the trailing comma that the loop adds.
        if(fields.length() > 0) fields = fields.substring(0,fields.length() - 1);

        displayFormat = "";
        left = splitStringOnBrackets(fields);
        if(left != null){
            for(int i = 0; i < left.length;i++){
                // Each piece is trimmed and followed by one space, so the finished template ends
                // with a space.
                displayFormat += createResolvableFormat(left[i]).trim()+" ";
            }
        }
        displayFormatRight = "";
        // fields_right is still null without right alignment, so right is null and the right
        // template stays empty.
        right = splitStringOnBrackets(fields_right);
        if(right != null){
            for(int i = 0; i < right.length;i++){
                displayFormatRight += createResolvableFormat(right[i]).trim()+" ";
            }
        }
        // Closes up spaces around slashes, in the right-hand text only.
        displayFormatRight = displayFormatRight.replace(" / ", "/");
    }

    /**
     * Splits text into plain runs and bracketed groups, keeping their order: "a[b]c" gives "a",
     * "[b]", "c". Null or empty input gives null, and input lacking either '[' or ']' comes back
     * as a single element. arr is a stack of open-bracket positions.
     */
    private String[] splitStringOnBrackets(String string){
        String[] rvalue;

        if(Global.IsNullOrEmpty(string)){
        	rvalue = null;
        }
        else if(string.contains("[") && string.contains("]")){
        	ArrayList<String> arrString = new ArrayList<String>();
        	boolean bFoundBracket = false;
        	int start = -1;
        	ArrayList<Integer> arr = new ArrayList<Integer>();
        	
        	for (int i = 0; i < string.length(); i++)
        		switch (string.charAt(i))
        		{
        			case '[':
        				// Text gathered before this bracket is emitted as a plain run, but only
        				// when no group is open.
        				if (!bFoundBracket && start > -1)
        				{
        					arrString.add(string.substring(start, i));
        					start = -1;
        				}

        				bFoundBracket = true;
        				arr.add(i);
        				break;
        			case ']':
        				arrString.add(string.substring(arr.get(arr.size() - 1), i + 1));
        				arr.remove(arr.size() - 1);
        				if (arr.size() == 0)
        				{
        					bFoundBracket = false;
        				}
        				else
        				{
        					// After an inner group closes, the enclosing group's start moves to
        					// just past it, so "[a[b]c]" yields "[b]" and then "c]".
        					arr.set(arr.size() - 1, i + 1);
        				}
        				break;
        			default:
        				if (!bFoundBracket && start == -1)
        				{
        					start = i;
        				}
        				break;
        		}
        	// Emits plain text that follows the last group.
        	if (start != -1) arrString.add(string.substring(start, string.length()));
        	
        	String[] arrStrings = new String[arrString.size()];
        	arrString.toArray(arrStrings);
        	rvalue = arrStrings;
        }else{
        	rvalue = new String[] {string};
        }
        return rvalue;
    }

    @Override
    public void notifyDataSetChanged() {
        // The templates are rebuilt before the base class refreshes its views, so getView uses the
        // current menu item settings.
        buildDisplay();
        super.notifyDataSetChanged();
    }
}
