package sk.garlator.ntlm.jcifs.jira;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sk.garlator.ntlm.BypassDefaultAuthenticator;
import sk.garlator.ntlm.JIRALoginFilter;
import sk.garlator.ntlm.JIRAUserUtils;
import sk.garlator.ntlm.LDAPConfig;

/**
 * Login filter that authenticates JIRA requests with NTLM, falling back to the standard
 * login procedure when NTLM is not needed, not allowed or fails.
 */
public class NTLMLoginFilter
  extends JIRALoginFilter {

  /** a filter needs some good logging, managed by Apache commons.  */
  private static final Log LOG = LogFactory.getLog(NTLMLoginFilter.class);

  /** version of our authentication system. */
  public static final String NTLM_AUTH_VERSION = "0.5.3";

  /** mentioned so often, constant here. */
  public static final String REFERER = "Referer";

  /** a header marking chains of proxies.  If it's there, we won't do NTLM. */
  public static final String VIA = "Via";

  /** the login page, which never gets NTLM. */
  public static final String LOGIN_JSP = "/login.jsp";

  /** the JIRA setup action, which disables NTLM. */
  public static final String JIRA_SETUP_ACTION = "/secure/Setup!default.jspa";

  /** the password parameter. */
  public static final String OS_PASSWORD = "os_password";

  /** tells us if this is an HTTP Basic authentication request. */
  public static final String OS_AUTHTYPE = "os_authType";

  /** value of {@link #OS_AUTHTYPE} requesting basic authentication.  */
  public static final String OS_AUTHTYPE_BASIC = "basic";

  /** filter parameter for the configuration file. */
  public static final String LDAP_CONFIG_PARAM = "configuration";

  /** don't spam people's log. */
  private boolean ntlmDisabledWarningServed = false;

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
    if (!isNTLMEnabled && LOG.isErrorEnabled()) {
      LOG.error("NTLM authentication disabled.");
    }
  } // init

  protected static String getRemoteUser(HttpServletRequest _req, HttpServletResponse _res) {
    SecurityConfig securityConfig = (SecurityConfig) _req.getSession().getServletContext().getAttribute("seraph_config");
    Principal user = securityConfig.getAuthenticator().getUser(_req, _res);
    return user == null ? null : user.getName();
  }

  @Override
  public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
      throws IOException, ServletException {

    HttpServletRequest hreq = (HttpServletRequest) req;
    HttpServletResponse hres = (HttpServletResponse) res;

    String remoteUser = getRemoteUser(hreq, hres);

    if (LOG.isDebugEnabled()) {
      LOG.debug(new StringBuilder("[")
          .append(remoteUser)
          .append("] ")
          .append(hreq.getMethod())
          .append(" ")
          .append(hreq.getRequestURL())
          .append(" (")
          .append(hreq.getContentLength())
          .append("b, ref=")
          .append(hreq.getHeader(REFERER))
          .append(")")
          .toString());
      LOG.trace(new StringBuilder("UA:").append(hreq.getHeader("User-Agent")).toString());
      LOG.trace(new StringBuilder("requestURL=")
          .append(hreq.getRequestURL())
          .append(" requestURI=")
          .append(hreq.getRequestURI())
          .append(" servletPath=")
          .append(hreq.getServletPath())
          .toString());
    }

    if (!isNTLMEnabled) {
      if (LOG.isWarnEnabled() && !ntlmDisabledWarningServed) {
        ntlmDisabledWarningServed = true;
        LOG.warn("NTLM disabled -- misconfiguration?  check above for possible hints");
      }

      super.doFilter(req, res, chain);
      return;
    }

    boolean alreadyFiltered = (hreq.getAttribute("loginfilter.already.filtered") != null);
    if (!alreadyFiltered && getSecurityConfig().getController().isSecurityEnabled()) {

      if (!needsNTLM(hreq, hres, remoteUser)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(new StringBuilder("NTLM not needed for ").append(hreq.getServletPath()).toString());
        }
        super.doFilter(req, res, chain);
        return;
      }
      // skip NTLM if it already failed in this session
      if (!allowsNTLM(hreq)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(new StringBuilder("NTLM not allowed for ").append(hreq.getServletPath()).toString());
        }
        chain.doFilter(req, res);
        return;
      }
      // no NTLM through proxies
      if (hreq.getHeader(VIA) != null) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(new StringBuilder("Silly rabbit, trying to do NTLM from [")
              .append(hreq.getRemoteHost())
              .append("] through proxy [")
              .append(hreq.getHeader(VIA))
              .append("]")
              .toString());
        }
        super.doFilter(req, res, chain);
        return;
      }

      // do NTLM
      hreq.setAttribute("loginfilter.already.filtered", Boolean.TRUE);
      hreq.setAttribute("os_authstatus", LOGIN_NOATTEMPT);

      NTLMWebHelper.NTLMResult ntlm = doNTLM(req, res, chain);
      if (ntlm == null) {
        return;
      }

      boolean isIErenegociating = NTLMWebHelper.isIERenegociatingPOST(hreq, hres);
      if (isIErenegociating && !ntlm.getUsername().equals(remoteUser)) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(new StringBuilder("IE-renegociation: user switch!! from [")
              .append(remoteUser)
              .append("] to [")
              .append(ntlm.getDomain())
              .append("\\")
              .append(ntlm.getUsername())
              .append("]")
              .toString());
        }
        isIErenegociating = false;
      }

      boolean loggedIn = isIErenegociating;
      if (!loggedIn) {
        loggedIn = doLogin(hreq, hres, ntlm.getDomain(), ntlm.getUsername());
        if (!loggedIn) {
          if (LOG.isErrorEnabled()) {
            LOG.error(ntlm.getUsername() + ": NTLM went ok but could log in.  Disabling NTLM for this session.");
          }
          HttpSession ssn = hreq.getSession(true);
          ssn.setAttribute("os_authstatus", "failed");
        }
      }

      if (loggedIn && checkRedirects(hreq, hres)) {
        return;
      }

      chain.doFilter(hreq, hres);
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder("request already filtered (")
            .append(hreq.getServletPath())
            .append(")")
            .toString());
      }
      chain.doFilter(req, res);
    }
  } // doFilter


  /**
   * Runs the NTLM handshake for this request.
   *
   * @param req servlet request
   * @param res servlet response
   * @param chain filter chain
   * @return the NTLM result once the user is authenticated, null if the request has already been handled
   * @throws java.io.IOException
   * @throws javax.servlet.ServletException
   */
  protected NTLMWebHelper.NTLMResult doNTLM(final ServletRequest req,
      final ServletResponse res,
      final FilterChain chain)
      throws IOException, ServletException {

    HttpServletRequest hreq = (HttpServletRequest) req;
    HttpServletResponse hres = (HttpServletResponse) res;

    NTLMWebHelper.NTLMResult ntlm = NTLMWebHelper.doNTLM(hreq, hres);
    if (ntlm == null) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(new StringBuilder("failed to initiate NTLM for ")
            .append(hreq.getServletPath())
            .append(", relegating to default authentication procedure")
            .toString());
      }
      hreq.removeAttribute("loginfilter.already.filtered");
      hreq.removeAttribute("os_authstatus");
      super.doFilter(req, res, chain);
      return null;
    }

    if (ntlm.barelyStarted()) {
      // continue in NTLM land
      return null;
    }
    if (ntlm.hasFailedConnection()) {
      if (LOG.isInfoEnabled()) {
        LOG.info("SMB connection failed, falling back to standard authentication");
      }
      hreq.setAttribute("os_authstatus", "error");
      chain.doFilter(req, res);
      return null;
    }
    if (!ntlm.hasFinishedHandshake()) {
      return null;
    }
    if (ntlm.hasFailedLogin()) {
      hreq.setAttribute("os_authstatus", "failed");
      if (LOG.isInfoEnabled()) {
        LOG.info("NTLM login failed, falling back to standard authentication");
      }
      HttpSession ssn = hreq.getSession(true);
      ssn.setAttribute("os_authstatus", "failed");
      chain.doFilter(req, res);
      return null;
    }

    if (LOG.isInfoEnabled()) {
      LOG.info(new StringBuilder("NTLM ok as [")
          .append(ntlm.getDomain())
          .append("\\")
          .append(ntlm.getUsername())
          .append("] at ")
          .append(hreq.getServletPath())
          .toString());
    }
    return ntlm;
  } // doNTLM


  /**
   * Tell us if we need to do NTLM.  We don't need to do NTLM if the user wants a form login,
   * or if this isn't a login-needed page, or we've already logged in.
   *
   * @param hreq HTTP servlet request
   * @param hres HTTP servlet response
   * @param _remoteUser user already known to the authenticator, or null
   * @return true if we need to do NTLM
   */
  protected boolean needsNTLM(final HttpServletRequest hreq, final HttpServletResponse hres, final String _remoteUser) {

    if (NTLMWebHelper.isIERenegociatingPOST(hreq, hres)) {
      // allow smb re-negociation prior to POST for Internet Explorer
      if (LOG.isDebugEnabled()) {
        LOG.debug("needsNTLM: IE POST re-negociation");
      }
      return true;
    }
    if (_remoteUser != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder("already authenticated as [")
            .append(_remoteUser)
            .append("] at ")
            .append(hreq.getServletPath())
            .toString());
      }
      return false;
    }
    // password, basic authentication or the login page
    if (wantsFormLogin(hreq)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder("user wants plain form login for ").append(hreq.getServletPath()).toString());
      }
      return false;
    }

    if (!isAuthenticationRequired(hreq)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder("authentication not needed for ").append(hreq.getServletPath()).toString());
      }
      return false;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("needsNTLM: yes");
    }
    return true;
  } // needsNTLM


  /**
   * Tell us if it's useless to toss a 401 this session.  If NTLM already failed in this session,
   * nothing good will come out of asking the client for NTLM credentials again.
   *
   * @param _req HTTP servlet request
   * @return true if we should try NTLM
   */
  protected boolean allowsNTLM(final HttpServletRequest _req) {
    HttpSession ssn = _req.getSession(false);
    if (ssn != null && "failed".equals(ssn.getAttribute("os_authstatus"))) {

      _req.setAttribute("loginfilter.already.filtered", Boolean.TRUE);
      _req.setAttribute("os_authstatus", "failed");
      if (LOG.isInfoEnabled()) {
        LOG.info(_req.getServletPath() + " session has previously tried NTLM, and failed");
      }
      return false;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("allowsNTLM: yes");
    }
    return true;
  } // allowsNTLM


  /**
   * Determine if a client is requesting a plain form login.  The request is deemed
   * to want a login if at least one of these conditions holds:
   * <ul>
   *  <li>it provided an os_password parameter</li>
   *  <li>it had an os_authType parameter set to basic</li>
   *  <li>it requested /login.jsp</li>
   * </ul>
   *
   * @param _req HTTP request
   * @return true if, according to HTTP request, they want to log in
   */
  protected boolean wantsFormLogin(HttpServletRequest _req) {
    if (_req.getParameter(OS_PASSWORD) != null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("request ").append(_req.getServletPath()).append(" provided os_password").toString());
      }
      return true;
    }
    if (_req.getParameter(OS_AUTHTYPE) != null && OS_AUTHTYPE_BASIC.equals(_req.getParameter(OS_AUTHTYPE))) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("request ").append(_req.getServletPath()).append(" required basic authentication").toString());
      }
      return true;
    }
    String path = _req.getServletPath();
    if (LOGIN_JSP.equals(path)) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("request ").append(_req.getServletPath()).append(" is login.jsp").toString());
      }
      return true;
    }
    return false;
  } // wantsFormLogin


  /**
   * Try to figure out from servletPath and other HttpServletRequest data if we should try NTLM.
   * <ul>
   *  <li>the JIRA setup action disables NTLM until restart</li>
   *  <li>ignores login.jsp and pages referred by it</li>
   * </ul>
   *
   * @param _req HTTP request
   * @return true if this is a page they requested which would need authentication
   */
  protected boolean isAuthenticationRequired(HttpServletRequest _req) {

    String path = _req.getServletPath();
    if (JIRA_SETUP_ACTION.equals(path)) {
      isNTLMEnabled = false;
      if (LOG.isWarnEnabled()) {
        LOG.warn("Detected JIRA setup procedure, disabling NTLM login");
        LOG.warn("If you want NTLM, you'll need to restart JIRA after you're done with the setup");
      }
      return false;
    }
    if (LOGIN_JSP.equals(path)) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("request ").append(_req.getServletPath()).append(" is login.jsp").toString());
      }
      return false;
    }
    String referer = _req.getHeader(REFERER);
    if (referer != null && referer.endsWith(LOGIN_JSP)) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("request ").append(_req.getServletPath()).append(" is referred by ").append(referer).toString());
      }
      return false;
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("isAuthenticationRequired: yes");
    }
    return true;
  } // isAuthenticationRequired


  /**
   * Extend superclass method to spit out a meaningful error when doLogin() failed.
   *
   * @param _success whether the super ended ok
   */
  @Override
  protected void postAuthentication(boolean _success) {
    if (!_success && LOG.isErrorEnabled()) {
      LOG.error("NTLM went ok but could not login to JIRA.");
      LOG.error("This could be either a bad login, or you might have configured a custom Authenticator for JIRA.");
      LOG.error("Check the README.");
    }
  }


  /**
   * {@link JIRALoginFilter#doLogin(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, java.lang.String)}
   *
   * @param _req HTTP servlet request
   * @param _res HTTP servlet response
   * @param _domain NTLM domain
   * @param _username MS Windows account name
   * @return true if we logged in successfully
   */
  @Override
  public boolean doLogin(HttpServletRequest _req, HttpServletResponse _res, String _domain, String _username) {

    if (!LDAPConfig.allowDomain(_domain)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder("no configuration for domain ").append(_domain).toString());
      }
      return false;
    }

    User user = JIRAUserUtils.getUser(_domain, _username);

    if (user == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder("User ").append(_username).append(" not found in JIRA").toString());
      }
      return false;
    }

    // refresh email and full name from LDAP
    if (!JIRAUserUtils.updateUserData(user, _domain, _username)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Failed to update user data from LDAP");
      }
      return false;
    }

    return super.doLogin(_req, _res, _username.toLowerCase(), BypassDefaultAuthenticator.NO_PASSWORD);
  } // doLogin
}
