// Stand-in for the host IDE's DOM change records (oracle.bali.xml.dom.changes); not the host's code.
package oracle.bali.xml.dom.changes;

import org.w3c.dom.Node;

/**
 * Records that the value of a text or other character-data node changed.
 */
public class NodeValueChange extends DomChange
{
  private final String _oldValue;

  public NodeValueChange(Node node, String oldValue)
  {
    super(node);
    _oldValue = oldValue;
  }

  public String getOldValue()
  {
    return _oldValue;
  }

  public void process(DomChangeHandler handler)
  {
    handler.handleNodeValueChange(this);
  }
}
