// Stand-in for the host IDE's resource bundle support (oracle.ide.resourcebundle); not the host's code.
package oracle.ide.resourcebundle;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.model.Project;
import oracle.jdeveloper.model.PathsConfiguration;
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

    /**
     * The URLs of the project's properties files of the bundle (its id as a path under the source
     * path or the output directory), or null when it has none.
     */
    public static List<URL> findExistingBundles(Project project, String bundleId)
    {
        if (project == null || bundleId == null)
            return null;
        PathsConfiguration paths = PathsConfiguration.getInstance(project);
        List<URL> roots = new ArrayList<URL>(paths.getProjectSourcePath().asList());
        if (paths.getOutputDirectory() != null)
            roots.add(paths.getOutputDirectory());
        List<URL> found = new ArrayList<URL>();
        for (URL root : roots)
        {
            URL url = bundleURL(root, bundleId);
            if (url != null && new File(url.getPath()).isFile())
                found.add(url);
        }
        return found.isEmpty() ? null : found;
    }

    /** Where a new bundle of that id goes: under the project's first source path entry. */
    static URL newBundleURL(Project project, String bundleId)
    {
        List<URL> roots = PathsConfiguration.getInstance(project).getProjectSourcePath().asList();
        return roots.isEmpty() ? null : bundleURL(roots.get(0), bundleId);
    }

    private static URL bundleURL(URL root, String bundleId)
    {
        try
        {
            String dir = root.toExternalForm();
            return new URL(new URL(dir.endsWith("/") ? dir : dir + "/"),
                           bundleId.replace('.', '/') + ".properties");
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /** Whether a description is asked for each new entry (the project setting; off). */
    public static boolean alwaysPromptForDescription(Project project)
    {
        return false;
    }
}
