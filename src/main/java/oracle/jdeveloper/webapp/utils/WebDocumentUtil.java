package oracle.jdeveloper.webapp.utils;

/**
 * Namespace lookups in web documents: the HTML namespace of a page, the JSP namespace, nodes of a
 * tag library.
 */
public final class WebDocumentUtil
{
  private WebDocumentUtil()
  {
  }
}
