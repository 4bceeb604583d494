package com.novell.nam.common.ldap.jndi;

/**
 * A directory type plugin could not be loaded.
 */
public class LDAPStorePluginException
	extends Exception
	{
	/**
	 * The message names the class and the property; the cause is the load failure.
	 */
	public LDAPStorePluginException( String strMessage, Throwable cause )
		{
		super( strMessage, cause );
		}
	}
