package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.css.CSSArb;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentSelector;
import oracle.jdevimpl.webapp.model.css.sacext.Selector2;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Node;

/** The SAC SiblingSelector. */
class SacSiblingSelector extends AbstractSacSelector implements SiblingSelector, Selector2
{
  /**
   * Creates a new instance of SacSiblingSelector.
   * @param type Node type of the sibling; only 201 is supported.
   * @param selectorType Direct (12) or indirect (20) adjacent selector type.
   * @param prevSibling Previous sibling selector.
   * @param adjacentSelector Adjacent sibling selector.
   */
  SacSiblingSelector(final short type, final short selectorType, final AbstractSacSelector prevSibling, final SacSimpleSelector adjacentSelector)
  {
    // A pseudo-element is allowed only on the last compound selector, so the left side of a
    // sibling combinator may not carry one.
    if (prevSibling.getPseudoElement() != null)
      throw new CSSException(CSSException.SAC_SYNTAX_ERR, CSSArb.getString(0), null);
    // Only node type 201 is accepted, which matches what getNodeType always reports.
    if (type != 201)
      throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);

    _prevSibling = prevSibling;
    _adjecentSlector = adjacentSelector;
    _selectorType = selectorType;
  }

  @Override
  public final short getSelectorType()
  {
    return _selectorType;
  }

  public final short getNodeType()
  {
    return 201;
  }

  @Override
  public final Selector getSelector()
  {
    return _prevSibling;
  }

  public final SimpleSelector getSiblingSelector()
  {
    return _adjecentSlector;
  }

  /**
   * The test if given node is matching the selector
   * defined by this SiblingSelector object.
   *
   * @param content the ONode to test
   */
  @Override
  public final boolean match(final ONode content, final CSSValues currentlyMatchedValues, final CascadingContext<ONode> cascadingContext)
  {
    // The right-hand selector is checked on the node itself first, so the cheaper local test can
    // rule the node out before any sibling walk.
    if (!cascadingContext.match(content, _adjecentSlector, currentlyMatchedValues))
      return false;

    if (ModelQueryUtils.isAttributeNode(content))
      return false;

    //
    // Ok, now we look for sibling matches.
    //
    
    ONode siblingContent = content.previous();

    // For "~" the walk skips back to the nearest earlier element that matches the left selector.
    if (getSelectorType() == 20)
    {
      // Each earlier element is tested against the full left selector until one matches.
      for (; siblingContent != null; siblingContent = siblingContent.previous())
      {
        if (siblingContent.getOContentType() == 1)
        {
          if (cascadingContext.match(siblingContent, _prevSibling, currentlyMatchedValues))
            break;
        }
      }
    }
    else
    { // SAC_DIRECT_ADJACENT_SELECTOR
      // For "+" only non-element nodes (text, comments) are skipped; the nearest earlier element
      // must match.
      for (; siblingContent != null && siblingContent.getOContentType() != 1; siblingContent = siblingContent.previous())
        ;
    }
    
    if (siblingContent == null)
      return false;

    // This null check runs after the walk; the constructor has already dereferenced _prevSibling.
    if (_prevSibling == null)
      return false;

    return cascadingContext.match(siblingContent, _prevSibling, currentlyMatchedValues);
  }

  /**
   * The test if given node is matching the selector
   * defined by this SiblingSelector object.
   *
   * @param node the node to test
   */
  @Override
  public final boolean match(Node node, CSSValues currentlyMatchedValues, CascadingContext<Node> cascadingContext)
  {
    if (!cascadingContext.match(node, _adjecentSlector, currentlyMatchedValues))
      return false;

    //
    // Attribute nodes never match sibling selectors
    //
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
      return false;

    //
    // Ok, now we look for sibling matches.
    //
    // Walk backwards until we find a node
    //
    Node siblingContent = node.getPreviousSibling();

    // Same walk as the ONode version: each earlier element is tested against the full left selector.
    if (getSelectorType() == 20)
    {
      for (; siblingContent != null; siblingContent = siblingContent.getPreviousSibling())
      {
        if (siblingContent.getNodeType() == Node.ELEMENT_NODE)
        {
          if (cascadingContext.match(siblingContent, _prevSibling, currentlyMatchedValues))
            break;
        }
      }
    }
    else
    { // SAC_DIRECT_ADJACENT_SELECTOR
      for (;
           siblingContent != null && siblingContent.getNodeType() != Node.ELEMENT_NODE;
           siblingContent = siblingContent.getPreviousSibling())
        ;
    }
    
    if (siblingContent == null)
      return false;

    if (_prevSibling == null)
      return false;

    return cascadingContext.match(siblingContent, _prevSibling, currentlyMatchedValues);
  }

  /**
   * Gets the element id of the adjacent sibling selector.
   * @return Element id or null.
   */
  @Override
  public final Object getElementId()
  {
    return _adjecentSlector.getElementId();
  }  
  
  @Override
  public final CSSMetadata.PseudoElement getPseudoElement()
  {
    return _adjecentSlector.getPseudoElement();
  }

  /** String format. */
  @Override
  public final String toString()
  {
    // A missing right-hand selector prints only the left side.
    if (_adjecentSlector == null)
    {
      return _prevSibling.toString();
    }

    if (getSelectorType() == 20)
    {
      return _prevSibling.toString() + " ~ " + _adjecentSlector.toString();
    }
    else
    {
      return _prevSibling.toString() + " + " + _adjecentSlector.toString();
    }
  }

  /**
   * Hashes only the left selector, so selectors that differ only on the right share a hash;
   * equalsImpl compares both sides.
   */
  @Override
  protected int getHashCode()
  {
    return _prevSibling.hashCode();
  }

  @Override
  protected final boolean equalsImpl(final ContentSelector selector)
  {
    // The cast assumes the base class calls this only with another SacSiblingSelector.
    final SacSiblingSelector otherSelector = (SacSiblingSelector)selector;
    return _prevSibling.equals(otherSelector._prevSibling) && _adjecentSlector.equals(otherSelector._adjecentSlector);
  }

  @Override
  final int calculateSpecificity()
  {
    // Specificity adds both sides: for example, "h1 + p" with each element counting 1 gives 2.
    return _prevSibling.getSpecificity() + _adjecentSlector.getSpecificity();
  }

  private final AbstractSacSelector _prevSibling;
  private final SacSimpleSelector _adjecentSlector;
  private final short _selectorType;
}
