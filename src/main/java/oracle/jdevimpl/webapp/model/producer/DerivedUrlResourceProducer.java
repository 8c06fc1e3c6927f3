package oracle.jdevimpl.webapp.model.producer;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The resource at a path relative to a base URL (e.g. a style sheet or image a page links to).
 * The path is resolved on first use, through resolveResourceURL, which subclasses may extend.
 */
public class DerivedUrlResourceProducer extends UrlResourceProducer
{
  private final URL _mBaseURL;
  private final String _mResourcePath;
  private URL _mResolvedURL;
  /**
   * This is a separate flag because a failed resolve leaves the URL null. Without it, a bad path
   * would be resolved again on every call.
   */
  private boolean _mResolved;

  public DerivedUrlResourceProducer(URL baseURL, String resourcePath)
  {
    // The URL is only known after resolving, so none is given here; getResourceURL supplies it.
    super(null);
    _mBaseURL = baseURL;
    _mResourcePath = resourcePath;
  }

  public URL getResourceURL()
  {
    if (!_mResolved)
    {
      _mResolvedURL = resolveResourceURL(_mBaseURL);
      _mResolved = true;
    }
    return _mResolvedURL;
  }

  /**
   * Resolves the path against the base URL; an absolute path stands alone.
   * @return the resource's URL, or null when the path cannot be resolved
   */
  protected URL resolveResourceURL(URL baseURL)
  {
    if (_mResourcePath == null)
      return baseURL;
    String path = _mResourcePath.trim();
    try
    {
      // For example, base file:/a/b/page.html with the path "css/s.css" gives file:/a/b/css/s.css.
      return (baseURL == null) ? new URL(path) : new URL(baseURL, path);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  public String getResourcePath()
  {
    return _mResourcePath;
  }
}
