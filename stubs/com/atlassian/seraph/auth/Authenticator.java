package com.atlassian.seraph.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the Seraph interface that JIRA hands the filters: logs users into the session.
 */
public interface Authenticator
{
    boolean login(HttpServletRequest request, HttpServletResponse response, String username, String password,
                  boolean cookie) throws AuthenticatorException;

    Principal getUser(HttpServletRequest request, HttpServletResponse response);
}
