/*
 * Implements a :not(...) selector by wrapping one simple selector and inverting its result. Both
 * match methods hand the inner selector back to the context's match, so whatever the context does
 * for that selector also holds inside the negation. Hash, equality and specificity all come from
 * the inner selector, and the negation exposes no element id or pseudo-element.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentSelector;

import org.w3c.css.sac.NegativeSelector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Node;

public class SacNegativeSelector extends SacSimpleSelector implements NegativeSelector {
  private final SacSimpleSelector _mSimpleSelector;

  SacNegativeSelector(SacSimpleSelector simpleSelector) {
    _mSimpleSelector = simpleSelector;
  }

  @Override
  public final short getSelectorType() {
    return SAC_NEGATIVE_SELECTOR;
  }

  public final SimpleSelector getSimpleSelector() {
    return _mSimpleSelector;
  }

  @Override
  public final Object getElementId() {
    return null;
  }

  @Override
  public final boolean match(ONode content,
                             CSSValues currentlyMatchedValues,
                             CascadingContext<ONode> context) {
    // A node matches exactly when the context reports no match for the inner selector; for
    // example, :not(p) matches a div and rejects a p.
    return !context.match(content, _mSimpleSelector, currentlyMatchedValues);
  }

  @Override
  public final boolean match(Node node,
                             CSSValues currentlyMatchedValues,
                             CascadingContext<Node> context) {
    return !context.match(node, _mSimpleSelector, currentlyMatchedValues);
  }

  @Override
  public final CSSMetadata.PseudoElement getPseudoElement() {
    return null;
  }

  @Override
  public final String toString() {
    return ":not(" + _mSimpleSelector + ")";
  }

  @Override
  protected int getHashCode() {
    return getSimpleSelector().hashCode();
  }

  @Override
  protected final boolean equalsImpl(ContentSelector selector) {
    SacNegativeSelector otherSelector = (SacNegativeSelector)selector;
    // The cast assumes the caller passes a SacNegativeSelector. Two negations are equal when their
    // inner selectors are equal, so two separate :not(p) instances compare equal.
    return _mSimpleSelector.equals(otherSelector._mSimpleSelector);
  }

  @Override
  final int calculateSpecificity() {
    // Counts as the inner selector would.
    return _mSimpleSelector.calculateSpecificity();
  }
}
