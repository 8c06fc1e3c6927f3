// Stand-in for the host IDE's DOM tree traversal (oracle.bali.xml.dom.traversal); not the host's code.
package oracle.bali.xml.dom.traversal;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Iterates a root and its descendants in document order through a tree traversal.
 */
public class TreeTraversalNodeIterator implements NodeIterator
{
  private final TreeTraversal _traversal;
  private final Node _root;
  private Node _next;
  private Node _previous;
  private boolean _detached;

  public TreeTraversalNodeIterator(TreeTraversal traversal, Node root)
  {
    _traversal = (traversal == null) ? DocumentTreeTraversal.INSTANCE : traversal;
    _root = root;
    _next = root;
  }

  public Node getRoot()
  {
    return _root;
  }

  public int getWhatToShow()
  {
    return NodeFilter.SHOW_ALL;
  }

  public NodeFilter getFilter()
  {
    return null;
  }

  public boolean getExpandEntityReferences()
  {
    return false;
  }

  public Node nextNode() throws DOMException
  {
    _checkDetached();
    if (_next == null)
      return null;
    Node n = _next;
    _previous = n;
    _next = _traversal._following(_root, n);
    return n;
  }

  public Node previousNode() throws DOMException
  {
    _checkDetached();
    if (_previous == null)
      return null;
    Node n = _previous;
    _next = n;
    _previous = (n == _root) ? null : _traversal.getPreviousNode(n);
    return n;
  }

  public void detach()
  {
    _detached = true;
    _next = null;
    _previous = null;
  }

  private void _checkDetached()
  {
    if (_detached)
      throw new DOMException(DOMException.INVALID_STATE_ERR, "iterator detached");
  }
}
