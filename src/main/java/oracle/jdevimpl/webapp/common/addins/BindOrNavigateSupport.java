package oracle.jdevimpl.webapp.common.addins;

/**
 * Double-click support: binds the node or navigates to what it refers to.
 */
public final class BindOrNavigateSupport
{
  private BindOrNavigateSupport()
  {
  }
}
