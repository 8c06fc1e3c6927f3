/*
 * Holds a sub node and a zoomed-in flag; two instances are equal only when they hold the same node
 * object and the same flag.
 */
package oracle.jdevimpl.webapp.editor.subnodes;

import org.w3c.dom.Node;

public class SubNodeInfo
{
  public SubNodeInfo(Node node)
  {
      this(node, false);
  }
  
  public SubNodeInfo(Node node, boolean zoomedIn)
  {
    _node = node;
    _zoomedIn = zoomedIn;
  }

    public Node getSubNode()
    {
        return _node;
    }
    
    public boolean isZoomedIn()
    {
        return _zoomedIn;
    }
    
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof SubNodeInfo)
    {
      SubNodeInfo info = (SubNodeInfo)o;
      return (info.getSubNode() == getSubNode()) &&
                (info.isZoomedIn() == isZoomedIn());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Equal instances share the same node, so hashing on it keeps hashCode consistent with equals;
    // a null node falls back to the class hash.
    return _node == null ? getClass().hashCode() : _node.hashCode();
  }

  private Node _node;
  private boolean _zoomedIn;
}
