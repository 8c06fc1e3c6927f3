/*
 * Holds a node's key/value properties in a HashMap that is only created on the first setProperty,
 * so nodes without properties carry no table; reads on an empty instance return null or an empty
 * key list.
 */
package oracle.jdevimpl.webapp.model.content.dom;

import java.util.Collections;
import java.util.HashMap;

public class Properties
{
  public final static Object IGNORED_WS_BEFORE =
    "ignored.whitespace.before";
  public final static Object IGNORED_WS_AFTER =
    "ignored.whitespace.after";
  public final static Object IGNORED_WS_LENGTHS =
    "ignored.whitespace.lengths";
  public final static Object COMPONENT_DATA =
    "dte.component.data";
  
  
  private HashMap _mPropTable;

  public Properties()
  {
    this(null);
  }

  public Properties(Properties other)
  {
    if ((other != null) && (other._mPropTable != null))
    {
      // HashMap.clone is shallow, so the copy gets its own table but shares the key and value
      // objects with the other instance.
      _mPropTable = (HashMap)other._mPropTable.clone();
    }
    // otherwise nothing (table will be formed later if the need arises)
  }

  public void setProperty(Object key, Object value)
  {
    if (_mPropTable == null)
    {
      _mPropTable = new HashMap(1, 1.0f);
    }
    _mPropTable.put(key, value);
  }

  public Object getProperty(Object key)
  {
    if (_mPropTable == null)
    {
      return null;
    }
    return _mPropTable.get(key);
  }

  public Iterable getPropertyKeys()
  {
    if (_mPropTable == null)
    {
       return Collections.emptyList();
    }
    // The live key set, so later setProperty calls show up in it.
    return _mPropTable.keySet();
  }
}
