package com.novell.nam.common.ldap.jndi;

import java.util.UUID;

/**
 * Base for reservation records; the id and creation time are fixed when the object is built.
 */
abstract class ConnectionReservation 
    implements IJNDIXML
{
    /**
     * A random UUID keeps ids distinct without shared counters.
     */
    private String m_strId = UUID.randomUUID().toString();
    private int m_iConnectionType;
    private long m_lCreatedTime;
    
    public ConnectionReservation(int iConnectionType)
    {
        m_iConnectionType = iConnectionType;
        m_lCreatedTime = System.currentTimeMillis();
    }
    
    /**
     * Return the value of the id member
     * @return Returns the id.
     */
    public String getId() 
    {
        return m_strId;
    }

    /**
     * Return the value of the connectionType member
     * @return Returns the connectionType.
     */
    public int getConnectionType() 
    {
        return m_iConnectionType;
    }
    
    /**
     * Return the milliseconds this has existed.
     * @return Returns the age.
     */
    public long getAge() 
    {
        // Computed on each call, so two calls give different results.
        return System.currentTimeMillis() - m_lCreatedTime;
    }

    /**
     * Return the value of the createdTime member
     * @return Returns the createdTime.
     */
    public long getCreatedTime() 
    {
        return m_lCreatedTime;
    }

    public abstract String toXML();
}
