/*
 * Runs LDAPHelper against the in-memory directory, started once for the class. conf gives the
 * settings a helper needs: the JNDI LDAP factory, a provider URL, the search base and the names of
 * the user ID and group attributes. Each test creates a helper, queries it and closes it. create
 * returns null when the directory can't be reached.
 */
package sk.garlator.ntlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sk.garlator.Directory;

/**
 * LDAPHelper against the test directory.
 */
public class LDAPHelperTest
{
    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void start() throws Exception
    {
        directory = Directory.start();
    }

    @AfterClass
    public static void stop()
    {
        directory.shutDown(true);
    }

    private static Properties conf(String url)
    {
        Properties conf = new Properties();
        conf.setProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        conf.setProperty("java.naming.provider.url", url);
        conf.setProperty("searchBase", Directory.BASE);
        conf.setProperty("uidAttribute", "sAMAccountName");
        conf.setProperty("groupMemberAttribute", "memberOf");
        return conf;
    }

    @Test
    public void findsUsersTheirAttributesAndGroups()
    {
        LDAPHelper helper = LDAPHelper.create(conf("ldap://127.0.0.1:10389"));
        // Users are found by their uidAttribute value and answered with the full DN; an unknown
        // name gives null.
        assertEquals(Directory.JDOE, helper.getUserDN("jdoe"));
        assertNull(helper.getUserDN("nobody"));
        // the name is a filter argument, not filter syntax
        assertNull(helper.getUserDN("*"));
        // Values come back in the order asked, with null for an attribute the entry lacks.
        assertArrayEquals(new String[] {"jdoe@corp.example", "John Doe", null},
                helper.getAttributes(Directory.JDOE, new String[] {"mail", "displayName", "telephoneNumber"}));
        assertEquals(2, helper.getAttribute(Directory.JDOE, "memberOf").length);
        // A DN with no entry gives empty arrays, not null, from both methods.
        assertEquals(0, helper.getAttribute("CN=Gone," + Directory.BASE, "memberOf").length);
        assertEquals(0, helper.getAttributes("CN=Gone," + Directory.BASE, new String[] {"mail"}).length);
        helper.close();
    }

    @Test
    public void groupMembershipByShortNameOrFullDN()
    {
        LDAPHelper helper = LDAPHelper.create(conf("ldap://127.0.0.1:10389"));
        // A short group name matches the CN of a memberOf value, and a full DN matches the whole
        // value.
        assertTrue(helper.isMemberOfGroup("jdoe", "jira-users"));
        assertTrue(helper.isMemberOfGroup("jdoe", Directory.JIRA_USERS));
        // a short name is a whole name, not a prefix
        assertFalse(helper.isMemberOfGroup("jdoe", "Dev"));
        // The CN= form without the rest of the DN is neither a short name nor the full DN, so it
        // fails.
        assertFalse(helper.isMemberOfGroup("jdoe", "CN=jira-users"));
        assertFalse(helper.isMemberOfGroup("ann", "jira-users"));
        // An unknown user is simply not a member; no exception is thrown.
        assertFalse(helper.isMemberOfGroup("nobody", "jira-users"));
        helper.close();
    }

    @Test
    public void unreachableDirectoryGivesNoHelper()
    {
        // Port 1 has no listener in this test, so create returns null rather than throwing.
        assertNull(LDAPHelper.create(conf("ldap://127.0.0.1:1")));
    }
}
