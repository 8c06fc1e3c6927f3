// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import java.util.EventListener;

/** Told when a node is opened, closed, saved or renamed; every method does nothing by default. */
public class NodeListener implements EventListener
{
    public void nodeOpened(NodeEvent e)
    {
    }

    public void nodeClosed(NodeEvent e)
    {
    }

    public void nodeSaved(NodeEvent e)
    {
    }

    public void nodeRenamed(NodeEvent e)
    {
    }
}
