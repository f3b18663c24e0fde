/*
 * Describes a named, typed table column, and maps its Java type to an Affinity code. The codes are
 * 5 for Date, 2 for integers and booleans, 1 for String, 3 for floating point, and 0 for anything
 * else, including a null type.
 */
package nl.fenrira.common;

import java.lang.reflect.Type;
import java.util.Date;

public class DataColumn {
	public String Name = "";
    public Type DataType = null;
    public int Affinity = 0;
    
    /**
     * Creates and names a new DataColumn
     * @param Name Name of the column
     */
    public DataColumn(String Name) {
    	// The name is stored lower-cased, so "DFinish" becomes "dfinish"; a null name throws
    	// NullPointerException.
    	this.Name = Name.toLowerCase();
    }
    
    /**
     * Creates and names a new DataColumn and sets the DataType for this column.
     * @param Name Name of the column
     * @param DataType Type for this new column
     */
    public DataColumn(String Name, Type DataType) {
    	this.Name = Name.toLowerCase();
    	setDataType(DataType);
    }
    
    /**
     * Sets the data type contained by the column. Normally this is determined by the constructor.
     * @param value Type of the new column
     */
    public void setDataType(Type value) {
    	DataType = value;
    	// Affinity is reset first, so a type outside the listed ones ends up with code 0.
    	Affinity = 0;
    	if (value == Date.class) {
    		Affinity = 5;
    	} else if (value == Integer.class || 
    			value == Long.class || 
    			value == long.class ||
    			value == int.class ||
    			value == Boolean.class ||
    			value == boolean.class) {
    		Affinity = 2;
    	} else if (value == String.class) {
    		Affinity = 1;
    	} else if (value == Double.class ||
    			value == Float.class ||
    			value == float.class ||
    			value == double.class) {
    		Affinity = 3;
    	}
    }
}
