/*
 * Opens one JNDI LDAP context to a replica by simple bind as a given DN, and runs reads,
 * modifications, creates, deletes, searches and extended operations on it. The constructor builds
 * the environment from the replica and its store, lets the store add to it, then binds. Each
 * NamingException is turned into a JNDIException subtype, and a refused bind is first handed to
 * the store. The replica's pool reuses the connection: it stamps the idle time, probes with
 * isAlive after a long idle, rebinds it as the next user and closes it. Searches come back
 * wrapped, so the server's response controls are captured once the results run out.
 */
package com.novell.nam.common.ldap.jndi;

import com.novell.nam.common.datasource.SimpleWritableDataSource;
import com.novell.nam.common.datasource.WritableDataSource;
import com.novell.nam.common.util.StringUtil;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.InitialLdapContext;

/**
 * One JNDI connection to a replica, bound as the store's admin (connection type 1) or as a user
 * (connection type 0). The replica's pool hands it out and takes it back.
 */
public class JNDIUserStoreReplicaConnection
	{
	/**
	 * A random id, unrelated to host or user.
	 */
	private String m_strId = UUID.randomUUID().toString();
	/**
	 * The owning replica, which supplies host, port, SSL and the store.
	 */
	private JNDIUserStoreReplica m_replica;
	/**
	 * 0 for a user connection, 1 for an admin one; the pool hands an idle connection only to a
	 * request of the same type.
	 */
	private int m_iConnectionType;
	/**
	 * Set only when the bind succeeds; if it fails, the constructor throws and no connection
	 * object is returned.
	 */
	private InitialLdapContext m_context;

	/*
	When the connection was last put back idle.
	*/
	private long m_lIdleSince;

	public JNDIUserStoreReplicaConnection( JNDIUserStoreReplica replica, int iConnectionType,
		String strDN, String strPassword )
		throws JNDIException
		{
		m_replica = replica;
		m_iConnectionType = iConnectionType;

		JNDIUserStore store = replica.getUserStore();
		Hashtable<String, Object> environment = new Hashtable<String, Object>();
		environment.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
		environment.put( Context.PROVIDER_URL, ( replica.getDoSSL() ? "ldaps://" : "ldap://" ) + replica.getHost() + ":" + replica.getPort() );
		environment.put( Context.SECURITY_AUTHENTICATION, "simple" );
		environment.put( Context.SECURITY_PRINCIPAL, strDN );
		environment.put( Context.SECURITY_CREDENTIALS, strPassword );
		// With a bind timeout of 5000, both the connect and read timeouts become "5000" ms; with
		// zero or less, neither is set.
		if ( store.getBindTimeout() > 0 )
			{
			environment.put( "com.sun.jndi.ldap.connect.timeout", String.valueOf( store.getBindTimeout() ) );
			environment.put( "com.sun.jndi.ldap.read.timeout", String.valueOf( store.getBindTimeout() ) );
			}
		// Handed to the store after the entries above, so any entry the store puts there is used
		// in the bind.
		store.onCreateConnection( environment );
		try
			{
			m_context = new InitialLdapContext( environment, null );
			}
		catch ( NamingException ne )
			{
			// toBindException may throw the store's own exception itself; otherwise the mapped
			// exception it returns is thrown here.
			throw toBindException( ne );
			}
		}

	public String getId()
		{
		return m_strId;
		}

	public JNDIUserStoreReplica getUserStoreReplica()
		{
		return m_replica;
		}

	public int getConnectionType()
		{
		return m_iConnectionType;
		}

	public long getIdleSince()
		{
		return m_lIdleSince;
		}

	public void setIdleSince( long lIdleSince )
		{
		m_lIdleSince = lIdleSince;
		}

	/*
	Binds the connection again, as another user.
	*/
	public void rebind( String strDN, String strPassword )
		throws JNDIException
		{
		try
			{
			m_context.addToEnvironment( Context.SECURITY_PRINCIPAL, strDN );
			m_context.addToEnvironment( Context.SECURITY_CREDENTIALS, strPassword );
			// The new principal and credentials must be in the environment before reconnect, which
			// binds again with them; on failure the pool closes this connection.
			m_context.reconnect( null );
			}
		catch ( NamingException ne )
			{
			throw toBindException( ne );
			}
		}

	/*
	Reads the root DSE, to find whether the server still answers on this connection.
	*/
	public boolean isAlive()
		{
		try
			{
			// An empty name reads the root entry; any NamingException, whatever its cause, counts
			// as not alive.
			m_context.getAttributes( "", new String [] { "1.1" } );
			return true;
			}
		catch ( NamingException ne )
			{
			return false;
			}
		}

	public void close()
		{
		try
			{
			// A failure on close is ignored, so the pool can close without handling errors.
			m_context.close();
			}
		catch ( NamingException ne )
			{
			// Already closed
			}
		}

	/*
	A String[] value is all the values of the attribute. The values replace the old ones.
	*/
	public void modifyAttribute( String dn, String attribute, Object value )
		throws JNDIException
		{
		modifyAttributes( dn, new String [] { attribute }, new Object [] { value } );
		}

	public void modifyAttributes( String dn, String [] attrs, Object [] values )
		throws JNDIException
		{
		// attrs and values pair by index, so values needs at least attrs.length entries; all the
		// replacements go to the server in one modify call.
		ModificationItem [] arItems = new ModificationItem[attrs.length];
		for ( int i=0; i<attrs.length; i++ )
			{
			BasicAttribute attribute = new BasicAttribute( attrs[i] );
			// E.g. mail with {"a@x", "b@x"} becomes one attribute with two values; an empty
			// String[] gives an attribute with no values.
			if ( values[i] instanceof String[] )
				{
				String [] arValues = (String[])values[i];
				for ( int v=0; v<arValues.length; v++ )
					{
					attribute.add( arValues[v] );
					}
				}
			else
				{
				attribute.add( values[i] );
				}
			arItems[i] = new ModificationItem( DirContext.REPLACE_ATTRIBUTE, attribute );
			}
		try
			{
			m_context.modifyAttributes( dn, arItems );
			}
		catch ( NamingException ne )
			{
			throw toJNDIException( ne );
			}
		}

	public SearchResult getObject( String dn, String [] attrs )
		throws JNDIException
		{
		try
			{
			// Only the attributes are filled; the result is named by the full DN and carries no
			// bound object.
			return new SearchResult( dn, null, m_context.getAttributes( dn, attrs ), false );
			}
		catch ( NamingException ne )
			{
			throw toJNDIException( ne );
			}
		}

	public void getObject( String dn, String [] attrs, WritableDataSource ds )
		throws JNDIException
		{
		try
			{
			copyAttributes( m_context.getAttributes( dn, attrs ), ds );
			}
		catch ( NamingException ne )
			{
			throw toJNDIException( ne );
			}
		}

	public void deleteObject( String dn )
		throws JNDIException
		{
		try
			{
			// destroySubcontext deletes the entry named by dn.
			m_context.destroySubcontext( dn );
			}
		catch ( NamingException ne )
			{
			throw toJNDIException( ne );
			}
		}

	/*
	Creates the object name + "," + dn.
	*/
	public void createObject( String dn, String name, Attributes attrs )
		throws JNDIException
		{
		try
			{
			// E.g. name "cn=bob" and dn "ou=users,o=example" create "cn=bob,ou=users,o=example".
			m_context.bind( name + "," + dn, null, attrs );
			}
		catch ( NamingException ne )
			{
			throw toJNDIException( ne );
			}
		}

	/*
	The children one level below dn, of the object class when one is given, each as a data
	source named by its DN.
	*/
	public List<SimpleWritableDataSource> getChildren( String dn, String [] attrs, String objectClass )
		throws JNDIException
		{
		SearchControls constraints = new SearchControls();
		// One level returns direct children only, not the base entry itself.
		constraints.setSearchScope( SearchControls.ONELEVEL_SCOPE );
		constraints.setReturningAttributes( attrs );

		List<SimpleWritableDataSource> children = new ArrayList<SimpleWritableDataSource>();
		try
			{
			// The object class goes in as filter argument {0}, so JNDI escapes its special
			// characters instead of pasting it into the filter text.
			NamingEnumeration<SearchResult> ne = ( null == objectClass )
				? m_context.search( dn, "(objectClass=*)", constraints )
				: m_context.search( dn, "(objectClass={0})", new Object [] { objectClass }, constraints );
			while ( ne.hasMore() )
				{
				SearchResult sr = ne.next();
				SimpleWritableDataSource ds = new SimpleWritableDataSource( sr.getNameInNamespace() );
				copyAttributes( sr.getAttributes(), ds );
				children.add( ds );
				}
			}
		catch ( NamingException ne )
			{
			throw toJNDIException( ne );
			}
		return children;
		}

	/*
	The request controls are set for this search alone. Once the results are read to their end,
	the server's response controls go into arResponseControls[0] when an array is passed.
	*/
	public NamingEnumeration<SearchResult> doSearch( String base, SearchControls constraints, String filter,
		Control [] arRequestControls, Control [][] arResponseControls )
		throws JNDIException
		{
		try
			{
			// The controls ride on the shared context, so the finally clears them even when search
			// throws; without that, later operations on this pooled connection would send them
			// too.
			m_context.setRequestControls( arRequestControls );
			try
				{
				// Response controls are read only when the wrapper's hasMore first returns false,
				// so results must be read to their end.
				return new SearchResults( m_context.search( base, filter, constraints ), arResponseControls );
				}
			finally
				{
				m_context.setRequestControls( null );
				}
			}
		catch ( NamingException ne )
			{
			throw toJNDIException( ne );
			}
		}

	public ExtendedResponse extendedOperation( ExtendedRequest request )
		throws JNDIException
		{
		try
			{
			return m_context.extendedOperation( request );
			}
		catch ( NamingException ne )
			{
			throw toJNDIException( ne );
			}
		}

	/*
	Binary values, such as a GUID, are stored as hex strings.
	*/
	private static void copyAttributes( Attributes attributes, WritableDataSource ds )
		throws NamingException, JNDIException
		{
		NamingEnumeration<? extends Attribute> ne = attributes.getAll();
		while ( ne.hasMore() )
			{
			Attribute attribute = ne.next();
			// Every value becomes a string: byte[] values go through toHexString and the rest
			// through String.valueOf.
			String [] arValues = new String[attribute.size()];
			for ( int i=0; i<arValues.length; i++ )
				{
				Object oValue = attribute.get( i );
				arValues[i] = ( oValue instanceof byte[] ) ? StringUtil.toHexString( (byte[])oValue ) : String.valueOf( oValue );
				}
			try
				{
				ds.setValues( attribute.getID(), arValues );
				}
			catch ( Exception e )
				{
				// A failure writing into the data source is wrapped in a plain JNDIException with
				// that failure as its root.
				throw new JNDIException( e );
				}
			}
		}

	/*
	A refused bind goes to the store, which throws the exception of its directory type.
	*/
	private JNDIException toBindException( NamingException ne )
		throws JNDIException
		{
		// Only these two kinds go to the store; if the store's handler returns without throwing,
		// the generic mapping below applies.
		if ( ne instanceof AuthenticationException )
			{
			m_replica.getUserStore().onCreateConnectionException( (AuthenticationException)ne );
			}
		else if ( ne instanceof OperationNotSupportedException )
			{
			m_replica.getUserStore().onCreateConnectionException( (OperationNotSupportedException)ne );
			}
		return toJNDIException( ne );
		}

	private static JNDIException toJNDIException( NamingException ne )
		{
		// Order matters: a communication failure caused by SocketTimeoutException becomes a socket
		// timeout, any other one a communication failure; the replica restarts on either. E.g. a
		// refused connect gives JNDIExceptionCommunication.
		if ( ne instanceof CommunicationException )
			{
			if ( ne.getRootCause() instanceof SocketTimeoutException )
				{
				return new JNDIExceptionSocketTimeout( ne );
				}
			return new JNDIExceptionCommunication( ne );
			}
		// JNDI reports a read time-out with a plain NamingException.
		if ( null != ne.getMessage() && ne.getMessage().contains( "read timed out" ) )
			{
			// The message test is a case-sensitive substring match.
			return new JNDIExceptionSocketTimeout( ne );
			}
		if ( ne instanceof NameNotFoundException )
			{
			return new JNDIExceptionNameNotFound( ne );
			}
		return new JNDIException( ne );
		}

	/*
	The results of one search, which note the response controls once read to their end.
	*/
	private class SearchResults
		implements NamingEnumeration<SearchResult>
		{
		private NamingEnumeration<SearchResult> m_results;
		private Control [][] m_arResponseControls;

		public SearchResults( NamingEnumeration<SearchResult> results, Control [][] arResponseControls )
			{
			m_results = results;
			m_arResponseControls = arResponseControls;
			}

		public boolean hasMore()
			throws NamingException
			{
			// At the end the context's response controls go into slot 0; they come from the
			// connection's shared context, so they are read before it runs any other operation.
			boolean bMore = m_results.hasMore();
			if ( !bMore && null != m_arResponseControls )
				{
				m_arResponseControls[0] = m_context.getResponseControls();
				}
			return bMore;
			}

		public SearchResult next()
			throws NamingException
			{
			return m_results.next();
			}

		public boolean hasMoreElements()
			{
			try
				{
				// An error while iterating reads as the end of results here, and the end still
				// records the response controls.
				return hasMore();
				}
			catch ( NamingException ne )
				{
				return false;
				}
			}

		public SearchResult nextElement()
			{
			// Goes straight to the wrapped results, with no response-control capture.
			return m_results.nextElement();
			}

		public void close()
			throws NamingException
			{
			m_results.close();
			}
		}
	}
