// Stand-in for the host IDE's weak cache (oracle.javatools.util.WeakCache); not the host's code.
package oracle.javatools.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from keys to weakly held values: a value that nothing else holds may vanish, and its key
 * then reads as absent. {@link #iterator()} runs over the values still alive.
 */
public class WeakCache<K, V> implements Iterable<V>
{
    private final Map<K, WeakReference<V>> _map = new LinkedHashMap<K, WeakReference<V>>();

    public synchronized V get(K key)
    {
        WeakReference<V> ref = _map.get(key);
        if (ref == null)
            return null;
        V value = ref.get();
        if (value == null)
            _map.remove(key);
        return value;
    }

    public synchronized V put(K key, V value)
    {
        WeakReference<V> old = value == null ? _map.remove(key) : _map.put(key, new WeakReference<V>(value));
        return old != null ? old.get() : null;
    }

    public synchronized V remove(K key)
    {
        WeakReference<V> old = _map.remove(key);
        return old != null ? old.get() : null;
    }

    public synchronized void clear()
    {
        _map.clear();
    }

    /** A snapshot of the keys whose values are still alive. */
    public synchronized List<K> keys()
    {
        purge();
        return new ArrayList<K>(_map.keySet());
    }

    /** A snapshot of the values still alive. */
    public synchronized List<V> values()
    {
        List<V> values = new ArrayList<V>();
        for (WeakReference<V> ref : _map.values())
        {
            V v = ref.get();
            if (v != null)
                values.add(v);
        }
        return values;
    }

    public Iterator<V> iterator()
    {
        return values().iterator();
    }

    public synchronized int size()
    {
        purge();
        return _map.size();
    }

    private void purge()
    {
        for (Iterator<WeakReference<V>> it = _map.values().iterator(); it.hasNext(); )
        {
            if (it.next().get() == null)
                it.remove();
        }
    }
}
