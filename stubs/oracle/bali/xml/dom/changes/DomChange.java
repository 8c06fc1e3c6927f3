// Stand-in for the host IDE's DOM change records (oracle.bali.xml.dom.changes); not the host's code.
package oracle.bali.xml.dom.changes;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * One change made to a document during a transaction. The changed node is kept by reference
 * and by its path of child indexes from the document, so it can be found again in the
 * document or in a copy of it.
 */
public abstract class DomChange
{
  private final NodeRef _nodeRef;

  protected DomChange(Node node)
  {
    _nodeRef = new NodeRef(node);
  }

  public NodeRef getNodeRef()
  {
    return _nodeRef;
  }

  /**
   * Calls the handler method for this kind of change.
   */
  public abstract void process(DomChangeHandler handler);

  /**
   * A reference to a node by identity and by its path from the document.
   */
  public static final class NodeRef
  {
    private final Node _node;
    private final int[] _path;

    public NodeRef(Node node)
    {
      _node = node;
      List<Integer> path = new ArrayList<Integer>();
      Node n = node;
      while (n != null)
      {
        Node p = (n.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr)n).getOwnerElement() : n.getParentNode();
        if (p == null)
          break;
        int i = 0;
        for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
          i++;
        path.add(0, i);
        n = p;
      }
      _path = new int[path.size()];
      for (int i = 0; i < _path.length; i++)
        _path[i] = path.get(i);
    }

    public Node getNode()
    {
      return _node;
    }

    /**
     * The node in the given document: the node itself if it belongs to it, else the node
     * at the same path, or null.
     */
    public Node getCorrespondingNode(Document document)
    {
      if (document == null)
        return null;
      if (_node != null && _node.getOwnerDocument() == document)
        return _node;
      Node n = document;
      for (int i = 0; n != null && i < _path.length; i++)
        n = n.getChildNodes().item(_path[i]);
      return n;
    }
  }
}
