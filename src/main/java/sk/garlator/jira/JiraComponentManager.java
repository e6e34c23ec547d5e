package sk.garlator.jira;

/**
 * This class provides an easy access to shared components.
 */
public class JiraComponentManager
{
    /**
     * One loader per class loader, so every caller shares the same properties cache.
     */
    private static PropertyLoader propertyLoader = new PropertyLoader();


    public static PropertyLoader getPropertyLoader()
    {
        return propertyLoader;
    }

}
