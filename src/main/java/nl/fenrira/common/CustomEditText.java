/*
 * Adds SetEditable to EditText, which can only lock the field: false turns off clicking and focus,
 * while true leaves the current state unchanged.
 */
package nl.fenrira.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
	}
	
	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	// Makes the field non-editable when false is passed
	public void SetEditable(boolean editable) {
		if(!editable) {
			this.setClickable(false);
			this.setFocusable(false);
		}
	}
	
}
