// Stand-in for the host IDE's settings tree events (oracle.javatools.data); not the host's code.
package oracle.javatools.data;

import java.util.EventObject;

/**
 * A change in a {@link HashStructure}: the structure whose listeners are told is the source; the
 * changed key is the path of the value below it ("a/b/c"), or null when many values changed at once.
 */
public class StructureChangeEvent extends EventObject
{
    private final String _key;
    private final Object _oldValue;
    private final Object _newValue;

    public StructureChangeEvent(Object source, String key, Object oldValue, Object newValue)
    {
        super(source);
        _key = key;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    public String getKey()
    {
        return _key;
    }

    public Object getOldValue()
    {
        return _oldValue;
    }

    public Object getNewValue()
    {
        return _newValue;
    }
}
