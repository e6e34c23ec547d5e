package com.atlassian.seraph.auth;

import com.atlassian.seraph.config.SecurityConfig;
import com.opensymphony.user.EntityNotFoundException;
import com.opensymphony.user.User;
import com.opensymphony.user.UserManager;

import java.security.Principal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the Seraph authenticator that JIRA configures: checks OSUser passwords and keeps
 * the logged-in user in the HTTP session.
 */
public class DefaultAuthenticator implements Authenticator
{
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";

    protected SecurityConfig securityConfig;

    public void init(Map params, SecurityConfig config)
    {
        securityConfig = config;
    }

    /**
     * The cookie flag is ignored here, whereas Seraph's authenticator sets a remember-me cookie
     * when it is true.
     */
    public boolean login(HttpServletRequest request, HttpServletResponse response, String username, String password,
                         boolean cookie) throws AuthenticatorException
    {
        User user;
        try
        {
            user = UserManager.getInstance().getUser(username);
        }
        catch (EntityNotFoundException e)
        {
            return false;
        }
        if (!authenticate(user, password))
        {
            return false;
        }
        request.getSession().setAttribute(LOGGED_IN_KEY, user);
        return true;
    }

    protected boolean authenticate(Principal user, String password)
    {
        return ((User) user).authenticate(password);
    }

    public Principal getUser(HttpServletRequest request, HttpServletResponse response)
    {
        return (Principal) request.getSession().getAttribute(LOGGED_IN_KEY);
    }
}
