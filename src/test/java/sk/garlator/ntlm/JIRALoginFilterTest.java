/*
 * Tests JIRALoginFilter and BypassDefaultAuthenticator without a servlet container, using dynamic
 * proxies for the servlet interfaces that all read and write one shared map. A value the test puts
 * in the map is what the filter reads as an attribute or parameter, and a redirect lands under the
 * key "redirect". A test that needs the filter calls filter() first, because init reads the Seraph
 * configuration from that map.
 */
package sk.garlator.ntlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.core.user.UserUtils;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * JIRALoginFilter's redirects and dashboard, and the authenticator it swaps in.
 */
public class JIRALoginFilterTest
{
    /** What a request, its session and its response hold: attributes, parameters and the redirect. */
    private final Map<String, Object> state = new HashMap<String, Object>();

    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type)
    {
        // Each proxy call that the checks below don't handle returns the map value keyed by its
        // first argument, or by the method's own name when it has no arguments; so
        // getAttribute("x") and getParameter("x") both read key x.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("getSession"))
            {
                return fake(HttpSession.class);
            }
            if (name.equals("getServletContext"))
            {
                return fake(ServletContext.class);
            }
            if (name.equals("setAttribute") || name.equals("sendRedirect"))
            {
                // setAttribute stores its last argument under its name; sendRedirect stores its
                // URL under "redirect", so a test can check the last redirect and clear it.
                return state.put(name.equals("sendRedirect") ? "redirect" : (String) args[0], args[args.length - 1]);
            }
            // getContextPath answers empty, so redirect targets are the bare paths.
            return name.equals("getContextPath") ? "" : state.get(args == null ? name : (String) args[0]);
        });
    }

    private JIRALoginFilter filter(String linkLoginURL)
    {
        DefaultAuthenticator authenticator = new DefaultAuthenticator();
        // The configuration goes where the fake servlet context's getAttribute("seraph_config")
        // finds it; the third argument names the key under which the original URL is kept.
        state.put("seraph_config", new SecurityConfig(authenticator, linkLoginURL, "originalURL"));
        JIRALoginFilter filter = new JIRALoginFilter();
        filter.init(fake(FilterConfig.class));
        return filter;
    }

    @Test
    public void redirectsToTheOriginalUrlOnceThenToLocalDestinationsOnly() throws Exception
    {
        JIRALoginFilter filter = filter("/login.jsp");
        HttpServletRequest request = fake(HttpServletRequest.class);
        HttpServletResponse response = fake(HttpServletResponse.class);
        state.put("originalURL", "/browse/TEST-1");
        state.put("os_destination", "/secure/Dashboard.jspa");
        // The first call redirects to the stored original URL even though os_destination is set;
        // the second call reaches os_destination, so the original URL is used only once.
        assertTrue(filter.checkRedirects(request, response));
        assertEquals("/browse/TEST-1", state.remove("redirect"));
        assertTrue(filter.checkRedirects(request, response));
        assertEquals("/secure/Dashboard.jspa", state.remove("redirect"));

        // A protocol-relative path, a backslash form, an absolute URL and a CR LF pair: each is
        // refused with false.
        String[] offSite = {"//evil.example/", "/\\evil.example", "http://evil.example/", "/a\r\nSet-Cookie: x"};
        for (String destination : offSite)
        {
            state.put("os_destination", destination);
            assertFalse(destination, filter.checkRedirects(request, response));
        }
        // The earlier remove cleared "redirect", so null here shows that none of the refused
        // destinations was sent.
        assertNull(state.get("redirect"));
        state.put("os_destination", "/browse?jql=a:b");
        // A colon inside the query still counts as a local path.
        assertTrue(filter.checkRedirects(request, response));
    }

    @Test
    public void dashboardIsTheWholePathOfTheLoginLink()
    {
        // The query is dropped and a leading slash added, so the dashboard is the path of the
        // login link.
        assertEquals("/login.jsp", filter("login.jsp?os_destination=${originalurl}").getDashboardURL());
    }

    @Test
    public void bypassingAuthenticatorTakesOnlyItsOwnNoPassword() throws Exception
    {
        UserUtils.createUser("carol", "carol-secret", "", null);
        BypassDefaultAuthenticator authenticator = new BypassDefaultAuthenticator(null);
        HttpServletRequest request = fake(HttpServletRequest.class);
        // NO_PASSWORD is matched by identity: an equal but distinct String is refused, while the
        // real password still works and an unknown user fails.
        assertTrue(authenticator.login(request, null, "carol", BypassDefaultAuthenticator.NO_PASSWORD, false));
        assertEquals("carol", authenticator.getUser(request, null).getName());
        assertFalse(authenticator.login(request, null, "carol", new String(BypassDefaultAuthenticator.NO_PASSWORD), false));
        assertFalse(authenticator.login(request, null, "carol", "wrong", false));
        assertTrue(authenticator.login(request, null, "carol", "carol-secret", false));
        assertFalse(authenticator.login(request, null, "nobody", BypassDefaultAuthenticator.NO_PASSWORD, false));
    }
}
