package oracle.jdevimpl.webapp.design.support.http;

/**
 * One url-pattern of a filter mapping, with its matching fields precomputed the way the servlet
 * specification reads a pattern: exact ("/a/b"), path ("/a/*"), extension ("*.jsp"), or a
 * wildcard with text before and after the star.
 */
class UrlMap
{
  static final int EXACT = 0;
  static final int PATH = 1;
  static final int EXTENSION = 2;
  static final int WILDCARD = 3;
  static final int DEFAULT = 4;

  private final String _urlPattern;
  private final String _contextPath;
  private int _type = DEFAULT;
  private String _prefix;
  private String _suffix;
  private boolean _isDirectory;

  UrlMap(String urlPattern, String contextPath)
  {
    _contextPath = contextPath;
    String pattern = urlPattern == null ? "/" : urlPattern.trim();

    if (pattern.startsWith("/*."))
    {
      pattern = pattern.substring(1);
    }
    else if (!pattern.startsWith("/") && !pattern.startsWith("*"))
    {
      pattern = "/" + pattern;
    }
    _urlPattern = pattern;

    if (pattern.equals("/"))
    {
      // the default mapping matches every request
      _type = DEFAULT;
      return;
    }

    if (pattern.equals("/*") || pattern.equals("*"))
    {
      _type = PATH;
      _prefix = "";
      _isDirectory = true;
      return;
    }

    int starIndex = pattern.indexOf('*');
    if (starIndex < 0)
    {
      _type = EXACT;
      // "/a/" keeps the prefix "/a" and matches only a request path that ended in a slash.
      if (pattern.endsWith("/"))
      {
        _isDirectory = true;
        pattern = pattern.substring(0, pattern.length() - 1);
      }
      _prefix = pattern;
      return;
    }

    if (starIndex == 0)
    {
      _type = EXTENSION;
      _suffix = pattern.substring(1);
      return;
    }

    // A star in the middle splits the pattern: "/a*.jsp" gives prefix "/a" and suffix ".jsp".
    if (starIndex < pattern.length() - 1)
    {
      _type = WILDCARD;
      _prefix = pattern.substring(0, starIndex);
      _suffix = pattern.substring(starIndex + 1);
      return;
    }

    _type = PATH;
    if (pattern.endsWith("/*"))
    {
      _isDirectory = true;
      _prefix = pattern.substring(0, pattern.length() - 2);
    }
    else
    {
      _prefix = pattern.substring(0, pattern.length() - 1);
    }
  }

  String getUrlPattern()
  {
    return _urlPattern;
  }

  String getContextPath()
  {
    return _contextPath;
  }

  int getType()
  {
    return _type;
  }

  /**
   * Returns true when this pattern matches the request path. The path has its trailing slashes
   * stripped, endsWithSlash tells whether it had any, and originalPath is the unstripped path.
   */
  boolean matches(String originalPath, String path, boolean endsWithSlash,
                  boolean servlet13CompliantPathInfo)
  {
    switch (_type)
    {
      case DEFAULT:
        return true;

      case EXACT:
        if (!path.equals(_prefix) && !originalPath.equals(_prefix))
        {
          return false;
        }
        return _isDirectory == endsWithSlash;

      case EXTENSION:
        return !endsWithSlash && path.endsWith(_suffix);

      case WILDCARD:
        // The length check keeps prefix and suffix from overlapping: "/a*a" does not match "/a".
        return path.startsWith(_prefix) && path.endsWith(_suffix) &&
               path.length() >= _prefix.length() + _suffix.length();

      case PATH:
      default:
        if (!path.startsWith(_prefix) && !originalPath.startsWith(_prefix))
        {
          return false;
        }
        if (_prefix.length() == 0)
        {
          return true;
        }
        if (path.length() == _prefix.length())
        {
          // "/foo" against "/foo/*": a path mapping with a null path info
          return servlet13CompliantPathInfo || !_isDirectory;
        }
        return !_isDirectory || path.charAt(_prefix.length()) == '/';
    }
  }

  /**
   * Returns the index of the first mapping that matches the path, or Integer.MIN_VALUE when none
   * does.
   */
  static int findMatch(String originalPath, String path, boolean endsWithSlash,
                       boolean servlet13CompliantPathInfo, UrlMap[] mappings)
  {
    // MIN_VALUE can never be taken for an index. Array order, not how specific a pattern is,
    // decides which match wins.
    if (mappings == null)
    {
      return Integer.MIN_VALUE;
    }
    for (int i = 0; i < mappings.length; i++)
    {
      if (mappings[i] != null &&
          mappings[i].matches(originalPath, path, endsWithSlash, servlet13CompliantPathInfo))
      {
        return i;
      }
    }
    return Integer.MIN_VALUE;
  }

  @Override
  public String toString()
  {
    return "UrlMap[" + _urlPattern + "]";
  }
}
