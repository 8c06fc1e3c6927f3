package oracle.jdeveloper.webapp.utils;

/**
 * Class path helpers for loading a project's classes at design time.
 */
public final class ProjectRunClassPathClassLoaderUtils
{
  private ProjectRunClassPathClassLoaderUtils()
  {
  }
}
