// Stand-in for the host IDE's utilities (oracle.ide.util); not the host's code.
package oracle.ide.util;

import java.util.HashMap;
import java.util.Map;

/** A map with int keys. */
public class IntHashMap
{
    private final Map<Integer, Object> _map = new HashMap<Integer, Object>();

    public Object get(int key)
    {
        return _map.get(Integer.valueOf(key));
    }

    public Object put(int key, Object value)
    {
        return _map.put(Integer.valueOf(key), value);
    }
}
