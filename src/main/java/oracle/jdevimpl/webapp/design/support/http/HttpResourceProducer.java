package oracle.jdevimpl.webapp.design.support.http;

import java.net.MalformedURLException;
import java.net.URL;

import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.view.DesignTimeWebAppResourceProducer;

/**
 * Produces a resource of a page (style sheet, script, image) the way a browser would get it from
 * the web application. A path starting with "/" is a path in the web application, read from the
 * HTML root; any other path is relative to the page. A resource a servlet of the web application
 * serves is requested from the design-time web application (through a design-time resource URL);
 * anything else is read from the web content.
 */
public class HttpResourceProducer
  extends DesignTimeWebAppResourceProducer
{
  /**
   * @param baseURL the URL of the page the resource belongs to
   * @param requestPath the path the page was requested under, or null; relative resource paths
   *        are resolved against it to find the servlet serving them
   * @param webApp the design-time web application of the page
   * @param charset the page's character set
   * @param resourcePath the path of the resource as the page gives it
   */
  public HttpResourceProducer(URL baseURL, String requestPath, DesignTimeWebApp webApp,
                              String charset, String resourcePath)
  {
    // The superclass arguments come from static helpers, since nothing else can run before the
    // super call.
    super(_base(baseURL, webApp, resourcePath), _path(resourcePath), webApp);
    _docURL = baseURL;
    _charset = charset;
    _webAppPath = _webAppPath(requestPath, resourcePath);
  }

  public String getCharset()
  {
    return _charset;
  }

  /**
   * The path of the resource in the web application ("/css/site.css"), or null when it is not
   * known.
   */
  public String getWebAppPath()
  {
    return _webAppPath;
  }

  @Override
  protected URL resolveResourceURL(URL baseURL)
  {
    // Only a path the web application reports as dynamic gets a design-time resource URL. Absolute
    // URLs, and relative paths with no request path, have no web application path and are always
    // read as plain resources.
    if (m_WebApp != null && _webAppPath != null && m_WebApp.isDynamicResource(_webAppPath))
    {
      return DesignTimeResourceURLFileSystemHelper.createResourceURL(m_WebApp, _docURL, _webAppPath);
    }
    return super.resolveResourceURL(baseURL);
  }

  /**
   * True once the design-time web application let go of this producer, or when the resource
   * changed since it was read.
   */
  @Override
  public boolean isExpired()
  {
    // _expired is never cleared, so an expired producer stays expired.
    return _expired || super.isExpired();
  }

  /**
   * Marks the resource as stale, so the page reads it again.
   */
  public void expireDynamicResource()
  {
    _expired = true;
  }

  /**
   * A web application path is read from the HTML root; a relative one from the page.
   */
  private static URL _base(URL baseURL, DesignTimeWebApp webApp, String resourcePath)
  {
    if (resourcePath != null && resourcePath.startsWith("/") && webApp != null &&
        webApp.getHtmlRoot() != null)
    {
      URL htmlRoot = webApp.getHtmlRoot();
      String spec = htmlRoot.toExternalForm();
      // The root must end in "/"; a relative path resolved against it would otherwise replace the
      // root's last segment instead of going under it.
      if (spec.endsWith("/"))
      {
        return htmlRoot;
      }
      try
      {
        return new URL(spec + "/");
      }
      catch (MalformedURLException e)
      {
        // If the URL cannot be built, the root is used unchanged.
        return htmlRoot;
      }
    }
    return baseURL;
  }

  private static String _path(String resourcePath)
  {
    if (resourcePath != null && resourcePath.startsWith("/"))
    {
      // The leading slash is dropped so the path resolves under the HTML root base.
      return resourcePath.substring(1);
    }
    return resourcePath;
  }

  /**
   * "/css/a.css" stays as it is; "img/b.gif" requested from "/pages/p.jsp" gives
   * "/pages/img/b.gif". Absolute URLs ("http:...") have no web application path.
   */
  private static String _webAppPath(String requestPath, String resourcePath)
  {
    if (resourcePath == null)
    {
      return null;
    }
    String path = resourcePath.trim();
    // The query is not part of the path a servlet mapping sees.
    int query = path.indexOf('?');
    if (query >= 0)
    {
      path = path.substring(0, query);
    }
    if (path.startsWith("/"))
    {
      return RequestUtil.normalize(path);
    }
    // A colon after the first character marks a scheme, as in "http:" or "file:".
    if (path.indexOf(':') > 0)
    {
      return null;
    }
    if (requestPath == null)
    {
      return null;
    }
    int slash = requestPath.lastIndexOf('/');
    // The request path's directory keeps its trailing slash; with no slash at all, "/" is used.
    // This is null when ".." climbs above the root.
    return RequestUtil.normalize((slash >= 0 ? requestPath.substring(0, slash + 1) : "/") + path);
  }

  private final URL _docURL;
  private final String _charset;
  private final String _webAppPath;
  private boolean _expired;
}
