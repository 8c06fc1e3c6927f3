// Stand-in for the host IDE's project paths (oracle.jdeveloper.model); not the host's code.
package oracle.jdeveloper.model;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.ListStructure;
import oracle.javatools.data.PropertyStorage;

/**
 * A project's source path and output directory, kept in the project's settings. Without stored
 * values the source path is the project directory's "src" and the output directory its "classes".
 */
public class PathsConfiguration extends HashStructureAdapter
{
    public static final String DATA_KEY = "oracle.jdeveloper.model.PathsConfiguration";
    private static final String SOURCE_PATH = "sourcePath";
    private static final String OUTPUT_DIRECTORY = "outputDirectory";

    private final Project _project;

    private PathsConfiguration(HashStructure hash, Project project)
    {
        super(hash);
        _project = project;
    }

    public static PathsConfiguration getInstance(Project project)
    {
        return new PathsConfiguration(findOrCreate((PropertyStorage)project, DATA_KEY), project);
    }

    public URLPath getProjectSourcePath()
    {
        URLPath path = new URLPath();
        ListStructure stored = _hash.getListStructure(SOURCE_PATH);
        if (stored != null && !stored.isEmpty())
        {
            for (Object o : stored)
            {
                URL url = ProjectDirs.toURL(String.valueOf(o));
                if (url != null)
                    path.add(url);
            }
        }
        else
        {
            URL src = ProjectDirs.subDir(_project, "src");
            if (src != null)
                path.add(src);
        }
        return path;
    }

    public void setProjectSourcePath(URL[] entries)
    {
        ListStructure list = _hash.getOrCreateListStructure(SOURCE_PATH);
        list.clear();
        for (URL url : entries)
            list.add(url.toExternalForm());
    }

    public URL getOutputDirectory()
    {
        URL stored = ProjectDirs.toURL(_hash.getString(OUTPUT_DIRECTORY));
        return stored != null ? stored : ProjectDirs.subDir(_project, "classes");
    }

    public void setOutputDirectory(URL url)
    {
        _hash.putString(OUTPUT_DIRECTORY, url != null ? url.toExternalForm() : null);
    }
}
