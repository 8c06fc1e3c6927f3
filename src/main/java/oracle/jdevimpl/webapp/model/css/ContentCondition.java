package oracle.jdevimpl.webapp.model.css;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

import org.w3c.css.sac.Condition;
import org.w3c.dom.Node;

/**
 * Condition that can be checked against ONode instance.
 */
public abstract class ContentCondition 
  implements Condition
{
  /**
   * The value -1 marks the hash as not yet computed; a subclass whose hash is really -1 has it
   * recomputed on every call.
   */
  private int __hash = -1;

  /**
   * Evaluate the condition against given node.
   * 
   * @param node node to be tested
   * @param currentValues values currently associated with given node
   * @param  provider      content provider implementing relationship methods 
   *                       like getParent(), getPreviousNode(), getNextNode()
   * @return true whether match condition
   */
  public abstract boolean match(ONode node, 
                                CSSValues currentValues, 
                                CascadingContext<ONode> provider);

  /**
   * Evaluate the condition against given node.
   * 
   * @param node  node to be tested
   * @return true whether match condition
   */

  public abstract boolean match(Node node,
                                CSSValues currentValues,
                                CascadingContext<Node> provider);

  /**
   * Bit set of dynamic pseudo classes that the condition depends on.
   */
  public abstract int getDynamicPseudoClasses();
  
  /**
   * Get specificity of condition.
   * 
   * @return specificity of condition
   */
  public abstract int getConditionSpecificity();
  
  public final int hashCode()
  {
    // Cached lazily; it must not depend on mutable state, or hash based collections lose the
    // entry.
    if (__hash == -1)
      __hash = getHashCode();

    return __hash;
  }
  
  protected abstract int getHashCode();
  
  public final boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (!(obj instanceof ContentCondition))
      return false;
    
    ContentCondition other = (ContentCondition)obj;
    // Overload resolution selects the ContentCondition version, so this does not recurse.
    return equals(other);
  }

  public final boolean equals(ContentCondition other)
  {
    // A condition of another type is never equal, so equalsImpl can assume matching types.
    if (other.getConditionType() != getConditionType())
      return false;
    
    return equalsImpl(other);
  }

  protected abstract boolean equalsImpl(ContentCondition other);
}
