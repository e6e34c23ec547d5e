package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.controller.SecurityController;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Seraph's security configuration, which JIRA keeps in the servlet context under
 * "seraph_config".
 */
public class SecurityConfig
{
    private final Authenticator authenticator;
    private final String linkLoginURL;
    private final String originalURLKey;

    public SecurityConfig(Authenticator authenticator, String linkLoginURL, String originalURLKey)
    {
        this.authenticator = authenticator;
        this.linkLoginURL = linkLoginURL;
        this.originalURLKey = originalURLKey;
    }

    public Authenticator getAuthenticator()
    {
        return authenticator;
    }

    /**
     * Each call returns a new controller with security fixed on, whereas Seraph returns the one
     * controller named in its configuration.
     */
    public SecurityController getController()
    {
        return new SecurityController()
        {
            public boolean isSecurityEnabled()
            {
                return true;
            }
        };
    }

    public String getLinkLoginURL()
    {
        return linkLoginURL;
    }

    public String getOriginalURLKey()
    {
        return originalURLKey;
    }

    /** The stand-in host registers no interceptors. */
    public List getInterceptors(Class type)
    {
        return Collections.emptyList();
    }
}
