package oracle.jdevimpl.webapp.design.support.wrappers;

import java.util.WeakHashMap;

/**
 * Manager of the web application utils class.
 */
public class WrapperUtilsManager {
  private WrapperUtilsManager() {
  }

  /**
   * Returns the wrapper utils of the current thread context class loader.
   *
   * @return the wrapper utils for the current thread context class loader.
   */
  public static WrapperUtils getWrapperUtils() {
    // Each web application is resolved by the current thread's context class loader, so callers
    // must run with the webapp loader set as the context loader.
    return getWrapperUtils(Thread.currentThread().getContextClassLoader());
  }

  /**
   * Returns the wrapper utils for the specified web application class loader.
   *
   * @param webappClassLoader the web application class loader.
   * @return the wrapper utils for the specified web application class loader.
   */
  public static WrapperUtils getWrapperUtils(
    ClassLoader webappClassLoader) {
    // Returns null when no utils are registered for the loader, including a null loader that was
    // never registered.
    return wrapperUtils.get(webappClassLoader);
  }

  /**
   * Sets the wrapper utils instance for the specified web application
   * class loader.  May be set to null.
   *
   * @param webappClassLoader the web application class loader.
   * @param wrapperUtils the wrapper utils instance for the web application.
   */
  public static void setWrapperUtils(
    ClassLoader webappClassLoader,
    WrapperUtils wrapperUtils) {
    // Passing null unregisters the loader, which is the only way to remove an entry explicitly.
    if (wrapperUtils == null) {
      WrapperUtilsManager.wrapperUtils.remove(webappClassLoader);
    } else {
      // check for wrapperutils for same webapp content loader class loader
      assert getWrapperUtils(webappClassLoader) == null;
      // Keys are held weakly, so an entry also disappears once its class loader is no longer
      // reachable elsewhere.
      WrapperUtilsManager.wrapperUtils.put(webappClassLoader, wrapperUtils);
    }
  }

  /** Weak hash map of the wrapper utils. */
  private static WeakHashMap<ClassLoader, WrapperUtils> wrapperUtils =
    new WeakHashMap<ClassLoader, WrapperUtils>();
}
