package sk.garlator.ntlm;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.filter.LoginFilter;
import com.atlassian.seraph.interceptor.LoginInterceptor;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  login filter that logs users onto JIRA, replacing the standard
 *  DefaultAuthenticator with a BypassDefaultAuthenticator
 */
public class JIRALoginFilter extends LoginFilter
{

    private static final Log LOG = LogFactory.getLog(JIRALoginFilter.class);
    public final static String OS_DESTINATION = "os_destination";
    public final static String OS_USERNAME = "os_username";
    public final static String OS_COOKIE = "os_cookie";

    /**
     * Static, so the first filter instance to ask decides the authenticator for all instances.
     */
    private static Authenticator replacementAuthenticator = null;

    /**
     * Computed once from the security config's login link and then reused for every request.
     */
    private static String dashboard = null;

    public String getDashboardURL()
    {
        if (dashboard == null)
        {
            // built in a local, so that other threads see only the finished URL
            String dashboard = getSecurityConfig().getLinkLoginURL();
            int questionMark = dashboard.indexOf('?');
            if (questionMark > -1)
            {
                dashboard = dashboard.substring(0, questionMark);
            }
            // make sure it starts with a /
            if (dashboard.length() > 0 && dashboard.charAt(0) != '/')
            {
                dashboard = "/" + dashboard;
            }

            LOG.debug("Using dashboard: " + dashboard);
            JIRALoginFilter.dashboard = dashboard;
        }

        return dashboard;
    }

    protected boolean checkRedirects(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        // Both redirect targets below are appended to the context path.
        String context = req.getContextPath();

        // This implements the standard seraph operation
        String originalURL = (String)req.getSession().getAttribute(getSecurityConfig().getOriginalURLKey());
        if (originalURL != null)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Logged In - Redirecting to Original URL: " + context + originalURL);
            }
            // Cleared before redirecting so the stored original URL is used for one redirect only.
            req.getSession().setAttribute(getSecurityConfig().getOriginalURLKey(), null);
            res.sendRedirect(context + originalURL);
            return true;
        }
        else
        {
            // Actually make sure we use the destination, then
            String destination = req.getParameter(OS_DESTINATION);
            // The check runs on the full context + destination string that is later sent in the
            // redirect.
            if (destination != null && isLocalTarget(context + destination))
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Logged In - redirecting to os_destination: " + context + destination);
                }
                res.sendRedirect(context + destination);
                return true;
            }
        }

        return false;
    }

    /**
     * Rejects control characters, DEL, targets starting with "//", "/\" or "\", and any colon not
     * preceded by a slash or "?". Examples: "/a:b" passes, "http:x" fails.
     */
    private static boolean isLocalTarget(String target)
    {
        for (int i = 0; i < target.length(); i++)
        {
            if (target.charAt(i) < 0x20 || target.charAt(i) == 0x7f)
            {
                return false;
            }
        }
        if (target.startsWith("//") || target.startsWith("/\\") || target.startsWith("\\"))
        {
            return false;
        }
        int colon = target.indexOf(':');
        int slash = target.indexOf('/');
        int query = target.indexOf('?');
        return colon < 0 || (slash > -1 && slash < colon) || (query > -1 && query < colon);
    }


    /**
     * Logins onto JIRA with the specified username/password. If successful, it returns TRUE
     */
    protected boolean doLogin(HttpServletRequest _req, HttpServletResponse _res, String _username, String _password)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("starting JIRA login");
        }

        // Notify the login interceptors before the login attempt
        List interceptors = getSecurityConfig().getInterceptors(LoginInterceptor.class);
        // Stays "error" when login throws, so interceptors can tell an exception apart from
        // "failed".
        String result = "error";
        Iterator iterator = interceptors.iterator();
        while (iterator.hasNext())
        {
            LoginInterceptor loginInterceptor = (LoginInterceptor)iterator.next();
            // Every interceptor sees the attempt before the authenticator runs, in configured
            // order.
            loginInterceptor.beforeLogin(_req, _res, _username, _password, false);
        }

        boolean loggedIn = false;

        try
        {
            // default configuration: DefaultAuthenticator.login();
            // check what authenticator you have in your seraph-config.xml
            // if this is NOT DefaultAuthenticator, you will need to reimplement it
            Authenticator auth = getAuthenticator();
            loggedIn = auth.login(_req, _res, _username, _password, false);

            // Get the result from the auth attempt.
            // - result is only informational : a successful login
            // is a successful authentication (i.e. BYPASS login())
            result = loggedIn ? "success" : "failed";
        }
        catch (AuthenticatorException aex)
        {
            LOG.error("jira logon error", aex);
        }
        LOG.debug("Login: " + result + " (" + _username + ")");

        // The request attribute carries one of "success", "failed" or "error".
        _req.setAttribute("os_authstatus", result);

        // Hook for executing behaviour after login
        postAuthentication(loggedIn);

        // Notify the login interceptors of the login result
        Iterator iterator1 = interceptors.iterator();
        // The same interceptor list is notified after postAuthentication, with the same result
        // string.
        while (iterator1.hasNext())
        {
            LoginInterceptor loginInterceptor = (LoginInterceptor)iterator1.next();
            loginInterceptor.afterLogin(_req, _res, _username, _password, false, result);
        }

        return loggedIn;
    }

    /**
     * Placeholder method for executing behaviour after the login process.
     */
    protected void postAuthentication(boolean _success)
    {
    }

    @Override
    protected Authenticator getAuthenticator()
    {
        if (replacementAuthenticator == null)
        {
            // chosen in a local, so that other threads never see the plain default authenticator
            Authenticator replacementAuthenticator = super.getAuthenticator();
            // Exact class match: subclasses of DefaultAuthenticator are kept as configured and are
            // not replaced.
            if (replacementAuthenticator.getClass() == DefaultAuthenticator.class)
            {
                replacementAuthenticator = new BypassDefaultAuthenticator(getSecurityConfig());
            }
            else
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error("Non-standard JIRA/seraph configuration, cannot use DefaultAuthenticator bypasser.");
                }
            }
            JIRALoginFilter.replacementAuthenticator = replacementAuthenticator;
        }

        return replacementAuthenticator;
    }
}
