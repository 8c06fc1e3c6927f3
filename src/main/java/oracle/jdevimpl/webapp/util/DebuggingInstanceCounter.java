package oracle.jdevimpl.webapp.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Counts live instances per class, for leak checks while debugging. Instances are held weakly;
 * an ignored instance is never counted.
 */
public final class DebuggingInstanceCounter
{
  private static final Map<Object, Boolean> s_Instances =
    Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

  private DebuggingInstanceCounter()
  {
  }

  /**
   * Records a new instance for the counts, unless it is ignored.
   */
  public static void countInstance(Object instance)
  {
    if (instance != null)
      s_Instances.putIfAbsent(instance, Boolean.TRUE);
  }

  /**
   * Keeps the instance out of every count.
   */
  public static void ignoreInstance(Object instance)
  {
    if (instance != null)
      s_Instances.put(instance, Boolean.FALSE);
  }

  /**
   * The number of recorded live instances of the class or its subclasses.
   */
  public static int getInstanceCount(Class<?> cls)
  {
    int count = 0;
    synchronized (s_Instances)
    {
      for (Map.Entry<Object, Boolean> entry : s_Instances.entrySet())
      {
        if (entry.getValue().booleanValue() && cls.isInstance(entry.getKey()))
          count++;
      }
    }
    return count;
  }
}
