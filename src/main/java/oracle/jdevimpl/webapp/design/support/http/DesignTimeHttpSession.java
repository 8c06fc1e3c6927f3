/*
 * Keeps session attributes in a map and tells HttpSessionBindingListener values when they are
 * bound to the session or unbound from it. Each session takes its id from a counter shared by the
 * class. The request's setSession calls access, which makes the session no longer new. Once the
 * session is invalidated, the attribute methods, getCreationTime, isNew and invalidate throw
 * IllegalStateException through _checkValid. isValid lets callers test first, as the request's
 * getSession does.
 */
package oracle.jdevimpl.webapp.design.support.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * In-memory session of the design-time servlet container. It lives as long as the request that
 * created it, or as long as a redirect carries it on to the next request.
 */
public class DesignTimeHttpSession
  implements HttpSession
{
  public DesignTimeHttpSession(ServletContext servletContext)
  {
    _servletContext = servletContext;
    _creationTime = System.currentTimeMillis();
    _lastAccessedTime = _creationTime;
    // The counter is static, so the class lock stops two sessions created at the same time from
    // getting the same number; the first session is "dte_session_1".
    synchronized (DesignTimeHttpSession.class)
    {
      _id = "dte_session_" + (++_sCount);
    }
  }

  public long getCreationTime()
  {
    _checkValid();
    return _creationTime;
  }

  public String getId()
  {
    return _id;
  }

  public long getLastAccessedTime()
  {
    return _lastAccessedTime;
  }

  /**
   * Marks the session as accessed by a new request; it is no longer new afterwards.
   */
  void access()
  {
    _lastAccessedTime = System.currentTimeMillis();
    _isNew = false;
  }

  public ServletContext getServletContext()
  {
    return _servletContext;
  }

  public void setMaxInactiveInterval(int interval)
  {
    _maxInactiveInterval = interval;
  }

  public int getMaxInactiveInterval()
  {
    return _maxInactiveInterval;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public HttpSessionContext getSessionContext()
  {
    return null;
  }

  public Object getAttribute(String name)
  {
    _checkValid();
    return _attributes.get(name);
  }

  /**
   * @deprecated
   */
  @Deprecated
  public Object getValue(String name)
  {
    return getAttribute(name);
  }

  public Enumeration getAttributeNames()
  {
    _checkValid();
    return Collections.enumeration(_attributes.keySet());
  }

  /**
   * @deprecated
   */
  @Deprecated
  public String[] getValueNames()
  {
    _checkValid();
    // A snapshot array that later attribute changes do not affect.
    return _attributes.keySet().toArray(new String[_attributes.size()]);
  }

  public void setAttribute(String name, Object value)
  {
    _checkValid();
    if (name == null)
    {
      throw new IllegalArgumentException("Attribute name cannot be null");
    }
    // A null value is the same as removing the attribute.
    if (value == null)
    {
      removeAttribute(name);
      return;
    }

    Object oldValue = _attributes.put(name, value);
    // Setting the very same object again fires no events. Replacing a value unbinds the old one
    // before the new one is bound.
    if (oldValue != value)
    {
      if (oldValue instanceof HttpSessionBindingListener)
      {
        ((HttpSessionBindingListener)oldValue).valueUnbound(
          new HttpSessionBindingEvent(this, name, oldValue));
      }
      if (value instanceof HttpSessionBindingListener)
      {
        ((HttpSessionBindingListener)value).valueBound(
          new HttpSessionBindingEvent(this, name, value));
      }
    }
  }

  /**
   * @deprecated
   */
  @Deprecated
  public void putValue(String name, Object value)
  {
    setAttribute(name, value);
  }

  public void removeAttribute(String name)
  {
    _checkValid();
    // Removing a name that is not present yields null, so no event fires.
    Object oldValue = _attributes.remove(name);
    if (oldValue instanceof HttpSessionBindingListener)
    {
      ((HttpSessionBindingListener)oldValue).valueUnbound(
        new HttpSessionBindingEvent(this, name, oldValue));
    }
  }

  /**
   * @deprecated
   */
  @Deprecated
  public void removeValue(String name)
  {
    removeAttribute(name);
  }

  public void invalidate()
  {
    _checkValid();
    // Unbind every attribute, then refuse further use.
    String[] names = _attributes.keySet().toArray(new String[_attributes.size()]);
    // The names are copied into an array first, because removeAttribute changes the map and
    // iterating keySet directly while it changes would throw ConcurrentModificationException.
    for (String name : names)
    {
      removeAttribute(name);
    }
    // The flag is cleared only after unbinding, because removeAttribute itself calls _checkValid.
    _valid = false;
  }

  public boolean isValid()
  {
    return _valid;
  }

  public boolean isNew()
  {
    _checkValid();
    // True from creation until the first access call.
    return _isNew;
  }

  private void _checkValid()
  {
    if (!_valid)
    {
      throw new IllegalStateException("Session " + _id + " has been invalidated");
    }
  }

  /**
   * Read and incremented only under the class lock in the constructor.
   */
  private static int _sCount;

  private final ServletContext _servletContext;
  private final String _id;
  private final long _creationTime;
  private long _lastAccessedTime;
  /**
   * -1 is the servlet convention for a session that never times out.
   */
  private int _maxInactiveInterval = -1;
  private boolean _isNew = true;
  private boolean _valid = true;
  private final Map<String, Object> _attributes = new HashMap<String, Object>();
}
