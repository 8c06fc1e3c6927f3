package oracle.jdevimpl.webapp.design.support.wrappers;

import java.util.HashMap;

/**
 * Wrapper for "simple" ManagedBean (managed bean based on Map class).
 */
public class SimpleManagedBeanWrapper extends HashMap<String, Object> {
  /**
   * Behaves exactly as an empty HashMap; the explicit constructor only makes the no-argument form
   * visible.
   */
  public SimpleManagedBeanWrapper() {
    super();
  }
}
