package oracle.jdevimpl.webapp.design.renderer.rb;

import java.util.Enumeration;

/**
 * This interface is used when connecting to the Project
 * level ResourceBundle.
 *
 */
public interface ResourceBundleInterface
{
  /**
   * Project level ResourceBundle.
   */
  public Object getObject(String key);

  /**
   * Return ResourceBundles keys.
   */
  public Enumeration<String> getKeys();
}
