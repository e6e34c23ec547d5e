/*
 * Resolves a domain and username into a JIRA user and keeps that user in step with LDAP. getUser
 * either does a plain user-manager lookup or, when LDAP checking is on, loads the domain's
 * configuration, opens an LDAPHelper only if an LDAP group is required, and passes both to the
 * six-argument getUser, which applies the group checks and may create the user. updateUserData
 * copies email and full name from LDAP attributes onto an existing user, and newPassword gives a
 * user a fresh random password.
 */
package sk.garlator.ntlm;

import com.atlassian.core.user.GroupUtils;
import com.atlassian.core.user.UserUtils;
import com.atlassian.core.util.RandomGenerator;
import com.opensymphony.user.DuplicateEntityException;
import com.opensymphony.user.EntityNotFoundException;
import com.opensymphony.user.Group;
import com.opensymphony.user.ImmutableException;
import com.opensymphony.user.User;
import com.opensymphony.user.UserManager;

import java.util.Properties;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * class that makes it possible to use in JIRA mixture of OSUser and LDAPUser,
 * using just OSUser
 */
public final class JIRAUserUtils
{

    private final static Log LOG = LogFactory.getLog(JIRAUserUtils.class);
    /**
     * Length of the random password given to autocreated users and by newPassword.
     */
    private final static int PASSWORD_LENGTH = 16;

    /**
     * constructor : private
     */
    private JIRAUserUtils()
    {
    }

    /**
     * gets domain/username
     */
    public static User getUser(final String _domain, final String _username)
    {
        // use LDAP for authorizing ?
        if (LDAPConfig.isCheckLDAP())
        {
            Properties conf = LDAPConfig.getConfig(_domain);
            // A domain with no configuration is an error here, not a failed login, so callers get
            // an exception instead of null.
            if (conf == null)
            {
                throw new IllegalStateException("no configuration found for " + _domain);
            }
            // check LDAP requirement first, cause we may have to depend
            // on LDAP connection when checking it
            String ldapRequired = conf.getProperty(LDAPConfig.REQUIRED_LDAP_GROUP);
            LDAPHelper helper = null;
            if (ldapRequired != null)
            {
                helper = LDAPHelper.create(conf);
                // If a required LDAP group is set but no helper can be created, access is denied
                // instead of the group check being skipped.
                if (helper == null)
                {
                    return null;
                }
            }

            // autocreate JIRA user if not present (using LDAP authentication)?
            boolean autocreate = LDAPConfig.isTrue(conf, LDAPConfig.USER_AUTOCREATE);
            // required JIRA group, if any
            String jiraRequiredGroup = conf.getProperty(LDAPConfig.REQUIRED_JIRA_GROUP);
            // Stays null when no JIRA group is configured, which turns off both the JIRA group
            // check and adding new users to a group.
            Group jiraRequired = jiraRequiredGroup == null ? null : GroupUtils.getGroup(jiraRequiredGroup);
            User user = getUser(_domain, _username, autocreate, jiraRequired, helper, ldapRequired);
            // The helper is closed here because the six-argument getUser only uses it and never
            // closes it.
            if (helper != null)
            {
                helper.close();
            }
            return user;
        }
        else
        {
            // Without LDAP checking the name is not lowercased, no group is checked and no user is
            // created.
            return getJiraUser(_domain, _username);
        }
    }

    public static User getUser(final String _domain, final String _username, final boolean _autocreate,
                               final Group _jiraRequired)
    {
        // Passing a null helper turns off the LDAP group check.
        return getUser(_domain, _username, _autocreate, _jiraRequired, null, null);
    }


    /**
     * looks the user up in the "default" user manager
     */
    public static User getJiraUser(final String _domain, final String _username)
    {
        try
        {
            // A missing user is turned into null, so every getUser variant can signal both "not
            // found" and "denied" by returning null.
            return UserManager.getInstance().getUser(_username);
        }
        catch (EntityNotFoundException enfex)
        {
            LOG.debug("User " + _username + " from domain " + _domain + " not found");
            return null;
        }
    }


