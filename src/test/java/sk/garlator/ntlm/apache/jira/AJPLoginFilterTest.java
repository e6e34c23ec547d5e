package sk.garlator.ntlm.apache.jira;

import static org.junit.Assert.assertEquals;

import java.util.Base64;

import jirahost.JiraHost;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sk.garlator.Browser;

/**
 * AJPLoginFilter in the stand-in host, whose BASIC authentication plays the front end.
 */
public class AJPLoginFilterTest
{
    private static Server host;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 asks for any free port; get reads the bound port back from the first connector.
        host = JiraHost.start(0, AJPLoginFilter.class.getName(), "ajp-login.properties", "stubs/users.properties");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        host.stop();
    }

    private static String get(String credentials) throws Exception
    {
        Browser browser = new Browser(((ServerConnector) host.getConnectors()[0]).getLocalPort());
        // Credentials are "name:password", sent as BASIC; null sends no Authorization header, and
        // each call uses a fresh Browser, so no session carries over.
        return credentials == null ? browser.send("GET", "/secure/Dashboard.jspa") : browser.send("GET",
                "/secure/Dashboard.jspa", "Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
    }

    @Test
    public void userAuthenticatedByTheFrontEndIsLoggedIn() throws Exception
    {
        // alice has no full name or email in the stub store, so both print as null.
        assertEquals("user: alice\nfull name: null\nemail: null\nos_authstatus: success\n", get("alice:alice-secret"));
    }

    @Test
    public void requestWithoutAnAuthenticatedUserIsMarkedFailed() throws Exception
    {
        assertEquals("nobody is logged in\nos_authstatus: failed\n", get(null));
        assertEquals("nobody is logged in\nos_authstatus: failed\n", get("alice:wrong"));
    }
}
