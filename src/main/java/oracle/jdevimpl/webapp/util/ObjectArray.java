package oracle.jdevimpl.webapp.util;

import java.util.Vector;

/**
 * A growable array of objects (addElement, elementAt, lastElement, removeElementAt, size, clear).
 */
public class ObjectArray extends Vector<Object>
{
  /**
   * Every method is synchronized, as in Vector. A sequence of calls still needs outside locking to
   * stay consistent.
   */
  public ObjectArray()
  {
    super();
  }

  public ObjectArray(int initialCapacity)
  {
    super(initialCapacity);
  }
}
