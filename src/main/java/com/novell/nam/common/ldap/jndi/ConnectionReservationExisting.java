/*
 * Records a connection reservation that carries a JNDIUserStoreReplicaConnection, alongside the
 * id, connection type and creation time kept by ConnectionReservation, and renders it as one
 * self-closing XML element. The connection is set only in the constructor and may be null.
 */
package com.novell.nam.common.ldap.jndi;

class ConnectionReservationExisting 
    extends ConnectionReservation
{
    private JNDIUserStoreReplicaConnection m_connection;
    
    public ConnectionReservationExisting(int iConnectionType,
                                         JNDIUserStoreReplicaConnection connection)
    {
        super(iConnectionType);
        
        m_connection = connection;
    }
    
    /**
     * Return the value of the connection member
     * @return Returns the connection.
     */
    public JNDIUserStoreReplicaConnection getConnection() 
    {
        return m_connection;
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
        // Any connection type other than the admin constant is written as user, so an unknown type
        // code still yields user.
        if (JNDIUserStoreReplica.CONNECTION_TYPE_ADMIN == getConnectionType()) {
            strConnectionType = "admin";
        }
        sb.append("connectionType").append("=\"").append(strConnectionType).append("\" ");
        sb.append("type").append("=\"").append("existing").append("\" ");
        sb.append("createdTime").append("=\"").append(getCreatedTime()).append("\" ");
        sb.append("age").append("=\"").append(getAge()).append("\" ");
        String strConnection = "none";
        // A null connection, which the constructor accepts, is written as none instead of calling
        // getId on it.
        if (null != getConnection()) {
            strConnection = getConnection().getId();
        }
        sb.append("connection").append("=\"").append(strConnection).append("\" ");
        sb.append("/>\n");
        
        return sb.toString();
    }
}
