package com.novell.nam.common.ldap.jndi;

/**
 * Reserves an idle user connection that is bound again as the requesting user.
 */
class ConnectionReservationExistingRebind 
    extends ConnectionReservationExisting
{
    /**
     * The pool makes these only for user connections, and only when the store allows rebinding.
     */
    public ConnectionReservationExistingRebind(int iConnectionType,
                                               JNDIUserStoreReplicaConnection connection)
    {
        super(iConnectionType, connection);
    }
}
