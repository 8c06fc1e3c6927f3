// Stand-in for the host IDE's key bindings (oracle.ide.keyboard); not the host's code.
package oracle.ide.keyboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

/** Key bindings: each key stroke runs a command (its id). */
public class KeyStrokeMap
{
    private final Map<KeyStroke, Object> _map = new LinkedHashMap<KeyStroke, Object>();

    public synchronized void put(KeyStroke keyStroke, Object command)
    {
        _map.put(keyStroke, command);
    }

    public synchronized Object get(KeyStroke keyStroke)
    {
        return _map.get(keyStroke);
    }

    /** The key strokes bound to the command, in the order they were bound. */
    public synchronized List<KeyStroke> getKeyStrokes(Object command)
    {
        List<KeyStroke> strokes = new ArrayList<KeyStroke>();
        for (Map.Entry<KeyStroke, Object> e : _map.entrySet())
        {
            if (e.getValue().equals(command))
            {
                strokes.add(e.getKey());
            }
        }
        return strokes;
    }
}
