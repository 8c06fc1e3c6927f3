/*
 * Matches the '.name' class selector by looking for the value among the classes the cascading
 * context reports for an element, ignoring case. It is stored as an attribute condition of class
 * type with no name or namespace. On the ONode side only content types 0 and 1 are tested. On the
 * DOM side only element or document nodes that are also Element instances are tested.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CascadingContext;

import org.w3c.css.sac.Condition;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of SAC ClassCondition, implemented as a AttributeCondition
 */
class SacClassCondition extends AbstractSacAttributeCondition
{
  SacClassCondition(String  value)
  {
    // With name and namespace null and the value non-null, the base hash comes from the class
    // name.
    super(Condition.SAC_CLASS_CONDITION, null, null, true , value);
  }

  
  //  baseclass impl
  
  @Override
  protected boolean match(
                    ONode               node, 
                    CascadingContext<ONode>   context)
  {
    // The base class lets types 0 to 3 reach here, but only 0 and 1 are looked up; 2 and 3 fall
    // through to false.
    if (node.getOContentType() == 1 || 
              node.getOContentType() == 0)
    {
      String[] classes = context.getClasses((OElement) node);
      if (classes != null) 
      {
        // The scan runs from the last class backward. The test ignores case, so '.Foo' matches the
        // class "foo".
        for (int i = classes.length - 1; i >= 0; i--) 
        {
          if (classes[i].equalsIgnoreCase(this.getValue())) 
            return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * Evaluate this condition against the provided DOM node
   */
  @Override
  protected boolean matchNode(
                    Node                                node, 
                    CascadingContext<org.w3c.dom.Node>  context)
  {
    // A document node is only cast to Element here when it is also an Element.
    if ((node.getNodeType() == Node.ELEMENT_NODE || 
              node.getNodeType() == Node.DOCUMENT_NODE) && node instanceof Element)
    {
      String[] classes = context.getClasses((Element) node);
      if (classes != null) 
      {
        for (int i = classes.length - 1; i >= 0; i--) 
        {
          if (classes[i].equalsIgnoreCase(this.getValue())) 
            return true;
        }
      }
    }
    
    return false;
  }
  
  // overrides

  @Override
  public String toString()
  {
    // For the value "note" this prints ".note".
    return "." + this.getValue();
  }  
}
