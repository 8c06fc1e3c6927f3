// Stand-in for the host IDE's settings tree (oracle.javatools.data.HashStructure); not the host's code.
package oracle.javatools.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A tree of named settings: each key holds a plain value (string, boolean, number or any other
 * object), a nested HashStructure or a {@link ListStructure}. Keys may be paths ("a/b/c"), which
 * walk through the nested structures. The typed getters take the value to answer when the key is
 * absent or holds something of another type. Listeners are told of every change made here or below.
 */
public final class HashStructure
{
    private final LinkedHashMap<String, Object> _map = new LinkedHashMap<String, Object>();
    private final List<StructureChangeListener> _listeners =
        new CopyOnWriteArrayList<StructureChangeListener>();
    /** The HashStructure or ListStructure this one is stored in, or null. */
    private Object _parent;
    /** The key under which the parent holds this one (null inside a list). */
    private String _keyInParent;

    private HashStructure()
    {
    }

    public static HashStructure newInstance()
    {
        return new HashStructure();
    }

    // ---- paths ----

    /** The structure holding the last segment of the path, or null if a step is missing. */
    private HashStructure holder(String path, boolean create)
    {
        HashStructure hs = this;
        int start = 0;
        int slash;
        while ((slash = path.indexOf('/', start)) >= 0)
        {
            String step = path.substring(start, slash);
            start = slash + 1;
            if (step.length() == 0)
                continue;
            Object next;
            synchronized (hs)
            {
                next = hs._map.get(step);
            }
            if (!(next instanceof HashStructure))
            {
                if (!create)
                    return null;
                HashStructure child = new HashStructure();
                hs.putImpl(step, child);
                next = child;
            }
            hs = (HashStructure)next;
        }
        return hs;
    }

    private static String leaf(String path)
    {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // ---- untyped access ----

    public Object get(String key)
    {
        HashStructure hs = holder(key, false);
        if (hs == null)
            return null;
        synchronized (hs)
        {
            return hs._map.get(leaf(key));
        }
    }

    public Object get(String key, Object defaultValue)
    {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    public boolean containsKey(String key)
    {
        HashStructure hs = holder(key, false);
        if (hs == null)
            return false;
        synchronized (hs)
        {
            return hs._map.containsKey(leaf(key));
        }
    }

    /**
     * Stores the value under the key; a null value removes the key. A HashStructure or
     * ListStructure that already belongs elsewhere is copied first.
     */
    public void put(String key, Object value)
    {
        if (value == null)
        {
            remove(key);
            return;
        }
        holder(key, true).putImpl(leaf(key), value);
    }

    private void putImpl(String key, Object value)
    {
        value = adopt(value, this, key);
        Object old;
        synchronized (this)
        {
            old = _map.put(key, value);
        }
        release(old);
        if (old != value && (old == null || !old.equals(value)))
            fireChanged(key, old, value);
    }

    public Object remove(String key)
    {
        HashStructure hs = holder(key, false);
        if (hs == null)
            return null;
        String leaf = leaf(key);
        Object old;
        synchronized (hs)
        {
            if (!hs._map.containsKey(leaf))
                return null;
            old = hs._map.remove(leaf);
        }
        release(old);
        hs.fireChanged(leaf, old, null);
        return old;
    }

    public synchronized Set<String> keySet()
    {
        return new LinkedHashSet<String>(_map.keySet());
    }

    public synchronized int size()
    {
        return _map.size();
    }

    public synchronized boolean isEmpty()
    {
        return _map.isEmpty();
    }

    public void clear()
    {
        List<Object> old;
        synchronized (this)
        {
            if (_map.isEmpty())
                return;
            old = new ArrayList<Object>(_map.values());
            _map.clear();
        }
        for (Object o : old)
            release(o);
        fireChanged(null, null, null);
    }

    // ---- strings ----

    public String getString(String key)
    {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue)
    {
        Object value = get(key);
        if (value == null || value instanceof HashStructure || value instanceof ListStructure)
            return defaultValue;
        return value.toString();
    }

    public void putString(String key, String value)
    {
        put(key, value);
    }

    // ---- booleans ----

    public boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        Object value = get(key);
        if (value instanceof Boolean)
            return ((Boolean)value).booleanValue();
        if (value instanceof String)
        {
            String s = ((String)value).trim();
            if ("true".equalsIgnoreCase(s))
                return true;
            if ("false".equalsIgnoreCase(s))
                return false;
        }
        return defaultValue;
    }

    public void putBoolean(String key, boolean value)
    {
        put(key, Boolean.valueOf(value));
    }

    // ---- numbers ----

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue)
    {
        Number n = number(get(key));
        return n != null ? n.intValue() : defaultValue;
    }

