/*
 * Orders rows field by field, following the given field list. The first field whose values differ
 * decides the result, and descending order flips that result. Each pair of values is compared by
 * the higher of their two affinity codes.
 */
package nl.fenrira.common;

import java.lang.reflect.Type;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;

public class DataRowComparer implements Comparator<DataRow> {
	private final String[] fields;
	private final boolean ascending;
	
	public DataRowComparer(String[] fields) {
		this.fields = fields;
		this.ascending = true;
	}
	
	public DataRowComparer(String[] fields, boolean ascending) {
		this.fields = fields;
		this.ascending = ascending;
	}

	/**
	 * Get the affinity of the object.
	 * @param v Value to check
	 * @return Affinity-number
	 */
	private int getAffinity(Object v) {
		int affinity = 0;
		if (v != null) {
			Type type = v.getClass();
	    	if (type == Date.class) {
	    		affinity = 5;
	    	} else if (type == Integer.class || 
	    			type == Long.class || 
	    			type == long.class ||
	    			type == int.class) {
	    		affinity = 2;
	    	} else if (type == boolean.class || type == Boolean.class) {
	    		affinity = 4;
	    	} else if (type == String.class) {
	    		affinity = 1;
	    	} else if (type == Double.class ||
	    			type == Float.class ||
	    			type == float.class ||
	    			type == double.class) {
	    		affinity = 3;
	    	}
    	}
		return affinity;
	}
	
	@Override
	public int compare(DataRow object1, DataRow object2) {
		for (String fieldname : this.fields) {
			
			Object lhs = object1.get(fieldname);
			Object rhs = object2.get(fieldname);
			
			//Alleen vergelijken als er tenminste 1 niet leeg is
			if(lhs != null || rhs != null) {
				
				//Bepaal het type
				int aff_l = getAffinity(lhs);
				int aff_r = getAffinity(rhs);
				// With mixed types, the higher code wins. Example: Integer 5 against String "7"
				// gives max(2, 1) = 2, so both values are compared as longs through Global.DBLong.
				int affinity = Math.max(aff_l, aff_r);
				
				int c = 0;
				
				//Compare it
				switch(affinity) {
					case 2: {
						Long i1 = Global.DBLong(lhs);
						Long i2 = Global.DBLong(rhs);
						c = i1.compareTo(i2);
						break;
					}
					case 5: {
						if (lhs == null) {
							// A missing date is replaced by Global.NODATE, so rows without a date
							// still sort in a fixed place.
							lhs = Global.NODATE;
						}
						if (rhs == null) {
							rhs = Global.NODATE;
						}
						
						// Adding 500 before dividing rounds to the nearest second, so times 1400
						// ms and 1499 ms both become 1 and count as equal.
						Long l1 = (((Date)lhs).getTime()+500) / 1000;
						Long l2 = (((Date)rhs).getTime()+500) / 1000;
						
						c = l1.compareTo(l2);
						break;
					}
					case 4: {
						Boolean b1 = Global.DBBool(lhs);
						Boolean b2 = Global.DBBool(rhs);
						c = b1.compareTo(b2);
						break;
					}
					case 3: {
						Double dd1 = Global.DBDouble(lhs);
						Double dd2 = Global.DBDouble(rhs);
						c = Double.compare(dd1, dd2);
						break;
					}
					case 1: {
						String s1 = (lhs == null ? "" : lhs.toString());
						String s2 = (rhs == null ? "" : rhs.toString());

						// The comparison uses the default locale's Collator, so text sorts by
						// locale rules rather than by raw character codes.
						c = Collator.getInstance().compare(s1, s2);
						break;
					}
					default: {
						// Values of another type count as equal here; the next field decides.
						break;
					}
				}
				
				// Descending order only swaps the sign, mapping any positive result to -1 and any
				// negative one to 1.
				if (!this.ascending) {
					if (c > 0) {
						c = -1;
					} else if (c < 0) {
						c = 1;
					}
				}
				//Bij deze wel nog terugkeren!
				if (c != 0)  return c;
				
			}
		}
		return 0;
	}

}
