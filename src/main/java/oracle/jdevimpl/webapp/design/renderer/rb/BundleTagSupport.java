package oracle.jdevimpl.webapp.design.renderer.rb;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.el.ELUtils;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.NullExpressionValueAdapter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is support for JSP taglibs like JSTL fmt or Trinidad tr:bundle that
 * use resource bundles
 */
public class BundleTagSupport
{

  private BundleTagSupport()
  {
    super();
  }

  /**
   * Reads the attribute named by bundleAttributeName from jspNode, which must be an Element. An EL
   * value is evaluated first, and the bundle that comes out is registered with the web app's class
   * loader.
   */
  public static String registerResourceBundle(DesignTimeDocumentContext docContext, Node jspNode, String bundleAttributeName)
  {
    String bundleName =  ((Element)jspNode).getAttribute(bundleAttributeName);
    // A plain attribute value is taken as the bundle name unchanged. Only an EL expression goes
    // through evaluation.
    if (ELUtils.isEvalExpression(bundleName))
    {
      try
      {
        bundleName = (String) ELUtils.evaluateValueExpression(docContext, bundleName, String.class, NullExpressionValueAdapter.INSTANCE);
      }
      catch (Throwable t)
      {
        // If the expression can't be evaluated don't try to register
        return null;
      }
    }
    if (bundleName != null)
    {
      // A name that evaluates to null is neither registered nor reported. The caller gets null
      // back.
      docContext.getDesignTimeWebApp().getClassLoader().registerResourceBundle(bundleName);
    }
    return bundleName;
  }

}
