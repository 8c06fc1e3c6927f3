// Stand-in for the host IDE's settings panels (oracle.ide.panels); not the host's code.
package oracle.ide.panels;

import java.util.HashMap;
import java.util.Map;

import oracle.javatools.data.PropertyStorage;

/** What the pages of a settings dialog share: the settings edited and named data. */
public class TraversableContext
{
    private final PropertyStorage _storage;
    private final Map<String, Object> _data = new HashMap<String, Object>();

    public TraversableContext(PropertyStorage storage)
    {
        _storage = storage;
    }

    /** The settings the dialog edits (the preferences, or a project). */
    public PropertyStorage getPropertyStorage()
    {
        return _storage;
    }

    public Object find(String key)
    {
        return _data.get(key);
    }

    public void put(String key, Object value)
    {
        _data.put(key, value);
    }
}
