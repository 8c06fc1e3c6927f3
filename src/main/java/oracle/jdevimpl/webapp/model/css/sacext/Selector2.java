package oracle.jdevimpl.webapp.model.css.sacext;

import org.w3c.css.sac.Selector;

/**
 * Selector types beyond the SAC 1.3 set: the CSS 3 indirect adjacent (general sibling, "~")
 * combinator.
 */
public interface Selector2 extends Selector
{
  /** E ~ F */
  public static final short SAC_INDIRECT_ADJACENT_SELECTOR = 20;

  /** The selector on the left of the combinator. */
  public Selector getSelector();
}
