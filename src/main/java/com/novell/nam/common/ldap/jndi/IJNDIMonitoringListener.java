/*
 * Callbacks a caller supplies to watch the user stores: replicas considered or ignored for a
 * connection, user and admin connections obtained, and timed operation records.
 */
package com.novell.nam.common.ldap.jndi;

import java.util.HashMap;

/**
 * Implemented by the library's caller to follow the user stores, and handed to
 * JNDIUserStoreManager.setMonitoringListener.
 */
public interface IJNDIMonitoringListener
	{
	public boolean isOperationDetailsEnabled();

	/**
	 * An operation's name, its input and output parameters as string maps, its duration and
	 * whether it succeeded.
	 */
	public void addOperationDetails( String strOperation, HashMap<String, String> hmInParameters,
		HashMap<String, String> hmOutParameters, long lDuration, boolean bSuccess );

	public void replicaConsideredForConnection( String strReplicaId, String strDisplayName, String strHost );

	public void replicaIgnored( String strReplicaId, String strDisplayName, String strHost );

	public void gotUserConnection( String strReplicaId, String strDisplayName, String strHost );

	public void gotAdminConnection( String strReplicaId, String strDisplayName, String strHost );
	}
