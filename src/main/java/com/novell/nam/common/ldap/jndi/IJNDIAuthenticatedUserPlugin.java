package com.novell.nam.common.ldap.jndi;

import java.util.HashMap;

/**
 * Implemented by the library's caller, and handed to
 * JNDIUserStoreManager.setAuthenticatedUserPlugin, to act once a user has authenticated.
 */
public interface IJNDIAuthenticatedUserPlugin
	{
	/*
	Called while the connection is still bound as the user, before it goes back to its replica.
	*/
	public void onAuthenticatedPrePutConnection( JNDIUserStoreReplicaConnection connection,
		String strUserDN, String strPassword, HashMap<String, Object> hmAuthenticatedPluginCookies )
		throws JNDIException;

	/*
	Called once the connection is back with its replica.
	*/
	public void onAuthenticatedPostPutConnection( JNDIUserStoreReplica replica,
		String strUserDN, String strPassword, HashMap<String, Object> hmAuthenticatedPluginCookies )
		throws JNDIException;
	}
