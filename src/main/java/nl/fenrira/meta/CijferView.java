/*
 * A TextView for a single grade that restyles itself from four public flags each time its text
 * changes. The flags set the text color for pass, fail or neutral, a highlight background when
 * edited, and italic with strike-through when the grade does not count. The flags only take effect
 * on the next text change, so set them before calling setText.
 */
package nl.fenrira.meta;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CijferView extends TextView {
	
	//*** Properties ***
	public boolean kentVoldoende = true;
	public boolean isVoldoende = true;
	public boolean teltMee = true;
	public boolean isBewerkt = false;
	
	
	//*** Fields ***
	private int textColorNeutral = Color.BLACK;
	private int textColorOnvoldoende = Color.RED;
	private int textColorVoldoende = Color.BLACK;
	
	private int backColorNeutral = Color.TRANSPARENT;
	private int backColorBewerkt = Color.YELLOW;
	
	
	//*** Constructors ***	
	public CijferView(Context context) {
		super(context);
	}
	
	public CijferView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CijferView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void updateLayout() {
		// When kentVoldoende is false, isVoldoende is ignored and the neutral color is used.
		if (kentVoldoende) {
			this.setTextColor(isVoldoende ? textColorVoldoende : textColorOnvoldoende); 
		} else {
			this.setTextColor(textColorNeutral);
		}
		setBackgroundColor(isBewerkt ? backColorBewerkt : backColorNeutral);
		if (!teltMee) {
			this.setTypeface(null, Typeface.ITALIC);
		} else {
			this.setTypeface(null, Typeface.NORMAL);
		}
		// The paint draws the strike-through that getPaintFlags reports.
		this.setPaintFlags(this.getPaintFlags());
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start,
								 int before, int after) {
		updateLayout();
		
		super.onTextChanged(text, start, before, after);
	}
	
	/**
	 * Adds the strike-through bit when teltMee is false and clears it otherwise, keeping all other
	 * paint flags.
	 */
	@Override
	public int getPaintFlags() {
		if (!teltMee) {
			return super.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
		} else {
			return super.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
		}

		
	}
}
