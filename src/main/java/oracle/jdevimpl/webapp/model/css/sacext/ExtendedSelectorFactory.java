package oracle.jdevimpl.webapp.model.css.sacext;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorFactory;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.SimpleSelector;

/**
 * SAC selector factory with namespace prefixes and the CSS 3 indirect adjacent combinator.
 */
public interface ExtendedSelectorFactory extends SelectorFactory
{
  /**
   * Like SelectorFactory's createElementSelector, but it keeps the prefix as written as well as
   * the namespace URI it stands for.
   */
  public ElementSelector createElementSelector(String namespacePrefix, String namespaceURI, String localName)
    throws CSSException;

  /** E ~ F */
  public SiblingSelector createIndirectAdjacentSelector(short nodeType, Selector child, SimpleSelector indirectAdjacent)
    throws CSSException;

  /** Whether the CSS level of this factory knows the pseudo-element. */
  public boolean isPseudoElement(String pseudoName);
}
