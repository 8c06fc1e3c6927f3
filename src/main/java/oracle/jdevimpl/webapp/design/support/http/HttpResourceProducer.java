package oracle.jdevimpl.webapp.design.support.http;

import java.net.URL;

import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.view.DesignTimeWebAppResourceProducer;

/**
 * Produces a resource of a page (style sheet, script, image) the way a browser would get it from
 * the web application: a resource a servlet or filter of the web application serves is requested
 * from the design-time web application, anything else is read from the web content.
 */
public class HttpResourceProducer
  extends DesignTimeWebAppResourceProducer
{
  public HttpResourceProducer(URL baseURL, String requestPath, DesignTimeWebApp webApp,
                              String charset, String resourcePath)
  {
    super(baseURL, resourcePath, webApp);
    _requestPath = requestPath;
    _charset = charset;
  }

  /**
   * True once the design-time web application restarted or the resource was expired.
   */
  public boolean isExpired()
  {
    return _expired;
  }

  /**
   * Marks a dynamic resource as stale, so it is produced again.
   */
  public void expireDynamicResource()
  {
    _expired = true;
  }

  private final String _requestPath;
  private final String _charset;
  private boolean _expired;
}
