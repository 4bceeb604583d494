package com.novell.nam.common.ldap.jndi;

import com.novell.nam.common.datasource.SimpleWritableDataSource;
import com.novell.nam.common.datasource.WritableDataSource;
import com.novell.nam.common.util.ClassUtil;
import com.novell.nam.common.util.HTMLUtil;
import com.novell.nam.common.util.StringUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

public class JNDIUserStore
	implements IJNDIXML
	{
	/*
	  Directory types - Use these instead of the LDAPStoreTypeManager
	  directory types. The user should only select between the ones
	  available as options and not new ones.
	 */
	public static final int DIRTYPE_UNKNOWN = 0;
	public static final int DIRTYPE_EDIR = 1;
	public static final int DIRTYPE_ACTIVEDIRECTORY = 2;
	public static final int DIRTYPE_IPLANET = 3;
	public static final int DIRTYPE_CUSTOM1 = 4;
	public static final int DIRTYPE_CUSTOM2 = 5;
	public static final int DIRTYPE_CUSTOM3 = 6;

	/**
	 * The minimum allowed period between checks for whether the
	 * physical connection used to authenticate a user is still
	 * open. The units are millisecs. That minimum is equal to
	 * 3 seconds.
	 */
	public static final long IDLELDAP_CONN_TIMEOUT_NONE = 0;
	public static final long IDLELDAP_CONN_TIMEOUT_SECONDS_MIN = 3;
	public static final long IDLELDAP_CONN_TIMEOUT_MIN = IDLELDAP_CONN_TIMEOUT_SECONDS_MIN * 1000;
	public static final long IDLELDAP_CONN_TIMEOUT_SECONDS_DEFAULT = 10;
	public static final long IDLELDAP_CONN_TIMEOUT_DEFAULT = IDLELDAP_CONN_TIMEOUT_SECONDS_DEFAULT * 1000;

	//This attributes holds how network suspicious must be on a connection before it is considered 'damaged' or 'closed'
	public static final long COMPLETELY_SUSPICIOUS_SECONDS_DEFAULT = 15;
	public static final long COMPLETELY_SUSPICIOUS_DEFAULT = COMPLETELY_SUSPICIOUS_SECONDS_DEFAULT * 1000;

	private static final long NO_LDAP_SERVICE_SLEEP = 4000;
	/**
	 * Half of the 15000 ms default, which is 7500 ms.
	 */
	public static final long SUSPICIOUS_DEFAULT = (long)( COMPLETELY_SUSPICIOUS_DEFAULT * 0.5 );

	//This attribute is the absolute minimum amount of time suspicious time out can be
	public static final long COMPLETELY_SUSPICIOUS_SECONDS_MINIMUM = 4;
	public static final long COMPLETELY_SUSPICIOUS_MINIMUM = COMPLETELY_SUSPICIOUS_SECONDS_MINIMUM * 1000;
	public static final long COMPLETELY_SUSPICIOUS_USE_DEFAULTS = 0;
	//This is how suspicious a connection must be before it can be reused
	private long m_lSuspicious = SUSPICIOUS_DEFAULT;
	//This is how suspicious a connection must be before it is considered damaged and closed
	private long m_lCompletelySuspicious = COMPLETELY_SUSPICIOUS_DEFAULT;

	/*
	* The user store guid.
	*/
	private String m_strId;

     // This is the DN for the user store
    private String m_strSystemId;

	/*
	User store manager - the one in control of everything around here
	*/
	private JNDIUserStoreManager m_userStoreManager;

	/*
	For use in UI...
	*/
	private String m_strDisplayName;

	/*
	Special user id that is used to set admin context and name, but most
	operations use the null constructors, so the admin name never shows
	up. Sometimes it does thou, so should be a complete DN.
	*/
	private String m_strAdminUsername;

	/*
	Admin password
	*/
	private String m_strAdminPassword;

	/*
		One of the defined DIRTYPE's.
	*/
	private int m_iDirType;

	/*
	* Every user store has a unique aggressive admin user bind - to make it less likely that the
	* admin connection pool gets locked. This does not get exposed to the end user, it is set
	* automatically.
	*/
	private String m_strUniqueAdminUsername;

	/*
	* User store for now can specify whether or not it allows a connection used in authenticateUser to bind again
	*/
	private final static boolean ALLOW_USERCONNECTION_REBIND_DEFAULT = true;
	public boolean m_bAllowReBind = ALLOW_USERCONNECTION_REBIND_DEFAULT;

	public final static long BIND_TIMEOUT_DEFAULT = 15000;
	/*
	* The amount of time to allow during a bind request, before it gives up.
	*/
	private long m_lBindTimeout;

	/*
	 * This holds the number of allowed wait reservations for a connection.
	 * A negative value means unlimited.
	 */
	public final static int MAX_WAIT_RESERVATIONS_ALLOWED_VALUE_UNLIMITED = -1;
	public final static int MAX_WAIT_RESERVATIONS_ALLOWED_DEFAULT = MAX_WAIT_RESERVATIONS_ALLOWED_VALUE_UNLIMITED;
	private int m_iMaxWaitReservations = MAX_WAIT_RESERVATIONS_ALLOWED_DEFAULT;
	/*
	* Set once shutdown has been initiated.
	*/
	private boolean m_bShuttingDown;

	/*
	* Array of search contexts.
	*/
	private JNDIUserStoreSearchContext [] m_arSearchContexts;

	/*
	* Array of replicas.
	*/
	private JNDIUserStoreReplica [] m_arReplicas;

	/**
	 * Idle connection timeout period. This is the time before
	 * a check is done to verify that a physical connection is
	 * still open that is associated with this logical
	 * connection. If this value is zero, then no checking is
	 * done.
	 */
	private long m_lIdleConnectionTimeout;

	/*
	Instance used for performing tasks on the LDAP store which
	are specific to that directory type.
	*/
	private LDAPStorePlugin m_ldapStorePlugin;

	/*
	Objects stored here only have meaning to the plugin which stored them.
	The client application acting as a listener will store all the objects it
	will need in order to broker components in an LDAP agnostic way.
	*/
	private HashMap<String, Object> m_hmAuthenticatedPluginCookies;

	public JNDIUserStore( JNDIUserStoreManager manager, String strSystemId, String strDisplayName,
		String strAdminUsername, String strAdminPassword,
		int iDirType )
		throws LDAPStorePluginException, InvalidParameterException
		{
		if ( null == manager )
			{
			throw new InvalidParameterException( "User Store Manager must not be null." );
			}

		// The id is a random UUID with a "US" prefix, so each instance gets a distinct id even for
		// the same configuration.
		m_strId = "US" + UUID.randomUUID().toString();
		m_strSystemId = strSystemId;
		m_strDisplayName = strDisplayName;

		m_strAdminUsername = strAdminUsername;
		m_strAdminPassword = strAdminPassword;
		m_iDirType = iDirType;

		m_bShuttingDown = false;

		m_userStoreManager = manager;

		setIdleLdapConnectionTimeout( IDLELDAP_CONN_TIMEOUT_DEFAULT );
		// A random suffix makes this name unique per store. It is used only to pick the starting
		// replica for admin connections.
		m_strUniqueAdminUsername = m_strAdminUsername + UUID.randomUUID().toString();

		try
			{
			if ( m_iDirType == JNDIUserStore.DIRTYPE_EDIR )
				{
				m_ldapStorePlugin = LDAPStoreTypeManager.getInstance().getEDirectoryPlugin();
				}
			else if ( m_iDirType == JNDIUserStore.DIRTYPE_ACTIVEDIRECTORY )
				{
				m_ldapStorePlugin = LDAPStoreTypeManager.getInstance().getActiveDirectoryPlugin();
				}
			else if ( m_iDirType == JNDIUserStore.DIRTYPE_IPLANET )
				{
				m_ldapStorePlugin = LDAPStoreTypeManager.getInstance().getIPlanetPlugin();
				}
			else if ( m_iDirType == JNDIUserStore.DIRTYPE_CUSTOM1 )
				{
				m_ldapStorePlugin = LDAPStoreTypeManager.getInstance().getCustom1Plugin();
				}
			else if ( m_iDirType == JNDIUserStore.DIRTYPE_CUSTOM2 )
				{
				m_ldapStorePlugin = LDAPStoreTypeManager.getInstance().getCustom2Plugin();
				}
			else if ( m_iDirType == JNDIUserStore.DIRTYPE_CUSTOM3 )
				{
				m_ldapStorePlugin = LDAPStoreTypeManager.getInstance().getCustom3Plugin();
				}
			}
		catch ( LDAPStorePluginException lspe )
			{
			// Plugin type could not be found, default later to EDir plugin instance.
			}
		// An unknown dir type, or a plugin that could not be loaded, falls back to the eDirectory
		// plugin after a log event. The plugin is therefore non-null for the delegating methods
		// below.
		if ( null == m_ldapStorePlugin )
			{
			m_userStoreManager.fireLogEvent( new JNDILogEvent( 1,
				new Object[] { new Integer(m_iDirType), m_strDisplayName }, 1 ) );
				m_ldapStorePlugin = LDAPStoreTypeManager.getInstance().getEDirectoryPlugin();
			}
		}

	protected void finalize()
		throws Throwable
		{
		m_userStoreManager.fireLogEvent( new JNDILogEvent( "Garbage Collected JNDIUserStore: " + getId(), 3 ) );
		}

	/*
	Prevent all new connections from being allocated and used.
	*/
	protected synchronized void initiateShutdown()
		{
		// Prefixing the thread name marks the id as shutting down in later log output. Repeated
		// calls keep adding prefixes.
		setId( Thread.currentThread().getName() + ":" + getId() );
		m_bShuttingDown = true;

		if ( null != m_arReplicas )
			{
			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				// Shutdown is delegated to every replica. A store with no replicas is at once
				// ready for shutdown and counted as shut down.
				m_arReplicas[i].initiateShutdown();
				}
			}
		}

	protected synchronized boolean isReadyForShutdown()
		{
		if ( null != m_arReplicas )
			{
			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				if ( !m_arReplicas[i].isReadyForShutdown() )
					{
					return false;
					}
				}
			}
		return true;
		}

	protected synchronized void shutdown()
		{
		if ( null != m_arReplicas )
			{
			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				m_arReplicas[i].shutdown();
				}
			}
		}

	public boolean isShuttingDown()
		{
		return m_bShuttingDown;
		}

	protected boolean isShutdown()
		{
		if ( null != m_arReplicas )
			{
			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				if ( !m_arReplicas[i].isShutdown() )
					{
					return false;
					}
				}
			}
		return true;
		}

    public String getId()
        {
        return m_strId;
        }

    public void setId( String strId )
        {
        m_strId = strId;
        }

	public void setSystemId( String strSystemId )
		{
		m_strSystemId = strSystemId;
		}

	public String getSystemId()
		{
		return m_strSystemId;
		}

	public String getDisplayName()
		{
		return m_strDisplayName;
		}

	public String getAdminUsername()
		{
		return m_strAdminUsername;
		}

	public String getAdminPassword()
		{
		return m_strAdminPassword;
		}

	public int getDirType()
		{
		return m_iDirType;
		}

	/**
	 * A negative timeout is replaced by BIND_TIMEOUT_DEFAULT, which is 15000 ms. Zero is kept as
	 * given.
	 */
	public void setBindTimeout( long lBindTimeout )
		{
		m_lBindTimeout = lBindTimeout;

		if
			(
			m_lBindTimeout < 0
			)
			{
			m_lBindTimeout = BIND_TIMEOUT_DEFAULT;
			}
		}

	public long getBindTimeout()
		{
		return m_lBindTimeout;
		}

	public JNDIUserStoreManager getUserStoreManager()
		{
		return m_userStoreManager;
		}

	/**
	 * Only logs a change of manager. Assigning the same manager again is silent. The field is
	 * always updated, even to null.
	 */
	public void setUserStoreManager( JNDIUserStoreManager manager )
		{
		if ( m_userStoreManager != manager )
			{
			if ( null == m_userStoreManager )
				{
				manager.fireLogEvent( new JNDILogEvent( "Assigning initial manager to user store! Manager: " + manager.getId(), 3 ) );
				}
			else if ( null == manager )
				{
				m_userStoreManager.fireLogEvent( new JNDILogEvent( "Assigning null manager to user store! Previous manager: " + m_userStoreManager.getId(), 3 ) );
				}
			else
				{
				m_userStoreManager.fireLogEvent( new JNDILogEvent( "Assigning new manager to user store! New manager: " + manager.getId() + ", Previous manager: " + m_userStoreManager.getId(), 3 ) );
				}
			}
		m_userStoreManager = manager;
		}

	/**
	 * Returns idle timeout period. This is the time before
	 * a check is done to verify that a physical connection is
	 * still open that is associated with this logical
	 * connection.
	 *
	 * @return The idle timeout period in milliseconds.
	 */
	public long getIdleLdapConnectionTimeout()
		{
		return m_lIdleConnectionTimeout;
		}

	/*
	* Milliseconds before an idle LDAP connection
	* attempts to verify that the physical connection is still good.
	* A value of zero means do not check.
	*/
	public void setIdleLdapConnectionTimeout( long interval )
		{
		// Zero turns the check off. Any other value below the 3000 ms minimum is raised to it.
		// Example: 1500 becomes 3000 and 0 stays 0. Negative values are also raised to 3000.
		if ( IDLELDAP_CONN_TIMEOUT_NONE != interval && interval < IDLELDAP_CONN_TIMEOUT_MIN )
			{
			interval = IDLELDAP_CONN_TIMEOUT_MIN;
			}
		m_lIdleConnectionTimeout = interval;
		}

	public void addAuthenticatedPluginCookie( String strKey, Object oValue )
		{
		if ( null == m_hmAuthenticatedPluginCookies )
			{
			m_hmAuthenticatedPluginCookies = new HashMap<String, Object>();
			}
		m_hmAuthenticatedPluginCookies.put( strKey, oValue );
		}

	public Object getAuthenticatedPluginCookieValue( String strKey )
		{
		if ( null != m_hmAuthenticatedPluginCookies )
			{
			return m_hmAuthenticatedPluginCookies.get( strKey );
			}
		return null;
		}

	/**
	 * Provides special access to the GUID attribute name of supported
	 * directory types.
	 *
	 * @param strAttributeName
	 * @return boolean true if the passed name is a GUID attribute for any supported directory
	 */
	public static boolean isAnyDirTypeGUIDAttrName( String strAttributeName )
		{
		try
			{
			LDAPStorePlugin ldapStorePlugin = LDAPStoreTypeManager.getInstance().getEDirectoryPlugin();
			if ( null != ldapStorePlugin )
				{
				String strGUIDAttrName = ldapStorePlugin.getGUIDAttributeName();
				if ( null != strGUIDAttrName && strGUIDAttrName.equals( strAttributeName ) )
					{
					return true;
					}
				}
			ldapStorePlugin = LDAPStoreTypeManager.getInstance().getActiveDirectoryPlugin();
			if ( null != ldapStorePlugin )
				{
				String strGUIDAttrName = ldapStorePlugin.getGUIDAttributeName();
				if ( null != strGUIDAttrName && strGUIDAttrName.equals( strAttributeName ) )
					{
					return true;
					}
				}
			ldapStorePlugin = LDAPStoreTypeManager.getInstance().getIPlanetPlugin();
			if ( null != ldapStorePlugin )
				{
				String strGUIDAttrName = ldapStorePlugin.getGUIDAttributeName();
				if ( null != strGUIDAttrName && strGUIDAttrName.equals( strAttributeName ) )
					{
					return true;
					}
				}
			ldapStorePlugin = LDAPStoreTypeManager.getInstance().getCustom1Plugin();
			if ( null != ldapStorePlugin )
				{
				String strGUIDAttrName = ldapStorePlugin.getGUIDAttributeName();
				if ( null != strGUIDAttrName && strGUIDAttrName.equals( strAttributeName ) )
					{
					return true;
					}
				}
			ldapStorePlugin = LDAPStoreTypeManager.getInstance().getCustom2Plugin();
			if ( null != ldapStorePlugin )
				{
				String strGUIDAttrName = ldapStorePlugin.getGUIDAttributeName();
				if ( null != strGUIDAttrName && strGUIDAttrName.equals( strAttributeName ) )
					{
					return true;
					}
				}
			ldapStorePlugin = LDAPStoreTypeManager.getInstance().getCustom3Plugin();
			if ( null != ldapStorePlugin )
				{
				String strGUIDAttrName = ldapStorePlugin.getGUIDAttributeName();
				if ( null != strGUIDAttrName && strGUIDAttrName.equals( strAttributeName ) )
					{
					return true;
					}
				}
			return false;
			}
		catch ( LDAPStorePluginException lspe )
			{
			return false; // plugin cannot be found
			}
		}

	/*
	* The rest of the dir type methods save a few keystrokes later on :).
	*/
	public boolean isEDir()
		{
		return ( getDirType() == DIRTYPE_EDIR );
		}

	public boolean isActiveDirectory()
		{
		return ( getDirType() == DIRTYPE_ACTIVEDIRECTORY );
		}

	public boolean isIPlanet()
		{
		return ( getDirType() == DIRTYPE_IPLANET );
		}

	public boolean areAnyReplicasLDAPS()
		{
		if ( null != m_arReplicas )
			{
			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				if ( null != m_arReplicas[i] && m_arReplicas[i].getDoSSL() )
					{
					return true;
					}
				}
			}
		return false;
		}

	/**
	 * Grows the array by one and appends the replica. The order of addition is the order used by
	 * the admin round robin and by the index hashing.
	 */
	public void addUserStoreReplica( JNDIUserStoreReplica replica )
		{
		if ( null == m_arReplicas )
			{
			m_arReplicas = new JNDIUserStoreReplica[1];
			m_arReplicas[0] = replica;
			}
		else
			{
			JNDIUserStoreReplica [] ar = new JNDIUserStoreReplica[m_arReplicas.length + 1];
			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				ar[i] = m_arReplicas[i];
				}
			ar[m_arReplicas.length] = replica;
			m_arReplicas = ar;
			}
		}

	public void removeUserStoreReplica( JNDIUserStoreReplica replica )
		{
		if ( m_arReplicas == null || m_arReplicas.length < 1 )
			{
			return;
			}
		// Removing the only matching replica leaves the array null, so the count reports 0.
		if ( m_arReplicas.length == 1 && m_arReplicas[0].getId().equals( replica.getId() ) )
			{
			m_arReplicas = null;
			return;
			}
		// The new array is one shorter, so exactly one element is expected to match and be
		// dropped. A replica that is not in the array leaves it as it is.
		JNDIUserStoreReplica [] ar = new JNDIUserStoreReplica[m_arReplicas.length - 1];
		int r = 0;
		for ( int i=0; i<m_arReplicas.length; i++ )
			{
			if ( !m_arReplicas[i].getId().equals( replica.getId() ) )
				{
				if ( r == ar.length )
					{
					return;
					}
				ar[r] = m_arReplicas[i];
				r++;
				}
			}
		m_arReplicas = ar;
		}

	public int getUserStoreReplicaCount()
		{
		if ( m_arReplicas == null )
			{
			return 0;
			}
		return m_arReplicas.length;
		}

	/**
	 * Returns the internal array itself, which may be null.
	 */
	public JNDIUserStoreReplica[] getUserStoreReplicas()
		{
		return m_arReplicas;
		}

	/**
	 * Returns an empty array when there are no replicas, never null. Entries follow the replica
	 * order.
	 */
	public int[] getLoad()
		{
		int [] arLoads = new int[0];
		if ( null != m_arReplicas )
			{
			arLoads = new int[m_arReplicas.length];
			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				arLoads[i] = m_arReplicas[i].getReplicaLoad();
				}
			}
		return arLoads;
		}

	/*
	Get the replicas in ascending order of their load. If all the loads
	are the same, the replicas are returned in random order.
	*/
	private JNDIUserStoreReplica[] getUserStoreReplicasInLoadOrder()
		{
		// With zero or one replica there is nothing to order, so the stored array is returned as
		// is.
		if ( m_arReplicas.length <= 1)
			{
			return getUserStoreReplicas();
			}

		// 1. Get the load for all the replicas
		JNDIUserStoreReplicaLoad [] arReplicaLoads = new JNDIUserStoreReplicaLoad[m_arReplicas.length];
		for ( int i=0; i<m_arReplicas.length; i++ )
			{
			// Each load is captured once here, so the sort works on a stable snapshot even if the
			// replica loads change meanwhile.
			arReplicaLoads[i] = new JNDIUserStoreReplicaLoad( m_arReplicas[i], m_arReplicas[i].getReplicaLoad() );
			}

		// 2. Macro check to see if they are all the same
		boolean bLoadsAreDifferent = false;
		// Compares each load with its predecessor. Any difference at all switches from shuffling
		// to sorting.
		for ( int i=1; i<arReplicaLoads.length; i++ ) // start at 1, not 0
			{
			if ( arReplicaLoads[i-1].getLoad() != arReplicaLoads[i].getLoad() )
				{
				bLoadsAreDifferent = true;
				}
			}

		// 3. Convert the array to an ArrayList
		ArrayList<JNDIUserStoreReplicaLoad> al = new ArrayList<JNDIUserStoreReplicaLoad>( arReplicaLoads.length);
		for ( int i=0; i<arReplicaLoads.length; i++ )
			{
			al.add( arReplicaLoads[i] );
			}

		// 4. Shuffle equal loads, otherwise sort them
		if ( !bLoadsAreDifferent )
			{
			// When every load is equal, shuffling spreads user binds across replicas. Otherwise
			// the first replica would always be picked.
			Collections.shuffle( al );
			}
		else
			{
			// Sorts ascending using JNDIUserStoreReplicaLoad.compareTo. Example: loads 5, 2, 9
			// give the order 2, 5, 9.
			Collections.sort( al );
			}

		// 5. Convert back to an array of replicas
		JNDIUserStoreReplica [] arReturn = new JNDIUserStoreReplica[al.size()];
		for ( int i=0; i<al.size(); i++)
			{
			arReturn[i] = al.get( i ).getReplica();
			}
		return arReturn;
		}

	/*
	Basic class to hold both the user store replica and its load at a
	given moment. This class implements the Comparable interface in order
	to do the sort.
	*/
	private class JNDIUserStoreReplicaLoad
		implements Comparable<JNDIUserStoreReplicaLoad>
		{
		private JNDIUserStoreReplica m_replica;
		private int m_iLoad = 0;

		public JNDIUserStoreReplicaLoad( JNDIUserStoreReplica replica, int iLoad )
			{
			m_replica = replica;
			m_iLoad = iLoad;
			}

		public JNDIUserStoreReplica getReplica()
			{
			return m_replica;
			}

		public int getLoad()
			{
			return m_iLoad;
			}

		/**
		 * Orders by ascending load. It returns 0 for equal loads, 1 when this load is greater and
		 * -1 otherwise. Example: this load 7 against 3 gives 1.
		 */
		public int compareTo( JNDIUserStoreReplicaLoad load )
			{
			if ( load instanceof JNDIUserStoreReplicaLoad )
				{
				// Only one type of sort... ascending load
				int iThisLoad = getLoad();
				int iThatLoad = load.getLoad();

				if ( iThisLoad == iThatLoad )
					{
					return 0;
					}
				else if ( iThisLoad > iThatLoad )
					{
					return 1;
					}
				}
			// If it was not a user store replica load object, say we are less - no exception
			return -1;
			}
		}

	public void addSearchContext( JNDIUserStoreSearchContext context )
		{
		if ( null == m_arSearchContexts )
			{
			m_arSearchContexts = new JNDIUserStoreSearchContext[1];
			m_arSearchContexts[0] = context;
			}
		else
			{
			JNDIUserStoreSearchContext [] ar = new JNDIUserStoreSearchContext[m_arSearchContexts.length + 1];
			for ( int i=0; i<m_arSearchContexts.length; i++ )
				{
				ar[i] = m_arSearchContexts[i];
				}
			ar[m_arSearchContexts.length] = context;
			m_arSearchContexts = ar;
			}
		}

	public int getSearchContextCount()
		{
		if ( m_arSearchContexts == null )
			{
			return 0;
			}
		return m_arSearchContexts.length;
		}

	public JNDIUserStoreSearchContext[] getSearchContexts()
		{
		return m_arSearchContexts;
		}

	/**
	 * Looks up a context by its order value, not by array position. It returns null when nothing
	 * matches.
	 */
	public JNDIUserStoreSearchContext getSearchContext( int order )
		{
		if ( null != m_arSearchContexts )
			{
			for ( int i=0; i<m_arSearchContexts.length; i++ )
				{
				JNDIUserStoreSearchContext context = m_arSearchContexts[i];

				if ( order == context.getOrder() )
					{
					return context;
					}
				}
			}
		return null;
		}

	public synchronized void updateConnectionCount( int iNewConnectionCount )
		{
		if ( null != m_arReplicas )
			{
			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				m_arReplicas[i].updateConnectionCount( iNewConnectionCount );
				}
			}
		}

	public void setUserConnectionRebindAllowed( boolean bAllowReBind )
		{
		m_bAllowReBind = bAllowReBind;
		}

	protected boolean isUserConnectionRebindAllowed()
		{
		return m_bAllowReBind;
		}

	public void setMaxWaitReservations( int iMaxWaitReservations )
		{
		m_iMaxWaitReservations = iMaxWaitReservations;

		// Any value below -1 is treated as unlimited, that is -1. Zero and positive values are
		// kept.
		if
			(
			MAX_WAIT_RESERVATIONS_ALLOWED_VALUE_UNLIMITED > m_iMaxWaitReservations
			)
			{
			m_iMaxWaitReservations = MAX_WAIT_RESERVATIONS_ALLOWED_VALUE_UNLIMITED;
			}
		}

	protected int getMaxWaitReservations()
		{
		return m_iMaxWaitReservations;
		}

	/********************************************************************
			Admin modify methods
	*/

	public void modifyAttribute( String dn, String attribute, String value )
		throws JNDIException
		{
        modifyAttribute( getAdminUsername(), dn, attribute, value );
        }

	public void modifyAttribute( String dn, String attribute, String [] attrValues )
		throws JNDIException
		{
        modifyAttribute( getAdminUsername(), dn, attribute, attrValues );
        }

	public void modifyAttributes( String dn, String [] attrs, Object [] attrValues )
		throws JNDIException
		{
        modifyAttributes( getAdminUsername(), dn, attrs, attrValues );
        }

	public void modifyAttribute( String userDN, String dn, String attribute, Object value )
		throws JNDIException
		{
		m_userStoreManager.fireLogEvent(
			new JNDILogEvent( "Target object dn: " + dn + ", Acting as: " + userDN + ", Attribute: " + attribute, 3 ) );

		// Retry pattern used by the admin methods below. A communication or socket timeout failure
		// moves on to the next replica. The failed connection is passed back so its replica gets
		// restarted. Any other JNDIException is thrown at once. The finally block returns the
		// connection to its replica after every attempt, including a successful one.
		JNDIUserStoreReplicaConnection connection = null;
		while ( ( connection = getNextConnection( connection, userDN, null ) ) != null )
			{
			try
				{
				connection.modifyAttribute( dn, attribute, value );
				return;
				}
			catch ( JNDIExceptionCommunication ce )
				{
				// keep checking for a connection
				}
			catch ( JNDIExceptionSocketTimeout ste )
				{
				// keep checking for a connection
				}
			catch ( JNDIException se )
				{
				// System exception, don't keep checking
				throw se;
				}
			finally
				{
				putConnection( connection );
				}
			}

		// Reached only when no replica supplied a working connection. The pause keeps callers that
		// retry at once from spinning on the CPU. An interrupt during the sleep is ignored.
		try
			{
			//If a connection will not be available do not continue hogging the CPU
			Thread.sleep( NO_LDAP_SERVICE_SLEEP );
			}catch(Throwable t){}
		throw new JNDIExceptionLDAPServiceNotAvailable();
		}

	public void modifyAttributes( String userDN, String dn, String [] attrs, Object [] values )
		throws JNDIException
		{
		JNDIUserStoreReplicaConnection connection = null;
		while ( ( connection = getNextConnection( connection, userDN, null ) ) != null )
			{
			try
				{
				connection.modifyAttributes( dn, attrs, values );
				return;
				}
			catch ( JNDIExceptionCommunication ce )
				{
				// keep checking for a connection
				}
			catch ( JNDIExceptionSocketTimeout ste )
				{
				// keep checking for a connection
				}
			catch ( JNDIException se )
				{
				// System exception, don't keep checking
				throw se;
				}
			finally
				{
				putConnection( connection );
				}
			}

		try
			{
			//If a connection will not be available do not continue hogging the CPU
			Thread.sleep( NO_LDAP_SERVICE_SLEEP );
			}catch(Throwable t){}
		throw new JNDIExceptionLDAPServiceNotAvailable();
		}

	public void modifyAttribute( String userDN, String dn, String attribute, String [] attrValues )
		throws JNDIException
		{
		JNDIUserStoreReplicaConnection connection = null;
		while ( ( connection = getNextConnection( connection, userDN, null ) ) != null )
			{
			try
				{
				connection.modifyAttribute( dn, attribute, attrValues );
				return;
				}
			catch ( JNDIExceptionCommunication ce )
				{
				// keep checking for a connection
				}
			catch ( JNDIExceptionSocketTimeout ste )
				{
				// keep checking for a connection
				}
			catch ( JNDIException se )
				{
				// System exception, don't keep checking
				throw se;
				}
			finally
				{
				putConnection( connection );
				}
			}

		try
			{
			//If a connection will not be available do not continue hogging the CPU
			Thread.sleep( NO_LDAP_SERVICE_SLEEP );
			}catch(Throwable t){}
		throw new JNDIExceptionLDAPServiceNotAvailable();
		}

	public void getObject( String userDN, String dn, String [] attrs, WritableDataSource ds )
		throws JNDIException
		{
		StringBuffer sb = new StringBuffer( 256 );
		sb.append( "Target object dn: " + dn + "\n" );
		sb.append( "Acting as: " + userDN + "\n" );
		if ( null != attrs && 0 != attrs.length )
			{
			for ( int i=0; i<attrs.length; i++ )
				{
				sb.append( " Attr: " + attrs[i] + "\n" );
				}
			}
		else
			{
			sb.append( "Attrs: null or zero!" );
			}

		m_userStoreManager.fireLogEvent(
			new JNDILogEvent( sb.toString(), 3 ) );

		JNDIUserStoreReplicaConnection connection = null;
		while ( ( connection = getNextConnection( connection, userDN, null ) ) != null )
			{
			try
				{
				connection.getObject( dn, attrs, ds );
				return;
				}
			catch ( JNDIExceptionCommunication ce )
				{
				// keep checking for a connection
				}
			catch ( JNDIExceptionSocketTimeout ste )
				{
				// keep checking for a connection
				}
			catch ( JNDIException se )
				{
				// System exception, don't keep checking
				throw se;
				}
			finally
				{
				putConnection( connection );
				}
			}

		try
			{
			//If a connection will not be available do not continue hogging the CPU
			Thread.sleep( NO_LDAP_SERVICE_SLEEP );
			}catch(Throwable t){}
		throw new JNDIExceptionLDAPServiceNotAvailable();
		}

	/**
	 * Uses the admin ID.
	 */
	public SearchResult getObject( String dn, String [] attrs )
		throws JNDIException
		{
		return getObject( getAdminUsername(), dn, attrs );
		}

	/**
	 * Does not use the admin bind ID.
	 */
	public SearchResult getObject( String userDN, String dn, String [] attrs )
		throws JNDIException
		{
		StringBuffer sb = new StringBuffer( 256 );
		sb.append( "Target object dn: " + dn + "\n" );
		sb.append( "Acting as: " + userDN + "\n" );
		if ( null != attrs && 0 != attrs.length )
			{
			for ( int i=0; i<attrs.length; i++ )
				{
				sb.append( " Attr: " + attrs[i] + "\n" );
				}
			}
		else
			{
			sb.append( "Attrs: null or zero!" );
			}

		m_userStoreManager.fireLogEvent(
			new JNDILogEvent( sb.toString(), 3 ) );

		JNDIUserStoreReplicaConnection connection = null;
		while ( ( connection = getNextConnection( connection, userDN, null ) ) != null )
			{
			try
				{
				return connection.getObject( dn, attrs );
				}
			catch ( JNDIExceptionCommunication ce )
				{
				// keep checking for a connection
				}
			catch ( JNDIExceptionSocketTimeout ste )
				{
				// keep checking for a connection
				}
			catch ( JNDIException se )
				{
				// System exception, don't keep checking
				throw se;
				}
			finally
				{
				putConnection( connection );
				}
			}

		try
			{
			//If a connection will not be available do not continue hogging the CPU
			Thread.sleep( NO_LDAP_SERVICE_SLEEP );
			}catch(Throwable t){}
		throw new JNDIExceptionLDAPServiceNotAvailable();
		}

	public SearchResult getObject( String dn, String [] attrs, String strPreferredReplica )
		throws JNDIException
		{
		StringBuffer sb = new StringBuffer( 256 );
		sb.append( "Target object dn: " + dn + "\n" );
		sb.append( "Preferred Replica: " + strPreferredReplica + "\n" );
		if ( null != attrs && 0 != attrs.length )
			{
			for ( int i=0; i<attrs.length; i++ )
				{
				sb.append( " Attr: " + attrs[i] + "\n" );
				}
			}
		else
			{
			sb.append( "Attrs: null or zero!" );
			}

		m_userStoreManager.fireLogEvent(
			new JNDILogEvent( sb.toString(), 3 ) );

		JNDIUserStoreReplicaConnection connection = null;
		// Shared across loop iterations so getNextAdminConnection can remember which replicas were
		// already tried.
		ArrayList<String> alReplicas= new ArrayList<String>();
		while ( ( connection = getNextAdminConnection( connection, strPreferredReplica, alReplicas ) ) != null )
			{
			try
				{
				return connection.getObject( dn, attrs );
				}
			catch ( JNDIExceptionCommunication ce )
				{
				// keep checking for a connection
				}
			catch ( JNDIExceptionSocketTimeout ste )
				{
				// keep checking for a connection
				}
			catch ( JNDIException se )
				{
				// System exception, don't keep checking
				throw se;
				}
			finally
				{
				putConnection( connection );
				}
			}

		try
			{
			//If a connection will not be available do not continue hogging the CPU
			Thread.sleep( NO_LDAP_SERVICE_SLEEP );
			}catch(Throwable t){}
		throw new JNDIExceptionLDAPServiceNotAvailable();
		}

	/**
	 * Uses the admin ID.
	 */
	public void deleteObject( String dn )
		throws JNDIException
		{
		deleteObject( getAdminUsername(), dn );
		}

	public void deleteObject( String userDN, String dn )
		throws JNDIException
		{
		JNDIUserStoreReplicaConnection connection = null;
		while ( ( connection = getNextConnection( connection, userDN, null ) ) != null )
			{
			try
				{
				connection.deleteObject( dn );
				return;
				}
			catch ( JNDIExceptionCommunication ce )
				{
				// keep checking for a connection
				}
			catch ( JNDIExceptionSocketTimeout ste )
				{
				// keep checking for a connection
				}
			catch ( JNDIException se )
				{
				// System exception, don't keep checking
				throw se;
				}
			finally
				{
				putConnection( connection );
				}
			}

		try
			{
			//If a connection will not be available do not continue hogging the CPU
			Thread.sleep( NO_LDAP_SERVICE_SLEEP );
			}catch(Throwable t){}
		throw new JNDIExceptionLDAPServiceNotAvailable();
		}

	/**
	 * Uses the admin ID.
	 */
	public void createObject( String dn, String name, Attributes attrs )
		throws JNDIException
		{
		createObject( getAdminUsername(), dn, name, attrs );
		}

	public void createObject( String userDN, String dn, String name, Attributes attrs )
		throws JNDIException
		{
		JNDIUserStoreReplicaConnection connection = null;
		while ( ( connection = getNextConnection( connection, userDN, null ) ) != null )
			{
			try
				{
				connection.createObject( dn, name, attrs );
				return;
				}
			catch ( JNDIExceptionCommunication ce )
				{
				// keep checking for a connection
				}
			catch ( JNDIExceptionSocketTimeout ste )
				{
				// keep checking for a connection
				}
			catch ( JNDIException se )
				{
				// System exception, don't keep checking
				throw se;
				}
			finally
				{
				putConnection( connection );
				}
			}

		try
			{
			//If a connection will not be available do not continue hogging the CPU
			Thread.sleep( NO_LDAP_SERVICE_SLEEP );
			}catch(Throwable t){}
		throw new JNDIExceptionLDAPServiceNotAvailable();
		}

	/**
	* Gets back all children of a directory object
	*/
	public List<SimpleWritableDataSource> getChildren(String dn, String[] attributes, String objectClass)
		throws JNDIException
		{
		return getChildren(getAdminUsername(), dn, attributes, objectClass);
		}


	 /**
	* Gets back all children of a directory object
	*/
	public List<SimpleWritableDataSource> getChildren(String userDN, String dn, String[] attributes, String objectClass)
		throws JNDIException
		{

		JNDIUserStoreReplicaConnection connection = null;
		while ( ( connection = getNextConnection(connection, userDN, null ) ) != null )
			{
			try
				{
				return connection.getChildren(dn, attributes,objectClass);
				}
			catch ( JNDIExceptionCommunication ce )
				{
				// keep checking for a connection
				}
			catch ( JNDIExceptionSocketTimeout ste )
				{
				// keep checking for a connection
				}
			catch ( JNDIException se )
				{
				// System exception, don't keep checking
				throw se;
				}
			finally
				{
				putConnection( connection );
				}
			}

		try
			{
			//If a connection will not be available do not continue hogging the CPU
			Thread.sleep( NO_LDAP_SERVICE_SLEEP );
			}catch(Throwable t){}
		throw new JNDIExceptionLDAPServiceNotAvailable();
		}




	 /**********************************************************************

			Admin search call
	*/

	/**
	 * Uses the admin ID.
	 */
	public Iterator<SearchResult> doAdminSearch( String base, String filter, String [] attrs, int scope )
		{
		return doAdminSearch( base, filter, attrs, scope, getAdminUsername() );
		}

	/**
	 * Does not use the admin bind ID.
	 */
	public Iterator<SearchResult> doAdminSearch( String base, String filter, String [] attrs, int scope, String userID )
		{
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope( scope );

		if ( null != attrs )
			{
			constraints.setReturningAttributes( attrs );
			}
		return doAdminSearch( base, filter, constraints, userID );
		}

	/**
	 * Uses the admin ID.
	 */
	public Iterator<SearchResult> doAdminSearch( String base, String filter, SearchControls constraints )
		{
		return doAdminSearch( base, filter, constraints, getAdminUsername() );
		}


	public Iterator<SearchResult> doAdminSearch( String base, String filter, SearchControls constraints, String userID )
		{
		return doAdminSearch( base, filter, constraints, null, null, userID );
		}


		/**
		* Extended search scenario API.
		*/
		public Iterator<SearchResult> doAdminSearch(
		String base, String filter, SearchControls constraints,
		Control [] arRequestControls, Control [][] arResponseControls,
		String userID )
		{
		// This search never throws. Failures are logged and the results gathered so far are
		// returned. The iterator may be empty.
		JNDIUserStoreReplicaConnection connection = null;
		List<SearchResult> results = new LinkedList<SearchResult>();

		m_userStoreManager.fireLogEvent(
				new JNDILogEvent( "Base context: " + base + ", Filter: " + filter + ", Scope: " + constraints.getSearchScope() + ", Request Controls: " + arRequestControls + ", UserId: " + userID, 3 ) );
		try
			{
			while ( ( connection = getNextConnection( connection, userID, null ) ) != null )
				{
				m_userStoreManager.fireLogEvent(
					new JNDILogEvent( "Try connection: " + connection.getUserStoreReplica().getHost(), 3 ) );
				try
					{
					NamingEnumeration<SearchResult> ne = null;
					try
						{
						// All results are read into the list before the connection is returned, so
						// the returned iterator stays usable after putConnection.
						ne = connection.doSearch( base, constraints, filter, arRequestControls, arResponseControls );
						while ( ne.hasMore() )
							{
							results.add( ne.next() );
							}
						}
					// a partial result can happen when chasing referrals
					catch ( PartialResultException pre )
						{
						m_userStoreManager.fireLogEvent(
							new JNDILogEvent( "Searching for LDAP object: base: " + base + ", filter: " + filter, new Object[] { pre }, 3 ) );
						}
					finally
						{
						// Frees the server's search when the results stopped early
						if ( null != ne )
							{
							ne.close();
							}
						}
					m_userStoreManager.fireLogEvent(
						new JNDILogEvent( "Found " + results.size() + " results!", 3 ) );

					return results.iterator();
					}
				catch ( JNDIExceptionCommunication ce )
					{
					m_userStoreManager.fireLogEvent(
						new JNDILogEvent( "While performing a LDAP search: Base context: " + base + ", Filter: " + filter + ", Scope: " + constraints.getSearchScope() + ", UserId: " + userID, new Object[] { ce }, 3 ) );
					// A communication failure or socket timeout moves on to the next replica. The
					// finally block still returns the connection first.
					continue;
					}
				catch ( JNDIExceptionSocketTimeout ste )
					{
					m_userStoreManager.fireLogEvent(
						new JNDILogEvent( "While performing a LDAP search: Base context: " + base + ", Filter: " + filter + ", Scope: " + constraints.getSearchScope() + ", UserId: " + userID, new Object[] { ste }, 3 ) );
					continue;
					}
				catch ( JNDIExceptionNameNotFound nnfe )
					{
					m_userStoreManager.fireLogEvent(
						new JNDILogEvent( "No hits for search!", new Object[] { nnfe }, 3 ) );
					}
				catch ( Exception e )
					{
					m_userStoreManager.fireLogEvent(
						new JNDILogEvent( "While performing a LDAP search: Base context: " + base + ", Filter: " + filter + ", Scope: " + constraints.getSearchScope() + ", UserId: " + userID, new Object[] { e }, 3 ) );
					}
				finally
					{
					putConnection( connection );
					}
				break;
				}
			// A null connection here means every replica was exhausted, or none was available.
			if ( null == connection )
				{
				m_userStoreManager.fireLogEvent(
					new JNDILogEvent( "Unable to obtain non-null connection!", 3 ) );
				}
			}
		catch ( JNDIException se )
			{
			// Swallow the exception
			}
		return results.iterator();
		}

	/**
	 * Does custom LDAP operations using the admin bind ID.
	 */
	public ExtendedResponse extendedOperation( ExtendedRequest request )
		throws JNDIException
		{
		return extendedOperation( request, getAdminUsername() );
		}

	/**
	 * Does custom LDAP operations using a user bind ID.
	 */
	public ExtendedResponse extendedOperation( ExtendedRequest request, String userID )
		throws JNDIException
		{
		JNDIUserStoreReplicaConnection connection = null;
		while ( ( connection = getNextConnection( connection, userID, null ) ) != null )
			{
			try
				{
				return connection.extendedOperation( request );
				}
			catch ( JNDIExceptionCommunication ce )
				{
				// keep checking for a connection
				}
			catch ( JNDIExceptionSocketTimeout ste )
				{
				// keep checking for a connection
				}
			catch ( JNDIException se )
				{
				// System exception, don't keep checking
				throw se;
				}
			finally
				{
				putConnection( connection );
				}
			}

		try
			{
			//If a connection will not be available do not continue hogging the CPU
			Thread.sleep( NO_LDAP_SERVICE_SLEEP );
			}catch(Throwable t){}
		throw new JNDIExceptionLDAPServiceNotAvailable();
		}

    /**********************************************************************

        Authentication call
    */

    public void authenticateUser( String dn, String password, HashMap<String, Object> hmAuthenticatedPluginCookies )
        throws JNDIException
        {
        // The start time and the in/out maps feed the monitoring listener. The maps are built only
        // when operation details are enabled, and a null hmOutParameters means no details are
        // recorded.
        long lStartTime = System.currentTimeMillis();
        HashMap<String, String> hmInParameters = null;
        HashMap<String, String> hmOutParameters = null;

        IJNDIMonitoringListener listener = m_userStoreManager.getMonitoringListener();
        if ( null != listener && listener.isOperationDetailsEnabled() )
            {
            hmInParameters = new HashMap<String, String>();
            hmInParameters.put( "UserDN", dn );

            hmOutParameters = new HashMap<String, String>();
            }

        JNDIUserStoreReplicaConnection connection = null;
        try
            {
            // Passing the password makes this a user bind. Bind failures are reported to the
            // listener and then rethrown unchanged. A null password would ask for an admin
            // connection instead, so it fails as a refused bind.
            if ( null == password )
                {
                throw new JNDIException( new AuthenticationException( "No password given for: " + dn ) );
                }
            connection = getNextConnection( null, dn, password );
            }
        catch ( JNDIException je )
            {
            if ( null != hmOutParameters )
                {
                hmOutParameters.put( "Exception", "The Connection Bind Threw: " + getExceptionDescription( je, 4 ) );
                long lDuration = System.currentTimeMillis() - lStartTime;
                listener.addOperationDetails( "AuthenticateUser", hmInParameters, hmOutParameters, lDuration, false );
                }
            throw je;
            }

        IJNDIAuthenticatedUserPlugin plugin = m_userStoreManager.getAuthenticatedUserPlugin();
        // The bind succeeded: give the connection back to its replica,
        // letting the plugin act before and after.
        if ( null != connection )
            {
            // Copy the cookies from the store to the transaction
            if ( null != m_hmAuthenticatedPluginCookies && null != hmAuthenticatedPluginCookies )
                {
                hmAuthenticatedPluginCookies.putAll( m_hmAuthenticatedPluginCookies );
                }
            JNDIUserStoreReplica replica = connection.getUserStoreReplica();

            if ( null != m_userStoreManager && null != plugin )
                {
                try
                    {
                    // Runs while the connection is still bound as the user, before it goes back to
                    // the pool. Any failure here is ignored and does not fail the authentication.
                    plugin.onAuthenticatedPrePutConnection( connection,
                        dn,
                        password,
                        hmAuthenticatedPluginCookies );
                    }
                catch ( Throwable t )
                    {
                    // Any exception on the plugin does not cause a failure
                    }
                }
            // Now allow normal disposal
            putConnection( connection );
            // If there is a manager and plugin,
            // allow the window for post-pooling stuff.
            if ( null != m_userStoreManager && null != plugin )
                {
                try
                    {
                    plugin.onAuthenticatedPostPutConnection( replica,
                        dn,
                        password,
                        hmAuthenticatedPluginCookies );
                    }
                catch ( JNDIException je )
                    {
                    if ( null != hmOutParameters )
                        {
                        hmOutParameters.put( "Exception", "The Post Put Connection Plugin Threw: " + getExceptionDescription( je, 4 ) );
                        long lDuration = System.currentTimeMillis() - lStartTime;
                        listener.addOperationDetails( "AuthenticateUser", hmInParameters, hmOutParameters, lDuration, false );
                        }
                    throw je;
                    }
                catch ( Throwable t )
                    {
                    // An exception thrown by the plugin won't stop the authentication.
                    }
                }
            if ( null != hmOutParameters )
                {
                long lDuration = System.currentTimeMillis() - lStartTime;
                listener.addOperationDetails( "AuthenticateUser", hmInParameters, hmOutParameters, lDuration, true );
                }
            return;
            }
        // Reached when no replica returned a user connection without throwing.
        if ( null != hmOutParameters )
            {
            hmOutParameters.put( "Exception", "LDAP Service Not Available: Null Connection" );
            long lDuration = System.currentTimeMillis() - lStartTime;
            listener.addOperationDetails( "AuthenticateUser", hmInParameters, hmOutParameters, lDuration, false );
            }
        try
            {
            //If a connection will not be available do not continue hogging the CPU
            Thread.sleep( NO_LDAP_SERVICE_SLEEP );
            }catch(Throwable t){}
        throw new JNDIExceptionLDAPServiceNotAvailable();
        }

	/*
	* Iterate through the list of LDAP Replicas, and see if there are any
	* none busy physical connections. If not, attempt to establish a physical
	* connection.
	*/
	private JNDIUserStoreReplicaConnection getNextConnection( JNDIUserStoreReplicaConnection failedConnection,
		String userDN, String password )
		throws JNDIException
		{
		JNDIUserStoreReplicaConnection connection = null;

		// With every replica removed there is none to connect to, as when none answers.
		if ( null == m_arReplicas )
			{
			return null;
			}
		int iPreviousServerIdx = -1;
		// A non-null password is what selects a user bind over an admin connection. Admin callers
		// pass null here.
		boolean bLookingForUserConnection = ( null != password );

		// A connection handed back by the caller failed in the previous attempt. Its replica is
		// restarted so later lookups skip it while isBeingRestarted() is true. The failed
		// replica's index is also recorded so the round robin resumes after it instead of starting
		// over.
		if ( failedConnection != null )
			{
			// note the reason for the failed connection restart
			JNDIUserStoreReplica failedReplica = failedConnection.getUserStoreReplica();
			if ( null != failedReplica )
				{
				failedReplica.addLdapReplicaRestartCause( "Get Next Connection - Failed replica!", 0 );
				failedReplica.restart();
				}
			// Determine if the failed host is already a part of the sequence.
			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				if ( m_arReplicas[i].getSystemId().equals(failedReplica.getSystemId()) )
					{
					iPreviousServerIdx = i;
					}
				}
			}
		// Administrative access - round robin, assume the replicas will
		// provide cached connections most of the time.
		if ( !bLookingForUserConnection )
			{
			int iNextServerIdx = -1;
			// Keeps asking for the next index until an admin connection is returned or the walk
			// reports -1. Replicas being restarted are logged as ignored and skipped.
			do
				{
				// With no user DN, the store's unique admin name is hashed instead of the shared
				// admin name. Different stores with the same admin account therefore start on
				// different replicas.
				iNextServerIdx = getNextReplicaIndex( iPreviousServerIdx, ( userDN == null ? m_strUniqueAdminUsername : userDN) );

				if ( iNextServerIdx != -1  )
					{
					// Grab an admin connection.
					JNDIUserStoreReplica replica = m_arReplicas[iNextServerIdx];

					replicaConsideredForConnection( replica );
					if ( !replica.isBeingRestarted() )
						{
						connection = replica.getAdminConnection();
						gotAdminConnection( replica );
						}
					else
						{
						replicaIgnored( replica );
						}
					}
				// The index just tried becomes the base for the next step, whether or not it
				// produced a connection.
				iPreviousServerIdx = iNextServerIdx;
				}
			while ( connection == null && iNextServerIdx != -1 );
			return connection;
			}
		// User connections - try all the replicas that are not being restarted,
		// in the order of least load. If a user connection is given, use it,
		// else try the next replica.
		JNDIUserStoreReplica[] arReplicasByLoadOrder = getUserStoreReplicasInLoadOrder();

		for ( int i=0; i<arReplicasByLoadOrder.length; i++ )
			{
			if ( !arReplicasByLoadOrder[i].isBeingRestarted() )
				{
				replicaConsideredForConnection( arReplicasByLoadOrder[i] );
				try
					{
					//If the replica fails to get a connection,
					//try the next one!
					connection = arReplicasByLoadOrder[i].getUserConnection( userDN, password );
					}
				catch ( JNDIExceptionLDAPServiceNotAvailable lsnae )
					{
					// try the next replica
					}
				if ( null != connection )
					{
					gotUserConnection( arReplicasByLoadOrder[i] );
					// The first replica that yields a connection wins. If none does, null is
					// returned, and callers treat null as "service not available".
					break; // got a connection
					}
				}
			else
				{
				replicaIgnored( arReplicasByLoadOrder[i] );
				}
			}
		return connection;
		}

	/*
	* Iterate through the list of LDAP Replicas, and see if there are any
	* none busy physical connections. If not, attempt to establish a physical
	* connection.
	*/
	private JNDIUserStoreReplicaConnection getNextAdminConnection(
		JNDIUserStoreReplicaConnection failedConnection,
		String strPreferredReplicaId, ArrayList<String> alTriedReplicaIds )
		{
		JNDIUserStoreReplicaConnection connection = null;

		if ( failedConnection != null )
			{
			// note the reason for the failed connection restart
			JNDIUserStoreReplica failedReplica = failedConnection.getUserStoreReplica();
			if ( null != failedReplica )
				{
				failedReplica.addLdapReplicaRestartCause( "Get Next Connection - Failed replica!", 0 );
				failedReplica.restart();
				}
			}
		// Administrative access - the first time through, use the replica
		// with a matching id if specified, then the ones not tried yet.
		JNDIUserStoreReplica replica = null;
		if ( null == m_arReplicas )
			{
			return null;
			}

		// The preferred replica is used only on the first call, when nothing has been tried yet.
		// It is added to the tried list right away so later calls never pick it again.
		if ( 0 == alTriedReplicaIds.size() && null != strPreferredReplicaId )
			{
			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				if ( m_arReplicas[i].getId().equals(strPreferredReplicaId) )
					{
					replica = m_arReplicas[i];
					alTriedReplicaIds.add( replica.getId() );
					replicaConsideredForConnection( replica );
					}
				}
			}
		do
			{
			if ( null == replica )
				{
				// Picks the first replica not yet tried. Replicas being restarted are marked as
				// tried and logged as ignored, so they also count toward the end of the loop.
				for ( int i=0; i<m_arReplicas.length && null == replica; i++ )
					{
					if ( !isStringIn( m_arReplicas[i].getId(), alTriedReplicaIds, false ) )
						{
						replicaConsideredForConnection( m_arReplicas[i] );
						alTriedReplicaIds.add( m_arReplicas[i].getId() );
						if ( !m_arReplicas[i].isBeingRestarted() )
							{
							replica = m_arReplicas[i];
							}
						else
							{
							replicaIgnored( m_arReplicas[i] );
							}
						}
					}
				}
			if ( null != replica )
				{
				// Grab an admin connection.
				connection = replica.getAdminConnection();
				// Cleared so a later pass of the loop looks for a fresh untried replica instead of
				// reusing this one.
				replica = null;
				}
			}
		while ( null == connection && alTriedReplicaIds.size() < m_arReplicas.length );
		return connection;
		}

	/**
	 * Returns false for a null target, or for a null or empty list. The ClassCastException guard
	 * returns false instead of throwing.
	 */
	private static boolean isStringIn( String strTarget, ArrayList<String> alList, boolean bCaseIgnore )
		{
		try
			{
			if ( null != alList && 0 != alList.size() && null != strTarget )
				{
				for ( int i=0; i<alList.size(); i++ )
					{
					if ( bCaseIgnore )
						{
						if ( strTarget.equalsIgnoreCase( alList.get(i) ) )
							{
							return true;
							}
						}
					else
						{
						if ( strTarget.equals( alList.get(i) ) )
							{
							return true;
							}
						}
					}
				}
			return false;
			}
		catch ( ClassCastException cce )
			{
			return false;
			}
		}

	/**
	 * Connections go back through the replica that created them. A connection with no replica is
	 * simply dropped.
	 */
	private void putConnection( JNDIUserStoreReplicaConnection connection )
		{
		JNDIUserStoreReplica replica = connection.getUserStoreReplica();
		if ( null != replica )
			{
			replica.putConnection( connection );
			}
		}

	/**
	 * Walks the replicas round robin. The start and end point is the replica that the id hashes
	 * to. Passing -1 returns that start index. Each later call moves one step forward and wraps
	 * from the last index to 0. It returns -1 once the walk comes back to the start. Example with
	 * 3 replicas and an id that hashes to 1: the calls return 1, 2, 0 and then -1. So each replica
	 * is offered exactly once per walk.
	 */
	private int getNextReplicaIndex( int oldIndex, String id )
		{
		int replicaIndex = oldIndex;

		/*
		 * The replica the id hashes to is where the round robin starts and ends.
		 */
		int userIndex = getReplicaforID(id);
		if ( replicaIndex == -1 )
		  {
		  return  userIndex;
		  }

		// Wraps past the last replica back to index 0.
		if ( replicaIndex == (m_arReplicas.length - 1) )
			{
			replicaIndex = 0;
			}
		else
			{
			replicaIndex++;
			}

		// Reaching the start index again means every replica has been tried, so -1 ends the
		// caller's do/while loop.
		if ( replicaIndex == userIndex )
			{
			m_userStoreManager.fireLogEvent(
				new JNDILogEvent( "All possible user store replica indexes have been checked", 3 ) );
			replicaIndex = -1;
			}
		return replicaIndex;
		}

   /**
    * Maps an id to a fixed replica index so the same id always starts its round robin on the same
    * replica. A null id always maps to 0.
    */
   private int getReplicaforID( String id )
	   {
	   if ( id == null )
		{
		return 0;
		}

	   int code = id.hashCode();
	   // The hash is made non-negative before taking the remainder. Example: a hashCode of -7 with
	   // 3 replicas gives 7 % 3 = 1.
	   if(code < 0)
	   {
		code *= -1;
		}
	   return code % m_arReplicas.length;
	}

   /**
	 * Message for replicas considered for a connection, so that both user
	 * and admin connections are logged/monitored.
	 */
	public void replicaConsideredForConnection( JNDIUserStoreReplica replica )
		{
		// Log Message
		IJNDIMonitoringListener listener = m_userStoreManager.getMonitoringListener();
		if ( null != listener )
			{
			listener.replicaConsideredForConnection(
				replica.getId(), replica.getDisplayName(), replica.getHost() );
			}
		}

	/**
	 * Message for ignored replicas.
	 */
	public void replicaIgnored( JNDIUserStoreReplica replica )
		{
		// Log Message
		IJNDIMonitoringListener listener = m_userStoreManager.getMonitoringListener();
		if ( null != listener )
			{
			listener.replicaIgnored(
				replica.getId(), replica.getDisplayName(), replica.getHost() );
			}
		}

	/**
	 * Message for replicas that have returned a user connection.
	 */
	public void gotUserConnection( JNDIUserStoreReplica replica )
		{
		// Log Message
		IJNDIMonitoringListener listener = m_userStoreManager.getMonitoringListener();
		if ( null != listener )
			{
			listener.gotUserConnection(
				replica.getId(), replica.getDisplayName(), replica.getHost() );
			}
		}

	/**
 	 * Message for replicas that have returned an admin connection.
	 */
	public void gotAdminConnection( JNDIUserStoreReplica replica )
		{
		// Log Message
		IJNDIMonitoringListener listener = m_userStoreManager.getMonitoringListener();
		if ( null != listener )
			{
			listener.gotAdminConnection(
				replica.getId(), replica.getDisplayName(), replica.getHost() );
			}
		}

    /**
     * Nested elements appear only when present. Search contexts are skipped when the array is
     * empty, but replicas are written whenever the array exists.
     */
    public String toXML()
        {
        StringBuffer sb = new StringBuffer( 125 );

        sb.append( "<" ).append( "UserStore" ).append( " " );

        sb.append( "id" ).append( "=\"" ).append( getId() ).append( "\" " );
        sb.append( "systemId" ).append( "=\"" ).append( toXMLAttributeValue( getSystemId() ) ).append( "\" " );
        sb.append( "displayName" ).append( "=\"" ).append( toXMLAttributeValue( getDisplayName() ) ).append( "\" " );
        sb.append( "directoryName" ).append( "=\"" ).append( getDirectoryName() ).append( "\" " );

        if ( null != m_strAdminUsername )
            {
            sb.append( "adminUserName" ).append( "=\"" ).append( toXMLAttributeValue( m_strAdminUsername ) ).append( "\" " );
            }
        sb.append( "idleTimeout" ).append( "=\"" ).append( getIdleLdapConnectionTimeout() ).append( "\" " );
        sb.append( "bindTimeout" ).append( "=\"" ).append( getBindTimeout() ).append( "\" " );
        sb.append( "allowRebind" ).append( "=\"" ).append( isUserConnectionRebindAllowed() ).append( "\" " );
        sb.append( "maxWaitReservations" ).append( "=\"" ).append( getMaxWaitReservations() ).append( "\" " );

        sb.append( ">\n" );

		if ( null != m_arSearchContexts && 0 != m_arSearchContexts.length )
			{
			sb.append( "<" ).append( "SearchContexts" ).append( ">\n" );
			for ( int i=0; i<m_arSearchContexts.length; i++ )
				{
				JNDIUserStoreSearchContext context = m_arSearchContexts[i];
				sb.append( context.toXML() );
				}
			sb.append( "</" ).append( "SearchContexts" ).append( ">\n" );
			}

        if ( null != m_arReplicas )
            {
            sb.append( "<" ).append( "Replicas" ).append( ">\n" );
            for ( int i=0; i<m_arReplicas.length; i++ )
                {
                JNDIUserStoreReplica userStoreReplica = m_arReplicas[i];
                sb.append( userStoreReplica.toXML() );
                }
            sb.append( "</" ).append( "Replicas" ).append( ">\n" );
            }
        sb.append( "</" ).append( "UserStore" ).append( ">\n" );

        return sb.toString();
        }

	/**
	 * A value for an XML attribute, with the characters that would end or break it escaped.
	 */
	static String toXMLAttributeValue( String strValue )
		{
		strValue = StringUtil.replaceSubString( String.valueOf( strValue ), "&", "&amp;" );
		strValue = StringUtil.replaceSubString( strValue, "<", "&lt;" );
		return StringUtil.replaceSubString( strValue, "\"", "&quot;" );
		}

	/**
	 * Builds a short chain such as "Outer: Root: Cause: message". The chain names at most
	 * iMaxDepth classes, and the message comes from the deepest throwable reached. With a depth of
	 * 4, the exception counts as 1, its root as 2, and up to two further causes follow. A depth
	 * below 1 is raised to 1. A null exception yields an empty string.
	 */
	private String getExceptionDescription( JNDIException je, int iMaxDepth )
		{
		StringBuffer sb = new StringBuffer( 512 );

		if ( iMaxDepth < 1 )
			{
			iMaxDepth = 1;
			}
		int iCurrentDepth = 0;
		Throwable tLast = null;

		if ( null != je )
			{
			tLast = je;
			sb.append( je.getClass().getSimpleName() );
			iCurrentDepth++;
			// getRoot() is the first step of the chain. After that the standard getCause() links
			// are followed.
			Throwable t = je.getRoot();
			while ( null != t && iCurrentDepth < iMaxDepth )
				{
				tLast = t;
				sb.append( ": " ).append( t.getClass().getSimpleName() );
				iCurrentDepth++;

				// Stops advancing when a cause is null. tLast keeps the last non-null throwable so
				// its message can be appended.
				if ( null != ( t = t.getCause() ) )
					{
					tLast = t;
					}
				}
			sb.append( ": " ).append( tLast.getLocalizedMessage() );
			}
		return sb.toString();
		}


	public String getDirectoryName()
		{
		return m_ldapStorePlugin.getDirectoryName();
		}

	public String getGUIDAttributeName()
		{
		return m_ldapStorePlugin.getGUIDAttributeName();
		}

	/**
	 * The attribute that maps a group to a member.
	*/
	public String getMemberAttributeName()
		{
		return m_ldapStorePlugin.getMemberAttributeName();
		}

	public String getUserClassName()
		{
		return m_ldapStorePlugin.getUserClassName();
		}

	public String getUserNamingAttrName()
		{
		return m_ldapStorePlugin.getUserNamingAttrName();
		}

	public void onCreateConnection( Hashtable<String, Object> environment )
		{
		m_ldapStorePlugin.onCreateConnection( environment );
		}

	/**
	* When an account is created in the ldap directory, this allows for the attributes that will be included to be
	* customized.
	*/
	public Attributes preUserAccountCreation( String strCorrelationId, String name, String password, String context )
		{
		return m_ldapStorePlugin.preUserAccountCreation( strCorrelationId, name, password, context );
		}

	/**
	* Follows account creation, to permit any modifications to the account processed.
	 */
	public Hashtable<String, Object> postUserAccountCreation( String strCorrelationId, String name, String password, String context )
		{
		return m_ldapStorePlugin.postUserAccountCreation( strCorrelationId, name, password, context );
		}

	public void onCreateConnectionException( AuthenticationException ae )
		throws JNDIException
		{
		m_ldapStorePlugin.onCreateConnectionException( ae );
		}

	public void onCreateConnectionException( OperationNotSupportedException onse )
		throws JNDIException
		{
		m_ldapStorePlugin.onCreateConnectionException( onse );
		}

	/**
	 * Most of the methods following here are LDAP agnostic API for performing
	 * EffectiveRights operations against LDAP servers. The plugin constructs
	 * the extended requests and interprets the responses.
	 */
	public boolean supportsEffectiveRightsRetrieval()
		{
		return m_ldapStorePlugin.supportsEffectiveRightsRetrieval();
		}

	public ExtendedRequest getEntryEffectiveRightsExtendedRequest( String objectDN, String trusteeDN )
		{
		return m_ldapStorePlugin.getEntryEffectiveRightsExtendedRequest( objectDN, trusteeDN );
		}

	public ExtendedRequest getAttributeEffectiveRightsExtendedRequest( String objectDN, String trusteeDN )
		{
		return m_ldapStorePlugin.getAttributeEffectiveRightsExtendedRequest( objectDN, trusteeDN );
		}

	public int getEntryEffectiveRights( ExtendedResponse response )
		{
		return m_ldapStorePlugin.getEntryEffectiveRights( response );
		}

	public int getAttributeEffectiveRights( ExtendedResponse response )
		{
		return m_ldapStorePlugin.getAttributeEffectiveRights( response );
		}

	public boolean hasEntrySupervisorRights( int iEntryRights )
		{
		return m_ldapStorePlugin.hasEntrySupervisorRights( iEntryRights );
		}

	public boolean hasEntryBrowseRights( int iEntryRights )
		{
		return m_ldapStorePlugin.hasEntryBrowseRights( iEntryRights );
		}

	public boolean hasEntryRenameRights( int iEntryRights )
		{
		return m_ldapStorePlugin.hasEntryRenameRights( iEntryRights );
		}

	public boolean hasEntryDeleteRights( int iEntryRights )
		{
		return m_ldapStorePlugin.hasEntryDeleteRights( iEntryRights );
		}

	public boolean hasEntryAddRights( int iEntryRights )
		{
		return m_ldapStorePlugin.hasEntryAddRights( iEntryRights );
		}

	public boolean hasAttributeCompareRights( int iAttributeRights )
		{
		return m_ldapStorePlugin.hasAttributeCompareRights( iAttributeRights );
		}

	public boolean hasAttributeReadRights( int iAttributeRights )
		{
		return m_ldapStorePlugin.hasAttributeReadRights( iAttributeRights );
		}

	public boolean hasAttributeWriteRights( int iAttributeRights )
		{
		return m_ldapStorePlugin.hasAttributeWriteRights( iAttributeRights );
		}

	public boolean hasAttributeSelfRights( int iAttributeRights )
		{
		return m_ldapStorePlugin.hasAttributeSelfRights( iAttributeRights );
		}

	public boolean hasAttributeSupervisorRights( int iAttributeRights )
		{
		return m_ldapStorePlugin.hasAttributeSupervisorRights( iAttributeRights );
		}

	/**
	 * This is a more simple composite form of question asking whether you can
	 * get attributes from the entries which can be found.
	 */
	public boolean hasObjectSearchRights( int iEntryRights, int iAttributeRights )
		{
		return m_ldapStorePlugin.hasObjectSearchRights( iEntryRights, iAttributeRights );
		}

	public String toHTML()
		{
		final String [][] arHeaders = new String[1][];
		// Seven rows in this order: names, timeouts, admin, DN, plugin, replicas, search contexts.
		final String [][] arRows = new String[7][];
		int r;

		arHeaders[0] = new String [] { ClassUtil.extractJustClassName( this.getClass() ) + " Id: " + m_strId};

		// Row 0 - Display Name, Manager, Dir Type
		r = 0;
		String strDisplayName = "<b>Display Name: </b>" + getDisplayName();
		String strManagerId = "<b>Manager Id: </b>" + ( null != m_userStoreManager ? m_userStoreManager.getId() : "None" );
    	String strDirType = "<b>Dir Type: </b>" + m_iDirType;
		arRows[r] = new String [] { strDisplayName, strManagerId, strDirType };

		// Row 1 - Check Locked, Timeouts
		r++;
		String strCheckLocked = "<b>Check for SS Locked: </b>" + getDisplayName();
		String strTimeouts = "<b>Timeouts: </b>" + " Idle Conn: " + getIdleLdapConnectionTimeout();

		arRows[r] = new String [] { strCheckLocked, strTimeouts };

		// Row 2 - Admin Username
		r++;
		// Long DNs are split at commas with HTML line breaks so the table stays narrow.
		String strAdminUsername = StringUtil.partition( getAdminUsername(), 45, 55, ",", ",<br>", "-", "" );

		strAdminUsername = "<b>Admin Username: </b>" + strAdminUsername;

		arRows[r] = new String [] { strAdminUsername };

		// Row 3 - Usrt Store DN
		r++;
		String strDN = StringUtil.partition( getSystemId(), 45, 55, ",", ",<br>", "-", "" );

		strDN = "<b>Usrt Store DN: </b>" + strDN;
		arRows[r] = new String [] { strDN };

		// Row 4 - Plugin
		r++;
		String strPlugin = "No LDAP Plugin";
		if ( null != m_ldapStorePlugin )
			{
			String [][] arHeadersPlugin = new String[1][];
			String [][] arRowsPlugin = new String[2][];

			// Row 0
			int r2 = 0;
			String strPluginClass = StringUtil.partition( m_ldapStorePlugin.getClass().getName(), 40, 50, ",", ",<br>", "-", "" );
			arHeadersPlugin[0] = new String[] { strPluginClass };
			String strUserClass = "<b>User Class: </b>" + m_ldapStorePlugin.getUserClassName();
			String strUserClassNaming = "<b>User Class Naming Attr: </b>" + m_ldapStorePlugin.getUserNamingAttrName();
			arRowsPlugin[r2] = new String [] { strUserClass, strUserClassNaming };

			r2++;
			String strGUIDAttr = "<b>GUID Attr: </b>" + m_ldapStorePlugin.getGUIDAttributeName();
			String strMemberAttr = "<b>Member Attr: </b>" + m_ldapStorePlugin.getMemberAttributeName();
			arRowsPlugin[r2] = new String[] { strGUIDAttr, strMemberAttr };

			strPlugin = HTMLUtil.getTableClassCorp( arHeadersPlugin, arRowsPlugin );
			}
		arRows[r] = new String [] { strPlugin };

		r++;
		String strReplicas = "No User Store Replicas";
		if ( null != m_arReplicas && 0 != m_arReplicas.length )
			{
			String [][] arHeadersReplicas = new String[1][];
			String [][] arRowsReplicas = new String[m_arReplicas.length][];

			// Row 0
			arHeadersReplicas[0] = new String[] { "User Store Replicas (" + m_arReplicas.length + ")" };

			for ( int i=0; i<m_arReplicas.length; i++ )
				{
				JNDIUserStoreReplica userStoreReplica = m_arReplicas[i];
				arRowsReplicas[i] = new String [] { userStoreReplica.toHTML() };
				}
			strReplicas = HTMLUtil.getTableClassCorp( arHeadersReplicas, arRowsReplicas );
			}
		arRows[r] = new String [] { strReplicas };

		r++;
		String strSearchContexts = "No Search Contexts";
		if ( null != m_arSearchContexts && 0 != m_arSearchContexts.length )
			{
			String [][] arHeadersContexts = new String[1][];
			String [][] arRowsContexts = new String[m_arSearchContexts.length][];

			// Row 0
			arHeadersContexts[0] = new String[] { "Search Contexts (" + m_arSearchContexts.length + ")" };

			for ( int i=0; i<m_arSearchContexts.length; i++ )
				{
				JNDIUserStoreSearchContext context = m_arSearchContexts[i];
				arRowsContexts[i] = new String [] { context.toHTML() };
				}
			strSearchContexts = HTMLUtil.getTableClassCorp( arHeadersContexts, arRowsContexts );
			}
		arRows[r] = new String [] { strSearchContexts };

		return HTMLUtil.getTableClassCorp( arHeaders, arRows );
		}
}
