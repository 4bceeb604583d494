package com.novell.nam.common.ldap.jndi;

import com.novell.nam.common.util.ClassUtil;
import com.novell.nam.common.util.DateTimeUtil;
import com.novell.nam.common.util.HTMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/**
 * One LDAP server of a user store, with its pool of connections. A request first takes a
 * reservation: an idle connection, room for a new one, or a wait until a connection is put
 * back. A replica whose server fails is restarted: it gives no connections until a background
 * check opens one again.
 */
public class JNDIUserStoreReplica
	implements IJNDIXML
	{
	public static final int CONNECTION_TYPE_USER = 0;
	public static final int CONNECTION_TYPE_ADMIN = 1;

	/*
	The most connections open at once, until updateConnectionCount sets another number.
	*/
	public static final int CONNECTION_COUNT_DEFAULT = 20;

	/*
	How often a replica being restarted tries to open a connection again, in ms.
	*/
	public static final long RESTART_CHECK_INTERVAL = 2000;

	/*
	How many of the latest restart causes are kept.
	*/
	private static final int RESTART_CAUSES_KEPT = 10;

	private String m_strId = UUID.randomUUID().toString();
	private JNDIUserStore m_store;
	private String m_strSystemId;
	private String m_strDisplayName;
	private String m_strHost;
	private int m_iPort;
	private boolean m_bDoSSL;

	/*
	The pool: idle connections oldest first, those in use, and the open reservations (waits
	included) oldest first.
	*/
	private int m_iConnectionCount = CONNECTION_COUNT_DEFAULT;
	/**
	 * Each connection is in exactly one of the idle and in-use lists.
	 */
	private LinkedList<JNDIUserStoreReplicaConnection> m_llIdle = new LinkedList<JNDIUserStoreReplicaConnection>();
	private ArrayList<JNDIUserStoreReplicaConnection> m_alInUse = new ArrayList<JNDIUserStoreReplicaConnection>();
	/**
	 * Holds Existing, NonExisting and Wait reservations. Only NonExisting ones count toward the
	 * open total, and only Wait ones toward the wait total.
	 */
	private LinkedList<ConnectionReservation> m_llReservations = new LinkedList<ConnectionReservation>();

	/**
	 * volatile because isBeingRestarted and the restart thread read it without the lock.
	 */
	private volatile boolean m_bBeingRestarted;
	private Thread m_restartThread;
	/*
	Each cause is its time, text and code.
	*/
	private LinkedList<Object []> m_llRestartCauses = new LinkedList<Object []>();

	/**
	 * volatile for the same reason: isShutdown reads m_bShutdown without the lock.
	 */
	private volatile boolean m_bShuttingDown;
	private volatile boolean m_bShutdown;

	public JNDIUserStoreReplica( JNDIUserStore store, String strSystemId, String strDisplayName,
		String strHost, int iPort, boolean bDoSSL )
		{
		m_store = store;
		m_strSystemId = strSystemId;
		m_strDisplayName = strDisplayName;
		m_strHost = strHost;
		m_iPort = iPort;
		m_bDoSSL = bDoSSL;
		}

	public String getId()
		{
		return m_strId;
		}

	public String getSystemId()
		{
		return m_strSystemId;
		}

	public String getDisplayName()
		{
		return m_strDisplayName;
		}

	public String getHost()
		{
		return m_strHost;
		}

	public int getPort()
		{
		return m_iPort;
		}

	public boolean getDoSSL()
		{
		return m_bDoSSL;
		}

	public JNDIUserStore getUserStore()
		{
		return m_store;
		}

	/*
	Null when the replica has no connection to give, or the admin bind is refused.
	*/
	public JNDIUserStoreReplicaConnection getAdminConnection()
		{
		try
			{
			// Admin connections bind with the store's admin credentials.
			return getConnection( CONNECTION_TYPE_ADMIN, m_store.getAdminUsername(), m_store.getAdminPassword() );
			}
		catch ( JNDIException je )
			{
			// Any JNDIException, a refused admin bind included, is logged as a warning and ends as
			// null.
			m_store.getUserStoreManager().fireLogEvent(
				new JNDILogEvent( "No admin connection to replica: " + m_strHost, new Object [] { je }, 1 ) );
			return null;
			}
		}

	/*
	Throws the store's exception for refused credentials, and
	JNDIExceptionLDAPServiceNotAvailable when the replica has no connection to give.
	*/
	public JNDIUserStoreReplicaConnection getUserConnection( String strDN, String strPassword )
		throws JNDIException
		{
		JNDIUserStoreReplicaConnection connection = getConnection( CONNECTION_TYPE_USER, strDN, strPassword );
		// Null means no reservation or a restart, so it is reported as service unavailable, never
		// as refused credentials.
		if ( null == connection )
			{
			throw new JNDIExceptionLDAPServiceNotAvailable();
			}
		return connection;
		}

	private JNDIUserStoreReplicaConnection getConnection( int iConnectionType, String strDN, String strPassword )
		throws JNDIException
		{
		// Blocks while the pool is full, for at most the bind time-out when one is set.
		ConnectionReservation reservation = reserveOrWait( iConnectionType );
		if ( null == reservation )
			{
			return null;
			}
		JNDIUserStoreReplicaConnection connection = null;
		try
			{
			if ( reservation instanceof ConnectionReservationExisting )
				{
				connection = ( (ConnectionReservationExisting)reservation ).getConnection();
				long lIdleTimeout = m_store.getIdleLdapConnectionTimeout();
				// Only a connection idle longer than the time-out is checked, so a recently used
				// one costs no round trip. A time-out of 0 skips the check. E.g. time-out 60000,
				// idle since 100000, now 170000: 70000 > 60000, so isAlive is asked.
				if ( 0 != lIdleTimeout && System.currentTimeMillis() - connection.getIdleSince() > lIdleTimeout
					&& !connection.isAlive() )
					{
					// A dead connection is closed and the request goes on.
					closeConnection( connection );
					// Releasing an Existing reservation serves no waits. closeConnection has
					// already served them.
					releaseReservation( reservation );
					// Each pass takes a new reservation after removing one dead connection, so the
					// recursion is bounded by the idle connections.
					return getConnection( iConnectionType, strDN, strPassword );
					}
				if ( reservation instanceof ConnectionReservationExistingRebind )
					{
					// A refused rebind lands in the catch, which closes this connection instead of
					// putting it back idle.
					connection.rebind( strDN, strPassword );
					}
				}
			else
				{
				// The bind runs in the constructor, outside the lock. Meanwhile the NonExisting
				// reservation holds the slot in getOpenCount.
				connection = new JNDIUserStoreReplicaConnection( this, iConnectionType, strDN, strPassword );
				synchronized ( this )
					{
					// Added before the reservation is released, so the open count never drops
					// between the two steps.
					m_alInUse.add( connection );
					}
				}
			}
		catch ( JNDIException je )
			{
			if ( null != connection )
				{
				// closeConnection also drops the connection from in-use and serves waits.
				closeConnection( connection );
				}
			releaseReservation( reservation );
			// Only communication errors and time-outs restart the replica. A refused bind or any
			// other error goes back to the caller.
			if ( je instanceof JNDIExceptionCommunication || je instanceof JNDIExceptionSocketTimeout )
				{
				addLdapReplicaRestartCause( "Cannot open a connection: " + je.getMessage(), 0 );
				restart();
				// Null makes getUserConnection throw JNDIExceptionLDAPServiceNotAvailable and
				// getAdminConnection return null.
				return null;
				}
			throw je;
			}
		releaseReservation( reservation );
		return connection;
		}

	/*
	Takes a reservation, or waits for one while the pool is full. Null when there is none to
	give.
	*/
	private synchronized ConnectionReservation reserveOrWait( int iConnectionType )
		{
		// While the replica is restarting or shutting down, nothing is reserved and no one waits.
		if ( m_bShuttingDown || m_bBeingRestarted )
			{
			return null;
			}
		ConnectionReservation reservation = reserve( iConnectionType );
		if ( null != reservation )
			{
			return reservation;
			}
		int iMaxWaitReservations = m_store.getMaxWaitReservations();
		// The limit bounds the threads blocked here. Beyond it, the request gets nothing at once.
		if ( JNDIUserStore.MAX_WAIT_RESERVATIONS_ALLOWED_VALUE_UNLIMITED != iMaxWaitReservations
			&& getWaitCount() >= iMaxWaitReservations )
			{
			return null;
			}
		ConnectionReservationWait wait = new ConnectionReservationWait( iConnectionType );
		// Without a positive bind time-out the wait has no deadline, and wait() blocks until
		// notified.
		if ( m_store.getBindTimeout() > 0 )
			{
			wait.setGoodUntil( System.currentTimeMillis() + m_store.getBindTimeout() );
			}
		// Queued at the tail, so serveWaits serves waits oldest first.
		m_llReservations.add( wait );
		try
			{
			// The loop guards against spurious wake-ups and against notifies meant for other
			// waits.
			while ( null == wait.getReservation() && wait.stillGood() && !m_bShuttingDown && !m_bBeingRestarted )
				{
				if ( ConnectionReservationWait.INVALID_GOOD_UNTIL == wait.getGoodUntil() )
					{
					wait();
					}
				else
					{
					// At least 1 ms, because wait(0) would block with no deadline.
					wait( Math.max( 1, wait.getGoodUntil() - System.currentTimeMillis() ) );
					}
				}
			}
		catch ( InterruptedException ie )
			{
			// Give up waiting
			}
		// A reservation handed over by serveWaits is listed on its own, so removing the wait
		// leaves it counted.
		m_llReservations.remove( wait );
		// Null after a time-out, an interrupt, a restart or a shutdown, unless serveWaits filled
		// it first.
		return wait.getReservation();
		}

	/*
	An idle connection that this request can use, else room for a new one. When the pool is
	full, an idle connection that this request can't use is closed to make the room.
	*/
	private ConnectionReservation reserve( int iConnectionType )
		{
		// The caller holds the replica's lock. serveWaits, getOpenCount and getWaitCount rely on
		// the same rule.
		ConnectionReservation reservation = null;
		JNDIUserStoreReplicaConnection unusable = null;
		// The idle list is oldest first, so the longest-idle connection is reused first.
		Iterator<JNDIUserStoreReplicaConnection> iter = m_llIdle.iterator();
		while ( null == reservation && iter.hasNext() )
			{
			JNDIUserStoreReplicaConnection connection = iter.next();
			// Admin and user connections are never swapped for each other.
			if ( iConnectionType != connection.getConnectionType() )
				{
				unusable = connection;
				}
			else if ( CONNECTION_TYPE_ADMIN == iConnectionType )
				{
				reservation = new ConnectionReservationExisting( iConnectionType, connection );
				}
			else if ( m_store.isUserConnectionRebindAllowed() )
				{
				reservation = new ConnectionReservationExistingRebind( iConnectionType, connection );
				}
			else
				{
				// Without rebinding, a user connection stays bound as its user and can't serve
				// another.
				unusable = connection;
				}
			if ( null != reservation )
				{
				iter.remove();
				// Moved to in-use under the same lock, so the open count is unchanged.
				m_alInUse.add( connection );
				}
			}
		if ( null == reservation )
			{
			// An unusable idle connection is closed only when the pool is full. E.g. count 20, 20
			// open, one idle admin connection: a user request closes it and gets a NonExisting
			// reservation.
			if ( getOpenCount() >= m_iConnectionCount && null != unusable )
				{
				m_llIdle.remove( unusable );
				unusable.close();
				}
			if ( getOpenCount() < m_iConnectionCount )
				{
				reservation = new ConnectionReservationNonExisting( iConnectionType );
				}
			}
		if ( null != reservation )
			{
			// Every reservation given out is listed, so getOpenCount sees a NonExisting one until
			// it is released.
			m_llReservations.add( reservation );
			}
		return reservation;
		}

	/*
	The caller holds its connection, or has given up on it.
	*/
	private synchronized void releaseReservation( ConnectionReservation reservation )
		{
		m_llReservations.remove( reservation );
		// A NonExisting reservation counted toward the open total. If its open failed, that slot
		// is now free, so waits are served.
		if ( reservation instanceof ConnectionReservationNonExisting )
			{
			serveWaits();
			}
		}

	/*
	Something came free in the pool: the oldest good waits get what there is, the others are
	skipped.
	*/
	private void serveWaits()
		{
		// Called with the lock held, which notifyAll needs.
		if ( !m_bShuttingDown && !m_bBeingRestarted )
			{
			// Copied because reserve adds to m_llReservations during this loop.
			ConnectionReservation [] arReservations = m_llReservations.toArray( new ConnectionReservation[0] );
			for ( int i=0; i<arReservations.length; i++ )
				{
				if ( arReservations[i] instanceof ConnectionReservationWait )
					{
					ConnectionReservationWait wait = (ConnectionReservationWait)arReservations[i];
					if ( null == wait.getReservation() && wait.stillGood() )
						{
						ConnectionReservation reservation = reserve( wait.getConnectionType() );
						if ( null == reservation )
							{
							// A skipped wait stays queued, and incSkipped counts how often that
							// happened.
							wait.incSkipped();
							}
						// Null leaves the wait as it was. A reservation ends its loop in
						// reserveOrWait.
						wait.setReservation( reservation );
						}
					}
				}
			}
		// Notifies even while restarting or shutting down, so waiting threads see the flags and
		// leave.
		notifyAll();
		}

	/*
	Idle, in use and being opened.
	*/
	private int getOpenCount()
		{
		int iCount = m_llIdle.size() + m_alInUse.size();
		for ( int i=0; i<m_llReservations.size(); i++ )
			{
			if ( m_llReservations.get( i ) instanceof ConnectionReservationNonExisting )
				{
				iCount++;
				}
			}
		return iCount;
		}

	private int getWaitCount()
		{
		int iCount = 0;
		for ( int i=0; i<m_llReservations.size(); i++ )
			{
			if ( m_llReservations.get( i ) instanceof ConnectionReservationWait )
				{
				iCount++;
				}
			}
		return iCount;
		}

	/*
	The connection becomes idle, or is closed when it is a user connection that may not be bound
	again, or when the replica is restarted or shut down.
	*/
	public synchronized void putConnection( JNDIUserStoreReplicaConnection connection )
		{
		// A connection not in use, such as one put back twice or already closed by shutdown, is
		// ignored.
		if ( !m_alInUse.remove( connection ) )
			{
			return;
			}
		// Without rebinding, a user connection stays bound as its user, so it is closed rather
		// than kept idle.
		if ( m_bShuttingDown || m_bBeingRestarted
			|| ( CONNECTION_TYPE_USER == connection.getConnectionType() && !m_store.isUserConnectionRebindAllowed() ) )
			{
			connection.close();
			}
		else
			{
			// Idle time starts here, and getConnection measures staleness from it.
			connection.setIdleSince( System.currentTimeMillis() );
			m_llIdle.add( connection );
			}
		// An idle connection or a freed slot may serve a waiting request.
		serveWaits();
		}

	private synchronized void closeConnection( JNDIUserStoreReplicaConnection connection )
		{
		m_alInUse.remove( connection );
		connection.close();
		serveWaits();
		}

	/*
	Connections in use plus waits.
	*/
	public synchronized int getReplicaLoad()
		{
		return m_alInUse.size() + getWaitCount();
		}

	/*
	Idle connections above the new count are closed.
	*/
	public synchronized void updateConnectionCount( int iNewConnectionCount )
		{
		m_iConnectionCount = iNewConnectionCount;
		// Only idle connections are closed here, oldest first. Connections in use are left open.
		while ( getOpenCount() > m_iConnectionCount && !m_llIdle.isEmpty() )
			{
			m_llIdle.removeFirst().close();
			}
		// A larger count may make room for waiting requests.
		serveWaits();
		}

	public boolean isBeingRestarted()
		{
		return m_bBeingRestarted;
		}

	public synchronized void addLdapReplicaRestartCause( String strCause, int iCode )
		{
		m_llRestartCauses.add( new Object [] { Long.valueOf( System.currentTimeMillis() ), strCause, Integer.valueOf( iCode ) } );
		// Beyond 10 the oldest cause is dropped, so the list holds the latest ten.
		if ( m_llRestartCauses.size() > RESTART_CAUSES_KEPT )
			{
			m_llRestartCauses.removeFirst();
			}
		}

	/*
	The replica gives no connections and closes its idle ones, until a background check opens a
	connection again.
	*/
	public synchronized void restart()
		{
		// A restart already running, or a shutdown, starts no second thread.
		if ( m_bBeingRestarted || m_bShuttingDown )
			{
			return;
			}
		m_bBeingRestarted = true;
		while ( !m_llIdle.isEmpty() )
			{
			m_llIdle.removeFirst().close();
			}
		// Wakes the waits, so they see m_bBeingRestarted and leave with nothing.
		notifyAll();
		m_store.getUserStoreManager().fireLogEvent(
			new JNDILogEvent( "Restarting user store replica: " + m_strHost + ":" + m_iPort, 1 ) );

		m_restartThread = new Thread( new Runnable()
			{
			public void run()
				{
				checkRestart();
				}
			}, "Restart " + m_strHost + ":" + m_iPort );
		// A daemon thread, so a replica still restarting doesn't keep the JVM alive.
		m_restartThread.setDaemon( true );
		m_restartThread.start();
		}

	private void checkRestart()
		{
		while ( m_bBeingRestarted )
			{
			try
				{
				Thread.sleep( RESTART_CHECK_INTERVAL );
				}
			catch ( InterruptedException ie )
				{
				// Interrupted by shutdown: returns without logging the restart.
				return;
				}
			try
				{
				// A throwaway admin connection proves the server answers. It is not added to the
				// pool.
				new JNDIUserStoreReplicaConnection( this, CONNECTION_TYPE_ADMIN, m_store.getAdminUsername(), m_store.getAdminPassword() ).close();
				// Cleared without the lock, and the next request gets connections again.
				m_bBeingRestarted = false;
				}
			catch ( JNDIException je )
				{
				// Still not answering
				}
			}
		m_store.getUserStoreManager().fireLogEvent(
			new JNDILogEvent( "User store replica restarted: " + m_strHost + ":" + m_iPort, 3 ) );
		}

	/*
	No new connections; waits end empty.
	*/
	public synchronized void initiateShutdown()
		{
		// Idle connections stay open until shutdown. Waiting requests wake and see the flag.
		m_bShuttingDown = true;
		notifyAll();
		}

	public synchronized boolean isReadyForShutdown()
		{
		// Idle connections don't count. Only those in use have to come back.
		return m_alInUse.isEmpty();
		}

	public synchronized void shutdown()
		{
		m_bShuttingDown = true;
		while ( !m_llIdle.isEmpty() )
			{
			m_llIdle.removeFirst().close();
			}
		for ( int i=0; i<m_alInUse.size(); i++ )
			{
			// Closed even though callers still hold them. A later putConnection finds them gone
			// from in-use and ignores them.
			m_alInUse.get( i ).close();
			}
		m_alInUse.clear();
		if ( null != m_restartThread )
			{
			// Ends the restart check's sleep.
			m_restartThread.interrupt();
			}
		m_bShutdown = true;
		notifyAll();
		}

	public boolean isShutdown()
		{
		return m_bShutdown;
		}

	public synchronized String toXML()
		{
		StringBuffer sb = new StringBuffer( 512 );

		sb.append( "<" ).append( "Replica" ).append( " " );
		sb.append( "id" ).append( "=\"" ).append( getId() ).append( "\" " );
		// Free-text values go through toXMLAttributeValue.
		sb.append( "systemId" ).append( "=\"" ).append( JNDIUserStore.toXMLAttributeValue( getSystemId() ) ).append( "\" " );
		sb.append( "displayName" ).append( "=\"" ).append( JNDIUserStore.toXMLAttributeValue( getDisplayName() ) ).append( "\" " );
		sb.append( "host" ).append( "=\"" ).append( getHost() ).append( "\" " );
		sb.append( "port" ).append( "=\"" ).append( getPort() ).append( "\" " );
		sb.append( "ssl" ).append( "=\"" ).append( getDoSSL() ).append( "\" " );
		sb.append( "connectionCount" ).append( "=\"" ).append( m_iConnectionCount ).append( "\" " );
		sb.append( "idle" ).append( "=\"" ).append( m_llIdle.size() ).append( "\" " );
		sb.append( "inUse" ).append( "=\"" ).append( m_alInUse.size() ).append( "\" " );
		sb.append( "load" ).append( "=\"" ).append( getReplicaLoad() ).append( "\" " );
		sb.append( "beingRestarted" ).append( "=\"" ).append( isBeingRestarted() ).append( "\" " );
		sb.append( "shutdown" ).append( "=\"" ).append( isShutdown() ).append( "\" " );
		sb.append( ">\n" );

		if ( !m_llReservations.isEmpty() )
			{
			sb.append( "<" ).append( "ConnectionReservations" ).append( ">\n" );
			for ( int i=0; i<m_llReservations.size(); i++ )
				{
				sb.append( m_llReservations.get( i ).toXML() );
				}
			sb.append( "</" ).append( "ConnectionReservations" ).append( ">\n" );
			}
		if ( !m_llRestartCauses.isEmpty() )
			{
			sb.append( "<" ).append( "RestartCauses" ).append( ">\n" );
			for ( int i=0; i<m_llRestartCauses.size(); i++ )
				{
				Object [] arCause = m_llRestartCauses.get( i );
				sb.append( "<" ).append( "RestartCause" ).append( " " );
				sb.append( "time" ).append( "=\"" ).append( DateTimeUtil.getTime( DateTimeUtil.DF_YMDHMS, ( (Long)arCause[0] ).longValue() ) ).append( "\" " );
				sb.append( "cause" ).append( "=\"" ).append( JNDIUserStore.toXMLAttributeValue( (String)arCause[1] ) ).append( "\" " );
				sb.append( "code" ).append( "=\"" ).append( arCause[2] ).append( "\" " );
				sb.append( "/>\n" );
				}
			sb.append( "</" ).append( "RestartCauses" ).append( ">\n" );
			}
		sb.append( "</" ).append( "Replica" ).append( ">\n" );

		return sb.toString();
		}

	public synchronized String toHTML()
		{
		String [][] arHeaders = new String [][] { { ClassUtil.extractJustClassName( this.getClass() ) + " Id: " + m_strId } };
		// Three fixed rows, plus one per restart cause.
		String [][] arRows = new String[3 + m_llRestartCauses.size()][];

		arRows[0] = new String [] { "<b>Display Name: </b>" + m_strDisplayName,
			"<b>Host: </b>" + m_strHost + ":" + m_iPort, "<b>SSL: </b>" + m_bDoSSL };
		arRows[1] = new String [] { "<b>Connections: </b>" + m_iConnectionCount,
			"<b>Idle: </b>" + m_llIdle.size(), "<b>In Use: </b>" + m_alInUse.size(),
			"<b>Waits: </b>" + getWaitCount() };
		arRows[2] = new String [] { "<b>Being Restarted: </b>" + m_bBeingRestarted,
			"<b>Shutdown: </b>" + m_bShutdown };
		for ( int i=0; i<m_llRestartCauses.size(); i++ )
			{
			Object [] arCause = m_llRestartCauses.get( i );
			arRows[3 + i] = new String [] { "<b>Restart Cause: </b>" + DateTimeUtil.getTime( DateTimeUtil.DF_YMDHMS, ( (Long)arCause[0] ).longValue() ),
				arCause[1] + " (" + arCause[2] + ")" };
			}
		return HTMLUtil.getTableClassCorp( arHeaders, arRows );
		}
	}
