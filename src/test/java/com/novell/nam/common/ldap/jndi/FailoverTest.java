/*
 * Runs one JNDIUserStore over two in-memory directory servers as its two replicas, and stops and
 * restarts them to check failover. The manager is shared by the store in every test and is shut
 * down after each test, along with both servers. One test checks that requests move to the live
 * replica and that the stopped one comes back. Another checks that nothing is served with both
 * servers down. The third checks that the manager's shutdown waits for every borrowed connection
 * to be returned.
 */
package com.novell.nam.common.ldap.jndi;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import javax.naming.directory.SearchControls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FailoverTest
{
    /** Admin requests acting as these users start on one replica and the other in turn. */
    private static final String[] ACTING_AS = { "cn=u0", "cn=u1", "cn=u2", "cn=u3" };

    private InMemoryDirectoryServer first;
    private InMemoryDirectoryServer second;
    /**
     * Created per test; stop() shuts it down, which ends every store it made.
     */
    private JNDIUserStoreManager manager = new JNDIUserStoreManager();
    private JNDIUserStore store;

    @Before
    public void start() throws Exception
    {
        first = LdapServer.start();
        second = LdapServer.start();
        store = LdapServer.store(manager, JNDIUserStore.DIRTYPE_EDIR, first, second);
    }

    @After
    public void stop()
    {
        manager.shutdown();
        first.shutDown(true);
        second.shutDown(true);
    }

    private boolean findsBob(String actingAs)
    {
        // Returns true when the one-level search under USERS finds bob.
        return store.doAdminSearch(LdapServer.USERS, "(cn=bob)", null, SearchControls.ONELEVEL_SCOPE, actingAs).hasNext();
    }

    @Test
    public void otherReplicaServesUntilTheStoppedOneRecovers() throws Exception
    {
        JNDIUserStoreTest.Recorder recorder = new JNDIUserStoreTest.Recorder();
        manager.setMonitoringListener(recorder);
        JNDIUserStoreReplica stopped = store.getUserStoreReplicas()[0];
        for (String actingAs : ACTING_AS)
        {
            // Uses each replica before the stop, so the stopped replica already has open
            // connections that have to fail.
            store.getObject(actingAs, LdapServer.ALICE, new String[] { "cn" });
        }
        first.shutDown(true);

        // The first request on the stopped replica's open connection fails over.
        for (String actingAs : ACTING_AS)
        {
            assertEquals("alice", store.getObject(actingAs, LdapServer.ALICE, new String[] { "cn" }).getAttributes().get("cn").get());
            store.modifyAttribute(actingAs, LdapServer.ALICE, "description", actingAs);
            assertTrue(findsBob(actingAs));
        }
        // The failed replica is now marked for restart, and the store's XML records the reason
        // with code 0.
        assertTrue(stopped.isBeingRestarted());
        assertTrue(store.toXML().contains("cause=\"Get Next Connection - Failed replica!\" code=\"0\""));
        store.authenticateUser(LdapServer.ALICE, "alice-secret", null);
        // With replica 0 marked for restart, authentication skips it, and the listener is told so.
        assertTrue(recorder.events.toString(), recorder.events.contains("ignored Replica 0"));

        first.startListening();
        // Waits at most three restart check intervals for the background restart, polling every 50
        // ms.
        long giveUp = System.currentTimeMillis() + 3 * JNDIUserStoreReplica.RESTART_CHECK_INTERVAL;
        while (stopped.isBeingRestarted() && System.currentTimeMillis() < giveUp)
        {
            Thread.sleep(50);
        }
        assertFalse(stopped.isBeingRestarted());
        JNDIUserStoreReplicaConnection connection = stopped.getAdminConnection();
        assertNotNull(connection);
        // The connection goes back to the pool, because the manager's shutdown in stop() waits for
        // borrowed connections.
        stopped.putConnection(connection);
    }

    @Test
    public void nothingIsAvailableWithBothStopped() throws Exception
    {
        first.shutDown(true);
        second.shutDown(true);
        try
        {
            // A read with no server throws, while the search in findsBob just finds nothing.
            store.getObject(LdapServer.ALICE, new String[] { "cn" });
            fail("read with no server");
        }
        catch (JNDIExceptionLDAPServiceNotAvailable e)
        {
        }
        assertFalse(findsBob(ACTING_AS[0]));
        assertTrue(store.getUserStoreReplicas()[0].isBeingRestarted());
        assertTrue(store.getUserStoreReplicas()[1].isBeingRestarted());
    }

    @Test
    public void managerShutsDownEveryStoreOnceItsConnectionsAreBack() throws Exception
    {
        JNDIUserStore other = LdapServer.store(manager, JNDIUserStore.DIRTYPE_EDIR, second);
        JNDIUserStoreReplicaConnection held = store.getUserStoreReplicas()[0].getAdminConnection();
        // Shutdown runs on its own thread, because it blocks while the connection in held is still
        // out.
        Thread shutdown = new Thread(manager::shutdown);
        shutdown.start();
        while (!store.isShuttingDown())
        {
            Thread.sleep(10);
        }
        // A store that is shutting down hands out no new connections, yet it is not shut down
        // while one is still borrowed.
        assertNull(store.getUserStoreReplicas()[1].getAdminConnection());
        assertFalse(store.isShutdown());

        // Returning the last connection lets shutdown finish; join waits at most 5 seconds for it.
        held.getUserStoreReplica().putConnection(held);
        shutdown.join(5000);
        assertTrue(store.isShutdown());
        assertTrue(other.isShutdown());
    }
}
