// Stand-in for the host IDE's J2EE project settings (oracle.jdeveloper.model); not the host's code.
package oracle.jdeveloper.model;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.PropertyStorage;

/**
 * A web project's J2EE settings, kept in the project's settings: the web root (HTML root
 * directory) and the context root. Without a stored web root, the project directory's
 * "public_html" is taken when it exists, else the project directory itself.
 */
public class J2eeSettings extends HashStructureAdapter
{
    public static final String DATA_KEY = "oracle.jdeveloper.model.J2eeSettings";
    private static final String HTML_ROOT = "htmlRoot";
    private static final String CONTEXT_ROOT = "contextRoot";

    private final Project _project;

    private J2eeSettings(HashStructure hash, Project project)
    {
        super(hash);
        _project = project;
    }

    public static J2eeSettings getInstance(Project project)
    {
        return new J2eeSettings(findOrCreate((PropertyStorage)project, DATA_KEY), project);
    }

    public URL getHtmlRootDirectory()
    {
        URL stored = ProjectDirs.toURL(_hash.getString(HTML_ROOT));
        if (stored != null)
            return stored;
        URL publicHtml = ProjectDirs.subDir(_project, "public_html");
        if (ProjectDirs.isDirectory(publicHtml))
            return publicHtml;
        return ProjectDirs.projectDir(_project);
    }

    public void setHtmlRootDirectory(URL url)
    {
        _hash.putString(HTML_ROOT, url != null ? url.toExternalForm() : null);
    }

    /** The context root the web application is deployed under; the project's name by default. */
    public String getContextRoot()
    {
        String root = _hash.getString(CONTEXT_ROOT);
        if (root != null)
            return root;
        URL dir = ProjectDirs.projectDir(_project);
        if (dir == null)
            return "";
        String path = dir.getPath();
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public void setContextRoot(String contextRoot)
    {
        _hash.putString(CONTEXT_ROOT, contextRoot);
    }
}
