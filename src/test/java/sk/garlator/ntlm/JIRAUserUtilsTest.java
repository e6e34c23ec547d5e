/*
 * Runs JIRAUserUtils and AbstractUserUtils against the in-memory directory and the user store,
 * with settings from the test configuration file. The directory, the jira-users group and the
 * JIRA-only user bob are set up once for the class. Before each test readonlyUser is removed and
 * the configuration read again, which undoes the read-only switch one test sets. Accounts are
 * created from LDAP on first lookup and filled from its attributes. They are refused when a
 * required group is missing in JIRA or in LDAP.
 */
package sk.garlator.ntlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.core.user.GroupUtils;
import com.opensymphony.user.Group;
import com.opensymphony.user.User;
import com.opensymphony.user.UserManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import sk.garlator.Directory;
import sk.garlator.ntlm.jcifs.jira.AbstractUserUtils;

/**
 * JIRA accounts from LDAP, called as another JIRA component calls them.
 */
public class JIRAUserUtilsTest
{
    private static InMemoryDirectoryServer directory;
    private static final Properties CONFIG = new Properties();

    @BeforeClass
    public static void start() throws Exception
    {
        directory = Directory.start();
        CONFIG.load(JIRAUserUtilsTest.class.getResourceAsStream("/ntlm-test.properties"));
        UserManager.getInstance().createGroup("jira-users");
        UserManager.getInstance().createUser("bob");
    }

    @AfterClass
    public static void stop()
    {
        directory.shutDown(true);
    }

    @Before
    public void configure()
    {
        CONFIG.remove("readonlyUser");
        // The configuration must read successfully before any lookup, since getUser and
        // updateUserData use the domain settings it sets up.
        assertTrue(LDAPConfig.readConfiguration(CONFIG));
    }

    @Test
    public void createsTheAccountFromLdapAndFindsItAgainUnderAMixedCaseName() throws Exception
    {
        // The mixed-case login maps to a lower-case account, created from the jdoe entry and put
        // in jira-users.
        User user = JIRAUserUtils.getUser("CORP", "JDoe");
        assertEquals("jdoe", user.getName());
        assertTrue(user.inGroup("jira-users"));
        // updateUserData copies mail and displayName from LDAP onto the account and returns true.
        assertTrue(JIRAUserUtils.updateUserData(user, "CORP", "JDoe"));
        assertEquals("jdoe@corp.example", user.getEmail());
        assertEquals("John Doe", user.getFullName());
        // a later session signs on as JDoe again
        assertEquals(user, JIRAUserUtils.getUser("CORP", "JDoe"));

        // newPassword sets a new password on the account and returns it, so authenticate accepts
        // it at once.
        String password = JIRAUserUtils.newPassword(user);
        assertTrue(user.authenticate(password));
    }

    @Test
    public void requiredGroupsRefuseAndCreateNobody() throws Exception
    {
        // bob is in JIRA but not in jira-users
        assertNull(JIRAUserUtils.getUser("CORP", "bob", false, GroupUtils.getGroup("jira-users")));
        // ann is in LDAP but not in its required group: no account is created
        LDAPHelper helper = LDAPHelper.create(LDAPConfig.getConfig("CORP"));
        // The six-argument form takes autocreate, the required JIRA group, an open helper and the
        // required LDAP group; ann's memberOf lacks jira-users, so null comes back and the next
        // lookup finds no account was made.
        assertNull(JIRAUserUtils.getUser("CORP", "ann", true, null, helper, "jira-users"));
        assertNull(JIRAUserUtils.getJiraUser("CORP", "ann"));
        // The test opened the helper and closes it.
        helper.close();
        // without the LDAP check the account is only looked up
        CONFIG.setProperty("checkLDAP", "false");
        LDAPConfig.readConfiguration(CONFIG);
        CONFIG.remove("checkLDAP");
        assertNull(JIRAUserUtils.getUser("CORP", "ann"));
        // With the check off, bob is found even under a domain outside the configuration, because
        // his account already exists.
        assertNotNull(JIRAUserUtils.getUser("OTHER", "bob"));
    }

    @Test
    public void readonlyUsersAndUsersMissingFromLdapAreNotUpdated() throws Exception
    {
        User bob = UserManager.getInstance().getUser("bob");
        try
        {
            // A user missing from LDAP makes updateUserData throw IllegalStateException instead of
            // returning false.
            JIRAUserUtils.updateUserData(bob, "CORP", "nobody");
            fail("user missing from LDAP");
        }
        catch (IllegalStateException expected)
        {
        }
        CONFIG.setProperty("readonlyUser", "true");
        LDAPConfig.readConfiguration(CONFIG);
        // In read-only mode the update reports success but copies nothing, so bob's email stays
        // null.
        assertTrue(JIRAUserUtils.updateUserData(bob, "CORP", "ann"));
        assertNull(bob.getEmail());
    }

    @Test
    public void abstractUserUtilsHandsTheDomainSettingsToItsSubclass() throws Exception
    {
        // The subclass records what the base class passes down: autocreate, the required JIRA
        // group, and whether the helper finds the user in the required LDAP group.
        final Object[] seen = new Object[4];
        AbstractUserUtils utils = new AbstractUserUtils()
        {
            @Override
            public User getUser(String _domain, String _username, boolean _autocreate, Group _jiraRequired,
                                LDAPHelper _helper, String _ldapRequired)
            {
                seen[0] = _autocreate;
                seen[1] = _jiraRequired;
                seen[2] = _helper.isMemberOfGroup(_username, _ldapRequired);
                return null;
            }
        };
        // The two-argument call looks up the CORP settings and passes them to the six-argument
        // getUser.
        utils.getUser("CORP", "jdoe");
        assertEquals(true, seen[0]);
        assertEquals(GroupUtils.getGroup("jira-users"), seen[1]);
        assertEquals(true, seen[2]);

        User bob = UserManager.getInstance().getUser("bob");
        assertTrue(utils.updateUserData(bob, "CORP", "ann"));
        // The base class fills bob's full name from ann's entry, since configure removed
        // readonlyUser.
        assertEquals("Ann Other", bob.getFullName());
        assertTrue(bob.authenticate(utils.newPassword(bob)));
        try
        {
            // A domain outside the configuration throws IllegalStateException rather than
            // returning null.
            utils.getUser("OTHER", "jdoe");
            fail("unconfigured domain");
        }
        catch (IllegalStateException expected)
        {
        }
    }
}
