package com.atlassian.seraph.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the Seraph interface that JIRA hands the filters: told before and after each login.
 */
public interface LoginInterceptor
{
    void beforeLogin(HttpServletRequest request, HttpServletResponse response, String username, String password,
                     boolean cookie);

    void afterLogin(HttpServletRequest request, HttpServletResponse response, String username, String password,
                    boolean cookie, String loginStatus);
}
