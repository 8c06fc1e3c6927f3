// Stand-in for the host IDE's DOM tree traversal (oracle.bali.xml.dom.traversal); not the host's code.
package oracle.bali.xml.dom.traversal;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * A DOM TreeWalker that moves through the tree traversal the subclass supplies, below the
 * root it supplies.
 */
public abstract class TreeTraversalTreeWalker implements TreeWalker
{
  private Node _current;

  protected TreeTraversalTreeWalker()
  {
  }

  protected abstract TreeTraversal getTreeTraversal();

  public abstract Node getRoot();

  /**
   * Always SHOW_ALL in this stub, and getFilter below always null, even for a walker that
   * DomUtils.createTreeWalker built from a mask and filter; a DOM TreeWalker reports the ones it
   * was created with.
   */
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

  public Node getCurrentNode()
  {
    return (_current == null) ? getRoot() : _current;
  }

  public void setCurrentNode(Node currentNode) throws DOMException
  {
    if (currentNode == null)
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "null current node");
    _current = currentNode;
  }

  public Node parentNode()
  {
    Node c = getCurrentNode();
    if (c == null || c == getRoot())
      return null;
    return _move(getTreeTraversal().getParentNode(c));
  }

  public Node firstChild()
  {
    Node c = getCurrentNode();
    return (c == null) ? null : _move(getTreeTraversal().getFirstChild(c));
  }

  public Node lastChild()
  {
    Node c = getCurrentNode();
    return (c == null) ? null : _move(getTreeTraversal().getLastChild(c));
  }

  public Node previousSibling()
  {
    Node c = getCurrentNode();
    if (c == null || c == getRoot())
      return null;
    return _move(getTreeTraversal().getPreviousSibling(c));
  }

  public Node nextSibling()
  {
    Node c = getCurrentNode();
    if (c == null || c == getRoot())
      return null;
    return _move(getTreeTraversal().getNextSibling(c));
  }

  public Node previousNode()
  {
    Node c = getCurrentNode();
    if (c == null || c == getRoot())
      return null;
    return _move(getTreeTraversal().getPreviousNode(c));
  }

  public Node nextNode()
  {
    Node c = getCurrentNode();
    if (c == null)
      return null;
    return _move(getTreeTraversal()._following(getRoot(), c));
  }

  private Node _move(Node n)
  {
    if (n != null)
      _current = n;
    return n;
  }
}
