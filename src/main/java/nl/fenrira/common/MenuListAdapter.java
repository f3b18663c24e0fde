package nl.fenrira.common;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 
 * Adapter voor menulijsten met het stramien menurow. **/

public class MenuListAdapter extends TBBaseAdapter<Object> {

	/**
	 * These fields are overwritten on every getView call and hold only the row being built.
	 */
	private LinearLayout rowLayout = null;
	private ImageView imageView;
	private TextView tv;
	private MenuItem subitem;

	public MenuListAdapter(Context c) {
		super(c);
	}

	public MenuListAdapter(Context c, MenuItem menuitem) {
		super(c);
		this.menuitem = menuitem;
	}

	@Override
	public int getCount() {
		// The row count comes from table when it is set, otherwise from the visible subitems,
		// otherwise 0.
		return (table != null ? table.size() : menuitem != null && menuitem.Subitems != null && menuitem.Subitems.size() != 0 ? menuitem.VisibleItemsCount() : 0);	
	}

	@Override
	public Object getItem(int position) {
		// Position counts visible subitems only, matching getCount when there is no table.
		return (menuitem == null ? null : menuitem.VisibleItems().get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// regelt het tonen van de rijen in het menu
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// row
		if (convertView == null) {
			rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.menurow, parent, false);		// creeer een row view
		} else {
			rowLayout = (LinearLayout) convertView;		// maak gebruik van de aanwezige row's; we recyclen de oude rows.
		}

		// selecteer de correcte subitem (voor tabel: de titel, voor menu: naam)
		if (menuitem.sectioned) subitem = menuitem.FindByName(Global.DBString(this.table.get(position).get("title")));
		else subitem = menuitem.VisibleItems().get(position);

		imageView = (ImageView) rowLayout.findViewById(R.id.image);
		
		// toon het plaatje alleen als het item dat aangeeft
		if (subitem.showImage) {
			imageView.setVisibility(View.VISIBLE);
			// Empty ImageName uses the lowercased item name. "@key" uses the image named by shared
			// value "key". Otherwise ImageName is used, lowercased.
			if (subitem.ImageName.length() == 0) {		// het is een standaard plaatje voor dit item
				imageView.setImageResource(Global.getImageId(subitem.Name.toLowerCase(), c));
			} else if (subitem.ImageName.startsWith("@")) {		// de naam van het plaatje is een gedeelde waarde
				this.imageView.setImageResource(Global.getImageId(Global.DBString(Global.GetSharedValue(subitem.ImageName.substring(1))), c));
			} else {		// het plaatje is opgegeven
				this.imageView.setImageResource(Global.getImageId(subitem.ImageName.toLowerCase(), c));
			}
		} else imageView.setVisibility(View.GONE);
		
		// vul de inhoud
		this.tv = (TextView) rowLayout.findViewById(R.id.name);
		
		if (c instanceof WeekList) this.tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		// Rows without an image get 5 px left padding on the name; a recycled row loses it again.
		this.tv.setPadding(subitem.showImage ? 0 : 5, 0, 0, 0);
		
		if (subitem.Name.startsWith("@")) this.tv.setText(Global.DBString(Global.GetSharedValue(subitem.Name.substring(1))));		// de naam is een gedeelde waarde
		else this.tv.setText(Html.fromHtml(subitem.Name));		// de naam is hard ingecodeerd
		
		this.tv = (TextView) rowLayout.findViewById(R.id.description);
		this.tv.setPadding(subitem.showImage ? 0 : 5, 0, 0, 0);
		
		if (subitem.Description.startsWith("@")) this.tv.setText(Global.DBString(Global.GetSharedValue(subitem.Description.substring(1))));
		else this.tv.setText(subitem.Description);

		// kijk of de row weergegeven moet worden nadat we alles gevuld hebben
		if (subitem.Visible) rowLayout.setVisibility(View.VISIBLE);
		else rowLayout.setVisibility(View.GONE);

		return rowLayout;
	}

}
