// Stand-in for the host IDE's DOM change records (oracle.bali.xml.dom.changes); not the host's code.
package oracle.bali.xml.dom.changes;

import org.w3c.dom.Node;

/**
 * Records that a node was removed from a parent.
 */
public class NodeRemovedChange extends DomChange
{
  private final Node _parent;
  private final Node _removed;

  public NodeRemovedChange(Node node, Node parent)
  {
    super(node);
    _removed = node;
    _parent = parent;
  }

  public Node getRemovedNode()
  {
    return _removed;
  }

  public Node getParentNode()
  {
    return _parent;
  }

  public void process(DomChangeHandler handler)
  {
    handler.handleNodeRemovedChange(this);
  }
}
