package jirahost;

import com.atlassian.core.user.GroupUtils;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;
import com.opensymphony.user.Group;
import com.opensymphony.user.User;
import com.opensymphony.user.UserManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for JIRA, the host that loads the login filters: it does JIRA's part and no more.
 * Jetty on 127.0.0.1 registers the given login filter on every path with the init-param
 * "configuration", as JIRA's web.xml does; Seraph's security configuration sits in the servlet
 * context; JIRA's users live in OSUser, made from a users file in Jetty's realm format
 * ("name: password, group, group"). For the AJP filter, Jetty's BASIC authentication against the
 * same file plays the front end. Every page shows who is logged in.
 *
 * Usage: JiraHost PORT FILTER-CLASS CONFIGURATION USERS-FILE
 */
public class JiraHost
{
    public static void main(String[] args) throws Exception
    {
        start(Integer.parseInt(args[0]), args[1], args[2], args[3]).join();
    }

    public static Server start(int port, String filterClass, String configuration, String usersFile) throws Exception
    {
        createUsers(usersFile);

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        DefaultAuthenticator authenticator = new DefaultAuthenticator();
        SecurityConfig securityConfig = new SecurityConfig(authenticator, "/login.jsp?os_destination=${originalurl}",
                "seraph_originalurl");
        authenticator.init(new HashMap(), securityConfig);
        context.setAttribute("seraph_config", securityConfig);

        FilterHolder filter = new FilterHolder(Class.forName(filterClass).asSubclass(javax.servlet.Filter.class));
        filter.setInitParameter("configuration", configuration);
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new Page()), "/");

        if (filterClass.endsWith("AJPLoginFilter"))
        {
            // the front end: credentials, when sent, are checked before the request reaches JIRA
            ConstraintSecurityHandler frontEnd = new ConstraintSecurityHandler();
            frontEnd.setAuthenticator(new BasicAuthenticator());
            frontEnd.setLoginService(new HashLoginService("JIRA", usersFile));
            context.setSecurityHandler(frontEnd);
        }

        server.setHandler(context);
        server.start();
        return server;
    }

    private static void createUsers(String usersFile) throws Exception
    {
        Properties users = new Properties();
        InputStream in = new FileInputStream(usersFile);
        try
        {
            users.load(in);
        }
        finally
        {
            in.close();
        }
        UserManager manager = UserManager.getInstance();
        for (String name : users.stringPropertyNames())
        {
            String[] fields = users.getProperty(name).split(",");
            User user = manager.createUser(name);
            user.setPassword(fields[0].trim());
            for (int i = 1; i < fields.length; i++)
            {
                Group group = GroupUtils.getGroup(fields[i].trim());
                if (group == null)
                {
                    group = manager.createGroup(fields[i].trim());
                }
                user.addToGroup(group);
            }
        }
    }

    /** Every page: the user that Seraph holds in the session, and the os_authstatus attribute. */
    static class Page extends HttpServlet
    {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
        {
            SecurityConfig config = (SecurityConfig) getServletContext().getAttribute("seraph_config");
            Principal user = config.getAuthenticator().getUser(req, res);
            res.setContentType("text/plain");
            StringBuilder page = new StringBuilder();
            if (user == null)
            {
                page.append("nobody is logged in\n");
            }
            else
            {
                page.append("user: ").append(user.getName()).append('\n');
                page.append("full name: ").append(((User) user).getFullName()).append('\n');
                page.append("email: ").append(((User) user).getEmail()).append('\n');
            }
            page.append("os_authstatus: ").append(req.getAttribute("os_authstatus")).append('\n');
            res.getWriter().print(page);
        }
    }
}
