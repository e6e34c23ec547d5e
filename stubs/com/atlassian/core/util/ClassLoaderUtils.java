package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the atlassian-core class that JIRA hands the filters: resources from the context
 * class loader, else from the calling class's own loader.
 */
public class ClassLoaderUtils
{
    public static URL getResource(String resourceName, Class callingClass)
    {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        URL url = context == null ? null : context.getResource(resourceName);
        return url != null ? url : callingClass.getClassLoader().getResource(resourceName);
    }

    public static InputStream getResourceAsStream(String resourceName, Class callingClass)
    {
        URL url = getResource(resourceName, callingClass);
        try
        {
            return url == null ? null : url.openStream();
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
