/*
 * Tests the connection pool of a single replica. Before each test a fresh in-memory server is
 * started, and an eDirectory-type store with one replica is built over it. Pool state is read from
 * the counters in replica.toXML (connectionCount, idle, inUse and reservation entries) and from
 * getReplicaLoad. Teardown first stops the executor, which interrupts any read still blocked
 * waiting for a connection. It then shuts down the manager and finally the server.
 */
package com.novell.nam.common.ldap.jndi;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.SearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReplicaPoolTest
{
    private InMemoryDirectoryServer server;
    private JNDIUserStoreManager manager = new JNDIUserStoreManager();
    private JNDIUserStore store;
    private JNDIUserStoreReplica replica;
    /**
     * A single background thread runs the read that blocks on a full pool, leaving the test thread
     * free to hand the held connection back.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void start() throws Exception
    {
        server = LdapServer.start();
        store = LdapServer.store(manager, JNDIUserStore.DIRTYPE_EDIR, server);
        replica = store.getUserStoreReplicas()[0];
    }

    @After
    public void stop()
    {
        executor.shutdownNow();
        manager.shutdown();
        server.shutDown(true);
    }

    private String readAlice() throws Exception
    {
        // Reads Alice's cn through the store's admin connection and casts the first value to a
        // String.
        return (String)store.getObject(LdapServer.ALICE, new String[] { "cn" }).getAttributes().get("cn").get();
    }

    @Test
    public void adminConnectionsAreReused() throws Exception
    {
        readAlice();
        store.modifyAttribute(LdapServer.ALICE, "description", "x");
        // After both a read and a modify, exactly one connection is idle and none is in use, so
        // the modify reused the connection the read returned.
        assertTrue(replica.toXML().contains("idle=\"1\" inUse=\"0\""));
    }

    @Test
    public void userConnectionIsBoundAgainOnlyWhenRebindIsAllowed() throws Exception
    {
        // The recorder keeps every connection passed to the authenticated-user plugin, so the test
        // can compare them by identity.
        JNDIUserStoreTest.Recorder recorder = new JNDIUserStoreTest.Recorder();
        manager.setAuthenticatedUserPlugin(recorder);
        store.setUserConnectionRebindAllowed(false);
        store.authenticateUser(LdapServer.ALICE, "alice-secret", null);
        store.authenticateUser(LdapServer.ALICE, "alice-secret", null);
        assertNotSame(recorder.connections.get(0), recorder.connections.get(1));
        // With rebinding off, each authentication gets its own connection, and none is left idle
        // in the pool afterwards.
        assertTrue(replica.toXML().contains("idle=\"0\" inUse=\"0\""));

        store.setUserConnectionRebindAllowed(true);
        store.authenticateUser(LdapServer.ALICE, "alice-secret", null);
        store.authenticateUser(LdapServer.BOB, "bob-secret", null);
        // With rebinding on, Bob's authentication receives the very connection Alice's used, bound
        // again as Bob.
        assertSame(recorder.connections.get(2), recorder.connections.get(3));
    }

    @Test
    public void waitGetsTheConnectionPutBack() throws Exception
    {
        // A pool size of 1 means the background read must wait while the test holds the only
        // connection.
        store.updateConnectionCount(1);
        JNDIUserStoreReplicaConnection held = replica.getAdminConnection();
        Future<String> waiting = executor.submit(() -> readAlice());
        // Polls until the load reaches 2, counting the held connection plus the waiting
        // reservation, rather than sleeping a fixed time.
        while (replica.getReplicaLoad() < 2)
        {
            Thread.sleep(10);
        }
        String xml = replica.toXML();
        assertTrue(xml, xml.contains("connectionType=\"admin\" type=\"wait\""));

        replica.putConnection(held);
        // The 5-second limit makes a waiter that is never woken fail the test instead of hanging
        // it.
        assertEquals("alice", waiting.get(5, TimeUnit.SECONDS));
        assertEquals(0, replica.getReplicaLoad());
        // Once the waiting request is served, its reservation entry is gone from the XML.
        assertFalse(replica.toXML().contains("<ConnectionReservation "));
    }

    @Test
    public void noWaitBeyondTheMaximumOrPastTheBindTimeout() throws Exception
    {
        store.updateConnectionCount(1);
        JNDIUserStoreReplicaConnection held = replica.getAdminConnection();

        // With the reservation cap at 0, a request on the full pool gets null at once instead of
        // waiting.
        store.setMaxWaitReservations(0);
        assertNull(replica.getAdminConnection());

        // With the cap set to -1 the request does wait, and the 200 ms bind timeout bounds that
        // wait, so null arrives no sooner than 200 ms.
        store.setMaxWaitReservations(-1);
        store.setBindTimeout(200);
        long start = System.currentTimeMillis();
        assertNull(replica.getAdminConnection());
        assertTrue(System.currentTimeMillis() - start >= 200);

        // A user request on the full pool is refused the same way.
        try
        {
            replica.getUserConnection(LdapServer.ALICE, "alice-secret");
            fail("user connection on a full pool");
        }
        catch (JNDIExceptionLDAPServiceNotAvailable e)
        {
        }
        // Returning the held connection frees room, and the user connection that follows succeeds
        // and is put back.
        replica.putConnection(held);
        replica.putConnection(replica.getUserConnection(LdapServer.ALICE, "alice-secret"));
    }

    @Test
    public void deadIdleConnectionIsReplaced() throws Exception
    {
        // The minimum idle timeout makes the pooled connection count as stale soon after the
        // server restarts.
        store.setIdleLdapConnectionTimeout(JNDIUserStore.IDLELDAP_CONN_TIMEOUT_MIN);
        readAlice();
        // Restarting on the same port drops the pooled connection's socket while keeping the
        // replica's address reachable.
        server.shutDown(true);
        server.startListening();
        Thread.sleep(JNDIUserStore.IDLELDAP_CONN_TIMEOUT_MIN + 100);

        // The read succeeds on a replacement connection, and the replica is not left flagged as
        // restarting.
        assertEquals("alice", readAlice());
        assertFalse(replica.isBeingRestarted());
    }

    @Test
    public void updateConnectionCountClosesIdleConnectionsAboveIt() throws Exception
    {
        JNDIUserStoreReplicaConnection one = replica.getAdminConnection();
        JNDIUserStoreReplicaConnection two = replica.getAdminConnection();
        assertNotSame(one, two);
        replica.putConnection(one);
        replica.putConnection(two);
        // Two distinct admin connections put back leave idle at 2 under the default count of 20.
        assertTrue(replica.toXML().contains("connectionCount=\"20\" idle=\"2\""));

        store.updateConnectionCount(1);
        // Lowering the count to 1 closes one of the two idle connections.
        assertTrue(replica.toXML().contains("connectionCount=\"1\" idle=\"1\""));
        // A user request on a pool full of idle admin connections closes one to make room.
        JNDIUserStoreReplicaConnection user = replica.getUserConnection(LdapServer.ALICE, "alice-secret");
        assertTrue(replica.toXML().contains("idle=\"0\" inUse=\"1\""));
        replica.putConnection(user);
    }
}
