package oracle.jdevimpl.webapp.design.util;

import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;

import org.w3c.dom.Node;

/**
 * Provides convenience methods to deal with the JSP namespace elements that are not needed
 * when the page is run (e.g. taglib declarations, variables etc).
 */
public class InvisibleJspElementsUtil
{
  /**
   * Tells whether we should show certain types of invisible JSP elements in Design View
   * diagram, depending on preference settings.
   * @param jspNode The node.
   * @return null if the node doesn't need to be processed, false to hide the element,
   * and true to show it.
   */
  public static Boolean showInvisibleJspElement(Node jspNode)
  {
    //  Return null if the node is not a JSP namespace one.
    String prefix = jspNode.getPrefix();
    // Only elements with the "jsp" prefix that are also in the JSP namespace are handled; anything
    // else returns null so callers apply their own rule.
    if (!("jsp".equals(prefix) && DesignTimeUtil.isJspNamespaceElement(jspNode)))
      return null;
    InvisibleElementsOptions options = InvisibleElementsOptions.getOptions();
    // A missing options object means nothing is shown; the options calls below are still made on
    // it.
    boolean show = options != null? options.getShowInvisibleJspElements() : false;

    String name = jspNode.getLocalName();

    if ("directive.taglib".equals(name))
    {
      // The taglib check comes before the generic directive prefix test, so taglibs follow their
      // own preference rather than the page directive one.
      return show && !(options.getHideTagLibs());
    }
    else if (name.startsWith("directive."))
    {
      return show && !(options.getHidePageDirectives());
    }
    else if ("scriptlet".equals(name) || "declaration".equals(name) || "expression".equals(name))
    {
      return show && !(options.getHideScriptlet());
    }
    else if ("useBean".equals(name) || "setProperty".equals(name) || "getProperty".equals(name))
    {
      return show && !(options.getHideBeans());
    }
    // Other JSP elements, such as jsp:root, are left to the caller.
    return null;
  }
}
