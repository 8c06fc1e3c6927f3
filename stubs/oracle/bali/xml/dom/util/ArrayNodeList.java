// Stand-in for the host IDE's DOM utilities (oracle.bali.xml.dom.util); not the host's code.
package oracle.bali.xml.dom.util;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList over a fixed array of nodes.
 */
public class ArrayNodeList implements NodeList
{
  private final Node[] _nodes;

  public ArrayNodeList(Node[] nodes)
  {
    _nodes = (nodes == null) ? new Node[0] : nodes;
  }

  public ArrayNodeList(List<? extends Node> nodes)
  {
    this(nodes.toArray(new Node[nodes.size()]));
  }

  public Node item(int index)
  {
    return (index >= 0 && index < _nodes.length) ? _nodes[index] : null;
  }

  public int getLength()
  {
    return _nodes.length;
  }
}
