package com.novell.nam.common.datasource;

import java.util.List;

/**
 * An attribute that can have multiple values
 */
public interface SimpleAttribute extends SimpleAttributeDesignator
{
    /**
     * The SimpleDataSource.getValueSet method adds a value here even when it is null.
     */
    public List getValues();

    public boolean hasValues();
    
    public void addValue( Object value );
	
    public String getValueName();

    /**
     * The value name is the key used to look up this attribute's data.
     */
    public void setValueName( String valueName );
}
