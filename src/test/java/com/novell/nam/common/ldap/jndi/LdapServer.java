/*
 * Builds the in-memory LDAP directory that the JNDI tests run against, and registers user stores
 * that point at it. start finds a free loopback port by briefly opening a server socket on port 0.
 * It then configures a directory rooted at o=example with the privileges extended-operation
 * handler, loads the LDIF entries and begins listening. store builds a JNDIUserStore that binds as
 * the admin entry, adds one replica per server and registers it with the manager. Servers must
 * already be listening when store runs, because each replica's port is read from getListenPort.
 */
package com.novell.nam.common.ldap.jndi;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import edirectory.GetEffectivePrivilegesHandler;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Starts an in-memory LDAP server on 127.0.0.1, on a free port that it keeps when it is stopped
 * and started again, loaded with the example's entries.
 */
class LdapServer
{
    static final String ADMIN_DN = "cn=admin,o=example";
    static final String ADMIN_PASSWORD = "admin-secret";
    static final String ALICE = "cn=alice,ou=users,o=example";
    static final String BOB = "cn=bob,ou=users,o=example";
    static final String USERS = "ou=users,o=example";

    static InMemoryDirectoryServer start() throws Exception
    {
        int port;
        // Port 0 makes the operating system choose a free port; the socket is closed by
        // try-with-resources before the directory binds that same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            port = socket.getLocalPort();
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=example");
        // A null schema turns off schema checking, so the LDIF entries need not match any schema.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), port, null));
        config.addExtendedOperationHandler(new GetEffectivePrivilegesHandler(ADMIN_DN));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the import.
        server.importFromLDIF(true, "example/directory.ldif");
        server.startListening();
        return server;
    }

    /** A store of the type, with a replica on each server. */
    static JNDIUserStore store(JNDIUserStoreManager manager, int dirType, InMemoryDirectoryServer... servers)
            throws Exception
    {
        JNDIUserStore store = new JNDIUserStore(manager, "o=example", "Test store", ADMIN_DN, ADMIN_PASSWORD, dirType);
        for (int i = 0; i < servers.length; i++)
        {
            // Replicas are named replica0, replica1 and so on, in the order the servers are
            // passed.
            store.addUserStoreReplica(new JNDIUserStoreReplica(store, "replica" + i, "Replica " + i,
                    "127.0.0.1", servers[i].getListenPort(), false));
        }
        manager.addUserStore(store);
        return store;
    }
}
