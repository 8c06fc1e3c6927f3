// Stand-in for the host IDE's resource bundle support (oracle.ide.resourcebundle); not the host's code.
package oracle.ide.resourcebundle;

import java.net.URL;
import java.util.List;

import oracle.ide.model.Project;
import oracle.javatools.resourcebundle.ResourceBundleWrapper;

/** Resource bundle helpers. */
public final class ResourceBundleUtils
{
    private ResourceBundleUtils()
    {
    }

    public static String getBundleId(ResourceBundleWrapper bundle)
    {
        return bundle == null ? null : bundle.getBundleId();
    }

    /** The URLs of the project's files of the bundle; null (the stand-in project keeps none). */
    public static List<URL> findExistingBundles(Project project, String bundleId)
    {
        return null;
    }

    /** Whether a description is asked for each new entry (the project setting; off). */
    public static boolean alwaysPromptForDescription(Project project)
    {
        return false;
    }
}
