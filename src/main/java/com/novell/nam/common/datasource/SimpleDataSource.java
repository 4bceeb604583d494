package com.novell.nam.common.datasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple (nonhierarchical) data source implementation.
 */
public class SimpleDataSource implements DataSource
{
    /**
     * Not referenced by the methods of this class.
     */
    public static final String TAG_VALUE = "value";

    /**
     * Initial capacity of the backing map, which grows as needed.
     */
    protected final static int INITIAL_DATA_SIZE = 15;
    
    protected String name;
    /**
     * Each value is either a String or a String[]; the getters and compareValue read back both
     * forms.
     */
    protected Map data;
    protected Set validAttributeNames;
    
    /**
     * Constructs a datasource object with no name.
     */
    public SimpleDataSource() 
    {
        name = null;
        data = new HashMap(INITIAL_DATA_SIZE);
    }
        
    /**
     * Constructs a datasource with the specified name.
     */
    public SimpleDataSource(String n) 
    {
        name = n;
        data = new HashMap(INITIAL_DATA_SIZE);
    }

    public String getName()
    {
        return name;
    }

    /** 
     * Gets the first value of the specified data value.
     * 
     * @param attributeName the data value to return     
     */
    public String getValue(String attributeName) 
    {
        Object value = data.get(attributeName);
        if (value == null) {
            return null;
        } 
        if (value instanceof String[]) {
            String[] sa = (String[])value;
            // An empty stored array would throw ArrayIndexOutOfBoundsException here.
            return sa[0];
        }
	    return (String)value;
    }

    /** 
     * Gets the all values for the specified data value.
     * 
     * @param attributeName the data value to return     
     */
    public String[] getValues(String attributeName)
    {
        Object value = data.get(attributeName);
        if (value == null) {
            return null;
        } 
        if (value instanceof String[]) {
            // Returns the stored array itself, so changes the caller makes to it are seen by this
            // data source.
            return (String[])value;
        }
	    return new String[] { (String)value };
    }

    /* (non-Javadoc)
     * @see com.novell.nam.common.datasource.DataSource#getValueSet(java.util.List)
     */
	public void getValueSet( List attrList )
	{
        if ( attrList == null || attrList.isEmpty() ) {
            return;
		}
		
        Iterator iter = attrList.iterator();
        while ( iter.hasNext() ) {
			SimpleAttribute cur = (SimpleAttribute)iter.next();
            // Missing keys add a null value rather than being skipped; a stored String[] is added
            // as a single object.
            cur.addValue( data.get( cur.getValueName() ) ); 
        }  
	}

    /**
     * Get a Set<String> of all the contained attributes
     * 
     * @return A set with the attribute names
     */
    public Set getContainedAttributeNames()
    {
        // A live view of the map keys, so later writes show up in it.
        return data.keySet();
    }  
     
    /**
     * Get a flag value indicating whether this datasource has a specific value
     * stored.
     * 
     * @param attrName the data value name whose existence is to be determined
     * @return True if the attribute name has a key in the datasource.
     */
    public boolean containsAttribute(String attrName) 
    {
        return data.containsKey(attrName);
    }

    /**
     * Returns the defined attribute names.
    */
    public Set getValidAttributeNames()
    {
        // Null unless a writable subclass sets it, which means any name is accepted.
        return validAttributeNames;
    }

    /**
     * Compare a data value to the provided value with the provided operator.
     * 
     * @param name The name of the data value to compare
     * @param value The string value to compare against
     * @param op The operator code
     * @return True if the value is found and the comparison evaluates to true.
     */
    public boolean compareValue(String name, String value, int op)
    {
        if (name == null || value == null) {
            return false;
        }

        Object myValue = data.get(name);
        if (myValue == null) {
            return false;
        }
        
        if (myValue instanceof String[]) {
            String[] s = (String[])myValue;
            // A multi-valued attribute matches when any one of its values satisfies the operator.
            for (int i=0; i < s.length; i++) {
                if (compareOperator(s[i], value, op)) {
                    return true;
                }
            }
            return false;
        }
        return compareOperator((String)myValue, value, op);
    }

