/*
 * Builds SAC selector objects from this package's implementation classes, one factory per CSS
 * namespace. Each factory resolves its namespace to a CSSMetadata, falling back to CustomCSS when
 * the namespace is unknown, and uses that metadata for pseudo-element lookups. Factories register
 * themselves in a static WeakHashMap keyed by namespace URI, which getFactory consults before
 * creating a new one. The create methods cast their arguments to this package's selector and
 * condition types, and selector kinds with no implementation throw SAC_NOT_SUPPORTED_ERR.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import java.util.WeakHashMap;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.ContentCondition;
import oracle.jdevimpl.webapp.model.css.customlevel.CustomCSS;
import oracle.jdevimpl.webapp.model.css.sacext.ExtendedSelectorFactory;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CharacterDataSelector;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.NegativeSelector;
import org.w3c.css.sac.ProcessingInstructionSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorFactory;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.SimpleSelector;

/** The SAC selector factory. */
public class SacSelectorFactory implements ExtendedSelectorFactory
{
  /**
   * Built during class initialization for the default namespace, which also creates and fills
   * namespaceFactories. That field has no initializer of its own, so the map set here is not reset
   * afterwards.
   */
  public static final ExtendedSelectorFactory INSTANCE = new SacSelectorFactory();

  public static SelectorFactory getFactory(final String namespaceURI)
  {
    // The map holds its keys weakly, so an entry can disappear once its namespace string is no
    // longer reachable elsewhere; a new factory is then built.
    if (namespaceFactories != null)
    {
      final SelectorFactory factory = (SelectorFactory)namespaceFactories.get(namespaceURI);
      if (factory != null)
        return factory;
    }

    // The new factory registers itself in its constructor, so a later call with the same URI
    // returns it while the entry lasts.
    return new SacSelectorFactory(namespaceURI);
  }

  private SacSelectorFactory(final String namespaceURI)
  {
    // An unrecognized namespace falls back to CustomCSS, so pseudo-class and pseudo-element
    // lookups always have metadata to work against.
    _cssLevel = CSSOptions.findMetadata(namespaceURI);
    if (_cssLevel == null)
      _cssLevel = CustomCSS.INSTANCE; // the CSS namespace is not recognized
    if (namespaceFactories == null)
      namespaceFactories = new WeakHashMap();
    // A later factory for the same URI replaces the earlier map entry.
    namespaceFactories.put(namespaceURI, this);
  }

  private SacSelectorFactory()
  {
    this("http://xmlns.oracle.com/jdev/webapp/css");
  }

  /** Creates a new conditional selector. */
  public ConditionalSelector createConditionalSelector(
    final SimpleSelector simpleSelector,
    final Condition condition)
    throws CSSException
  {
    // The casts require the simple selector and the condition to be this package's
    // implementations; any other type fails with ClassCastException.
    return new SacConditionalSelector((SacSimpleSelector)simpleSelector, (ContentCondition)condition);
  }

  public SimpleSelector createAnyNodeSelector() throws CSSException
  {
    return SacAnyNodeSelector.getInstance();
  }

  public ElementSelector createElementSelector(final String namespaceURI, final String localName) throws CSSException
  {
    return new SacElementSelector(namespaceURI, localName);
  }
  
  public ElementSelector createElementSelector(final String namespacePrefix,
                                              final String namespaceURI,
                                              final String localName) throws CSSException
  {
    return new SacElementSelector(namespacePrefix, namespaceURI, localName);
  }

  public ElementSelector createPseudoElementSelector(final String namespaceURI,
                                                     final String pseudoName) throws CSSException
  {
    // The namespace argument is ignored, and the pseudo-element is resolved against this factory's
    // metadata.
    return new SacElementSelector(pseudoName, _cssLevel);
  }

  public DescendantSelector createDescendantSelector(
    final Selector ancestor,
    final SimpleSelector descendant)
    throws CSSException
  {
    return new SacDescendantSelector(Selector.SAC_DESCENDANT_SELECTOR, (AbstractSacSelector)ancestor, (SacSimpleSelector)descendant);
  }

  public DescendantSelector createChildSelector(
    final Selector parent,
    final SimpleSelector child)
    throws CSSException
  {
    return new SacDescendantSelector(Selector.SAC_CHILD_SELECTOR, (AbstractSacSelector)parent, (SacSimpleSelector)child);
  }

  public SiblingSelector createDirectAdjacentSelector(
    final short nodeType,
    final Selector child,
    final SimpleSelector directAdjacent)
    throws CSSException
  {
    // SacSiblingSelector accepts only nodeType 201 and throws SAC_NOT_SUPPORTED_ERR for any other
    // value.
    return new SacSiblingSelector(nodeType, Selector.SAC_DIRECT_ADJACENT_SELECTOR, (AbstractSacSelector)child, (SacSimpleSelector)directAdjacent);
  }

  public SiblingSelector createIndirectAdjacentSelector(
    final short nodeType,
    final Selector child,
    final SimpleSelector indirectAdjacent)
    throws CSSException
  {
    // 20 is the selector type that SacSiblingSelector treats as the "~" combinator, both when
    // matching and in toString.
    return new SacSiblingSelector(nodeType, (short) 20, (AbstractSacSelector)child, (SacSimpleSelector)indirectAdjacent);
  }

  public NegativeSelector createNegativeSelector(final SimpleSelector simpleSelector) throws CSSException
  {
    return new SacNegativeSelector((SacSimpleSelector)simpleSelector);
  }

  public SimpleSelector createRootNodeSelector() throws CSSException
  {
    // This factory supports no root, text, CDATA, processing-instruction or comment selectors;
    // each of those methods always throws.
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  public CharacterDataSelector createTextNodeSelector(String data) throws CSSException
  {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  public CharacterDataSelector createCDataSectionSelector(String data) throws CSSException
  {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  public ProcessingInstructionSelector createProcessingInstructionSelector(
    String target,
    String data)
    throws CSSException
  {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  public CharacterDataSelector createCommentSelector(String data) throws CSSException
  {
    throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
  }

  public boolean isPseudoElement(String pseudoName)
  {
    // True when this factory's metadata defines the name as a pseudo-element.
    return _cssLevel.findPseudoElement(pseudoName) != null;
  }

  /**
   * Raw map from namespace URI to factory, shared by all instances and created by the first
   * constructor that runs.
   */
  private static WeakHashMap namespaceFactories;
  private CSSMetadata _cssLevel;
}
