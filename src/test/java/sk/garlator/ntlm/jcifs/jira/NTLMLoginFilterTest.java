package sk.garlator.ntlm.jcifs.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opensymphony.user.UserManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.lang.reflect.Field;
import java.util.Properties;

import jcifs.UniAddress;
import jcifs.ntlmssp.Type1Message;
import jcifs.util.Base64;
import jirahost.JiraHost;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sk.garlator.Browser;
import sk.garlator.Directory;
import sk.garlator.ntlm.LDAPConfig;

/**
 * NTLMLoginFilter in the stand-in host, against the Samba controller and the test directory.
 */
public class NTLMLoginFilterTest
{
    private static final String PAGE = "/secure/Dashboard.jspa";
    private static InMemoryDirectoryServer directory;
    private static Server host;

    @BeforeClass
    public static void start() throws Exception
    {
        directory = Directory.start();
        // The directory starts first, since accounts are created from it during the handshake.
        host = JiraHost.start(0, NTLMLoginFilter.class.getName(), "ntlm-test.properties", "stubs/users.properties");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The host stops before the directory it reads from.
        host.stop();
        directory.shutDown(true);
    }

    private static Browser browser()
    {
        return new Browser(((ServerConnector) host.getConnectors()[0]).getLocalPort());
    }

    @Test
    public void ntlmHandshakeLogsTheWindowsUserIntoACreatedAccount() throws Exception
    {
        Browser browser = browser();
        // A request without credentials gets a 401 with a bare NTLM challenge, which send returns
        // as the page.
        assertEquals("NTLM", browser.send("GET", PAGE));
        assertEquals(401, browser.status);
        String page = browser.ntlm("GET", PAGE, "CORP", "jdoe", "Secret-123");
        assertEquals(200, browser.status);
        assertEquals("user: jdoe\nfull name: John Doe\nemail: jdoe@corp.example\nos_authstatus: success\n", page);
        // The account was created in jira-users, as the configuration requires.
        assertTrue(UserManager.getInstance().getUser("jdoe").inGroup("jira-users"));
        // logged in: no more NTLM
        browser.send("GET", "/browse/TEST-1");
        assertEquals(200, browser.status);
    }

    @Test
    public void wrongPasswordOrUnconfiguredDomainLogsNobodyInAndStopsNtlm() throws Exception
    {
        // A password the controller refuses and a domain outside the configuration must end the
        // same way.
        String[][] attempts = {{"CORP", "wrong-password"}, {"OTHER", "Secret-123"}};
        for (String[] attempt : attempts)
        {
            Browser browser = browser();
            // After the failure the handshake's last request gets a page, not another 401.
            assertTrue(browser.ntlm("GET", PAGE, attempt[0], "jdoe", attempt[1]).startsWith("nobody is logged in"));
            // the session no longer asks for NTLM
            assertEquals("nobody is logged in\nos_authstatus: failed\n", browser.send("GET", PAGE));
            assertEquals(200, browser.status);
        }
    }

    @Test
    public void unreachableControllerFallsBackToStandardAuthentication() throws Exception
    {
        // the controller in use stops answering: nothing listens on 127.0.0.2
        Field controller = SMBHelper.class.getDeclaredField("domainController");
        controller.setAccessible(true);
        controller.set(null, UniAddress.getByName("127.0.0.2"));
        try
        {
            Browser browser = browser();
            // A Type 1 message the filter can't pass on ends with os_authstatus error and a 200
            // page instead of a 401.
            assertEquals("nobody is logged in\nos_authstatus: error\n", browser.send("GET", PAGE, "Authorization",
                    "NTLM " + Base64.encode(new Type1Message().toByteArray())));
            assertEquals(200, browser.status);
        }
        finally
        {
            // Restores the controller even when an assertion fails, since the field is shared by
            // every test.
            SMBHelper.setDC("127.0.0.1");
        }
    }

