// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

import java.util.HashMap;
import java.util.Map;

/**
 * The design-time cache: keeps what is put in it, by key, for the session.
 */
public class DTCache
{
    private final Map<String, Object> _data = new HashMap<String, Object>();

    public synchronized Object getData(String key)
    {
        return _data.get(key);
    }

    public synchronized void putData(String key, Object value)
    {
        _data.put(key, value);
    }

    public synchronized String getString(String key)
    {
        Object value = _data.get(key);
        return value instanceof String ? (String)value : null;
    }

    public synchronized void putString(String key, String value)
    {
        _data.put(key, value);
    }
}
