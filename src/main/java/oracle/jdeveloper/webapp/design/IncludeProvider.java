package oracle.jdeveloper.webapp.design;

import java.net.URL;

import javax.servlet.jsp.PageContext;

import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * The older form of RenderAsIncludeProvider, called with the page context of the design-time
 * page.
 *
 * @deprecated use RenderAsIncludeProvider
 */
@Deprecated
public interface IncludeProvider
{
  /**
   * Returns the page to include for the node. RenderAsIncludeProvider.getIncludeUrl takes the
   * servlet request instead.
   */
  public URL resolveUrl(PageContext pageContext, XmlContext xmlContext, Node node,
                        ClassLoader webAppClassLoader);
}
