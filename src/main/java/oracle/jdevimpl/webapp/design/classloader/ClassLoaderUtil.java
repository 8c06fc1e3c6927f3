package oracle.jdevimpl.webapp.design.classloader;

import java.beans.Introspector;
import java.util.ResourceBundle;

/**
 * Helps the garbage collector drop a class loader that is no longer used: caches of the JDK that
 * hold on to classes of the loader are cleared. The loader itself stays usable.
 */
public final class ClassLoaderUtil
{
  private ClassLoaderUtil()
  {
  }

  public static void helpCleanUpClassLoader(ClassLoader classLoader)
  {
    if (classLoader == null)
    {
      return;
    }

    // resource bundles cached for the loader
    try
    {
      // Throwable is caught, so the cleanup never fails its caller.
      ResourceBundle.clearCache(classLoader);
    }
    catch (Throwable t)
    {
      // nothing to clear
    }

    // bean infos of classes of the loader
    try
    {
      // This flushes the bean info of every class, not only this loader's; later introspection
      // computes it again.
      Introspector.flushCaches();
    }
    catch (Throwable t)
    {
      // nothing to flush
    }
  }
}
