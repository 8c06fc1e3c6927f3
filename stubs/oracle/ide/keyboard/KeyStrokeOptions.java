// Stand-in for the host IDE's key bindings (oracle.ide.keyboard); not the host's code.
package oracle.ide.keyboard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeListener;

/** The key binding options; listeners are told when the bindings change. */
public class KeyStrokeOptions
{
    private final List<ChangeListener> _listeners = new ArrayList<ChangeListener>();

    public synchronized void addChangeListener(ChangeListener l)
    {
        _listeners.add(l);
    }

    public synchronized void removeChangeListener(ChangeListener l)
    {
        _listeners.remove(l);
    }
}
