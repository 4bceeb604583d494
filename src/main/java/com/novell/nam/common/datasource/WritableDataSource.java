package com.novell.nam.common.datasource;

/**
 * This interface defines the protocol required to update the values in an
 * existing DataSource Object.
 */
public interface WritableDataSource extends DataSource
{
    /**
     * Store the given value as the data value for the given data value name.
     * Any previously-stored data for this value is overwritten.
     *
     * @param name the name to store
     * @param value the value to store
     */
    public void setValue(String name, String value)
        throws Exception;

    /**
     * Store the given values as the data values for the given data value name.
     * Any previously-stored data for this value is overwritten.
     *
     * @param name the name to store
     * @param values the values to store
     */
    public void setValues(String name, String[] values)
        throws Exception;

    /**
     * Add the contents of the specified DataSource to the existing values.
     * Duplicate data values overwrite existing data values.
     *
     * @param ds The datasource whose values should be applied to this DataSource
     */
    public void add(DataSource ds) 
        throws Exception;

    /**
     * Store the given additional value, adding to just one name.  
     * Other previously-stored data for this value is preserved.
     *
     * @param name the name to store
     * @param value the value to store
     */    
    public void addValue(String name, String value) 
        throws Exception;

    /**
     * Clean the datasource of its content
     */
    public void clear();
}
