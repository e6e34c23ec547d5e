package com.atlassian.seraph.filter;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.config.SecurityConfig;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for Seraph's login filter, the standard procedure: a form login with os_username and
 * os_password through the authenticator, its result in the request attribute os_authstatus.
 */
public class LoginFilter implements Filter
{
    public static final String LOGIN_NOATTEMPT = "noattempt";

    private SecurityConfig securityConfig;

    public void init(FilterConfig config)
    {
        securityConfig = (SecurityConfig) config.getServletContext().getAttribute("seraph_config");
    }

    public void destroy()
    {
    }

    protected SecurityConfig getSecurityConfig()
    {
        return securityConfig;
    }

    protected Authenticator getAuthenticator()
    {
        return securityConfig.getAuthenticator();
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException
    {
        String username = req.getParameter("os_username");
        String password = req.getParameter("os_password");
        if (username != null && password != null)
        {
            String status;
            try
            {
                // The cookie flag is always false and no login interceptors are called here,
                // whereas Seraph's filter takes the flag from os_cookie and calls beforeLogin and
                // afterLogin around the login.
                status = getAuthenticator().login((HttpServletRequest) req, (HttpServletResponse) res, username,
                        password, false) ? "success" : "failed";
            }
            catch (AuthenticatorException e)
            {
                status = "error";
            }
            req.setAttribute("os_authstatus", status);
        }
        chain.doFilter(req, res);
    }
}
