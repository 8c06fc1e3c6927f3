package oracle.jdevimpl.webapp.model.css.sacext;

import org.w3c.css.sac.Condition;

/**
 * Condition types beyond the SAC 1.3 set: attribute conditions matching a value's prefix, suffix
 * or substring (the CSS 3 [a^=v], [a$=v] and [a*=v] forms).
 */
public interface Condition2 extends Condition
{
  /** [attr^=value] */
  public static final short SAC_BEGINS_EXACTLY_ATTRIBUTE_CONDITION = 20;
  /** [attr$=value] */
  public static final short SAC_ENDS_EXACTLY_ATTRIBUTE_CONDITION = 21;
  /** [attr*=value] */
  public static final short SAC_CONTAINS_ATTRIBUTE_CONDITION = 22;
}
