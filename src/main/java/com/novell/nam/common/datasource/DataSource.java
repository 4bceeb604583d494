package com.novell.nam.common.datasource;

import java.util.List;
import java.util.Set;

/** 
 * This interface defines the protocol for accessing data values based on
 * a previously-defined attribute name.
 */
public interface DataSource
{
    /**
     * Operator codes passed to compareValue; equality and inequality come first, then the four
     * ordering tests.
     */
    public static final int OP_EQ = 0;
    public static final int OP_NE = 1;
    public static final int OP_LT = 2;
    public static final int OP_GT = 3;
    public static final int OP_LE = 4;
    public static final int OP_GE = 5;
    
    /**
     * Data type codes for the four-argument compareValue; each code decides how both strings are
     * parsed and compared.
     */
    public static final int DT_STRING = 1;
    public static final int DT_CISTRING = 2;
    public static final int DT_INT = 3;
    public static final int DT_FLOAT = 4;

    /**
     * May be null, as SimpleDataSource allows a data source without a name.
     */
    public String getName();

    /**
     * Returns a single valued data value or out-of-band indicator.
     * 
     * @param name The name of the attribute for which to return the data value
     * @return The value for the indicated attribute
     */
    public String getValue(String name);

    /**
     * Returns the multi-valued data values or out-of-band indicator
     * @param name The name of the attribute for which to return the data values
     * @return The values for the indicated attribute
     */
    public String[] getValues(String name);

    /**
     * Adds the values of the listed attributes to those attributes
     *
     * @param attrList A list of SimpleAttributes to add values to
     */
	public void getValueSet(List attrList);
    
    /**
     * Compare a single data value to the provided value with the provided operator.
     * 
     * @param name The name of the attribute to compare the value against
     * @param value1 The string value to compare against
     * @param op The operator code.
     * @return True if the value is found and the comparison evaluates to true.
     */
    public boolean compareValue(String name, String value1, int op);

    /**
     * Compares a single data value to the provided value with the provided operator and data type
     * 
     * @param name The name of the attribute to compare the value against
     * @param value1 The string value to compare against
     * @param op The operator code.
     * @param dt The data type code.
     * 
     * @return True if the value is found and the comparison evaluates to true.
     */
    public boolean compareValue(String name, String value1, 
								int op, int dt);

    /**
     * Returns the names of the attributes in the data source.
     * @return Set<String> names of the attributes in the data source
     */
    public Set getContainedAttributeNames();

    /**
     * Determines if the data source contains the provided valued.  Only returns
     * true if attribute exists, even if the attribute has zero valued.
     * @param name The name of the attribute to test the presence of
     * @return True if the attribute exists in the data source
     */
    public boolean containsAttribute(String name);

    /**
     * Returns a set of attributes names that are valid for this datasource.
     * If the datasource does not know about attribute names in advance, this
     * method should return null.
     * @return The valid attribute names.
     */
    public Set getValidAttributeNames();
}
