package oracle.jdevimpl.webapp.design.renderer.el.valueadapters;

import java.io.Serializable;

import javax.el.ELContext;

/**
 * Provider for a standby value when the expression is not able to
 * be meaningfully evaluated. Used by the StandbyValueAdapter class.
 */
public interface StandbyValueProvider
  extends Serializable
{
  /**
   * Return the standby value for an expression if needed.
   * @param context ELContext
   * @return standby value
   */
  public Object getStandbyValue(ELContext context);
}
