/*
 * Provides shared Dutch-locale number and date formatters, plus helpers that parse and format
 * numbers the Dutch way.
 */
package nl.fenrira.common;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MediusLocale {
	private static final Locale nl = new Locale("nl", "NL");
	public static final NumberFormat numbers = NumberFormat.getInstance(nl);

	public static final SimpleDateFormat datum = new SimpleDateFormat("dd MMM yyyy", nl);
	public static final SimpleDateFormat tijdstip = new SimpleDateFormat("HH:mm", nl);
	public static final SimpleDateFormat dag = new SimpleDateFormat("dd MMMM", nl);
	public static final SimpleDateFormat weekdag = new SimpleDateFormat("EEEE d MMM", nl);
	public static final SimpleDateFormat datetime = new SimpleDateFormat("d MMM yyyy HH:mm", nl);
	public static final SimpleDateFormat customdag = new SimpleDateFormat("EE dd/MM", nl);
	public static final SimpleDateFormat dagtijd = new SimpleDateFormat("dd/MM HH:mm", nl);
	
	public static Locale getLocale() {
		return nl;
	}
	
	// geef een double waarde van een getal als string in Nederlands formaat
	public static double parseDouble(String value) {
		double d = 0.0;
		
		// Null or empty input returns 0.0 without parsing.
		if (value == null || value.length() < 1) return d;
		
		try {
			// Dots become commas before Dutch parsing, so "3.5" yields 3.5, but "1.000" becomes
			// "1,000" and yields 1.0; unparseable text leaves 0.0.
			d = numbers.parse(value.replace('.', ',')).doubleValue();
		} catch(ParseException e) {}
		
		return d;
	}
	
	// geef het getal in Nederlandse formaat als string
	public static String toString(double d) {
		// Uses Dutch separators, so 3.5 formats as "3,5".
		return numbers.format(d);
	}
}
