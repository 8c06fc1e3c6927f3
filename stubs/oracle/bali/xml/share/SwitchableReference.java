// Stand-in for the host IDE's shared XML utilities (oracle.bali.xml.share); not the host's code.
package oracle.bali.xml.share;

import java.lang.ref.WeakReference;

/**
 * A reference that can be switched between holding its referent strongly and weakly.
 */
public class SwitchableReference<T>
{
  private T _strong;
  private WeakReference<T> _weak;

  public SwitchableReference(T referent)
  {
    _strong = referent;
    _weak = new WeakReference<T>(referent);
  }

  public T get()
  {
    return (_strong != null) ? _strong : _weak.get();
  }

  /**
   * Holds the referent weakly (true) or strongly (false).
   */
  public void setWeak(boolean weak)
  {
    if (weak)
      _strong = null;
    else if (_strong == null)
      _strong = _weak.get();
  }

  public void clear()
  {
    _strong = null;
    _weak.clear();
  }
}
