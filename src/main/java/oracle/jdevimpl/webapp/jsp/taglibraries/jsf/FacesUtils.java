package oracle.jdevimpl.webapp.jsp.taglibraries.jsf;

import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlContext;
import oracle.ide.model.Project;
import oracle.jdeveloper.webapp.faces.config.FacesConfigManager;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * JSF helpers of the JSP page support that need no running web application.
 */
public final class FacesUtils
{
  private FacesUtils()
  {
  }

  /**
   * Returns true if the page uses a JSF tag library: some element of the page is in a namespace
   * the content model knows as a JSF namespace.
   */
  public static boolean isFacesPage(WebAppMetadataResolver mdResolver, AbstractModel model)
  {
    // A null resolver, model or document means the page is not a JSF page.
    if (mdResolver == null || model == null)
    {
      return false;
    }
    Document document = model.getDocument();
    if (document == null)
    {
      return false;
    }
    return _hasFacesElement(mdResolver, document.getDocumentElement());
  }

  private static boolean _hasFacesElement(WebAppMetadataResolver mdResolver, Node node)
  {
    // Walks depth-first over the node, its following siblings and all their descendants, and stops
    // at the first JSF element. The recursion depth equals the element nesting depth.
    for (Node n = node; n != null; n = n.getNextSibling())
    {
      // Only elements count; text, comments and other nodes are skipped along with anything under
      // them.
      if (n.getNodeType() == Node.ELEMENT_NODE)
      {
        String namespace = n.getNamespaceURI();
        // An element without a namespace never counts.
        if (namespace != null && mdResolver.isFacesNamespace(namespace))
        {
          return true;
        }
        if (_hasFacesElement(mdResolver, n.getFirstChild()))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true if the project of the context keeps resource bundles in a faces-config file
   * (JSF 1.2 and later), so a page's bundle can be declared there rather than with f:loadBundle.
   */
  public static boolean supportsResourceBundleInFacesconfig(XmlContext context)
  {
    if (!(context instanceof JDevXmlContext))
    {
      return false;
    }
    Project project = ((JDevXmlContext)context).getProject();
    // No project means false.
    return project != null && FacesConfigManager.isJsf12OrLater(project);
  }

  /**
   * Parses a deferred-method signature of a TLD, such as
   * "java.lang.String action(java.lang.String, int)". The return type is appended to returnType;
   * the result has the method name as its first row and the parameter types as its second.
   */
  public static String[][] parseDeferredMethodSignature(String deferredMethodSignature,
                                                        StringBuilder returnType)
  {
    if (deferredMethodSignature == null)
    {
      // Null input returns null and leaves returnType unchanged.
      return null;
    }
    // Example: "java.lang.String action(java.lang.String, int)" appends "java.lang.String" and
    // returns {{"action"}, {"java.lang.String", "int"}}.
    String signature = deferredMethodSignature.trim();
    int open = signature.indexOf('(');
    int close = signature.lastIndexOf(')');
    // Without '(' the whole signature is the head, and no parameters are read.
    String head = open < 0 ? signature : signature.substring(0, open).trim();
    int space = head.lastIndexOf(' ');
    String methodName = space < 0 ? head : head.substring(space + 1);
    if (returnType != null)
    {
      // When only a name precedes '(', as in "run()", "void" is appended.
      returnType.append(space < 0 ? "void" : head.substring(0, space).trim());
    }
    List<String> params = new ArrayList<String>();
    // A missing ')', or one placed before '(', gives no parameters. Empty pieces, as in "()" or
    // "a,,b", are dropped.
    if (open >= 0 && close > open)
    {
      for (String param : signature.substring(open + 1, close).split(","))
      {
        if (param.trim().length() > 0)
        {
          params.add(param.trim());
        }
      }
    }
    return new String[][] { { methodName }, params.toArray(new String[params.size()]) };
  }
}
