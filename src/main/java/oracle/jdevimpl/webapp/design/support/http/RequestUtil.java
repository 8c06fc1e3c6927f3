package oracle.jdevimpl.webapp.design.support.http;

/**
 * Request path helpers of the design-time servlet container.
 */
public final class RequestUtil
{
  private RequestUtil()
  {
  }

  /**
   * Normalizes a relative request path: backslashes become slashes, a leading slash is added,
   * "//" collapses to "/", and "/./" and "/../" segments are resolved. A trailing "/." or "/.."
   * counts as a directory. Returns null for a null path or when ".." would climb above the root.
   * For example "/a/./b/../c" gives "/a/c".
   */
  public static String normalize(String path)
  {
    if (path == null)
    {
      return null;
    }

    String normalized = path;

    if (normalized.indexOf('\\') >= 0)
    {
      normalized = normalized.replace('\\', '/');
    }

    if (!normalized.startsWith("/"))
    {
      normalized = "/" + normalized;
    }

    // The trailing slash lets the loops below see "/./" or "/../", so "/a/.." becomes "/a/../" and
    // then "/".
    if (normalized.endsWith("/.") || normalized.endsWith("/.."))
    {
      normalized = normalized + "/";
    }

    // collapse "//"
    int index;
    while ((index = normalized.indexOf("//")) >= 0)
    {
      // Each pass removes one slash, so "///" takes two passes.
      normalized = normalized.substring(0, index) + normalized.substring(index + 1);
    }

    // resolve "/./"
    while ((index = normalized.indexOf("/./")) >= 0)
    {
      normalized = normalized.substring(0, index) + normalized.substring(index + 2);
    }

    // resolve "/../"
    while ((index = normalized.indexOf("/../")) >= 0)
    {
      if (index == 0)
      {
        // trying to go outside the context
        return null;
      }
      // index is above 0 and the path starts with "/", so a slash is always found before the
      // removed segment.
      int index2 = normalized.lastIndexOf('/', index - 1);
      normalized = normalized.substring(0, index2) + normalized.substring(index + 3);
    }

    return normalized;
  }
}
