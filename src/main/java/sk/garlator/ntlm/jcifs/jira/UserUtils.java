package sk.garlator.ntlm.jcifs.jira;

import com.opensymphony.user.Group;
import com.opensymphony.user.User;

import sk.garlator.ntlm.LDAPHelper;

/**
 * An interface to help creation/updates of a {@link com.opensymphony.user.User} object.
 */

public interface UserUtils {

    /**
     * Tries to obtain a User object for the specified (_domain,_username) tuple.
     * @param _domain   Windows-logon domain
     * @param _username Windows-logon username
     * @return          A Jira user object, or null if not found
     */
    public abstract User getUser(String _domain, String _username);

    /**
     * Returns a User object, possibly creating or updating a Jira User record.
     * @param _domain       Windows-logon domain
     * @param _username     Windows-logon username
     * @param _create       create or update the Jira user record?
     * @param _defaultGroup if creating a new user, grant one specific group (e.g. Everyone)
     * @return              A Jira User object, or null if not found
     */
    public abstract User getUser(String _domain, String _username, boolean _create,
            Group _defaultGroup);

    /**
     * Returns a User object using LDAP data, possibly creating or updating a Jira User record.
     * @param _domain             Windows-logon domain
     * @param _username           Windows-logon username
     * @param _create             create or update the Jira user record?
     * @param _defaultGroup       if creating a new user, grant one specific group (e.g. Everyone)
     * @param _ldapHelper         user data lookup helper
     * @param _ldapRequired       LDAP group the user must belong to, checked through _ldapHelper
     * @return                    A Jira User object, or null if not found
     */
    public abstract User getUser(String _domain, String _username, boolean _create,
            Group _defaultGroup, LDAPHelper _ldapHelper, String _ldapRequired);

    /**
     * Update a user object's FullName and Email properties from the domain's LDAP data.
     * @param _user         Jira user object
     * @param _domain       Windows-logon domain
     * @param _username     Windows-logon username
     * @return              true if we succeeded or no LDAP server is configured
     */
    public abstract boolean updateUserData(User _user, String _domain,
            String _username);

    /**
     * Sets a new generated password for a Jira user object.
     * @param _user  Jira user object
     * @return       the generated password
     */
    public abstract String newPassword(User _user);

}
