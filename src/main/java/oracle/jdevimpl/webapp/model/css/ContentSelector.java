package oracle.jdevimpl.webapp.model.css;

import org.w3c.css.sac.Selector;

/**
 * Base for selectors working against Node.
 */
public abstract class ContentSelector<NodeType> implements Selector
{
  /**
   * The value -1 means not yet computed; a real hash of -1 is recomputed each call.
   */
  private int __hash = -1;

  /**
   * <p>
   * Check if a node matches this selector. The context provides 
   * actual node (SAC) accessor implementation for tested node
   * and all related node. For example such implementation could
   * return parent, sibling nodes given tested node instance.
   * The context is consulted for instance when navigating from 
   * subject to ancestor node during descendant selector matching.
   * </p><p>
   * The dynamic pseudo class context is used to provide pseudo 
   * classes enablement for particular node. This is necessary 
   * for some hierarchical CSS selectors on a document (e.g.
   * :hover) to retrieve enablement state for given node.
   * </p>
   * 
   * @param  node tested to be checked node
   * @param   currentValues  values currently associated with given node
   */
  public abstract boolean match(NodeType node,
                                CSSValues currentValues,
                                CascadingContext<NodeType> context);
  
  /**
   * Get ID value (attribute) of an element that a selector 
   * directly depends on.
   * 
   * @return   ID value or null if wrong selector object type or
   *           doesn't depend on element ID
   */
  public abstract Object getElementId();
  
  /**
   * Get pseudo element for selector. If the selector is not a simple
   * selector or it doesn't contain any pseudo element it will return 
   * null. In such case the selector applies to underlying elements that
   * are accessible for selector when it is searching selector in ancestor
   * - like for ContentSelector.SAC_DESCENDANT_SELECTOR. 
   *
   * @return     pseudo element or null if selector doesn't depend
   *             on pseudo element.
   */
  public abstract CSSMetadata.PseudoElement getPseudoElement();
  
  /**
   * Bit set of dynamic pseudo classes this selector depends on.
   */
  public abstract int getDynamicPseudoClasses();
  
  public abstract boolean hasPseudoClass(CSSMetadata.PseudoClass pseudoClass);
  
  public abstract int getSpecificity();
  
  public final int hashCode()
  {
    // The hash is cached after the first call, so subclasses must not change fields used by
    // getHashCode after that; selectors serve as HashMap keys.
    if (__hash == -1)
      __hash = getHashCode();
    
    return __hash;
  }
  
  protected abstract int getHashCode();

  public final boolean equals(Object obj)
  {
    if (obj == null)
      return false;
    
    if (obj == this)
      return true;
    
    // The hash test comes before the cast; an object of a different class with an equal hash
    // throws ClassCastException instead of returning false.
    if (obj.hashCode() != hashCode())
      return false;
    
    ContentSelector other = (ContentSelector)obj;
    return equals(other);
  }

  public final boolean equals(ContentSelector other)
  {
    // Selectors of different SAC types are never equal, so equalsImpl may assume the same type.
    if (other.getSelectorType() != getSelectorType())
      return false;

    return equalsImpl(other);
  }
  
  protected abstract boolean equalsImpl(ContentSelector other);
}
