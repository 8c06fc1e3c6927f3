// Stand-in for the host IDE's project settings (oracle.jdeveloper.model); not the host's code.
package oracle.jdeveloper.model;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import oracle.ide.model.Project;

/**
 * Locations relative to a project's directory (the directory holding its project file), as the
 * defaults of the project settings use them.
 */
final class ProjectDirs
{
    private ProjectDirs()
    {
    }

    /** The project's directory, as a URL ending in '/', or null when the project has no URL. */
    static URL projectDir(Project project)
    {
        URL url = project != null ? project.getURL() : null;
        if (url == null)
            return null;
        try
        {
            return url.getPath().endsWith("/") ? url : new URL(url, ".");
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /** The directory of that name under the project's directory, as a URL ending in '/'. */
    static URL subDir(Project project, String name)
    {
        URL dir = projectDir(project);
        if (dir == null)
            return null;
        try
        {
            return new URL(dir, name.endsWith("/") ? name : name + "/");
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    static boolean isDirectory(URL url)
    {
        if (url == null || !"file".equals(url.getProtocol()))
            return false;
        try
        {
            return new File(url.toURI()).isDirectory();
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            return false;
        }
    }

    static URL toURL(String spec)
    {
        if (spec == null || spec.length() == 0)
            return null;
        try
        {
            return new URL(spec);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }
}
