// Stand-in for the host IDE's resource-bundle manager (oracle.javatools.resourcebundle); not the host's code.
package oracle.javatools.resourcebundle;

/**
 * Base of the manager that opens projects' resource bundles. The host registers its manager with
 * {@link #setResourceBundleManager}; if none is registered, the IDE's design-time manager class
 * (oracle.ide.resourcebundle.ResourceBundleManagerDT) is made, when it is present.
 */
public abstract class ResourceBundleManager
{
    private static ResourceBundleManager s_manager;

    public static synchronized ResourceBundleManager getResourceBundleManager()
    {
        if (s_manager == null)
        {
            try
            {
                Class<?> c = Class.forName("oracle.ide.resourcebundle.ResourceBundleManagerDT");
                if (ResourceBundleManager.class.isAssignableFrom(c))
                    s_manager = (ResourceBundleManager)c.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                // No manager available: callers get null.
            }
        }
        return s_manager;
    }

    public static synchronized void setResourceBundleManager(ResourceBundleManager manager)
    {
        s_manager = manager;
    }
}
