/*
 * Represents the universal selector '*'. It matches every ONode and DOM node, whatever the matched
 * values or the context. It has no element id and no pseudo-element, and its specificity is zero.
 * One shared instance is handed out through getInstance.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentSelector;

import org.w3c.css.sac.Selector;
import org.w3c.dom.Node;

/**
 * Represents '*' Selector like (*#id) or just (*).
 * Instance of this class are immutable, so we create a single instance to be
 * shared all through out the system
 */
final class SacAnyNodeSelector extends SacSimpleSelector
{
  private static final SacAnyNodeSelector _instance = 
          new SacAnyNodeSelector();
  
  static SacAnyNodeSelector getInstance()
  {
    // The private constructor means this shared object is the only instance.
    return _instance;
  }
  
  private SacAnyNodeSelector()
  {
  }
  
  @Override
  public final short getSelectorType() 
  {
    return Selector.SAC_ANY_NODE_SELECTOR;
  }


  @Override
  public final boolean match(
                    ONode               content, 
                    CSSValues               currentlyMatchedValues,
                    CascadingContext<ONode> context)
  {
    // No test is made; '*' accepts any content.
    return true;
  }

  
  @Override
  public final  boolean match(
                      Node                                node,
                      CSSValues                           currentlyMatchedValues,
                      CascadingContext<org.w3c.dom.Node>  context)
  {
    return true;
  }

  
  @Override
  public final Object getElementId() 
  {
    return null;
  }

  @Override
  public final CSSMetadata.PseudoElement getPseudoElement()
  {
    return null;
  }

  @Override
  final int calculateSpecificity() 
  {
    // Zero specificity, so '*' adds nothing to the a*100 + b*10 + c total; '*#id' scores only for
    // its id.
    return 0; 
  }
  
  @Override
  public final String toString()
  {
    return "*";
  }
  
  @Override
  protected int getHashCode() 
  {
    // The hash of the SAC Selector interface class is a fixed value for the one instance.
    return Selector.class.hashCode();
  }

  @Override
  protected final boolean equalsImpl(ContentSelector selector) 
  {
    // Returns true without looking at the argument.
    return true;
  }  
}
