/*
 * Raised when an LDAP connect or read times out; the replica restarts.
 */
package com.novell.nam.common.ldap.jndi;

public class JNDIExceptionSocketTimeout
	extends JNDIException
	{
	public JNDIExceptionSocketTimeout( Throwable root )
		{
		super( root );
		}
	}
