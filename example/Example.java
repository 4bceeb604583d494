/*
 * A caller of the library, against an LDAP server loaded from example/directory.ldif:
 *   java -cp target/classes example/Example.java <host> <port>
 */
import com.novell.nam.common.datasource.SimpleWritableDataSource;
import com.novell.nam.common.ldap.jndi.JNDIException;
import com.novell.nam.common.ldap.jndi.JNDIUserStore;
import com.novell.nam.common.ldap.jndi.JNDIUserStoreManager;
import com.novell.nam.common.ldap.jndi.JNDIUserStoreReplica;
import com.novell.nam.common.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;

import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Example
	{
	public static void main( String [] args )
		throws Exception
		{
		// The store reports its log events through this manager, so the manager is built first;
		// the store is added to it only after its replica, so the shutdown at the end reaches the
		// store.
		JNDIUserStoreManager manager = new JNDIUserStoreManager();
		JNDIUserStore store = new JNDIUserStore( manager, "o=example", "Example store",
			"cn=admin,o=example", "admin-secret", JNDIUserStore.DIRTYPE_EDIR );
		store.addUserStoreReplica( new JNDIUserStoreReplica( store, "replica1", "Replica 1",
			args[0], Integer.parseInt( args[1] ), false ) );
		manager.addUserStore( store );

		String strUserDN = "cn=alice,ou=users,o=example";
		store.authenticateUser( strUserDN, "alice-secret", new HashMap<String, Object>() );
		System.out.println( "Authenticated: " + strUserDN );
		try
			{
			// The same user with a wrong password is expected to fail; the JNDIException is caught
			// and printed, so the run goes on.
			store.authenticateUser( strUserDN, "wrong-secret", new HashMap<String, Object>() );
			}
		catch ( JNDIException je )
			{
			System.out.println( "Wrong password refused: " + je );
			}

		// A one-level search directly under ou=users that asks only for mail; each hit is printed
		// by its full DN.
		Iterator<SearchResult> results = store.doAdminSearch( "ou=users,o=example",
			"(objectClass=inetOrgPerson)", new String [] { "mail" }, SearchControls.ONELEVEL_SCOPE );
		while ( results.hasNext() )
			{
			System.out.println( "Search hit: " + results.next().getNameInNamespace() );
			}

		SimpleWritableDataSource ds = new SimpleWritableDataSource( strUserDN );
		store.getObject( store.getAdminUsername(), strUserDN, new String [] { "cn", "mail", "GUID" }, ds );
		// Each attribute's values are joined into one string and trimmed for printing.
		for ( Object name : ds.getContainedAttributeNames() )
			{
			System.out.println( name + ": " + StringUtil.toSingleString( ds.getValues( (String)name ) ).trim() );
			}

		System.out.println( store.toXML() );
		// Stops new connections, waits at most 10 seconds for connections in use to come back,
		// then closes every store.
		manager.shutdown();
		}
	}
