package sk.garlator.ntlm.jcifs.jira;

import com.atlassian.core.user.GroupUtils;
import com.atlassian.core.util.RandomGenerator;
import com.opensymphony.user.Group;
import com.opensymphony.user.ImmutableException;
import com.opensymphony.user.User;

import java.util.Properties;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sk.garlator.ntlm.LDAPConfig;
import sk.garlator.ntlm.LDAPHelper;

/**
 * foundation class for all the user utils.
 */
public abstract class AbstractUserUtils
  implements UserUtils {

  private static final Log LOG = LogFactory.getLog(AbstractUserUtils.class);

  /** length of generated random passwords. */
  protected static final int PASSWORD_LENGTH = 16;

  /**
   * Finds our user in any method possible.  Reads the domain's configuration and calls the
   * sub-class's getUser() implementation.
   *
   * @param _domain domain where the user originates from -- we use this to do LDAP lookups
   * @param _username username, quite simply
   * @return the User object or null if we failed on the way
   * @throws IllegalStateException if there is no configuration for _domain
   */
  @Override
  public User getUser(String _domain, String _username) {
    Properties conf = LDAPConfig.getConfig(_domain);
    if (conf == null) {
      throw new IllegalStateException(new StringBuilder("no configuration found for ").append(_domain).toString());
    }
    String ldapRequired = conf.getProperty(LDAPConfig.REQUIRED_LDAP_GROUP);
    LDAPHelper helper = null;
    if (ldapRequired != null) {
      helper = LDAPHelper.create(conf);
      if (helper == null) {
        return null;
      }
    }

    boolean autocreate = LDAPConfig.isTrue(conf, LDAPConfig.USER_AUTOCREATE);
    String jiraRequiredGroup = conf.getProperty(LDAPConfig.REQUIRED_JIRA_GROUP);
    Group jiraRequired = jiraRequiredGroup == null ? null : GroupUtils.getGroup(jiraRequiredGroup);

    User user = getUser(_domain, _username, autocreate, jiraRequired, helper, ldapRequired);

    if (helper != null) {
      helper.close();
    }
    return user;
  } // getUser


  /**
   * Looks up the user without any LDAP group check.
   *
   * @param _domain domain where the user originates from -- we use this to do LDAP lookups
   * @param _username username, quite simply
   * @param _autocreate should we attempt to auto-create missing users?
   * @param _jiraRequired should we check if the user belongs to a group in JIRA?
   * @return the User object or null if we failed on the way
   */
  @Override
  public User getUser(
    String _domain,
    String _username,
    boolean _autocreate,
    Group _jiraRequired)
  {
    return getUser(_domain, _username, _autocreate, _jiraRequired, null, null);
  } // getUser


  /**
   * Sub-classes implement this to do their particular way of looking up the user.
   *
   * @param _domain domain where the user originates from -- we use this to do LDAP lookups
   * @param _username username, quite simply
   * @param _autocreate should we attempt to auto-create missing users?
   * @param _jiraRequired should we check if the user belongs to a group in JIRA?
   * @param _helper LDAP helper for connecting to LDAP
   * @param _ldapRequired should we check if the user belongs to an LDAP group?
   * @return the User object or null if we failed on the way
   */
  @Override
  public abstract User getUser(
    String _domain,
    String _username,
    boolean _autocreate,
    Group _jiraRequired,
    LDAPHelper _helper,
    String _ldapRequired);


  /**
   * Updates our user data from our LDAP data store.  Uses "emailAttribute" and "fullNameAttribute" from the
   * configuration file, looking for the values in the configured LDAP server and updates this user's
   * email and fullname.
   *
   * @param _user JIRA user to update
   * @param _domain domain used to look up the configuration
   * @param _username username looked up in LDAP
   * @return true if we succeeded or no LDAP server is configured
   * @throws IllegalStateException if there is no configuration for _domain or the user is not in LDAP
   */
  @Override
  public boolean updateUserData(User _user, String _domain, String _username) {
    Properties conf = LDAPConfig.getConfig(_domain);
    if (conf == null) {
      throw new IllegalStateException(new StringBuilder("no configuration found for ").append(_domain).toString());
    }
    String url = conf.getProperty(Context.PROVIDER_URL);
    if (url == null) {
      return true;
    }
    LOG.debug(new StringBuilder("updating ").append(_user).append(" from ").append(url).toString());
    LDAPHelper helper = LDAPHelper.create(conf);
    if (helper == null) {
      return false;
    }

    String dn = helper.getUserDN(_username);
    if (dn == null) {
      helper.close();
      throw new IllegalStateException(new StringBuilder("no user ")
          .append(_username)
          .append(" found in LDAP for ")
          .append(_domain)
          .toString());
    }

    String[] attributeNames = {conf.getProperty(LDAPConfig.EMAIL_ATTRIBUTE), conf.getProperty(LDAPConfig.FULLNAME_ATTRIBUTE)};
    String[] emailAndFullName = helper.getAttributes(dn, attributeNames);
    if (emailAndFullName.length == 2) {
      if (emailAndFullName[0] != null) {
        _user.setEmail(emailAndFullName[0]);
      }
      if (emailAndFullName[1] != null) {
        _user.setFullName(emailAndFullName[1]);
      }
    }
    helper.close();
    return true;
  } // updateUserData


  /**
   * Generate a random password from some random source: {@link RandomGenerator#randomString(int) com.atlassian.core.util.RandomGenerator}.
   *
   * @param _user JIRA user
   * @return their new random password, null on failure
   */
  @Override
  public String newPassword(User _user) {
    String password = RandomGenerator.randomString(PASSWORD_LENGTH);
    try {
      _user.setPassword(password);
      return password;
    } catch (ImmutableException iex) {
      LOG.error(new StringBuilder("newPassword for ").append(_user).toString(), iex);
      return null;
    }
  } // newPassword
}
