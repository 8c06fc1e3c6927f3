package oracle.jdeveloper.webapp.design;

import java.net.URL;

import javax.servlet.ServletRequest;

import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * Renders the tags of one qualified name as an include of another page: at design time the tag
 * is replaced by the page the provider names.
 */
public interface RenderAsIncludeProvider
{
  /**
   * Returns the URL of the page to include in place of the node, or null to render the tag as
   * usual.
   */
  public URL getIncludeUrl(ServletRequest servletRequest, XmlContext xmlContext, Node node,
                           ClassLoader webAppClassLoader);
}
