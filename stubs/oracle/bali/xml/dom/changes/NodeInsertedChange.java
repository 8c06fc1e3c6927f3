// Stand-in for the host IDE's DOM change records (oracle.bali.xml.dom.changes); not the host's code.
package oracle.bali.xml.dom.changes;

import org.w3c.dom.Node;

/**
 * Records that a node was inserted under a parent.
 */
public class NodeInsertedChange extends DomChange
{
  private final Node _parent;

  public NodeInsertedChange(Node node, Node parent)
  {
    super(node);
    _parent = parent;
  }

  public Node getParentNode()
  {
    return _parent;
  }

  public void process(DomChangeHandler handler)
  {
    handler.handleNodeInsertedChange(this);
  }
}
