/*
 * Compound view that inflates the widget layout into itself as children; this (Context,
 * AttributeSet) constructor is the one used when the view is declared in XML.
 */
package nl.fenrira.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class Widget extends LinearLayout {
	
	public Widget(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.widget, this);
	}
}
