/*
 * Tests whether matched CSS values put a node in normal flow, using its display, position and
 * float values in that order. The single shared instance comes from getInstance, and both match
 * overloads ignore the node and the context. A null value set never matches. A missing display or
 * display none matches at once, before position or float are read.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentCondition;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;

import org.w3c.dom.Node;

/**
 * ':normal-flow()' condition.
 * Instances of this class are immutable, so a single shared instance is used
 */
class NormalFlowCondition extends ContentCondition
{
  private static final NormalFlowCondition _instance = 
          new NormalFlowCondition();
  
  static NormalFlowCondition getInstance()
  {
    // The private constructor means this is the only instance, which is what the identity test in
    // equalsImpl relies on.
    return _instance;
  }
  
  private NormalFlowCondition()
  {
  }

  // ContentCondition interface
  
  @Override
  public boolean match(
                    Node                                node,
                    CSSValues                           currentlyMatchedValues,
                    CascadingContext<org.w3c.dom.Node>  context)
  {
    return isNormalFlow(currentlyMatchedValues);
  }
 
  @Override
  public boolean match(
                    ONode               content, 
                    CSSValues               currentlyMatchedValues,
                    CascadingContext<ONode> context)
  {
    return isNormalFlow(currentlyMatchedValues);
  }

  @Override
  public int getDynamicPseudoClasses() 
  {
    return 0;
  }

  @Override
  public int getConditionSpecificity() 
  {
    return 40000;
  }

  @Override
  public final short getConditionType() 
  {
    return -1;
  }
  
  @Override
  public String toString() 
  {
    return ":normal-flow()";
  }

  
  // Impl 
  
  
  /**
   * Determine if css indicates this content is in "normal flow" 
   */
  private final boolean isNormalFlow(CSSValues css)
  {
    // With no matched values the node is never counted as in normal flow.
    if (css == null)
      return false;
    
    OCSSValue display = css.getCSSProperty("display");
    
    // A missing display, or display none, returns true before position and float are looked at.
    if (display == null || KeywordConstants.V_NONE.equals(display))
      return true;
    
    OCSSValue position = css.getCSSProperty("position");
    // Absolute or fixed positioning takes the node out of flow. Any other position value, or none,
    // goes on to the float test.
    if (position != null && (KeywordConstants.V_ABSOLUTE.equals(position) || KeywordConstants.V_FIXED.equals(position)))
      return false;
    
    OCSSValue floatProperty = css.getCSSProperty("float");
    // Any float value other than none, such as left, takes the node out of flow.
    if (floatProperty != null && ! KeywordConstants.V_NONE.equals(floatProperty))
      return false;
    
    // For example, display block, position relative and float none reach this line and match.
    return true;
  }
  
  
  @Override
  protected int getHashCode() 
  {
    // The class hash is a constant for the single instance.
    return this.getClass().hashCode();
  }

  @Override
  protected final boolean equalsImpl(ContentCondition condition) 
  {
    return condition == this;
  }
}
