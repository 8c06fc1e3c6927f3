package oracle.jdevimpl.webapp.design.renderer.el.valueadapters;

/**
 * StandbyValueProvider implementation that provides a static boolean value as
 * the standby value. It also has built in convenience support for TRUE and
 * FALSE boolean standby values.
 */
public final class BooleanStandbyValueProvider
  extends SimpleStandbyValueProvider
{
  /**
   * Boolean True standby value.
   */
  public static final BooleanStandbyValueProvider TRUE =
    new BooleanStandbyValueProvider(Boolean.TRUE);

  /**
   * Boolean False standby value.
   */
  public static final BooleanStandbyValueProvider FALSE =
    new BooleanStandbyValueProvider(Boolean.FALSE);


  /**
   * Constructor.
   * @param standbyValue the static boolean standby value
   */
  private BooleanStandbyValueProvider(Boolean standbyValue)
  {
    // The constructor is private, so TRUE and FALSE are the only instances and callers may compare
    // them by identity.
    super(standbyValue);
  }
}
