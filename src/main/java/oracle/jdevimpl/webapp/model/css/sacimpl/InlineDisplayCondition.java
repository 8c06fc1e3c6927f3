/*
 * Decides whether a node's display is inline-level, reading only the 'display' value already
 * matched for it. One of two shared instances is chosen through getInstance, and the boolean
 * inverts the test for :inline-box(false). Both match overloads ignore the node and the context. A
 * missing value set or a missing display value is treated as inline. Equality is by identity.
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
 * ':inline-box(boolean)' condition, matching on the 'display' property.
 * Instances of this class are immutable; one shared instance exists for
 * each of :inline-box(true) and :inline-box(false)
 */
class InlineDisplayCondition extends ContentCondition
{
  private static final InlineDisplayCondition _isInlineInstance = 
          new InlineDisplayCondition(true);
  
  private static final InlineDisplayCondition _isNotInlineInstance = 
          new InlineDisplayCondition(false);
  
  static InlineDisplayCondition getInstance(boolean isInline)
  {
    // Callers get one of the two shared instances; the private constructor keeps there from being
    // any others.
    return (isInline) ? _isInlineInstance : _isNotInlineInstance;
  }
  
  private final boolean inline;
  private InlineDisplayCondition(boolean inline)
  {
    this.inline = inline;
  }

  // ContentCondition interface
  
  @Override
  public boolean match(
                    Node                                node,
                    CSSValues                           currentlyMatchedValues,
                    CascadingContext<org.w3c.dom.Node>  context)
  {
    // Only the matched values count; the node and the context play no part.
    return checkInline(currentlyMatchedValues);
  }
 
  @Override
  public boolean match(
                    ONode               content, 
                    CSSValues               currentlyMatchedValues,
                    CascadingContext<ONode> context)
  {
    return checkInline(currentlyMatchedValues);
  }

  @Override
  public int getDynamicPseudoClasses() 
  {
    return 0;
  }

  @Override
  public int getConditionSpecificity() 
  {
    // This fixed specificity matches the one used by the other non-standard conditions in this
    // package.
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
    return ":inline-box(" + inline + ")";
  }

  
  // Impl 
  
  private final boolean checkInline(CSSValues css)
  {
    OCSSValue display = null;
    if (css != null)
      display = css.getCSSProperty("display");
    
    // With no display value at all, :inline-box(true) matches and :inline-box(false) does not.
    if (display == null)
      return inline;
    
    // The values are compared by identity with the shared keyword constants. Every other display
    // value, such as block or table, counts as not inline.
    boolean isInline = (display == KeywordConstants.V_INLINE          ||
              display == KeywordConstants.V_INLINE_BLOCK           ||
              display == KeywordConstants.V_INLINE_TABLE);
    
    // For example, with display block and inline false, isInline is false and the method returns
    // true.
    if (inline)
      return isInline;
    else
      return !isInline;
  }
  
  
  @Override
  protected int getHashCode() 
  {
    // Both instances share the class hash, and equalsImpl still tells them apart by identity.
    return this.getClass().hashCode();
  }

  @Override
  protected final boolean equalsImpl(ContentCondition condition) 
  {
    return condition == this;
  }
}
