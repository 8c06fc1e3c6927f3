package oracle.jdevimpl.webapp.common.addins;

/**
 * Parts common to the web editors' add-ins, such as the "Web Editing" layout listener.
 */
public final class CommonAddin
{
  private CommonAddin()
  {
  }
}
