package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentSelector;

import org.w3c.dom.Node;

/**
 * Base class for representations of individual selectors and simple conditions
 */
public abstract class AbstractSacSelector extends ContentSelector<ONode>
{
  /**
   * These are the weights from the calculateSpecificity formula: 10 per other simple selector and
   * 100 per id.
   */
  static final int SPECIFICITY_BASE = 10;
  static final int SPECIFICITY_BASE2 = 100;
  static final int NULL_SPECIFICITY = -1;
  
  /**
   * -1 marks "not yet computed"; getSpecificity fills it in on first use and caches it.
   */
  int specificity = NULL_SPECIFICITY;
  public AbstractSacSelector ()
  {
  }
  
  public abstract boolean match(
                    Node              node, 
                    CSSValues         currentlyMatchedValues,
                    CascadingContext<Node> context);
  
  @Override
  public int getDynamicPseudoClasses() 
  {
    return 0;
  }

  @Override
  public boolean hasPseudoClass(CSSMetadata.PseudoClass pclass) 
  {
    return false;
  }

  @Override
  public int getSpecificity() 
  {
    // The value is computed lazily and cached. The field is not volatile, so concurrent first
    // calls may each compute it.
    if (specificity != NULL_SPECIFICITY)
      return specificity;
    
    specificity = calculateSpecificity();
    return specificity;
  }
  
  public String getNamespacePrefix() 
  {
   return null;
  }

  
  /**
   * Info about pseudo-element, if any.
   */
  @Override
  abstract public CSSMetadata.PseudoElement getPseudoElement();


  /**
   * Calculate Specificity, as per CSS3 selector spec
   *    - the number of IdSimpleSelectors in the selector = a
   *    - the number of other SimpleSelectors = b
   *    - the number of pseudo elements and element names in the selector = c
   *    
   *    Specificity = a * 100 + b * 10 + c
   * 
   * @return   Specificity of the selector, as per the CSS3 spec
   */
  abstract int calculateSpecificity(); 
}
