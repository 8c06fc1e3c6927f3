// Stand-in for the host IDE's shuttle listeners (oracle.bali.ewt.shuttle); not the host's code.
package oracle.bali.ewt.shuttle;

import java.util.EventListener;

/**
 * Told when a {@link Shuttle} moves items to its "to" side, removes them back, or reorders them.
 */
public interface ShuttleListener extends EventListener
{
    void shuttleItemsMoved(ShuttleEvent event);

    void shuttleItemsRemoved(ShuttleEvent event);

    void shuttleItemsReordered(ShuttleEvent event);
}
