package oracle.jdevimpl.webapp.common.addins;

/**
 * Parts common to the web editors' add-ins: the listener of the "Web Editing" layout that each
 * add-in registers for its node types with the editor manager.
 */
public final class CommonAddin
{
  private CommonAddin()
  {
  }

  /**
   * The listener of the "Web Editing" layout: the layout the web editors open a page in.
   */
  public static final class WebEditingLayoutListener
  {
    /**
     * The constructor is private, so the shared instance returned by getWebEditingLayoutListener
     * is the only one.
     */
    private WebEditingLayoutListener()
    {
    }

    /**
     * @return the name of the layout
     */
    public String getLayoutName()
    {
      return LAYOUT_NAME;
    }

    /**
     * This also gives the layout name, so the listener prints as its layout.
     */
    public String toString()
    {
      return LAYOUT_NAME;
    }
  }

  /** The name of the web editors' layout. */
  public static final String LAYOUT_NAME = "Web Editing";

  /**
   * @return the shared listener of the "Web Editing" layout
   */
  public static WebEditingLayoutListener getWebEditingLayoutListener()
  {
    return _sListener;
  }

  private static final WebEditingLayoutListener _sListener = new WebEditingLayoutListener();
}
