package oracle.jdevimpl.webapp.design.util;

/**
 * Runs code with a given class loader as the thread's context class loader, restoring the
 * previous context loader afterwards.
 */
public final class ClassLoaderUtils
{
  private ClassLoaderUtils()
  {
  }

  /**
   * A unit of work that returns a result.
   */
  public static interface ResultingRunnable
  {
    public Object run();
  }

  /**
   * Returns what the runnable returns. The previous context loader is put back in the finally
   * block, so the thread is restored even when the runnable throws.
   */
  public static Object invokeInContext(ClassLoader classLoader, ResultingRunnable runnable)
  {
    Thread currentThread = Thread.currentThread();
    ClassLoader saveClassLoader = currentThread.getContextClassLoader();
    currentThread.setContextClassLoader(classLoader);
    try
    {
      return runnable.run();
    }
    finally
    {
      currentThread.setContextClassLoader(saveClassLoader);
    }
  }

  /**
   * The same as above for work without a result.
   */
  public static void invokeInContext(ClassLoader classLoader, Runnable runnable)
  {
    Thread currentThread = Thread.currentThread();
    ClassLoader saveClassLoader = currentThread.getContextClassLoader();
    currentThread.setContextClassLoader(classLoader);
    try
    {
      runnable.run();
    }
    finally
    {
      currentThread.setContextClassLoader(saveClassLoader);
    }
  }
}
