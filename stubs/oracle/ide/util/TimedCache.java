// Stand-in for the host IDE's utilities (oracle.ide.util); not the host's code.
package oracle.ide.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache whose entries can be set to expire a number of minutes later (never, for 0 or less).
 */
public class TimedCache<K, V>
{
    private final Map<K, V> _values = new HashMap<K, V>();
    private final Map<K, Long> _expiry = new HashMap<K, Long>();

    public synchronized V get(K key)
    {
        Long expiry = _expiry.get(key);
        if (expiry != null && expiry.longValue() <= System.currentTimeMillis())
        {
            remove(key);
            return null;
        }
        return _values.get(key);
    }

    /** Puts the value, to expire after that many minutes (0: never). */
    public synchronized void put(K key, V value, int minutes)
    {
        _values.put(key, value);
        setExpiration(key, minutes);
    }

    /** Makes the entry expire that many minutes from now (0: never). */
    public synchronized void setExpiration(K key, int minutes)
    {
        if (minutes > 0)
        {
            _expiry.put(key, Long.valueOf(System.currentTimeMillis() + minutes * 60000L));
        }
        else
        {
            _expiry.remove(key);
        }
    }

    public synchronized V remove(K key)
    {
        _expiry.remove(key);
        return _values.remove(key);
    }
}
