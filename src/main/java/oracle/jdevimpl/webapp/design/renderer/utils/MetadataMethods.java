package oracle.jdevimpl.webapp.design.renderer.utils;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.util.DebugUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is the place to state the basic methods
 * to access the obvious metadata wanted by a Renderer.
 *
 */

public class MetadataMethods
{
  // Constructors ......................................................

  protected MetadataMethods()
  {
    super();
  }


  // Public Class Methods ...............................................

  /**
   * Tells if the attribute specified by attributeName has the exact value
   * specified by attributeValue.
   *
   * @param tagElement the Node that will have the attribute
   * @param attributeName a String that is a regular attribute name.
   * @param attributeValue a String that is the regular attribute value.
   * @return true if 'nodeName' has the exact attribute named
   * 'attributeName' with the value 'attributeValue'.
   */

  public static boolean hasAttributeValue(final Node tagElement, final String attributeName, final String attributeValue)
  {
    // A missing attribute yields whatever getAttribute returns, typically an empty string. Because
    // of that, an attributeValue of "" matches an absent attribute too. The node must be an
    // Element, and attributeValue must not be null.
    final String value = ((Element)tagElement).getAttribute(attributeName);
    return (attributeValue.equals(value));
  }


  /**
   * @param request - the current request
   * @param node - the node to use to get the id
   * @param modelName - text to identify model type
   * @param model - the object to use as a model
   * @param modelProperty - optional property in the payload to use
   * @return a DesignTime Model Expression for the given node and value.
   */
  public static String registerModelExpression(HttpServletRequest request, Node node, String modelName, Object model,
      String modelProperty)
  {
    // The key is built from the model name and the node's address. For example, "Foo" plus address
    // "3" gives "oracle_dte_Foo_3", so each node gets its own request attribute.
    String key = MODEL_EXPRESSION_PREFIX + modelName + "_" + DesignTimeUtil.getAddress(node);

    // With no request, the expression is still returned, but nothing is stored under the key, so
    // evaluating it finds no model.
    if (request!=null)
    {
      request.setAttribute(key,model);
    }
    // For example, key "oracle_dte_Foo_3" with property "bar" gives
    // "#{requestScope.oracle_dte_Foo_3.bar}". With no property it gives
    // "#{requestScope.oracle_dte_Foo_3}".
    String expression = (modelProperty==null) ? ("#{" + MODEL_EXPRESSION_SCOPE + "." + key + "}") : ("#{" + MODEL_EXPRESSION_SCOPE + "." + key + "." + modelProperty + "}");

    return expression;
  }

  /**
   * @param docContext - the document design time Document Context
   * @param node - the node to use to get the id
   * @param modelName - text to identify model type
   * @param model - the object to use as a model
   * @return a DesignTime Model Expression for the given node and value.
   */

  public static String registerModelExpression(DesignTimeDocumentContext docContext, Node node, Object model, String modelName)
  {
    // The request is looked up under the HttpServletRequest class name. If it is absent, the model
    // is not stored.
    HttpServletRequest request = (HttpServletRequest) docContext.getAttribute(HttpServletRequest.class.getName());
    return registerModelExpression(request,node,modelName,model,null);
  }

  /**
   * @param docContext - the document design time Document Context
   * @param node - the node to use to get the id
   * @param modelName - text to identify model type
   * @param model - the object to use as a model
   * @param modelProperty - the subproperty of the model to reference
   * @return a DesignTime Model Expression for the given node and value.
   */

  public static String registerModelExpression(DesignTimeDocumentContext docContext, Node node, String modelName, Object model, String modelProperty)
  {
    HttpServletRequest request = (HttpServletRequest) docContext.getAttribute(HttpServletRequest.class.getName());
    return registerModelExpression(request,node,modelName,model,modelProperty);
  }


  public static Object getModelObject(DesignTimeDocumentContext docContext, String actionClassName)
  {
    @SuppressWarnings("unchecked") Class actionClass = docContext.loadActionClass(actionClassName);
    if (actionClass == null)
    {
      return null;
    }
    Object actionObj = null;
    try
    {
      // Any failure in the no-argument constructor is logged and turned into null, so callers only
      // need to check for null.
      actionObj = actionClass.newInstance();
    }
    catch (Throwable t)
    {
      DebugUtil.logSevereThrowable(docContext, "Error instantiating " + actionClassName, t);
      return null;
    }
    return actionObj;
  }

  public static String getModelExpression(DesignTimeDocumentContext docContext, Node node, String modelClassName)
  {
    Object modelObj = getModelObject(docContext,modelClassName);
    if (modelObj==null)
    {
      return null;
    }
    // The simple class name becomes the model name. For example, "a.b.Foo" gives "Foo", and a name
    // with no dots is used whole.
    int last = modelClassName.lastIndexOf(".");
    String modelName = (last==-1) ? modelClassName : modelClassName.substring(last+1);
    return registerModelExpression(docContext,node,modelObj,modelName);
  }

  // Constants .........................................................

  public final static String MODEL_EXPRESSION_SCOPE = "requestScope";
  public final static String MODEL_EXPRESSION_PREFIX = "oracle_dte_";
  /**
   * This is the leading text of every expression that registerModelExpression builds, with the key
   * prefix included.
   */
  public final static String MODEL_EXPRESSION_TAG = "#{"+MODEL_EXPRESSION_SCOPE+"." + MODEL_EXPRESSION_PREFIX;

}
