package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.rb.BundleTagSupport;

import org.w3c.dom.Node;

/**
 * LoadResourceBundleDecorator loads a resource bundle from a bundle attribute
 * in a custom tag. For example, if your file included the following tag...
 * <pre>&lt;%@ taglib uri="http://java.sun.com/jstl/fmt" prefix="fmt" %&gt;
 *...
 *&lt;fmt:setBundle basename="res.TestBundle" var="TestBundle" scope="session"/&gt;
 *</pre>
 * the decorator could be configured to retrieve the value of the basename
 * attribute and register the resource bundle with the environment.
 */
public class LoadResourceBundleDecorator extends Decorator
{
  /**
   * Shared instance reading the "basename" attribute, as used by JSTL fmt:setBundle.
   */
  public static final LoadResourceBundleDecorator INSTANCE =
    new LoadResourceBundleDecorator("basename");

  private final String bundleAttribute;

  public LoadResourceBundleDecorator(String bundleAttribute)
  {
    this.bundleAttribute = bundleAttribute;
  }

  @Override
  public void preDecorate(DesignTimeDocumentContext docContext,
                          RenderContext renderContext,
                          HttpServletRequest servletRequest,
                          HttpServletResponse servletResonse)
  {
    Node jspNode = renderContext.getNode();
    // Done in preDecorate() so the bundle is registered before child content that may look up its
    // keys is rendered.
    BundleTagSupport.registerResourceBundle(docContext,
                                            jspNode,
                                            bundleAttribute);
  }
}