    /**
     * Compare op details.
     */
    public static boolean compareOperator(String value1, String value2, int op)
    {
        if (value1 == null || value2 == null) {
            return false;
        }
        
        // these assume case-ignore strings
        if (op == DataSource.OP_EQ) {
            // Equality ignores case and is never numeric, so "1.0" does not equal "1".
            return value1.equalsIgnoreCase(value2);
        }
        if (op == DataSource.OP_NE) {
            return !value1.equalsIgnoreCase(value2);
        }
        
        try {
	        // Ordering operators compare as floats; if either side is not a number the result is
	        // false.
	        float fVal1 = Float.parseFloat( value1 );
	        float fVal2 = Float.parseFloat( value2 );
			// Unknown codes fall through to false.
			switch( op ) 
			{
				case OP_LT: 
				    return fVal1 < fVal2;
	                
				case OP_GT: 
				    return fVal1 > fVal2;
	                
				case OP_LE: 
				    return fVal1 <= fVal2;
	                
				case OP_GE: 
				    return fVal1 >= fVal2;
	        }
        } 
        catch (NumberFormatException e) {
            return false;
        }
                
        return false;
    }

    /**
     * Compares a data value to the provided value with the provided operator.
     * 
     * @param name The name of the data value to compare
     * @param value The string value to compare against
     * @param op The operator code
     * @param dt The data type code
     * @return True if the value is found and the comparison evaluates to true.
     */
    public boolean compareValue(String name, String value, int op, int dt)
    {
        if (name == null || value == null) {
            return false;
        }

        Object myValue = data.get(name);
        if (myValue == null) {
            return false;
        }
        
        if (myValue instanceof String[]) {
            String[] s = (String[])myValue;
            for (int i=0; i < s.length; i++) {
                if (compareOperator(s[i], value, op, dt)) {
                    return true;
                }
            }
            return false;
        }
        return compareOperator((String)myValue, value, op, dt);
    }

    /**
     * Compare op details.
     */
    public static boolean compareOperator(String value1, String value2, 
										  int op, int dt)
    {
		try 
		{
	        // Inside the try block so a parse failure below ends in the shared false return.
	        if (value1 == null || value2 == null)  return false;
        
			if ( dt == DataSource.DT_STRING )
			{
				if ( op == DataSource.OP_EQ) return value1.equals(value2);
				if ( op == DataSource.OP_NE) return !value1.equals(value2);
				// Ordering operators are not supported for string types and give false.
				return false;
	        }
            if ( dt == DataSource.DT_CISTRING )
            {
                if ( op == DataSource.OP_EQ ) 
                    return value1.equalsIgnoreCase(value2);
                if ( op == DataSource.OP_NE ) 
                    return !value1.equalsIgnoreCase(value2);
            return false;
            }
			if ( dt == DataSource.DT_FLOAT )
			{
				// Parse failures are caught below and yield false; unknown operators fall through
				// to the later type checks and then to false.
				float fVal1 = Float.parseFloat( value1 );
		        float fVal2 = Float.parseFloat( value2 );
				switch ( op )
				{
					case DataSource.OP_EQ: return (fVal1 == fVal2);
					case DataSource.OP_NE: return (fVal1 != fVal2);
					case DataSource.OP_LT: return (fVal1 < fVal2);
					case DataSource.OP_GT: return (fVal1 > fVal2);
					case DataSource.OP_LE: return (fVal1 <= fVal2);
					case DataSource.OP_GE: return (fVal1 >= fVal2);
				}
			}
			if ( dt == DataSource.DT_INT )
			{
				// Values outside the int range, or with a fractional part, throw
				// NumberFormatException and so compare false.
				int iVal1 = Integer.parseInt( value1 );
		        int iVal2 = Integer.parseInt( value2 );
				switch( op ) 
				{
 					case DataSource.OP_EQ: return (iVal1 == iVal2);
					case DataSource.OP_NE: return (iVal1 != iVal2);
					case DataSource.OP_LT: return (iVal1 < iVal2);
					case DataSource.OP_GT: return (iVal1 > iVal2);
					case DataSource.OP_LE: return (iVal1 <= iVal2);
					case DataSource.OP_GE: return (iVal1 >= iVal2);
				}
			}
		}
        catch (NumberFormatException e) {
        }
                
        return false;
    }
}
