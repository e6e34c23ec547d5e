package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.controller.SecurityController;

import java.util.ArrayList;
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
    private final List interceptors = new ArrayList();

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

    public void addInterceptor(Object interceptor)
    {
        interceptors.add(interceptor);
    }

    public List getInterceptors(Class type)
    {
        List found = new ArrayList();
        for (Object interceptor : interceptors)
        {
            if (type.isInstance(interceptor))
            {
                found.add(interceptor);
            }
        }
        return found;
    }
}
