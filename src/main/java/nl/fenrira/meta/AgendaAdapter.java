/*
 * Builds each row of the agenda list from a DataRow in table: a background color by item type,
 * lesson-hour images, the description, time and room, and up to three status icons. Rows with a
 * negative idtype get a collapse arrow and no time, and are never indented. Other rows are
 * indented when the AgendaController's groeplessen holds their start hour. Views are recycled, so
 * most views are set to both their shown and their hidden state. The per-row fields are scratch
 * state that each getView call overwrites.
 */
package nl.fenrira.meta;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import nl.fenrira.common.AgendaController;
import nl.fenrira.common.DataRow;
import nl.fenrira.common.Global;
import nl.fenrira.common.TBBaseAdapter;

public class AgendaAdapter extends TBBaseAdapter<Object> {
	
	public AgendaAdapter(Context c) {
		super(c);
	}
	
	/**
	 * Scratch fields used by getView for the row being drawn; they carry nothing from one call to
	 * the next.
	 */
	private LinearLayout rowLayout;
	
	private DataRow row;
	private int idType;

	private ImageView imageView;
	private String imageName;
	private TextView tv;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it is, so every value below must be set again, including
		// values that go back to their default.
		if (convertView == null) {
			rowLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.agendarow, parent, false);
		} else {
			rowLayout = (LinearLayout) convertView;
		}

		row = table.get(position);
		idType = Global.DBInt(row.get("idtype"));
		// Achtergrondkleur per type agenda-item
		switch (idType)
		{
			case 3:
			case 6:
				rowLayout.setBackgroundColor(Color.rgb(252, 150, 132));
				break;
			case 1:
				rowLayout.setBackgroundColor(Color.rgb(252, 230, 116));
				break;
			case 16:
				rowLayout.setBackgroundColor(Color.rgb(254, 213, 71));
				break;
			case 101:
			case 103:
				rowLayout.setBackgroundColor(Color.rgb(206, 246, 197));
				break;
			default:
				rowLayout.setBackgroundColor(Color.WHITE);
				break;
		}

		imageView = (ImageView) rowLayout.findViewById(R.id.lesuurvan);
		// Hour numbers below 1 mean no lesson hour, so the image is hidden; otherwise the image
		// name is "uur" plus the number, e.g. hour 3 gives uur3.
		if (Global.DBInt(row.get("lesuurvan")) < 1) {
			imageView.setVisibility(View.GONE);
		} else {
			imageName = String.format("uur%s", Global.DBString(row.get("lesuurvan")));
			imageView.setImageResource(Global.getImageId(imageName, c));
			imageView.setVisibility(View.VISIBLE);
		}

		imageView = (ImageView) rowLayout.findViewById(R.id.lesuurtm);
		// The end hour shows only when it differs from the start: hours 3 to 4 show uur3 and uur4,
		// hours 3 to 3 show only uur3.
		if ((Global.DBInt(row.get("lesuurtm")) < 1) || (Global.DBInt(row.get("lesuurvan")) == Global.DBInt(row.get("lesuurtm")))) {
			imageView.setVisibility(View.GONE);
		} else {
			imageName = String.format("uur%s", Global.DBString(row.get("lesuurtm")));
			imageView.setImageResource(Global.getImageId(imageName, c));
			imageView.setVisibility(View.VISIBLE);
		}

		tv = (TextView) rowLayout.findViewById(R.id.omschrijving);
		tv.setText(Global.DBString(row.get("omschrijving")));

		// Items cancelled by hand or automatically are struck through and grey; the else branch
		// clears the flag because a recycled view may still carry it.
		if (row.containsKey("idagendastatus") && ((Global.DBInt(row.get("idagendastatus")) == Global.AgendaStatus.Vervallen.getValue()) || (Global.DBInt(row.get("idagendastatus")) == Global.AgendaStatus.Automatisch_vervallen.getValue()))) {
			tv.setPaintFlags(tv.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
			tv.setTextColor(Color.GRAY);
		} else {
			tv.setPaintFlags(tv.getPaintFlags() & (~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG));
			tv.setTextColor(Color.BLACK);
		}
		
		ImageView collapsedState = (ImageView) rowLayout.findViewById(R.id.collapsedState);
		// Negative types get no extra image but an arrow for their state: up for -2, down for the
		// other negative types.
		if (idType < 0) {
			rowLayout.findViewById(R.id.extraImage).setVisibility(View.GONE);
			collapsedState.setVisibility(View.VISIBLE);
			collapsedState.setImageDrawable(rowLayout.getResources().getDrawable((idType == -2) ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float));
		} else {
			imageView = (ImageView) rowLayout.findViewById(R.id.extraImage);
			// Type 16 shows a pin, and a check mark when bafgerond is set.
			if (idType == 16) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(Global.getImageId("punaise", c));

				collapsedState.setVisibility(Global.DBBool(row.get("bafgerond")) ? View.VISIBLE : View.GONE);
				collapsedState.setImageResource(Global.getImageId("afgevinkt", c));
			} else {
				imageView.setVisibility(View.GONE);
				collapsedState.setVisibility(View.GONE);
			}
		}

		// 25 dp converted to pixels, e.g. 50 px on a screen with density 2.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, c.getResources().getDisplayMetrics());
		// A row is indented only when groeplessen holds its start hour, the hour is not 0 and the
		// row is not of type -1 or -2.
		if ((AgendaController.getSingleton().groeplessen != null) && AgendaController.getSingleton().groeplessen.containsKey(Global.DBInt(row.get("lesuurvan"))) && (Global.DBInt(row.get("lesuurvan")) != 0) && (Global.DBInt(row.get("idType")) != -1) && (Global.DBInt(row.get("idType")) != -2)) {
			rowLayout.setPadding((int)px, 0, 0, 0);
		} else {
			rowLayout.setPadding(0, 0, 0, 0);
		}
		
		tv = (TextView) rowLayout.findViewById(R.id.lestijd);
		if (row.containsKey("idagendastatus") 
				&& ((Global.DBInt(row.get("idagendastatus")) == Global.AgendaStatus.Vervallen.getValue()) 
				|| (Global.DBInt(row.get("idagendastatus")) == Global.AgendaStatus.Automatisch_vervallen.getValue()))) {
			tv.setPaintFlags(tv.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
			tv.setTextColor(Color.GRAY);
		} else {
			tv.setPaintFlags(tv.getPaintFlags() & (~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG));
			tv.setTextColor(Color.BLACK);
		}

		if (idType < 0) {
			tv.setText("");
		} else {
			String tijd;
			// A start and a finish both at 00:00 count as an all-day item.
			if(Global.FormatDate((Date) row.get("dStart"), "HH:mm").equals("00:00") 
					&& Global.FormatDate((Date) row.get("dFinish"), "HH:mm").equals("00:00"))
			{
				tijd = "Gehele dag";
			}
			else
			{
				tijd = Global.FormatDate((Date) row.get("dStart"), "HH:mm") + " - " + Global.FormatDate((Date) row.get("dFinish"), "HH:mm");
			}
			
			// Type 103 shows its "locatie" field and all other types their "lokaal"; the part in
			// brackets is left out when it is empty.
			tv.setText(tijd
					+ 
					(idType == 103
							? (!Global.IsNullOrEmpty(Global.DBString(row.get("locatie"))) ? " ("+ Global.DBString(row.get("locatie")) + ")" : "")
							: (!Global.IsNullOrEmpty(Global.DBString(row.get("lokaal"))) ? " ("+ Global.DBString(row.get("lokaal")) + ")" : "")));
		}

		//Icons
		int icons = 4;
		// icons counts down from 4, so --icons fills ivicon3 first, then ivicon2, then ivicon1.
		// After the branches it equals the lowest slot used, or 4 when no slot was used.
		if (idType == 101)
		{
			imageView = (ImageView) rowLayout.findViewById(getIconNr(--icons));
			imageView.setImageResource(Global.getImageId("terugkommaatregelen", c));
		}
		else if ((idType == 13) || (idType == 2) || (idType == 7))
		{
			// A homework icon shows when there is a note, when the lesson type is above 0 and not
			// 1 or 6, or when the type is 1 or 6 and there is a message.
			if (!Global.IsNullOrEmpty(Global.DBString(row.get("aantekeningleer")).trim()) 
				|| (Global.DBInt(row.get("idagendalessoort")) > 0) && (Global.DBInt(row.get("idagendalessoort")) != 1) && (Global.DBInt(row.get("idagendalessoort")) != 6) 
				|| ((Global.DBInt(row.get("idagendalessoort")) == 1) || (Global.DBInt(row.get("idagendalessoort")) == 6)) && (!Global.IsNullOrEmpty(Global.DBString(row.get("bericht")).trim()))) {

				imageView = (ImageView) rowLayout.findViewById(getIconNr(--icons));
				// A note takes precedence over the lesson type's own icon.
				if(!Global.IsNullOrEmpty(Global.DBString(row.get("aantekeningleer")).trim()))
				{
					imageView.setImageResource(Global.getImageId("huiswerk", c));
				}
				else
				{
					imageView.setImageResource(Global.getImageId(Global.GetHuiswerkIconName(Global.DBInt(Global.GetLesSoortData(Global.DBInt(row.get("idagendalessoort"))).get("afbeelding"))), c));
				}

				// The check mark for bafgerond reuses extraImage, which was hidden above for these
				// types.
				imageView = (ImageView) rowLayout.findViewById(R.id.extraImage);
				imageView.setVisibility(Global.DBBool(row.get("bafgerond")) ? View.VISIBLE : View.GONE);
				imageView.setImageResource(Global.getImageId("afgevinkt", c));
			}

			// Only one status branch applies, and changed-and-moved takes two slots. Example: type
			// 13 with a note and status Gewijzigd_en_verplaatst fills ivicon3 with huiswerk,
			// ivicon2 with wijzigingen and ivicon1 with verplaatst, leaving icons at 1.
			if ((Global.DBInt(row.get("idagendastatus")) == Global.AgendaStatus.Vervallen.getValue()) 
					|| (Global.DBInt(row.get("idagendastatus")) == Global.AgendaStatus.Automatisch_vervallen.getValue()))
			{
				imageView = (ImageView) rowLayout.findViewById(getIconNr(--icons));
				imageView.setImageResource(Global.getImageId("lesverwijderd", c));
			}
			else if (Global.DBInt(row.get("idagendastatus")) == Global.AgendaStatus.Gewijzigd.getValue())
			{
				imageView = (ImageView) rowLayout.findViewById(getIconNr(--icons));
				imageView.setImageResource(Global.getImageId("wijzigingen", c));
			}
			else if (Global.DBInt(row.get("idagendastatus")) == Global.AgendaStatus.Verplaatst.getValue())
			{
				imageView = (ImageView) rowLayout.findViewById(getIconNr(--icons));
				imageView.setImageResource(Global.getImageId("verplaatst", c));
			}
			else if (Global.DBInt(row.get("idagendastatus")) == Global.AgendaStatus.Gewijzigd_en_verplaatst.getValue())
			{
				imageView = (ImageView) rowLayout.findViewById(getIconNr(--icons));
				imageView.setImageResource(Global.getImageId("wijzigingen", c));
				
				imageView = (ImageView) rowLayout.findViewById(getIconNr(--icons));
				imageView.setImageResource(Global.getImageId("verplaatst", c));
			}
			else if(Global.DBInt(row.get("idagendastatus")) == Global.AgendaStatus.Afgesloten.getValue())
			{
				imageView = (ImageView) rowLayout.findViewById(getIconNr(--icons));
				imageView.setImageResource(Global.getImageId("afsluiten", c));
			}
			
			// The row has three slots: a kwt hour whose homework and changed-and-moved icons fill
			// them gets no kwt icon.
			if (idType == 7 && icons > 1)
			{
				imageView = (ImageView) rowLayout.findViewById(getIconNr(--icons));
				imageView.setImageResource(Global.getImageId("kwt", c));
			}
		}
		
		// Overige icoonplaatsen leegmaken
		if (icons > 0)
		{
			// Slots below the lowest one used are blanked: with one icon set, icons is 3 and slots
			// 2 and 1 get "empty"; with no icon set, all three slots do.
			for (int i = (icons - 1); i > 0; i--)
			{
				((ImageView) rowLayout.findViewById(getIconNr(i))).setImageResource(Global.getImageId("empty", c));
			}
		}

		return rowLayout;
	}
	
	/**
	 * Maps slot numbers 1 to 3 to their image views; any other number gives 0.
	 */
	private int getIconNr(int iconNr)
	{
		switch (iconNr)
		{
			case 2: 
				return R.id.ivicon2;
			case 3: 
				return R.id.ivicon3;
			case 1:
				return R.id.ivicon1;
			default:
				return 0;
		}
	}
}
