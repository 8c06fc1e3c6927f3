package oracle.jdevimpl.webapp.design.renderer.el.valueadapters;

import javax.el.ELContext;

/**
 * StandbyValueProvider implementation that provides a static object value as
 * the standby value.
 */
public class SimpleStandbyValueProvider
  implements StandbyValueProvider
{
  /**
   * Constructor.
   * @param standbyValue a static standby value
   */
  public SimpleStandbyValueProvider(Object standbyValue)
  {
    // The value is stored as given and returned unchanged on every call, whatever the context;
    // null is allowed and then always yields null.
    this.standbyValue = standbyValue;
  }

  /**
   * Return a static standby value.
   * @param context ELContext
   * @return a static standby value
   */
  @Override
  public Object getStandbyValue(
    ELContext context)
  {
    return standbyValue;
  }

  private final Object standbyValue;
}
