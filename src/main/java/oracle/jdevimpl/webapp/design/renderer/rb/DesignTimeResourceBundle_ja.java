package oracle.jdevimpl.webapp.design.renderer.rb;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Japanese resource bundle that delegates to the ResourceBundleInterface set
 * through setInterface before it was created. Creating an instance clears that
 * interface again.
 */
public class DesignTimeResourceBundle_ja extends ResourceBundle
{
  public static void setInterface (ResourceBundleInterface rbi)
  {
    // Same rule as the base bundle. The next DesignTimeResourceBundle_ja to be created takes rbi,
    // and creating it clears the static value.
    _resourceBundleInterface = rbi;
  }

  public DesignTimeResourceBundle_ja()
  {
    // The initializer below has already captured the value. Setting the static to null afterwards
    // keeps a later instance from reusing it.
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
   * This is copied before the constructor body runs. Without a preceding setInterface the field is
   * null, and lookups throw a NullPointerException.
   */
  private final ResourceBundleInterface resourceBundleInterface = _resourceBundleInterface;
  private static ResourceBundleInterface  _resourceBundleInterface;

}
