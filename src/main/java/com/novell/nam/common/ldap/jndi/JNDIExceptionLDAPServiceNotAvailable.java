package com.novell.nam.common.ldap.jndi;

/**
 * No replica of the user store could give a connection.
 */
public class JNDIExceptionLDAPServiceNotAvailable
	extends JNDIException
	{
	/**
	 * No root: the pool gave no reservation, so there is no naming exception to carry.
	 */
	public JNDIExceptionLDAPServiceNotAvailable()
		{
		super();
		}
	}
