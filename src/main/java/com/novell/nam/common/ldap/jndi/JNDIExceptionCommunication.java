/*
 * Raised for LDAP communication failures; the replica then restarts.
 */
package com.novell.nam.common.ldap.jndi;

public class JNDIExceptionCommunication
	extends JNDIException
	{
	public JNDIExceptionCommunication( Throwable root )
		{
		super( root );
		}
	}
