/*
 * Tests JNDIUserStore against one in-memory directory server that LdapServer starts once for the
 * whole class. Each test gets a new manager and an eDirectory store with that server as its one
 * replica. The tests cover plugin choice by directory type, authentication with the monitoring
 * listener and the authenticated user plugin, replica removal, reading, writing, creating and
 * deleting objects, admin searches with controls, extended operations, eDirectory effective
 * rights, and the XML and HTML status. Recorder is also used by FailoverTest.
 */
package com.novell.nam.common.ldap.jndi;

import static org.junit.Assert.*;

import com.novell.nam.common.datasource.SimpleWritableDataSource;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JNDIUserStoreTest
{
    private static InMemoryDirectoryServer server;
    private JNDIUserStoreManager manager;
    private JNDIUserStore store;

    /** A custom directory type, named by its system property. */
    public static class CustomPlugin extends LDAPStorePlugin
    {
        /**
         * Public and without parameters, because LDAPStoreTypeManager builds a custom plugin
         * through getDeclaredConstructor().newInstance().
         */
        public CustomPlugin()
        {
            super("Custom", "customGUID", "member", "person", "cn", false);
        }
    }

    /** Records what the store tells its listener and its authenticated user plugin. */
    static class Recorder implements IJNDIMonitoringListener, IJNDIAuthenticatedUserPlugin
    {
        /**
         * Callback records in the order the store makes them; tests compare the whole list or its
         * last entry.
         */
        List<String> events = new ArrayList<String>();
        List<JNDIUserStoreReplicaConnection> connections = new ArrayList<JNDIUserStoreReplicaConnection>();

        public boolean isOperationDetailsEnabled() { return true; }
        public void addOperationDetails(String op, HashMap<String, String> in, HashMap<String, String> out,
                                        long duration, boolean success)
        {
            // Recorded as operation, the input "UserDN", the success flag, and "exception" when
            // the output holds one.
            events.add(op + " " + in.get("UserDN") + " " + success + (out.containsKey("Exception") ? " exception" : ""));
        }
        public void replicaConsideredForConnection(String id, String name, String host) { events.add("considered " + name); }
        public void replicaIgnored(String id, String name, String host) { events.add("ignored " + name); }
        public void gotUserConnection(String id, String name, String host) { events.add("user " + name); }
        public void gotAdminConnection(String id, String name, String host) { events.add("admin " + name); }
        public void onAuthenticatedPrePutConnection(JNDIUserStoreReplicaConnection connection, String dn,
                                                    String password, HashMap<String, Object> cookies)
        {
            // Keeps each connection the store reports after a successful authentication.
            connections.add(connection);
            events.add("pre " + dn + " " + cookies.get("cookie"));
        }
        public void onAuthenticatedPostPutConnection(JNDIUserStoreReplica replica, String dn, String password,
                                                     HashMap<String, Object> cookies)
        {
            events.add("post " + dn + " " + replica.getDisplayName());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The server is shared by every test, so a test that adds an entry deletes it again; the
        // child counts in createListChildrenAndDelete depend on this.
        server = LdapServer.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.shutDown(true);
    }

    @Before
    public void createStore() throws Exception
    {
        // A new manager per test keeps a listener or plugin set by one test from reaching the
        // next.
        manager = new JNDIUserStoreManager();
        store = LdapServer.store(manager, JNDIUserStore.DIRTYPE_EDIR, server);
    }

    @Test
    public void pluginIsChosenByDirectoryType() throws Exception
    {
        // Stores made without a server are only used here to read the names their plugin gives.
        assertEquals("objectGUID", LdapServer.store(manager, JNDIUserStore.DIRTYPE_ACTIVEDIRECTORY).getGUIDAttributeName());
        assertEquals("uid", LdapServer.store(manager, JNDIUserStore.DIRTYPE_IPLANET).getUserNamingAttrName());

        System.setProperty(LDAPStoreTypeManager.CUSTOM1, CustomPlugin.class.getName());
        // A class that cannot be found makes the type manager throw LDAPStorePluginException,
        // which the store creation has to survive.
        System.setProperty(LDAPStoreTypeManager.CUSTOM2, "no.such.Plugin");
        try
        {
            assertEquals("Custom", LdapServer.store(manager, JNDIUserStore.DIRTYPE_CUSTOM1).getDirectoryName());
            // True for iPlanet's GUID attribute; uid is only a naming attribute, so it gives
            // false.
            assertTrue(JNDIUserStore.isAnyDirTypeGUIDAttrName("nsuniqueid"));
            assertFalse(JNDIUserStore.isAnyDirTypeGUIDAttrName("uid"));

            // An unknown type and a plugin that can't be loaded fall back to eDirectory, with a warning.
            List<String> warnings = new ArrayList<String>();
            Handler handler = new Handler()
            {
                public void publish(LogRecord record)
                {
                    if (Level.WARNING.equals(record.getLevel())) warnings.add(record.getMessage());
                }
                public void flush() {}
                public void close() {}
            };
            // The handler on the manager's logger catches the fallback warnings, and the finally
            // block removes it again.
            Logger logger = Logger.getLogger(JNDIUserStoreManager.class.getName());
            logger.addHandler(handler);
            try
            {
                // 99 is no known directory type.
                assertEquals("eDirectory", LdapServer.store(manager, 99).getDirectoryName());
                assertEquals("eDirectory", LdapServer.store(manager, JNDIUserStore.DIRTYPE_CUSTOM2).getDirectoryName());
            }
            finally
            {
                logger.removeHandler(handler);
            }
            // One warning for the unknown type and one for the plugin that failed to load.
            assertEquals(2, warnings.size());
            assertEquals("Message 1 [99, Test store]", warnings.get(0));
        }
        finally
        {
            // Cleared in finally, because the properties are process-wide and getCustomPlugin
            // reads them on every call.
            System.clearProperty(LDAPStoreTypeManager.CUSTOM1);
            System.clearProperty(LDAPStoreTypeManager.CUSTOM2);
        }
    }

    @Test
    public void directoryTypeNamesAndAccountCreationAttributes() throws Exception
    {
        assertEquals("eDirectory", store.getDirectoryName());
        assertEquals("GUID", store.getGUIDAttributeName());
        assertEquals("member", store.getMemberAttributeName());
        assertEquals("inetOrgPerson", store.getUserClassName());
        JNDIUserStore iPlanet = LdapServer.store(manager, JNDIUserStore.DIRTYPE_IPLANET);
        assertEquals("uniqueMember", iPlanet.getMemberAttributeName());

        // iPlanet names users by uid, so the name goes into uid and into sn, next to the password
        // and class.
        Attributes attrs = iPlanet.preUserAccountCreation("1", "dave", "dave-secret", LdapServer.USERS);
        assertEquals("inetOrgPerson", attrs.get("objectClass").get());
        assertEquals("dave", attrs.get("uid").get());
        assertEquals("dave", attrs.get("sn").get());
        assertEquals("dave-secret", attrs.get("userPassword").get());
        assertTrue(iPlanet.postUserAccountCreation("1", "dave", "dave-secret", LdapServer.USERS).isEmpty());
    }

    @Test
    public void authenticateUserWithListenerPluginAndCookies() throws Exception
    {
        Recorder recorder = new Recorder();
        manager.setMonitoringListener(recorder);
        manager.setAuthenticatedUserPlugin(recorder);
        // A cookie added to the store is copied into the caller's map before the plugin sees it,
        // as the "pre" event shows.
        store.addAuthenticatedPluginCookie("cookie", "from-store");

        HashMap<String, Object> cookies = new HashMap<String, Object>();
        store.authenticateUser(LdapServer.ALICE, "alice-secret", cookies);
        assertEquals("from-store", cookies.get("cookie"));
        // Order of the callbacks: the replica is considered, a user connection is taken, the
        // plugin runs before and after the connection goes back, then the operation details are
        // recorded.
        assertEquals("[considered Replica 0, user Replica 0, pre " + LdapServer.ALICE + " from-store, post "
                + LdapServer.ALICE + " Replica 0, AuthenticateUser " + LdapServer.ALICE + " true]", recorder.events.toString());

        // Refused on a new connection, on one bound again and with no password: the store's exception,
        // given to the listener.
        for (String[] credentials : new String[][] { { LdapServer.BOB, "wrong-secret" }, { LdapServer.ALICE, "wrong-secret" },
                { LdapServer.ALICE, null } })
        {
            String dn = credentials[0];
            recorder.events.clear();
            try
            {
                store.authenticateUser(dn, credentials[1], new HashMap<String, Object>());
                fail("wrong password accepted for " + dn);
            }
            catch (JNDIException je)
            {
                // The store wraps the directory's AuthenticationException; getRoot gives it back.
                assertTrue(je.getRoot() instanceof AuthenticationException);
            }
            assertEquals("AuthenticateUser " + dn + " false exception", recorder.events.get(recorder.events.size() - 1));
        }
        // A null cookie map is accepted, and the earlier failures leave Bob able to sign in.
        store.authenticateUser(LdapServer.BOB, "bob-secret", null);
    }

    @Test
    public void replicasAreRemovedOnlyWhenTheyAreInTheStore() throws Exception
    {
        // Two replicas of the same server, so either one can serve the authentication at the end.
        JNDIUserStore two = LdapServer.store(manager, JNDIUserStore.DIRTYPE_EDIR, server, server);
        JNDIUserStoreReplica second = two.getUserStoreReplicas()[1];
        // A replica from another store is ignored, leaving the count at 2.
        two.removeUserStoreReplica(store.getUserStoreReplicas()[0]);
        assertEquals(2, two.getUserStoreReplicaCount());
        two.removeUserStoreReplica(two.getUserStoreReplicas()[0]);
        assertArrayEquals(new JNDIUserStoreReplica[] { second }, two.getUserStoreReplicas());
        two.authenticateUser(LdapServer.ALICE, "alice-secret", null);
    }

    @Test
    public void modifyOneAndSeveralAttributes() throws Exception
    {
        store.modifyAttribute(LdapServer.BOB, "description", "one");
        // An array value writes several values into one attribute, so telephoneNumber ends with 2.
        store.modifyAttribute(LdapServer.BOB, "telephoneNumber", new String[] { "1", "2" });
        store.modifyAttributes(LdapServer.BOB, new String[] { "givenName", "title" }, new Object[] { "Robert", "Boss" });

        SearchResult sr = store.getObject(LdapServer.BOB, new String[] { "description", "telephoneNumber", "givenName", "title" });
        assertEquals("one", sr.getAttributes().get("description").get());
        assertEquals(2, sr.getAttributes().get("telephoneNumber").size());
        assertEquals("Robert", sr.getAttributes().get("givenName").get());
        assertEquals("Boss", sr.getAttributes().get("title").get());
    }

    @Test
    public void readObjectAllWays() throws Exception
    {
        SearchResult sr = store.getObject(LdapServer.ALICE, new String[] { "mail" });
        // The result's name is the full DN that was asked for.
        assertEquals(LdapServer.ALICE, sr.getName());
        assertEquals("alice@example.com", sr.getAttributes().get("mail").get());

        // The GUID is binary, and goes into the data source as hex.
        SimpleWritableDataSource ds = new SimpleWritableDataSource("alice");
        store.getObject(store.getAdminUsername(), LdapServer.ALICE, new String[] { "cn", "GUID" }, ds);
        assertEquals("alice", ds.getValue("cn"));
        // Each GUID byte appears as two upper-case hex digits followed by a space, and the string
        // ends with a newline.
        assertEquals("10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F \n", ds.getValue("GUID"));

        String replicaId = store.getUserStoreReplicas()[0].getId();
        // Reads through the replica with that id rather than one chosen by the store.
        assertEquals("Smith", store.getObject(LdapServer.ALICE, new String[] { "sn" }, replicaId).getAttributes().get("sn").get());

        try
        {
            store.getObject("cn=nobody,o=example", new String[] { "cn" });
            fail("missing object read");
        }
        catch (JNDIExceptionNameNotFound nnf)
        {
            // The not-found exception keeps the directory's original exception as its root.
            assertNotNull(nnf.getRoot());
        }
    }

    @Test
    public void createListChildrenAndDelete() throws Exception
    {
        store.createObject(LdapServer.USERS, "cn=dave", store.preUserAccountCreation("1", "dave", "dave-secret", LdapServer.USERS));
        // A successful bind as dave shows the password from preUserAccountCreation was stored.
        store.authenticateUser("cn=dave," + LdapServer.USERS, "dave-secret", null);

        List<SimpleWritableDataSource> children = store.getChildren(LdapServer.USERS, new String[] { "cn" }, "inetOrgPerson");
        // Four inetOrgPerson children including dave; the null class filter counts one more child
        // of another class.
        assertEquals(4, children.size());
        assertEquals(5, store.getChildren(LdapServer.USERS, new String[] { "cn" }, null).size());
        for (SimpleWritableDataSource child : children)
        {
            // Each child source is named by its full DN.
            assertEquals("cn=" + child.getValue("cn") + "," + LdapServer.USERS, child.getName());
        }

        store.deleteObject("cn=dave," + LdapServer.USERS);
        // Back to four once dave is deleted, which restores the shared server for the other tests.
        assertEquals(4, store.getChildren(LdapServer.USERS, null, null).size());
        try
        {
            store.getObject("cn=dave," + LdapServer.USERS, null);
            fail("deleted object read");
        }
        catch (JNDIExceptionNameNotFound nnf)
        {
        }
    }

    @Test
    public void adminSearchWithPagedResultsControl() throws Exception
    {
        SearchControls constraints = new SearchControls();
        constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        Control[][] response = new Control[1][];
        // A critical paged results control with a page size of 2; the response controls are placed
        // into response[0].
        Iterator<SearchResult> results = store.doAdminSearch(LdapServer.USERS, "(objectClass=inetOrgPerson)", constraints,
                new Control[] { new PagedResultsControl(2, Control.CRITICAL) }, response, store.getAdminUsername());
        assertEquals(LdapServer.ALICE, results.next().getNameInNamespace());
        assertEquals(LdapServer.BOB, results.next().getNameInNamespace());
        assertFalse(results.hasNext());
        // A non-empty cookie means more results are left after this page.
        assertTrue(((PagedResultsResponseControl)response[0][0]).getCookie().length > 0);

        // The control was for that search alone, though the connection is used again.
        int count = 0;
        // Three entries without the control show that it did not stay on the reused connection.
        for (results = store.doAdminSearch(LdapServer.USERS, "(objectClass=inetOrgPerson)", null, SearchControls.ONELEVEL_SCOPE); results.hasNext(); results.next())
        {
            count++;
        }
        assertEquals(3, count);
        // A search base that does not exist yields an empty iterator rather than an exception.
        assertFalse(store.doAdminSearch("ou=missing,o=example", "(objectClass=*)", null, SearchControls.SUBTREE_SCOPE).hasNext());
    }

    @Test
    public void extendedOperationWhoAmI() throws Exception
    {
        ExtendedRequest whoAmI = new ExtendedRequest()
        {
            public String getID() { return "1.3.6.1.4.1.4203.1.11.3"; }
            public byte[] getEncodedValue() { return null; }
            public ExtendedResponse createExtendedResponse(String id, byte[] value, int offset, int length)
            {
                return new ExtendedResponse()
                {
                    public String getID() { return id; }
                    // Copies only the slice that JNDI points to in its buffer.
                    public byte[] getEncodedValue() { return java.util.Arrays.copyOfRange(value, offset, offset + length); }
                };
            }
        };
        // The reply names the admin DN, so extended operations run on an admin connection.
        assertEquals("dn:" + LdapServer.ADMIN_DN, new String(store.extendedOperation(whoAmI).getEncodedValue(), "UTF-8"));
    }

    @Test
    public void effectiveRightsOfEDirectory() throws Exception
    {
        assertTrue(store.supportsEffectiveRightsRetrieval());
        int entry = store.getEntryEffectiveRights(store.extendedOperation(
                store.getEntryEffectiveRightsExtendedRequest(LdapServer.ALICE, LdapServer.ADMIN_DN)));
        int attributes = store.getAttributeEffectiveRights(store.extendedOperation(
                store.getAttributeEffectiveRightsExtendedRequest(LdapServer.ALICE, LdapServer.ADMIN_DN)));
        // The admin holds supervisor, add, delete and rename on the entry and supervisor on its
        // attributes.
        assertTrue(store.hasEntrySupervisorRights(entry) && store.hasEntryAddRights(entry) && store.hasEntryDeleteRights(entry));
        assertTrue(store.hasEntryRenameRights(entry) && store.hasAttributeSupervisorRights(attributes));

        // A user on its own entry.
        entry = store.getEntryEffectiveRights(store.extendedOperation(
                store.getEntryEffectiveRightsExtendedRequest(LdapServer.ALICE, LdapServer.ALICE)));
        attributes = store.getAttributeEffectiveRights(store.extendedOperation(
                store.getAttributeEffectiveRightsExtendedRequest(LdapServer.ALICE, LdapServer.ALICE)));
        // A user on her own entry can browse it and write its attributes with the self right, but
        // gets no supervisor or delete.
        assertTrue(store.hasEntryBrowseRights(entry) && store.hasAttributeWriteRights(attributes) && store.hasAttributeSelfRights(attributes));
        assertFalse(store.hasEntrySupervisorRights(entry) || store.hasEntryDeleteRights(entry) || store.hasAttributeSupervisorRights(attributes));

        // Another user, on an object whose DN needs a long BER length.
        String longDN = "cn=" + new String(new char[200]).replace('\0', 'x') + "," + LdapServer.USERS;
        entry = store.getEntryEffectiveRights(store.extendedOperation(
                store.getEntryEffectiveRightsExtendedRequest(longDN, LdapServer.BOB)));
        attributes = store.getAttributeEffectiveRights(store.extendedOperation(
                store.getAttributeEffectiveRightsExtendedRequest(longDN, LdapServer.BOB)));
        assertTrue(store.hasObjectSearchRights(entry, attributes) && store.hasAttributeCompareRights(attributes));
        // Bob can read and compare but not write; with attribute rights 0, the read bit is missing
        // and search is refused.
        assertFalse(store.hasAttributeWriteRights(attributes) || store.hasObjectSearchRights(entry, 0));
    }

    @Test
    public void effectiveRightsAreNotSupportedByActiveDirectory() throws Exception
    {
        JNDIUserStore activeDirectory = LdapServer.store(manager, JNDIUserStore.DIRTYPE_ACTIVEDIRECTORY, server);
        assertFalse(activeDirectory.supportsEffectiveRightsRetrieval());
        assertNull(activeDirectory.getEntryEffectiveRightsExtendedRequest(LdapServer.ALICE, LdapServer.ADMIN_DN));
        // The base plugin refuses even with every bit set.
        assertFalse(activeDirectory.hasObjectSearchRights(-1, -1));
    }

    @Test
    public void statusAsXMLAndHTML() throws Exception
    {
        store.addSearchContext(new JNDIUserStoreSearchContext(LdapServer.USERS, 1));
        store.getObject(LdapServer.ALICE, new String[] { "cn" });

        String xml = store.toXML();
        assertTrue(xml, xml.contains("<SearchContext dn=\"" + LdapServer.USERS + "\" order=\"1\" />"));
        assertTrue(xml, xml.contains("<Replica id=\"" + store.getUserStoreReplicas()[0].getId() + "\""));
        // After one read, the borrowed connection is back: 1 idle, 0 in use, out of 20.
        assertTrue(xml, xml.contains("port=\"" + server.getListenPort() + "\" ssl=\"false\" connectionCount=\"20\" idle=\"1\" inUse=\"0\""));

        String html = store.toHTML();
        // The HTML is an HTMLUtil "corp" table whose header row carries the store id.
        assertTrue(html, html.startsWith("<table class=\"corp\">\n<tr><th>JNDIUserStore Id: " + store.getId() + "</th></tr>\n"));
        // The search context's HTML appears as one table cell.
        assertTrue(html, html.contains("<td><b>DN: </b>" + LdapServer.USERS + " <b>Order: </b>1</td>"));
        assertTrue(html, html.contains("<b>Host: </b>127.0.0.1:" + server.getListenPort()));
    }
}
