// Stand-in for the host IDE's project libraries (oracle.jdeveloper.model); not the host's code.
package oracle.jdeveloper.model;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.ListStructure;
import oracle.javatools.data.PropertyStorage;
import oracle.jdeveloper.library.JLibrary;

/**
 * The libraries a project uses, kept in the project's settings: each a name and a list of class
 * path entries (URLs).
 */
public class JProjectLibraries extends HashStructureAdapter
{
    public static final String DATA_KEY = "oracle.jdeveloper.model.JProjectLibraries";
    private static final String LIBRARIES = "libraries";

    private JProjectLibraries(HashStructure hash)
    {
        super(hash);
    }

    public static JProjectLibraries getInstance(Project project)
    {
        return new JProjectLibraries(findOrCreate((PropertyStorage)project, DATA_KEY));
    }

    public JLibrary[] getLibraries()
    {
        ListStructure list = _hash.getListStructure(LIBRARIES);
        if (list == null)
            return new JLibrary[0];
        JLibrary[] libraries = new JLibrary[list.size()];
        for (int i = 0; i < libraries.length; i++)
        {
            HashStructure lib = (HashStructure)list.get(i);
            URLPath path = new URLPath();
            ListStructure entries = lib.getListStructure("classPath");
            if (entries != null)
            {
                for (Object o : entries)
                {
                    URL url = ProjectDirs.toURL(String.valueOf(o));
                    if (url != null)
                        path.add(url);
                }
            }
            libraries[i] = new JLibrary(lib.getString("name"), path);
        }
        return libraries;
    }

    /** Adds a library of that name with those class path entries. */
    public void addLibrary(String name, URL[] classPath)
    {
        HashStructure lib = HashStructure.newInstance();
        lib.putString("name", name);
        ListStructure entries = lib.getOrCreateListStructure("classPath");
        for (URL url : classPath)
            entries.add(url.toExternalForm());
        _hash.getOrCreateListStructure(LIBRARIES).add(lib);
    }
}
