package oracle.jdeveloper.webapp.net;

/**
 * Makes images that show a string (for example a component's display name).
 */
public final class DynamicStringImageURLFileSystemHelper
{
  private DynamicStringImageURLFileSystemHelper()
  {
  }
}
