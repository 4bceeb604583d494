package com.novell.nam.common.datasource;

/**
 * Checked exception that records which data source rejected which attribute name.
 */
public class InvalidAttributeException extends Exception
{
    private String m_strSource = null;
    private String m_strAttributeName = null;
    
    /**
     * @param strSource The name of the data source
     * @param strAttributeName The name of the invalid attribute
     */
    public InvalidAttributeException( String strSource, String strAttributeName )
    {
        // The message is fixed, so callers must read the source and attribute name from the
        // getters.
        super("Invalid Attribute");
        m_strSource = strSource;
        m_strAttributeName = strAttributeName;
    }

    /**
     * Return the value of the source member
     * @return Returns the source.
     */
    public String getSource() 
    {
        return m_strSource;
    }

    /**
     * Return the value of the attributeName member
     * @return Returns the attributeName.
     */
    public String getAttributeName() 
    {
        return m_strAttributeName;
    }
}
