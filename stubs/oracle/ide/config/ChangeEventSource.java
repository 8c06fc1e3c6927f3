// Stand-in for the host IDE's settings (oracle.ide.config); not the host's code.
package oracle.ide.config;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;

/**
 * Settings that tell listeners when they change. The listeners belong to the settings structure,
 * so every adapter over the same structure reaches the same listeners.
 */
public class ChangeEventSource extends HashStructureAdapter
{
    private static final Map<HashStructure, List<ChangeListener>> _listeners =
        new IdentityHashMap<HashStructure, List<ChangeListener>>();

    protected ChangeEventSource(HashStructure hash)
    {
        super(hash);
    }

    public void addChangeListener(ChangeListener l)
    {
        synchronized (_listeners)
        {
            List<ChangeListener> list = _listeners.get(_hash);
            if (list == null)
            {
                list = new ArrayList<ChangeListener>();
                _listeners.put(_hash, list);
            }
            if (!list.contains(l))
            {
                list.add(l);
            }
        }
    }

    public void removeChangeListener(ChangeListener l)
    {
        synchronized (_listeners)
        {
            List<ChangeListener> list = _listeners.get(_hash);
            if (list != null)
            {
                list.remove(l);
                if (list.isEmpty())
                {
                    _listeners.remove(_hash);
                }
            }
        }
    }

    /** Tells the listeners of these settings that they changed. */
    public void fireChangeEvent()
    {
        List<ChangeListener> copy;
        synchronized (_listeners)
        {
            List<ChangeListener> list = _listeners.get(_hash);
            if (list == null)
            {
                return;
            }
            copy = new ArrayList<ChangeListener>(list);
        }
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : copy)
        {
            l.stateChanged(event);
        }
    }
}
