package oracle.jdevimpl.webapp.model.css.sacext;

import org.w3c.css.sac.PositionalCondition;

/**
 * A CSS 3 structural pseudo-class (:root, :empty, :nth-child(an+b) and its relatives) as a
 * positional condition: position b, repeat a, counted from the start or from the end.
 */
public interface StructuralCondition extends PositionalCondition
{
  /** The "a" of an+b; 0 when the condition does not repeat. */
  public int getRepeat();

  /** True when positions count from the first sibling, false from the last one. */
  public boolean fromStart();
}
