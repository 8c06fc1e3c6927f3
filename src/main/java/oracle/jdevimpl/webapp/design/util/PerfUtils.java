package oracle.jdevimpl.webapp.design.util;

import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.metadata.MetadataItemNames;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class that exposes functionality for ADFm design time viewport
 * performance and caching management
 */
public class PerfUtils
{
  /**
   * This method returns true if a node should be rendered, false otherwise.
   * Its primary function is to make sure that only one of a set of nodes is rendered.
   * This is intended for use as a facebased utility method for decisions based on
   * child nodes, so jspNode is the parent node in that case.
   *
   * For example: In a dynamicPanel, we should only render ADF i:actionListener
   * children if that child node has now been made active. In this case, only the
   * active child should be rendered.
   */
  public static boolean shouldRenderChild(DesignTimeDocumentContext docContext, 
                                          Node jspNode, 
                                          Node jspNodeChild)
  {
    WebAppMetadataResolver resolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    // Fetch the name of the attr in this node which should be checked to see
    // if this child node should be rendered at this time.
    String attrName = 
      _getMetadataItem(MetadataItemNames.DYNAMICUI_ACTION_NODE_ATTR_NAME,
                       jspNode, resolver);
    // An empty string from the metadata is treated the same as a missing name, and the parent node
    // is consulted next.
    if (attrName == null || "".equals(attrName))
    {
      // The attribute name was not found on this node, so check the parent.
      Node parentNode = jspNode.getParentNode();
      attrName = 
        _getMetadataItem(MetadataItemNames.DYNAMICUI_ACTION_NODE_ATTR_NAME,
                         parentNode, resolver);
    }
    // With no attribute name on the node or its parent, the child is never rendered.
    if (attrName == null || "".equals(attrName))
    {
      // No attr name was specified to check for rendering, so
      // a child should not be rendered.
      return false;
    }
    else
    {
      // The check uses jspNode itself, not jspNodeChild, so the answer depends only on the node
      // passed as the parent.
      return _shouldRenderAnyChildOf(docContext, 
                                     jspNode,
                                     attrName);
    }
  }
  
  /**
   * This method returns true if a node should be rendered, false otherwise.
   * Its primary function is to make sure that only one of a set of nodes is rendered.
   * Example: In a dynamic panel, we should only render ADF i:actionListener
   * children if that child node has now been made active. 
   */
  private static boolean _shouldRenderAnyChildOf(DesignTimeDocumentContext docContext, 
                                                 Node jspNode, 
                                                 String attrName)
  {
    String ATTR_VALUE_TO_CHECK = "true";
    String attrValue = _getAttrValue(docContext,
                                     jspNode,
                                     attrName);
    // A literal "true" always renders, whatever the siblings say.
    if (ATTR_VALUE_TO_CHECK.equals(attrValue))
    {
      return true;
    }
    else
    {
      // Note that attrValue cannot be null.

      // If the attrValue is an expression, then we should assume that it
      // resolves to the correct panel (e.g. #{ui.taskFlow1Actions.execute == 'true'}).
      if (_isExpression(attrValue))
      {
        return true;
      }
      // However, if the jspNode is not the first child with this attr value, then
      // we should not show it (possibly render a marker)
      if (_willAnyOtherSiblingBeRendered(docContext, jspNode, attrName, ATTR_VALUE_TO_CHECK))
      {
        return false;
      }
      else
      {
        // Since no one is going to render anything, and since we are known to not render,
        // we should render.
        return true;      
      }
    }    
  }
  
  /**
   * This method returns true if any otherSibling is going to be rendered.
   */
  private static boolean _willAnyOtherSiblingBeRendered(DesignTimeDocumentContext docContext,
                                                        Node jspNode, 
                                                        String attrName, 
                                                        String attrValueToCheck)
  {
    // Note that custom ui boolean attributes should not have namespace attrs.
    String jspNodeName = jspNode.getLocalName();
    // Only element siblings with the same local name as jspNode are compared, and the node itself
    // is skipped.
    for (Node sib = jspNode.getParentNode().getFirstChild(); sib != null; sib = sib.getNextSibling())
    {
      if ((sib != jspNode) &&
          (sib.getNodeType() == Node.ELEMENT_NODE) &&
          (jspNodeName.equals(sib.getLocalName())))
      {        
        if (attrValueToCheck.equals(_getAttrValue(docContext,
                                                  sib,
                                                  attrName)))
        {
          return true;
        }
      }
    }
    // We only want to be the rendered sibling if we are the first!
    // Otherwise, no one is going to be rendered
    Node first = jspNode.getParentNode().getFirstChild();
    while (first != null &&
           (first.getNodeType() != Node.ELEMENT_NODE || !jspNodeName.equals(first.getLocalName())))
    {
      first = first.getNextSibling();
    }
    if (jspNode == first)
    {
      return false;
    }
    else
    {
      return true;
    }    
  }
  
  private static String _getMetadataItem(Object itemKey, 
                                          Node node, 
                                          WebAppMetadataResolver resolver)
  {
    XmlKey key = resolver.getNodeXmlKey(node);
    MetadataEvaluator eval = resolver.getMetadataEvaluator();
    // Assumes the metadata item is a String; any other type throws ClassCastException.
    return (String)eval.getMetadataItem(key, itemKey, node);
  }
  
  private static String _getAttrValue(DesignTimeDocumentContext docContext,
                                      Node jspNode,
                                      String attrName)
  {
    // A design time override takes precedence over the attribute written in the document.
    String dtAttrValue = docContext.getXmlView().getDesignTimeAttrValue(jspNode, attrName);
    if (dtAttrValue != null)
    {
      return dtAttrValue;
    }
    else 
    {
      // Note that custom ui boolean attributes cannot have a namespace masking them.
      return ((Element)jspNode).getAttributeNS(null, attrName);
    }
  }
  
  private static boolean _isExpression(String value)
  {
    // A value counts as an expression if it contains "#{" anywhere; null is not an expression.
    if (value != null && value.contains("#{"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }  
  /**
  * This method gets the value for the given attribute name
  * on the given jspNode w/o attempting to get a specified default via the metadata
  * If it is not specified, this method returns null.
  * @param node the jspNode from which to fetch the attribute
  * @param attributeName the name of the attr to fetch
  * @return a non-defaulted value for the attribute, or null if not found
  */
  public static String getNodeAttributeValueNoDefaulting(ONode node,
                                                         String attributeName)
  {
    // Only the attribute actually present on the node is read, with no namespace, so no metadata
    // default is substituted.
    OAttribute attribute = node.getAttribute(null, attributeName);
    String result;
    if (attribute != null)
    {
      result = attribute.getValue();
    }
    else
    {
      result = null;
    }
    return result;
  }
  
  /**
   * Static methods only; not meant to be instantiated.
   */
  private PerfUtils()
  {
  }
}
