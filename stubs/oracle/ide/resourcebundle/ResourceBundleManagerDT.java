// Stand-in for the host IDE's resource bundle support (oracle.ide.resourcebundle); not the host's code.
package oracle.ide.resourcebundle;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.javatools.resourcebundle.ResourceBundleManager;
import oracle.javatools.resourcebundle.ResourceBundleWrapper;

/**
 * Opens the resource bundles of projects. The stand-in project keeps no bundles, so none is found.
 */
public class ResourceBundleManagerDT extends ResourceBundleManager
{
    public ResourceBundleManagerDT()
    {
    }

    /** The project's bundle of that id, or null. */
    public ResourceBundleWrapper getBundle(Project project, String bundleId, boolean create)
    {
        return null;
    }

    /** The bundle of that id in the file at the URL, or null. */
    public ResourceBundleWrapper getBundle(URL bundleURL, String bundleId)
    {
        return null;
    }

    public void releaseBundle(ResourceBundleWrapper bundle)
    {
    }
}
