package com.novell.nam.common.ldap.jndi;

import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Holds the user stores of an application, the monitoring listener and the authenticated user
 * plugin handed in by the caller (either may be null), and writes the stores' log events to
 * java.util.logging.
 */
public class JNDIUserStoreManager
	{
	private static final Logger LOGGER = Logger.getLogger( JNDIUserStoreManager.class.getName() );

	/*
	The longest wait for the stores' connections to come back before they are shut down.
	*/
	private static final long SHUTDOWN_WAIT = 10000;
	private static final long SHUTDOWN_POLL = 100;

	/**
	 * Random for each manager, so two managers in one process get distinct ids.
	 */
	private String m_strId = "USM" + UUID.randomUUID().toString();
	private ArrayList<JNDIUserStore> m_alUserStores = new ArrayList<JNDIUserStore>();
	private IJNDIMonitoringListener m_monitoringListener;
	private IJNDIAuthenticatedUserPlugin m_authenticatedUserPlugin;

	public String getId()
		{
		return m_strId;
		}

	public void fireLogEvent( JNDILogEvent event )
		{
		LOGGER.log( event.getLevel(), event.toString() );
		}

	public IJNDIMonitoringListener getMonitoringListener()
		{
		return m_monitoringListener;
		}

	public void setMonitoringListener( IJNDIMonitoringListener listener )
		{
		m_monitoringListener = listener;
		}

	public IJNDIAuthenticatedUserPlugin getAuthenticatedUserPlugin()
		{
		return m_authenticatedUserPlugin;
		}

	public void setAuthenticatedUserPlugin( IJNDIAuthenticatedUserPlugin plugin )
		{
		m_authenticatedUserPlugin = plugin;
		}

	public synchronized void addUserStore( JNDIUserStore store )
		{
		m_alUserStores.add( store );
		}

	/*
	Stops new connections in every store, waits a bounded time for the connections in use to
	come back, then closes everything.
	*/
	public synchronized void shutdown()
		{
		// Every store stops first, so none hands out connections while the others are waited for.
		for ( int i=0; i<m_alUserStores.size(); i++ )
			{
			m_alUserStores.get( i ).initiateShutdown();
			}
		// One deadline covers all stores. A slow first store leaves the later stores less than 10
		// s, not 10 s each.
		long lGiveUp = System.currentTimeMillis() + SHUTDOWN_WAIT;
		for ( int i=0; i<m_alUserStores.size(); i++ )
			{
			while ( !m_alUserStores.get( i ).isReadyForShutdown() && System.currentTimeMillis() < lGiveUp )
				{
				try
					{
					Thread.sleep( SHUTDOWN_POLL );
					}
				catch ( InterruptedException ie )
					{
					// An interrupt ends only this store's wait. The next store is still polled
					// until the deadline.
					break;
					}
				}
			// Runs whether or not the connections came back, and closes those still in use.
			m_alUserStores.get( i ).shutdown();
			}
		}
	}
