package sk.garlator.jira;

import com.atlassian.core.util.ClassLoaderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Loads properties in such a way they can be cached and retrieved later from
 * anywhere within JIRA
 */
public class PropertyLoader
{
    private final static Logger log = Logger.getLogger(PropertyLoader.class);

    /**
     * Keys come from getCacheString. Values are the Properties loaded from file, stored only after
     * a successful load.
     */
    protected Hashtable propertiesCache = new Hashtable();


    /**
     * Example: for a class Foo and file "x" the key is "class Foo-x". For a null or blank file
     * name it is just "class Foo", the key used for default properties.
     */
    public String getCacheString(final Class clazz, final String propertyFileName)
    {
        return (propertyFileName != null && !propertyFileName.trim().isEmpty()) ?
                clazz.toString() + "-" + propertyFileName : clazz.toString();
    }


    /**
     * Loads and returns the properties with the specified name from the
     * class location, cached as the default properties of the class. This
     * method will first attempt to retrieve cached properties before trying
     * to load them from file.
     */
    public Properties loadDefault(String propertyFileName, Class clazz)
    {
        // The key ignores the file name, so a class has a single default set. A later call with
        // another file name returns whatever was cached first.
        final String cacheString = getCacheString(clazz, null);
        return loadOnce(propertyFileName, clazz, cacheString);
    }

    public Properties loadFile(final String propertyFileName, final Class clazz)
    {
        final String cacheString = getCacheString(clazz, propertyFileName);
        return loadOnce(propertyFileName, clazz, cacheString);
    }

    /**
     * The cache is read without the lock. Two threads that miss at the same time both load the
     * file, and the last put wins.
     */
    protected Properties loadOnce(String propertyFileName, Class clazz, String cacheString) {
        Properties props = (Properties)propertiesCache.get(cacheString);
        if (props == null) {
            props = load(propertyFileName, clazz, cacheString);
        }
        return props;
    }


    protected Properties load(final String propertyFileName, final Class clazz, final String cacheString) {
        Properties properties = null;

        // Loading and the cache put happen under the cache's own monitor, which Hashtable also
        // uses for its own get and put.
        synchronized(propertiesCache)
        {
            properties = new Properties();
            try
            {

                log.debug("Loading properties from " + propertyFileName + ".properties");

                // The class loader stream is tried first. The URL/file route is used only when no
                // stream is returned.
                InputStream is = ClassLoaderUtils.getResourceAsStream(propertyFileName + ".properties",clazz);

                if (is == null) {
                    log.debug("Unable to load properties as stream from " + propertyFileName);
                    URL fileUrl = ClassLoaderUtils.getResource(propertyFileName + ".properties", clazz);
                    if (fileUrl == null) {
                        throw new FileNotFoundException(propertyFileName + ".properties");
                    }
                    File propFile = new File(fileUrl.getFile());
                    is=new FileInputStream(propFile);
                } else {
                    log.debug("Success to load properties as stream from " + propertyFileName);
                }

                log.debug("Properties from " + propertyFileName + " loaded succesfully");

                try {
                    properties.load(is);
                } finally {
                    is.close();
                }

                // Only reached when the load succeeds. After an IOException the empty Properties
                // is returned uncached, so the next call tries the file again.
                propertiesCache.put(cacheString, properties);
            }
            catch (IOException e)
            {
                log.error("Error loading property file " + propertyFileName, e);
            }

            return properties;
        }
    }




    /**
     * Returns the value associated to the key from the cached default
     * properties of the class
     */
    public String readDefault(Class clazz, String key)
    {
        // The default properties must already be loaded through loadDefault. Otherwise nothing is
        // cached under this key and properties is null here.
        final String cacheString = getCacheString(clazz, null);
        Properties properties = (Properties)propertiesCache.get(cacheString);
        return (String)properties.get(key);
    }


    /**
     * Returns the value associated to the key from the cached properties
     * of the class loaded from the specified file
     */
    public String readFile(Class clazz, final String propertyFileName, String key)
    {
        // Expects loadFile to have run with the same class and file name, since the key combines
        // both.
        final String cacheString = getCacheString(clazz, propertyFileName);
        Properties properties = (Properties)propertiesCache.get(cacheString);
        return (String)properties.get(key);
    }


    /**
     * Returns the value associated to the key from the cached properties
     * stored under the externally provided cache string
     */
    public String readCacheString(final String cacheString, String key)
    {
        Properties properties = (Properties)propertiesCache.get(cacheString);
        return (String)properties.get(key);
    }

    /**
     * Returns the value from the cached default properties of the class
     * associated to the key concatenated with a 1st Level index
     */
    public String readDefault(Class clazz, String key, String index1)
    {
        // Example: key "a", index1 "b" reads "a.b". A null key becomes the text "null".
        return readDefault(clazz, key + "." + index1);
    }

    /**
     * Returns the value from the cached default properties of the class
     * associated to the key concatenated with a 1st and 2nd Level index
     */
    public String readDefault(Class clazz, String key, String index1, String index2)
    {
        // Example: key "a", index1 "b", index2 "c" reads "a.b.c".
        return readDefault(clazz, key + "." + index1 + "." + index2);
    }

}
