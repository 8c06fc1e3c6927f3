package oracle.jdevimpl.webapp.model.css;

import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Default ONode accessor (for checking selectors against implementation).
 */
public class ONodeCascadingContext
  implements CascadingContext<ONode>
{
  private Helper helper;
  
  public ONodeCascadingContext(Helper helper)
  {
    this.helper = helper;
  }

  // implements CascadingContext

  /**
   * Check if a node matches the given selector by delegating to the
   * selector with this context.
   * 
   * @return     true if the selector matches node
   */
  public boolean match(ONode node, 
                       ContentSelector selector, 
                       CSSValues currentValues)
  {
    return selector.match(node, currentValues, this);
  }
  
  public boolean match(ONode node, 
                       ContentCondition condition, 
                       CSSValues currentValues)
  {
    return condition.match(node, currentValues, this);         
  }
  
  /**
   * Get an ID value of given OElement.
   * 
   * @return   ID value or null if the node is not an element
   */
  public String getID(ONode element)
  {
    // 1 is the element content type
    if (element.getOContentType() != 1)
      return null;
    
    // Cast is guarded by the content type test above.
    return ((OElement)element).getID();
  }
  
  public String[] getClasses(ONode element)
  {
    if (element.getOContentType() != 1)
      return new String[0];

    return ((OElement)element).getClasses();
  }

  public String getAttributeValue(ONode node, 
                                  String attrName, 
                                  boolean onlySpecified)
  {
    // Only attributes set on the node; otherwise the node's own lookup is used, which may supply a
    // value not specified on it.
    if (onlySpecified)
    {
      OAttribute attr = node.getAttribute(attrName);
      if (attr == null)
        return null;
      
      String attrValue = attr.getValue();
      // Present without value gives "" so it is not mistaken for absent.
      if (attrValue == null)
        attrValue = "";

      return attrValue;
    }
    else
    {
      return node.getAttributeValue(attrName);
    }
  }
  
  public String getNodeName(ONode node)
  {
    return node.getContentInfo().getName();
  }
  
  public boolean canAddChild(ONode node)
  {
    // Delegated because the answer depends on the editing model and not on CSS.
    return this.helper.canAddChild(node);
  }
  
  public static interface Helper
  {
    /**
     * Evaluate whether the given node can receive a child node.
     * 
     * @param node node associated with element it is acting on
     * @return true if the node can add a child
     */
    public boolean canAddChild(ONode node);
  }
}