    public void putInt(String key, int value)
    {
        put(key, Integer.valueOf(value));
    }

    public long getLong(String key, long defaultValue)
    {
        Number n = number(get(key));
        return n != null ? n.longValue() : defaultValue;
    }

    public void putLong(String key, long value)
    {
        put(key, Long.valueOf(value));
    }

    public double getDouble(String key, double defaultValue)
    {
        Number n = number(get(key));
        return n != null ? n.doubleValue() : defaultValue;
    }

    public void putDouble(String key, double value)
    {
        put(key, Double.valueOf(value));
    }

    private static Number number(Object value)
    {
        if (value instanceof Number)
            return (Number)value;
        if (value instanceof String)
        {
            String s = ((String)value).trim();
            try
            {
                return Long.valueOf(s);
            }
            catch (NumberFormatException e)
            {
                try
                {
                    return Double.valueOf(s);
                }
                catch (NumberFormatException e2)
                {
                    return null;
                }
            }
        }
        return null;
    }

    // ---- nested structures ----

    public HashStructure getHashStructure(String key)
    {
        Object value = get(key);
        return value instanceof HashStructure ? (HashStructure)value : null;
    }

    public HashStructure getOrCreateHashStructure(String key)
    {
        HashStructure hs = holder(key, true);
        String leaf = leaf(key);
        synchronized (hs)
        {
            Object value = hs._map.get(leaf);
            if (value instanceof HashStructure)
                return (HashStructure)value;
        }
        HashStructure created = new HashStructure();
        hs.putImpl(leaf, created);
        return created;
    }

    public void putHashStructure(String key, HashStructure value)
    {
        put(key, value);
    }

    public ListStructure getListStructure(String key)
    {
        Object value = get(key);
        return value instanceof ListStructure ? (ListStructure)value : null;
    }

    public ListStructure getOrCreateListStructure(String key)
    {
        HashStructure hs = holder(key, true);
        String leaf = leaf(key);
        synchronized (hs)
        {
            Object value = hs._map.get(leaf);
            if (value instanceof ListStructure)
                return (ListStructure)value;
        }
        ListStructure created = ListStructure.newInstance();
        hs.putImpl(leaf, created);
        return created;
    }

    public void putListStructure(String key, ListStructure value)
    {
        put(key, value);
    }

    /** The list stored under the key, or null when the key holds no list. */
    public List getAsList(String key)
    {
        return getListStructure(key);
    }

    // ---- copying ----

    /** A deep copy of this structure, with no parent and no listeners. */
    public HashStructure copy()
    {
        HashStructure copy = new HashStructure();
        synchronized (this)
        {
            for (Map.Entry<String, Object> e : _map.entrySet())
            {
                Object value = copyValue(e.getValue());
                value = adopt(value, copy, e.getKey());
                copy._map.put(e.getKey(), value);
            }
        }
        return copy;
    }

