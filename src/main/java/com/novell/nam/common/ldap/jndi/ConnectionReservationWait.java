package com.novell.nam.common.ldap.jndi;

/**
 * Represents a waiting thread for a connection.
 * This object holds the reservation if one is created for this wait request.
 */
class ConnectionReservationWait 
    extends ConnectionReservation
{
    /**
     * Sentinel meaning no deadline; stillGood treats it as always valid.
     */
    public final static long INVALID_GOOD_UNTIL = -1;
    
    private long m_lGoodUntil = INVALID_GOOD_UNTIL;
    private long m_lSkipped = 0;
    private ConnectionReservation m_reservation;
    
    public ConnectionReservationWait(int iConnectionType)
    {
        super(iConnectionType);
    }
    
    /**
     * Set the value of the goodUntil member
     * 
     * @param lGoodUntil The goodUntil to set.
     */
    public void setGoodUntil( long lGoodUntil )
    {
        m_lGoodUntil = lGoodUntil;
    }

    /**
     * Return the value of the goodUntil member
     * 
     * @return Returns the goodUntil.
     */
    public long getGoodUntil()
    {
        return m_lGoodUntil;
    }

    /**
     * Determine if this wait is still good.
     * A request is not good once its goodUntil time has passed.
     * @return True if no goodUntil time is set or it has not yet passed.
     */
    public boolean stillGood()
    {
        if (INVALID_GOOD_UNTIL != m_lGoodUntil) {
            // The deadline is exclusive; once the current time reaches goodUntil the wait is no
            // longer good.
            return System.currentTimeMillis() < m_lGoodUntil;
        }
        
        return true;
    }
    
    /**
     * Set the value of the reservation member
     * This is the reservation who fulfills this wait request.
     * @param reservation The fulfilling reservation
     */
    public void setReservation(ConnectionReservation reservation)
    {
        m_reservation = reservation;
    }
    
    /**
     * Return the value of the reservation member
     * @return The fulfilling reservation
     */
    public ConnectionReservation getReservation()
    {
        return m_reservation;
    }
    
    /**
     * Increment the number of times this reservation has been skipped.
     */
    public void incSkipped()
    {
        // Not synchronized, so concurrent callers can lose increments.
        m_lSkipped++;
    }
    
    /**
     * Return the number of times this reservation has been skipped.
     * @return The skipped count
     */
    public long getSkipped()
    {
        return m_lSkipped;
    }

    public String toHTML()
    {
        return null;
    }

    public synchronized String toXML()
    {
        StringBuffer sb = new StringBuffer(125);
        sb.append("<").append("ConnectionReservation").append(" ");
        sb.append("id").append("=\"").append(getId()).append("\" ");
        String strConnectionType = "user";
        if (JNDIUserStoreReplica.CONNECTION_TYPE_ADMIN == getConnectionType()) {
            strConnectionType = "admin";
        }
        sb.append("connectionType").append("=\"").append(strConnectionType).append("\" ");
        sb.append("type").append("=\"").append("wait").append("\" ");
        sb.append("createdTime").append("=\"").append(getCreatedTime()).append("\" ");
        sb.append("age").append("=\"").append(getAge()).append("\" ");
        sb.append("skipped").append("=\"").append(getSkipped()).append("\" ");
        // Prints -1 when no deadline is set.
        sb.append("goodUntil").append("=\"").append(getGoodUntil()).append("\" ");
        String strFulfillmentReservation = "none";
        // Checked before ConnectionReservationExisting, so a subclass instance is reported by its
        // more specific label.
        if (getReservation() instanceof ConnectionReservationExistingRebind) {
            strFulfillmentReservation = "existingRebind";
        }
        else if (getReservation() instanceof ConnectionReservationExisting) {
                strFulfillmentReservation = "existing";
        }
        else if (getReservation() instanceof ConnectionReservationNonExisting) {
                strFulfillmentReservation = "nonExisting";
        }
        // Any other reservation type, or a null one, is reported as "none".
        sb.append("fulfillment").append("=\"").append(strFulfillmentReservation).append("\" ");
        sb.append("/>\n");
        
        return sb.toString();
    }
}
