// Stand-in for the host IDE's platform internals (oracle.ideimpl); not the host's code.
package oracle.ideimpl;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IDE's memory monitor, which tells its listeners after it reclaimed memory. This stand-in
 * runs no monitor, so the listeners are kept but never told.
 */
public final class MemoryMonitor
{
    private static final List<ActionListener> _listeners = new CopyOnWriteArrayList<ActionListener>();

    private MemoryMonitor()
    {
    }

    public static void addActionListener(ActionListener l)
    {
        _listeners.add(l);
    }
}
