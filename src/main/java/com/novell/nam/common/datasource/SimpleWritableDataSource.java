package com.novell.nam.common.datasource;

import java.util.Iterator;
import java.util.Set;

public class SimpleWritableDataSource extends SimpleDataSource implements WritableDataSource
{        
    public SimpleWritableDataSource(String n) 
    {
        super(n);
    }

    /**
     * @see com.novell.nam.common.datasource.WritableDataSource#setValue(String, String)
     */
    public void setValue( String attrName, String value) 
    throws Exception 
    {
        validateAttribute(attrName);
        // Replaces any earlier value, including a multi-valued array.
        data.put(attrName, value);
    }

    /**
     * @see com.novell.nam.common.datasource.WritableDataSource#setValues(String, String[])
     */
    public void setValues(String attrName, String[] values) 
    throws Exception
    {
        validateAttribute(attrName);
        data.put(attrName, values);
    }
    
    /**
     * Add the contents of the specified DataSource.  
     * Duplicate data values overwrite existing data values.
     * 
     * @param ds The datasource whose values should be added to this DataSource
     */
    public void add( DataSource ds )
    throws Exception
    {
        // get the names of each attribute and set the value
        Iterator itAttr = ds.getContainedAttributeNames().iterator();
        while ( itAttr.hasNext() )
        {
             String attrName = (String)itAttr.next();
             // Every value is stored as an array, even one that was single-valued in the source.
             setValues( attrName, ds.getValues( attrName ) );
        }
    }

    /**
     * Stores the provided value in the specified attribute, adding it to any
     * existing values.
     * 
     * @param attrName The DataSource value to update
     * @param value The new value
     */
    public void addValue(String attrName, String value)
    throws Exception
    {
        // Checked before reading, so an invalid name throws even when it has no stored value.
        validateAttribute(attrName);

        String values[] = getValues(attrName);
        if (values == null) {
            setValue(attrName, value);
            return;
        }
        
        // otherwise, copy old values and add the new one 
        String[] newValues = new String[values.length+1];    
        System.arraycopy(values, 0, newValues, 0, values.length);    
        newValues[values.length] = value;
        setValues(attrName, newValues);
    }

    /**
     * Passing null turns off name checking; names that were already stored are not checked again.
     */
    public void setValidAttributeNames(Set validAttributeNames)
    {
        this.validAttributeNames = validAttributeNames;
    }

    public void clear()
    {
        // Leaves validAttributeNames as it is.
        data.clear();
    }

    /**
     * Throws if valid attribute names are defined and the name is not one of them.
     * @param name The attribute name to check
     */
    private void validateAttribute( String name )
    throws Exception
    {
        if ( validAttributeNames != null )
        {
            if ( !validAttributeNames.contains( name ) )
            {
                throw new InvalidAttributeException( this.name, name );
            }
        }
    }
}
