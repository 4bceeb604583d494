/*
 * Records a reservation that holds no connection, only the id, connection type and creation time
 * from ConnectionReservation, and renders them as one self-closing XML element whose type
 * attribute is nonExisting.
 */
package com.novell.nam.common.ldap.jndi;

class ConnectionReservationNonExisting 
    extends ConnectionReservation
{
    public ConnectionReservationNonExisting(int iConnectionType)
    {
        super(iConnectionType);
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
        sb.append("type").append("=\"").append("nonExisting").append("\" ");
        sb.append("createdTime").append("=\"").append(getCreatedTime()).append("\" ");
        // age is measured when toXML runs, so it grows between calls while createdTime stays
        // fixed.
        sb.append("age").append("=\"").append(getAge()).append("\" ");
        sb.append("/>\n");
        
        return sb.toString();
    }

    public String toHTML()
    {
        return null;
    }
}