    /**
     * Replaces the content of the target by a deep copy of this content; the target's listeners
     * are told once if anything differed.
     */
    public void copyTo(HashStructure target)
    {
        if (target == null || target == this)
            return;
        HashStructure copy = copy();
        List<Object> old;
        synchronized (target)
        {
            if (target._map.equals(copy._map))
                return;
            old = new ArrayList<Object>(target._map.values());
            target._map.clear();
            for (Map.Entry<String, Object> e : copy._map.entrySet())
            {
                Object value = e.getValue();
                setParent(value, target, e.getKey());
                target._map.put(e.getKey(), value);
            }
        }
        for (Object o : old)
            release(o);
        target.fireChanged(null, null, null);
    }

    static Object copyValue(Object value)
    {
        if (value instanceof HashStructure)
            return ((HashStructure)value).copy();
        if (value instanceof ListStructure)
            return ((ListStructure)value).copy();
        return value;
    }

    // ---- ownership ----

    /** Makes the value a child of the owner, copying it if it has another owner already. */
    static Object adopt(Object value, Object owner, String key)
    {
        if (value instanceof HashStructure)
        {
            HashStructure hs = (HashStructure)value;
            if (hs._parent != null && hs._parent != owner)
                hs = hs.copy();
            hs._parent = owner;
            hs._keyInParent = key;
            return hs;
        }
        if (value instanceof ListStructure)
        {
            ListStructure ls = (ListStructure)value;
            if (ls.getParent() != null && ls.getParent() != owner)
                ls = ls.copy();
            ls.setParent(owner, key);
            return ls;
        }
        return value;
    }

    private static void setParent(Object value, Object owner, String key)
    {
        if (value instanceof HashStructure)
        {
            ((HashStructure)value)._parent = owner;
            ((HashStructure)value)._keyInParent = key;
        }
        else if (value instanceof ListStructure)
        {
            ((ListStructure)value).setParent(owner, key);
        }
    }

    static void release(Object value)
    {
        if (value instanceof HashStructure)
        {
            ((HashStructure)value)._parent = null;
            ((HashStructure)value)._keyInParent = null;
        }
        else if (value instanceof ListStructure)
        {
            ((ListStructure)value).setParent(null, null);
        }
    }

    Object getParent()
    {
        return _parent;
    }

    // ---- listeners ----

    public void addStructureChangeListener(StructureChangeListener listener)
    {
        if (listener != null && !_listeners.contains(listener))
            _listeners.add(listener);
    }

    public void removeStructureChangeListener(StructureChangeListener listener)
    {
        _listeners.remove(listener);
    }

    /** Tells the listeners here and in every enclosing structure, with the path seen from each. */
    void fireChanged(String key, Object oldValue, Object newValue)
    {
        Object node = this;
        String path = key;
        while (node != null)
        {
            if (node instanceof HashStructure)
            {
                HashStructure hs = (HashStructure)node;
                if (!hs._listeners.isEmpty())
                {
                    StructureChangeEvent event = new StructureChangeEvent(hs, path, oldValue, newValue);
                    for (StructureChangeListener l : hs._listeners)
                        l.structureValuesChanged(event);
                }
                if (hs._keyInParent != null && path != null)
                    path = hs._keyInParent + "/" + path;
                else if (hs._keyInParent != null)
                    path = hs._keyInParent;
                else
                    path = null;
                node = hs._parent;
            }
            else
            {
                ListStructure ls = (ListStructure)node;
                path = ls.getKeyInParent();
                node = ls.getParent();
            }
        }
    }

    // ---- identity ----

    @Override
    public synchronized boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof HashStructure))
            return false;
        HashStructure other = (HashStructure)o;
        Map<String, Object> theirs;
        synchronized (other)
        {
            theirs = new LinkedHashMap<String, Object>(other._map);
        }
        return _map.equals(theirs);
    }

    @Override
    public synchronized int hashCode()
    {
        return _map.hashCode();
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        for (Iterator<Map.Entry<String, Object>> it = _map.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, Object> e = it.next();
            sb.append(e.getKey()).append('=').append(e.getValue());
            if (it.hasNext())
                sb.append(", ");
        }
        return sb.append('}').toString();
    }
}
