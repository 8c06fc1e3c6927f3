package oracle.jdevimpl.webapp.design.renderer.el.valueadapters;

import javax.el.ELContext;
import javax.el.ValueExpression;

import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.utils.RenderUtils;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * ValueAdapter class that provides fallback value by examining the attribute
 * metadata associated with the context node.
 * <p>
 */
public final class FallbackValueAdapter
  extends ValueAdapter
{
  /**
   * Constructor.
   * @param jspNode the DOM node rendered by the renderer
   * @param attr DOM Attr node corresponding to the property attribute
   */
  public FallbackValueAdapter(Node jspNode, Attr attr)
  {
    this.jspNode = jspNode;
    this.attr = attr;
  }

  /**
   * Adapt an expression value.  Look for a fallback value for the associated
   * attribute. If none is available, return the existing value (null if the
   * expression has a problem).  If the value is a primitive, look for
   * a default.
   * @param context ELContext of the evaluating expression
   * @param expression the expression being evaluation
   * @param expressionValue the result of evaluating the expression
   * @param evaluationProblem true if a problem occurred with evaluating the
   *  expression
   * @return the value after being adapted
   */
  @Override
  public Object adaptValue(
    ELContext      context,
    ValueExpression expression,
    Object          expressionValue,
    boolean         evaluationProblem)
  {
    // A value from a failed evaluation is never passed on; it is treated as null before any
    // fallback lookup.
    Object returnValue = evaluationProblem ? null : expressionValue;

    DesignTimeDocumentContext docContext = (DesignTimeDocumentContext)
      context.getContext(DesignTimeDocumentContext.class);

    String attrName = attr.getNodeName();
    String nodeId = DesignTimeRenderer.INSTANCE.getNodeId(jspNode);

    // see if we have a nodeInfo for that attr :
    Object fallbackValue = docContext.getNodeInfo(nodeId, attrName);
    // NULL_NODEINFO is the cached marker for "already looked up, nothing found", which lets a
    // cached miss be told apart from a plain null meaning "never looked up".
    if (fallbackValue == DesignTimeDocumentContext.NULL_NODEINFO)
      // no fallback for that attr
      return returnValue;

    // A cached non-null result is returned without taking the read lock or consulting metadata
    // again.
    if (fallbackValue != null)
      return fallbackValue;

    XmlView xmlView = docContext.getXmlView();
    // The metadata lookups below read the XML model, so they run under its read lock; the finally
    // block releases it even when a lookup throws.
    xmlView.acquireReadLock();

    try
    {
      // getFallbackAttributeValue returns null if no fallback is found
      fallbackValue = DesignTimeWebAppMetadataUtils.getFallbackAttributeValue(
                          docContext,
                          jspNode,
                          attr,
                          returnValue);
      if (fallbackValue != null)
        // there is a fallback value
        returnValue = fallbackValue;
      else if (returnValue == null)
      {
        // no fallback value, but return value is null.
        // Check if it's a primitive type:
        Class<?> expectedType = expression.getExpectedType();
        // Only primitive targets get a metadata default, because null cannot be coerced to a
        // primitive; object types keep null.
        if (expectedType.isPrimitive())
        {
          // it's a primitive, try to get the default value
          // from the metadata if one is defined
          String defaultValue = DesignTimeWebAppMetadataUtils.
            getDefaultAttributeValue(docContext, attr);
          if (defaultValue != null)
            // convert the default value to the
            // the primitive type
            returnValue = RenderUtils.convertParamToType(
                            expectedType,
                            defaultValue);
          else if (expressionValue != null)
            // no default value, but the expression is not null, use it
            returnValue = expressionValue;
        }
      }
    }
    finally
    {
      xmlView.releaseReadLock();
    }

    // cache the fallback as a nodeInfo (using NULL_NODEINFO if none), per node id and attribute
    // name; a later call for the same pair (a tag repeated in a loop) keeps its own expression value
    docContext.addNodeInfo(nodeId, attrName,
                           (fallbackValue != null) ? fallbackValue :
                           DesignTimeDocumentContext.NULL_NODEINFO);
    return returnValue;
  }

  protected final Node jspNode;
  protected final Attr attr;
}
