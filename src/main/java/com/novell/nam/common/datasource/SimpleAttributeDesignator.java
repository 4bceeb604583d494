package com.novell.nam.common.datasource;

/**
 * A very simple attribute designator
 */
public interface SimpleAttributeDesignator
{

    public String getName();
	
    /**
     * This may differ from getName; data sources look values up by this name.
     */
    public String getValueName();
	
    public String getNamespace();
	
    public String getType();
    
}
