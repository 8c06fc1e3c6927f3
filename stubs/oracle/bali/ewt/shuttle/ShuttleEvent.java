// Stand-in for the host IDE's shuttle events (oracle.bali.ewt.shuttle); not the host's code.
package oracle.bali.ewt.shuttle;

import java.awt.datatransfer.Transferable;
import java.util.EventObject;

/**
 * The items a {@link Shuttle} moved; each offers its value as a string.
 */
public class ShuttleEvent extends EventObject
{
    private final Transferable[] _items;

    public ShuttleEvent(Shuttle source, Transferable[] items)
    {
        super(source);
        _items = items;
    }

    public Transferable[] getItems()
    {
        return _items.clone();
    }
}
