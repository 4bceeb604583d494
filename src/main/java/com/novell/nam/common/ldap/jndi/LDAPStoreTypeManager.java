/*
 * Maps each directory type to the plugin that a JNDIUserStore should use. The eDirectory, Active
 * Directory and iPlanet plugins are created once, with the singleton, and the same objects are
 * handed to every caller. A custom plugin is instead loaded by class name from a system property
 * on each request, so every call gives a new instance and reads the property's value at that
 * moment; an unset property gives null.
 */
package com.novell.nam.common.ldap.jndi;

/**
 * Gives the plugin of each directory type. The eDirectory, Active Directory and iPlanet plugins
 * are built in; the custom ones are the LDAPStorePlugin subclasses named by the system
 * properties CUSTOM1, CUSTOM2 and CUSTOM3.
 */
public class LDAPStoreTypeManager
	{
	public static final String CUSTOM1 = "com.novell.nam.common.ldap.jndi.LDAPStoreTypeManager.Custom1";
	public static final String CUSTOM2 = "com.novell.nam.common.ldap.jndi.LDAPStoreTypeManager.Custom2";
	public static final String CUSTOM3 = "com.novell.nam.common.ldap.jndi.LDAPStoreTypeManager.Custom3";

	/**
	 * Built eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final LDAPStoreTypeManager INSTANCE = new LDAPStoreTypeManager();

	private LDAPStorePlugin m_eDirectoryPlugin = new LDAPStorePluginEDirectory();
	/**
	 * Active Directory's objectGUID is read as bytes; iPlanet's nsuniqueid stays a string.
	 */
	private LDAPStorePlugin m_activeDirectoryPlugin =
		new LDAPStorePlugin( "Active Directory", "objectGUID", "member", "user", "cn", true );
	private LDAPStorePlugin m_iPlanetPlugin =
		new LDAPStorePlugin( "iPlanet", "nsuniqueid", "uniqueMember", "inetOrgPerson", "uid", false );

	private LDAPStoreTypeManager()
		{
		}

	public static LDAPStoreTypeManager getInstance()
		{
		return INSTANCE;
		}

	public LDAPStorePlugin getEDirectoryPlugin()
		{
		return m_eDirectoryPlugin;
		}

	public LDAPStorePlugin getActiveDirectoryPlugin()
		{
		return m_activeDirectoryPlugin;
		}

	public LDAPStorePlugin getIPlanetPlugin()
		{
		return m_iPlanetPlugin;
		}

	public LDAPStorePlugin getCustom1Plugin()
		throws LDAPStorePluginException
		{
		return getCustomPlugin( CUSTOM1 );
		}

	public LDAPStorePlugin getCustom2Plugin()
		throws LDAPStorePluginException
		{
		return getCustomPlugin( CUSTOM2 );
		}

	public LDAPStorePlugin getCustom3Plugin()
		throws LDAPStorePluginException
		{
		return getCustomPlugin( CUSTOM3 );
		}

	/*
	Null when the property is not set.
	*/
	private LDAPStorePlugin getCustomPlugin( String strProperty )
		throws LDAPStorePluginException
		{
		String strClassName = System.getProperty( strProperty );
		if ( null == strClassName )
			{
			return null;
			}
		try
			{
			// The named class must have a constructor without parameters. A class that is not an
			// LDAPStorePlugin fails the cast with ClassCastException, and that is wrapped by the
			// same catch.
			return (LDAPStorePlugin)Class.forName( strClassName ).getDeclaredConstructor().newInstance();
			}
		catch ( Exception e )
			{
			throw new LDAPStorePluginException( "Cannot load the plugin " + strClassName + " named by " + strProperty, e );
			}
		}
	}
