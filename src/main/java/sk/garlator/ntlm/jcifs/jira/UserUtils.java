package sk.garlator.ntlm.jcifs.jira;

import com.opensymphony.user.Group;
import com.opensymphony.user.User;

import sk.garlator.ntlm.LDAPHelper;

/**
 * An interface to help creation/updates of a {@link com.opensymphony.user.User} object.
 */

public interface UserUtils {

    /**
     * Tries to obtain a User object for the specified (_userKey,_domain) tuple.
     * @param _userKey  Windows-logon username
     * @param _domain   Windows-logon domain
     * @return          A Jira user object, or null if not found
     */
    public abstract User getUser(String _userKey, String _domain);

    /**
     * Returns a User object, possibly creating or updating a Jira User record.
     * @param _userKey      Windows-logon username
     * @param _domain       Windows-logon domain
     * @param _create       create or update the Jira user record?
     * @param _defaultGroup if creating a new user, grant one specific group (e.g. Everyone)
     * @return              A Jira User object, or null if not found
     */
    public abstract User getUser(String _userKey, String _domain, boolean _create,
            Group _defaultGroup);

    /**
     * Returns a User object using LDAP data, possibly creating or updating a Jira User record.
     * @param _userKey            Windows-logon username
     * @param _domain             Windows-logon domain
     * @param _create             create or update the Jira user record?
     * @param _defaultGroup       if creating a new user, grant one specific group (e.g. Everyone)
     * @param _ldapHelper         user data lookup helper
     * @param _defaultEmailFormat format of the default e-mail address
     * @return                    A Jira User object, or null if not found
     */
    public abstract User getUser(String _userKey, String _domain, boolean _create,
            Group _defaultGroup, LDAPHelper _ldapHelper, String _defaultEmailFormat);

    /**
     * Update a user object's FullName and Email properties.
     * @param user          Jira user object
     * @param _fullname     FullName
     * @param _email        Email
     * @return              true if anything has been changed and updated, false if "nothing to do" 
     */
    public abstract boolean updateUserData(User user, String _fullname,
            String _email);

    /**
     * Sets a new generated password for a Jira user object.
     * @param _user  Jira user object
     * @return       the generated password
     */
    public abstract String newPassword(User _user);

}
