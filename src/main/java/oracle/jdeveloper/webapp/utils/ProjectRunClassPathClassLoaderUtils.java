package oracle.jdeveloper.webapp.utils;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.library.JLibrary;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.model.JProjectLibraries;
import oracle.jdeveloper.model.PathsConfiguration;

/**
 * Class path helpers for loading a project's classes at design time.
 */
public final class ProjectRunClassPathClassLoaderUtils
{
  private ProjectRunClassPathClassLoaderUtils()
  {
  }

  /**
   * @return the class path a project runs with: its output directory, its web application's own
   *   classes (the web root's WEB-INF/classes, then the jars of WEB-INF/lib), then the class path
   *   of each of its libraries; a new path the caller may change
   */
  public static URLPath getExpandedRunClassPath(Project project)
  {
    // A null project gives an empty path rather than null.
    URLPath path = new URLPath();
    if (project == null)
      return path;
    URL output = PathsConfiguration.getInstance(project).getOutputDirectory();
    if (output != null)
      path.add(output);
    _addWebInf(path, J2eeSettings.getInstance(project).getHtmlRootDirectory());
    JLibrary[] libraries = JProjectLibraries.getInstance(project).getLibraries();
    if (libraries != null)
    {
      for (JLibrary library : libraries)
      {
        if (library.getClassPath() == null)
          continue;
        // Library entries come after the output directory and the web application's own classes.
        for (URL url : library.getClassPath().asList())
          path.add(url);
      }
    }
    return path;
  }

  private static void _addWebInf(URLPath path, URL webRoot)
  {
    // Only a web root in the file system can be listed.
    if (webRoot == null || !"file".equals(webRoot.getProtocol()))
      return;
    try
    {
      File webInf = new File(new File(webRoot.toURI()), "WEB-INF");
      File classes = new File(webInf, "classes");
      if (classes.isDirectory())
        path.add(classes.toURI().toURL());
      // listFiles gives null when WEB-INF/lib is missing. The method then ends with only the
      // classes folder added.
      File[] jars = new File(webInf, "lib").listFiles();
      if (jars == null)
        return;
      // Sorted so the jars come in the same name order on every call; listFiles gives no fixed
      // order.
      Arrays.sort(jars);
      for (File jar : jars)
      {
        // Only .jar and .zip files are added, and case matters, so "A.JAR" is skipped.
        if (jar.isFile() && (jar.getName().endsWith(".jar") || jar.getName().endsWith(".zip")))
          path.add(jar.toURI().toURL());
      }
    }
    catch (Exception e)
    {
      // A web root that is no folder of the file system has no WEB-INF to add.
    }
  }
}
