// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import java.util.EventObject;

public class NodeEvent extends EventObject
{
    public NodeEvent(Node node)
    {
        super(node);
    }

    public Node getNode()
    {
        return (Node)getSource();
    }
}