    /**
     * gets domain/username, checking against LDAP (if helper not null)
     */
    public static User getUser(final String _domain, final String _username, final boolean _autocreate,
                                final Group _jiraRequired, LDAPHelper _helper, final String _ldapRequiredGroup)
    {
        // The lowercased name is used for the JIRA lookup, the LDAP group check and user creation.
        final String username = _username.toLowerCase();
        // Checks run in a fixed order: missing and not autocreated, then JIRA group, then LDAP
        // group, and only then creation, so a user who fails the LDAP group check is never
        // created.
        User user = getJiraUser(_domain, username);
        if (user == null && !_autocreate)
        {
            return null;
        }
        // The JIRA group is only checked for existing users; a newly created user is put into it
        // instead.
        if (user != null && _jiraRequired != null && !user.inGroup(_jiraRequired))
        {
            LOG.warn("denied access to " + username + ", not member of JIRA group " + _jiraRequired);
            return null;
        }
        if (_helper != null && !_helper.isMemberOfGroup(username, _ldapRequiredGroup))
        {
            LOG.warn("denied access to " + username + ", not member of LDAP group " + _ldapRequiredGroup);
            return null;
        }
        if (user == null)
        {
            LOG.warn("will create JIRA user " + username + " from (" + _domain + "\\" + username + ")");
            try
            {
                // The account gets a random 16-character password and an empty string as its third
                // argument.
                user = UserUtils.createUser(username, RandomGenerator.randomString(PASSWORD_LENGTH), "", null);
                if (_jiraRequired != null)
                {
                    user.addToGroup(_jiraRequired);
                }
            }
            catch (DuplicateEntityException deex)
            {
                // A failed creation is only logged; user stays null and the caller gets null.
                LOG.error("autocreate user:", deex);
            }
            catch (ImmutableException iex)
            {
                LOG.error("autocreate user:", iex);
            }
        }
        return user;
    }

    /**
     * updates the user information (name, email) using LDAP data
     */
    public static boolean updateUserData(final User _user, final String _domain, final String _username)
    {
        // With a read-only user provider nothing is written and the update counts as successful.
        if (LDAPConfig.isReadonlyUser())
        {
            return true;
        }
        Properties conf = LDAPConfig.getConfig(_domain);
        if (conf == null)
        {
            throw new IllegalStateException("no configuration found for " + _domain);
        }
        final String url = conf.getProperty(Context.PROVIDER_URL);
        if (url == null)
        {
            // Without a provider URL there is no LDAP to read from, which also counts as success.
            return true;
        }
        LOG.debug("updating " + _user + " from " + url);
        LDAPHelper helper = LDAPHelper.create(conf);
        if (helper == null)
        {
            // false is returned only when no helper can be created; the other failures throw.
            return false;
        }
        String dn = helper.getUserDN(_username);
        if (dn == null)
        {
            // The helper is closed before throwing so the connection is not left open.
            helper.close();
            throw new IllegalStateException("no user " + _username + " found in LDAP for " + _domain);
        }
        // Index 0 holds the email attribute name and index 1 the full name; the values returned
        // are read back in that same order.
        final String[] attributeNames = {
                conf.getProperty(LDAPConfig.EMAIL_ATTRIBUTE), conf.getProperty(LDAPConfig.FULLNAME_ATTRIBUTE)
        };
        final String[] emailAndFullName = helper.getAttributes(dn, attributeNames);
        // A result of any other length skips the update but still returns true.
        if (emailAndFullName.length == 2)
        {

            if (!LDAPConfig.isReadonlyUser())
            {
                // A null attribute leaves the user's current value unchanged.
                if (emailAndFullName[0] != null)
                {
                    _user.setEmail(emailAndFullName[0]);
                }

                if (emailAndFullName[1] != null)
                {
                    _user.setFullName(emailAndFullName[1]);
                }
            }
            else
            {
                LOG.debug("updating " + _user + " from " + url + " is not allowed - user provider is read only");
            }
        }

        helper.close();
        return true;
    }

    /**
     * reset the password of a given Jira user
     */
    public static String newPassword(final User _user)
    {
        String password = RandomGenerator.randomString(PASSWORD_LENGTH);
        try
        {
            _user.setPassword(password);
        }
        catch (ImmutableException iex)
        {
            LOG.error("newPassword for " + _user, iex);
            // null tells the caller the password could not be changed; otherwise the caller gets
            // the new plain-text password.
            return null;
        }
        return password;
    }


}
