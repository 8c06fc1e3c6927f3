package oracle.jdeveloper.webapp.utils;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.library.JLibrary;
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
   * @return the class path a project runs with: its output directory, then the class path of
   *   each of its libraries; a new path the caller may change
   */
  public static URLPath getExpandedRunClassPath(Project project)
  {
    URLPath path = new URLPath();
    if (project == null)
      return path;
    URL output = PathsConfiguration.getInstance(project).getOutputDirectory();
    if (output != null)
      path.add(output);
    JLibrary[] libraries = JProjectLibraries.getInstance(project).getLibraries();
    if (libraries != null)
    {
      for (JLibrary library : libraries)
      {
        if (library.getClassPath() == null)
          continue;
        for (URL url : library.getClassPath().asList())
          path.add(url);
      }
    }
    return path;
  }
}
