package oracle.jdevimpl.webapp.design.renderer.rb;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Resource bundle that delegates to the ResourceBundleInterface set through
 * setInterface before it was created. Creating an instance clears that
 * interface again.
 */
public class DesignTimeResourceBundle extends ResourceBundle
{
  public static void setInterface (ResourceBundleInterface rbi)
  {
    // The next instance created, of either this class or the subclass path that calls this
    // constructor, takes rbi. Each call to setInterface therefore has to come right before the
    // bundle is created.
    _resourceBundleInterface = rbi;
  }

  public DesignTimeResourceBundle ()
  {
    // The field initializer below has already copied the static value by the time this body runs.
    // Clearing it here means only one instance is bound to each call to setInterface.
    _resourceBundleInterface = null;
  }

  protected Object handleGetObject(String key)
  {
    return resourceBundleInterface.getObject (key);
  }

  public Enumeration<String> getKeys()
  {
    return resourceBundleInterface.getKeys();
  }


  /**
   * This captures the static interface while the instance is being built. If setInterface was not
   * called first, the field is null and every lookup throws a NullPointerException.
   */
  private final ResourceBundleInterface resourceBundleInterface = _resourceBundleInterface;
  private static ResourceBundleInterface _resourceBundleInterface;

}
