/*
 * Raised when the server reports that the named entry does not exist.
 */
package com.novell.nam.common.ldap.jndi;

public class JNDIExceptionNameNotFound
	extends JNDIException
	{
	public JNDIExceptionNameNotFound( Throwable root )
		{
		super( root );
		}
	}
