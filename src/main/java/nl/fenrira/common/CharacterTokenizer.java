/*
 * Splits MultiAutoCompleteTextView input into tokens at a single separator character. The two
 * finder methods bound the token around the cursor, and terminateToken adds the separator and a
 * space after a chosen completion.
 */
package nl.fenrira.common;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class CharacterTokenizer implements MultiAutoCompleteTextView.Tokenizer {
	private char separator = ',';
	private String spanner = ", ";

	public CharacterTokenizer(char separator) {
		this.separator = separator;
		spanner = new String(new char[]{separator, ' '});
	}
	
	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		// Walks back to just after the nearest separator, then forward past leading spaces; with
		// ',' and the text "a, bc", cursor 5 gives 3.
		int i = cursor;
        while (i > 0 && text.charAt(i - 1) != separator) {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }
        return i;
	}

	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
        int len = text.length();

        while (i < len) {
            if (text.charAt(i) == separator) {
                return i;
            } else {
                i++;
            }
        }

        return len;
	}

	@Override
	public CharSequence terminateToken(CharSequence text) {
		// Trailing spaces are ignored when checking for an existing separator, so "bc, " comes
		// back unchanged while "bc" becomes "bc, ".
		int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        if (i > 0 && text.charAt(i - 1) == separator) {
            return text;
        } else {
            if (text instanceof Spanned) {
                // Spans are copied over so that any styling on the completion survives the
                // appended separator.
                SpannableString sp = new SpannableString(text + spanner);
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                                        Object.class, sp, 0);
                return sp;
            } else {
                return text + spanner;
            }
        }
	}
}
