/*
 * Checks the property cache that JiraComponentManager hands out. Default properties are kept once
 * per class, so a second loadDefault with another file name returns the first set. File properties
 * are cached per class and file name. readDefault takes extra keys after the name, and
 * readCacheString reaches the same entries through the key string the cache builds.
 */
package sk.garlator.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Properties;

import org.junit.Test;

/**
 * The cached properties, as other JIRA code reaches them.
 */
public class PropertyLoaderTest
{
    private final PropertyLoader loader = JiraComponentManager.getPropertyLoader();

    @Test
    public void defaultPropertiesAreOneCachedSetPerClass()
    {
        Properties first = loader.loadDefault("loader-a", PropertyLoaderTest.class);
        assertSame(first, loader.loadDefault("loader-b", PropertyLoaderTest.class));
        assertEquals("a", loader.readDefault(PropertyLoaderTest.class, "name"));
        assertEquals("1", loader.readDefault(PropertyLoaderTest.class, "level", "one"));
        // One and two extra keys give different values from the same cached set.
        assertEquals("2", loader.readDefault(PropertyLoaderTest.class, "level", "one", "two"));
        assertEquals("a", loader.readCacheString(loader.getCacheString(PropertyLoaderTest.class, " "), "name"));
    }

    @Test
    public void filePropertiesAreCachedPerClassAndFile()
    {
        Properties b = loader.loadFile("loader-b", String.class);
        assertSame(b, loader.loadFile("loader-b", String.class));
        assertEquals("a", loader.loadFile("loader-a", String.class).getProperty("name"));
        assertEquals("b", loader.readFile(String.class, "loader-b", "name"));
        // The cache key is the class's toString, a hyphen and the file name.
        assertEquals("b", loader.readCacheString("class java.lang.String-loader-b", "name"));
    }
}