    @Test
    public void stripDomainAndForceDomainChangeTheDomainAndName() throws Exception
    {
        Properties config = new Properties();
        config.load(getClass().getResourceAsStream("/ntlm-test.properties"));
        try
        {
            config.setProperty("stripDomain", "true");
            LDAPConfig.readConfiguration(config);
            // With stripDomain on, jdoe@other under domain OTHER still logs in as jdoe.
            assertTrue(browser().ntlm("GET", PAGE, "OTHER", "jdoe@other", "Secret-123").startsWith("user: jdoe\n"));

            config.setProperty("stripDomain", "false");
            // forceDomain makes the OTHER login act as CORP, so the same user logs in.
            config.setProperty("forceDomain", "CORP");
            LDAPConfig.readConfiguration(config);
            assertTrue(browser().ntlm("GET", PAGE, "OTHER", "jdoe", "Secret-123").startsWith("user: jdoe\n"));
        }
        finally
        {
            // Reloading the file switches both flags off again for later tests.
            LDAPConfig.read("ntlm-test.properties");
        }
    }

    @Test
    public void standardProcedureServesFormLoginLoginPageBasicProxiesAndSetup() throws Exception
    {
        Browser browser = browser();
        // Form parameters on the URL log in through the standard procedure, without NTLM.
        assertEquals("user: admin\nfull name: null\nemail: null\nos_authstatus: success\n",
                browser.send("GET", PAGE + "?os_username=admin&os_password=admin-secret"));
        // JIRA passwords are still checked behind the bypassing authenticator
        assertEquals("nobody is logged in\nos_authstatus: failed\n",
                browser().send("GET", PAGE + "?os_username=admin&os_password=wrong"));

        // Each row is a path followed by header pairs: the login page, a referer from it, a BASIC
        // auth type, a request through a proxy and the setup page; none gets an NTLM challenge or
        // a login, so os_authstatus stays null.
        String[][] requests = {{"/login.jsp"}, {PAGE, "Referer", "http://jira/login.jsp"},
                {PAGE + "?os_authType=basic"}, {PAGE, "Via", "1.1 proxy"}, {"/secure/Setup!default.jspa"}};
        for (String[] request : requests)
        {
            browser = browser();
            // Copies the header pairs that follow the path, for send.
            String[] headers = new String[request.length - 1];
            System.arraycopy(request, 1, headers, 0, headers.length);
            assertEquals(request[0], "nobody is logged in\nos_authstatus: null\n", browser.send("GET", request[0], headers));
        }
        // the setup action turned NTLM off until restart
        assertEquals("nobody is logged in\nos_authstatus: null\n", browser().send("GET", PAGE));
        // Turns NTLM back on, since the host keeps running between tests.
        NTLMLoginFilter.isNTLMEnabled = true;
    }

    @Test
    public void internetExplorerPostRenegotiationIsLetThrough() throws Exception
    {
        Browser browser = browser();
        browser.ntlm("GET", PAGE, "CORP", "jdoe", "Secret-123");
        // The second handshake is a POST with an old browser's User-Agent, on the session already
        // logged in.
        String page = browser.ntlm("POST", PAGE, "CORP", "jdoe", "Secret-123", "User-Agent",
                "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)");
        assertEquals(200, browser.status);
        // kept logged in without a second JIRA login
        assertTrue(page, page.startsWith("user: jdoe\n") && page.endsWith("os_authstatus: noattempt\n"));
    }

    @Test
    public void redirectsAfterLoginOnlyToLocalDestinations() throws Exception
    {
        Browser browser = browser();
        // After NTLM a local os_destination is followed with a 302.
        browser.ntlm("GET", PAGE + "?os_destination=/browse/TEST-1", "CORP", "jdoe", "Secret-123");
        assertEquals(302, browser.status);
        assertTrue(browser.location, browser.location.endsWith("/browse/TEST-1"));

        browser = browser();
        // An off-site destination gets no redirect; the page is served with 200.
        browser.ntlm("GET", PAGE + "?os_destination=//evil.example/", "CORP", "jdoe", "Secret-123");
        assertEquals(200, browser.status);
        assertEquals(null, browser.location);
    }
}
