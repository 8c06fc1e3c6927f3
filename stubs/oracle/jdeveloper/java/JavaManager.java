// Stand-in for the host IDE's Java class lookup (oracle.jdeveloper.java); not the host's code.
package oracle.jdeveloper.java;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.library.JLibrary;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.model.JProjectLibraries;
import oracle.jdeveloper.model.PathsConfiguration;

/**
 * Finds a project's classes: in its source path (.java), its output directory, the web root's
 * WEB-INF/classes and WEB-INF/lib jars, and its libraries (.class).
 */
public final class JavaManager
{
    private final Project _project;

    private JavaManager(Project project)
    {
        _project = project;
    }

    public static JavaManager getJavaManager(Project project)
    {
        return new JavaManager(project);
    }

    /**
     * Where the class is defined (its source or class file, or the jar holding it), or null when
     * the project cannot see it.
     */
    public URL getClass(String className)
    {
        // This stub finds the class by looking for a matching file on disk and returns that file's
        // URL, or null; the host's JavaManager.getClass returns a JavaClass model of the class
        // instead.
        if (className == null || className.length() == 0)
            return null;
        String path = className.replace('.', '/');
        for (File dir : directories(true))
        {
            File f = new File(dir, path + ".java");
            if (f.isFile())
                return toURL(f);
        }
        for (File dir : directories(false))
        {
            File f = new File(dir, path + ".class");
            if (f.isFile())
                return toURL(f);
        }
        for (File jar : jars())
        {
            try (ZipFile zip = new ZipFile(jar))
            {
                if (zip.getEntry(path + ".class") != null)
                    return toURL(jar);
            }
            catch (Exception e)
            {
                // not a readable jar
            }
        }
        return null;
    }

    private List<File> directories(boolean sources)
    {
        List<File> dirs = new ArrayList<File>();
        if (sources)
        {
            addFiles(dirs, PathsConfiguration.getInstance(_project).getProjectSourcePath(), true);
            return dirs;
        }
        addFile(dirs, PathsConfiguration.getInstance(_project).getOutputDirectory(), true);
        File webInf = webInf();
        if (webInf != null)
            dirs.add(new File(webInf, "classes"));
        for (JLibrary lib : JProjectLibraries.getInstance(_project).getLibraries())
            addFiles(dirs, lib.getClassPath(), true);
        return dirs;
    }

    private List<File> jars()
    {
        List<File> jars = new ArrayList<File>();
        File webInf = webInf();
        File[] libs = webInf != null ? new File(webInf, "lib").listFiles() : null;
        if (libs != null)
        {
            for (File f : libs)
            {
                if (f.getName().endsWith(".jar"))
                    jars.add(f);
            }
        }
        for (JLibrary lib : JProjectLibraries.getInstance(_project).getLibraries())
            addFiles(jars, lib.getClassPath(), false);
        return jars;
    }

    private File webInf()
    {
        File root = toFile(J2eeSettings.getInstance(_project).getHtmlRootDirectory());
        return root != null ? new File(root, "WEB-INF") : null;
    }

    private static void addFiles(List<File> into, URLPath path, boolean directories)
    {
        if (path == null)
            return;
        for (Object o : path.asList())
            addFile(into, (URL)o, directories);
    }

    private static void addFile(List<File> into, URL url, boolean directories)
    {
        File f = toFile(url);
        if (f != null && (directories ? f.isDirectory() : f.isFile()))
            into.add(f);
    }

    private static File toFile(URL url)
    {
        if (url == null)
            return null;
        try
        {
            if ("jar".equals(url.getProtocol()))
            {
                String spec = url.getPath();
                int bang = spec.indexOf("!/");
                url = new URL(bang >= 0 ? spec.substring(0, bang) : spec);
            }
            return "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static URL toURL(File f)
    {
        try
        {
            return f.toURI().toURL();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
