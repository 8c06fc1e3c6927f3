/*
 * Walks the nodes below a root in document order, moving through a TreeTraversal's child, sibling
 * and parent links rather than the DOM's own, and returns the nodes the filter accepts. The
 * position follows the DOM NodeIterator model: a reference node plus whether the pointer sits
 * before or after it. nextNode and previousNode move that position, and detach ends all use.
 */
package oracle.jdevimpl.webapp.model.xml;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversalNodeIterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Iterates in document order over the nodes below a root that a filter accepts, walking the tree
 * as a TreeTraversal (e.g. a view's) presents it. As for any NodeIterator, a rejected node's
 * children are still visited.
 */
public class TreeTraversalNodeFilterNodeIterator extends TreeTraversalNodeIterator
  implements NodeIterator
{
  private final TreeTraversal _mTraversal;
  private final Node _mRoot;
  private final NodeFilter _mFilter;
  private Node _mReference;
  /**
   * Starts true with the root as the reference, so the first nextNode tests the root itself.
   */
  private boolean _mPointerBeforeReference = true;
  private boolean _mDetached;

  public TreeTraversalNodeFilterNodeIterator(TreeTraversal traversal, Node root, NodeFilter filter)
  {
    super(traversal, root);
    _mTraversal = traversal;
    _mRoot = root;
    _mFilter = filter;
    _mReference = root;
  }

  public Node getRoot()
  {
    return _mRoot;
  }

  public int getWhatToShow()
  {
    return NodeFilter.SHOW_ALL;
  }

  public NodeFilter getFilter()
  {
    return _mFilter;
  }

  public boolean getExpandEntityReferences()
  {
    return false;
  }

  public Node nextNode()
  {
    _checkAttached();
    Node node = _mReference;
    boolean before = _mPointerBeforeReference;
    while (node != null)
    {
      // When the pointer is before the reference, the reference itself is tried first. For
      // example, after previousNode returned X, nextNode returns X again.
      if (before)
        before = false;
      else
        node = _following(node);
      if (node != null && _accept(node))
      {
        _mReference = node;
        _mPointerBeforeReference = false;
        return node;
      }
    }
    return null;
  }

  public Node previousNode()
  {
    _checkAttached();
    Node node = _mReference;
    boolean before = _mPointerBeforeReference;
    while (node != null)
    {
      if (!before)
        before = true;
      else
        node = _preceding(node);
      if (node != null && _accept(node))
      {
        _mReference = node;
        _mPointerBeforeReference = true;
        return node;
      }
    }
    return null;
  }

  public void detach()
  {
    _mDetached = true;
    // After this, every nextNode or previousNode call throws INVALID_STATE_ERR.
    _mReference = null;
  }

  private void _checkAttached()
  {
    if (_mDetached)
      throw new DOMException(DOMException.INVALID_STATE_ERR, "The iterator is detached");
  }

  private boolean _accept(Node node)
  {
    // Only FILTER_ACCEPT counts. FILTER_SKIP and FILTER_REJECT both just hide the node, and a null
    // filter accepts every node.
    return _mFilter == null || _mFilter.acceptNode(node) == NodeFilter.FILTER_ACCEPT;
  }

  private Node _following(Node node)
  {
    // Pre-order: the first child, else the next sibling of the node or of its nearest ancestor. It
    // never climbs past the root, so the walk ends with null.
    Node child = _mTraversal.getFirstChild(node);
    if (child != null)
      return child;
    while (node != null && node != _mRoot)
    {
      Node sibling = _mTraversal.getNextSibling(node);
      if (sibling != null)
        return sibling;
      node = _mTraversal.getParentNode(node);
    }
    return null;
  }

  private Node _preceding(Node node)
  {
    if (node == _mRoot)
      return null;
    Node sibling = _mTraversal.getPreviousSibling(node);
    if (sibling == null)
      return _mTraversal.getParentNode(node);
    // Descends to the previous sibling's deepest last child, which is the node just before this
    // one in document order.
    for (Node last = _mTraversal.getLastChild(sibling); last != null;
         last = _mTraversal.getLastChild(sibling))
      sibling = last;
    return sibling;
  }
}
