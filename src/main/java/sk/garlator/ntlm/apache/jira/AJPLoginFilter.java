package sk.garlator.ntlm.apache.jira;

import com.atlassian.seraph.config.SecurityConfig;
import com.opensymphony.user.User;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

import sk.garlator.ntlm.BypassDefaultAuthenticator;
import sk.garlator.ntlm.JIRALoginFilter;
import sk.garlator.ntlm.JIRAUserUtils;
import sk.garlator.ntlm.LDAPConfig;

/**
 * Login filter for use with the Apache AJP connector: logs in the user the connector already authenticated.
 */
public class AJPLoginFilter
  extends JIRALoginFilter {
                 
  /** logger. */
  private static final Category LOG = Category.getInstance(AJPLoginFilter.class);

  /** version of our authentication system. */
  public static final String AJP_AUTH_VERSION = "0.1";

  /** filter parameter for the configuration file. */
  public static final String LDAP_CONFIG_PARAM = "configuration";

  public static boolean isNTLMEnabled = false;

  /**
   * Load our configuration from a file, and initialize everything.
   *
   * @param config filter parameters, looks for our LDAP_CONFIG_PARAM setting.
   */
  @Override
  public void init(FilterConfig config) {
    super.init(config);
    isNTLMEnabled = LDAPConfig.read(config.getInitParameter(LDAP_CONFIG_PARAM));
    if (!isNTLMEnabled) {
      LOG.error("NTLM authentication disabled.");
    }
  } // init


  protected static String getRemoteUser(HttpServletRequest _req, HttpServletResponse _res) {
    SecurityConfig securityConfig = (SecurityConfig) _req.getSession().getServletContext().getAttribute("seraph_config");
    Principal user = securityConfig.getAuthenticator().getUser(_req, _res);
    if (user == null || user.getName() == null || user.getName().isEmpty()) {
      return _req.getRemoteUser();
    } else {
      return user.getName();
    }
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException {

    HttpServletRequest hreq = (HttpServletRequest) req;
    HttpServletResponse hres = (HttpServletResponse) res;

    boolean alreadyFiltered = (hreq.getAttribute("loginfilter.already.filtered") != null);
    if (!alreadyFiltered && getSecurityConfig().getController().isSecurityEnabled()) {

      String remoteUser = getRemoteUser(hreq, hres);
      LOG.debug(new StringBuilder("Provided username is ").append(remoteUser).toString());

      hreq.setAttribute("loginfilter.already.filtered", Boolean.TRUE);
      hreq.setAttribute("os_authstatus", LOGIN_NOATTEMPT);

      if (remoteUser != null && !remoteUser.isEmpty()) {

        boolean loggedIn = doLogin(hreq, hres, "", remoteUser);

        HttpSession ssn = hreq.getSession(true);
        if (!loggedIn) {
          LOG.error(new StringBuilder(remoteUser).append(": NTLM went ok but could not log in.").toString());
          ssn.setAttribute("os_authstatus", "failed");
          req.setAttribute("os_authstatus", "failed");
        } else {
          ssn.setAttribute("os_authstatus", "success");
          req.setAttribute("os_authstatus", "success");
        }

        if (loggedIn && checkRedirects(hreq, hres)) {
          return;
        }
      } else {
        LOG.error("No username provided, authentication failed.");
        HttpSession ssn = hreq.getSession(true);
        ssn.setAttribute("os_authstatus", "failed");
        req.setAttribute("os_authstatus", "failed");
      }

      chain.doFilter(hreq, hres);
    } else {
      LOG.debug(new StringBuilder("request already filtered (")
          .append(hreq.getServletPath())
          .append(")")
          .toString());
      chain.doFilter(req, res);
    }
  } // doFilter


  /**
   * Authentication went ok, so now we need to "log in" to JIRA.
   * <ul>
   *  <li>checks if we have an internal JIRA user for them</li>
   *  <li>updates the user's data from LDAP</li>
   *  <li>tell our super class to "log in"</li>
   * </ul>
   *
   * @param _req HTTP servlet request
   * @param _res HTTP servlet response
   * @param _domain domain used to look up the configuration
   * @param _username account name
   * @return true if we logged in successfully
   */
  @Override
  public boolean doLogin(HttpServletRequest _req, HttpServletResponse _res, String _domain, String _username) {

    User user = JIRAUserUtils.getUser(_domain, _username);

    if (user == null) {
      LOG.error(new StringBuilder("User ").append(_username).append(" not found in JIRA").toString());
      return false;
    }

    // refresh email and full name from LDAP
    if (!JIRAUserUtils.updateUserData(user, _domain, _username)) {
      LOG.error("Failed to update user data from LDAP");
      return false;
    }

    return super.doLogin(_req, _res, _username.toLowerCase(), BypassDefaultAuthenticator.NO_PASSWORD);
  } // doLogin
}
