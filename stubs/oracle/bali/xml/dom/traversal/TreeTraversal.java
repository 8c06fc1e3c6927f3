// Stand-in for the host IDE's DOM tree traversal (oracle.bali.xml.dom.traversal); not the host's code.
package oracle.bali.xml.dom.traversal;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

/**
 * A way of walking a DOM tree that may hide or add nodes. Subclasses give the parent, first
 * and last child and the siblings; the other walks are built from those.
 */
public abstract class TreeTraversal
{
  public abstract Node getParentNode(Node node);

  public abstract Node getFirstChild(Node node);

  public abstract Node getLastChild(Node node);

  public abstract Node getNextSibling(Node node);

  public abstract Node getPreviousSibling(Node node);

  /**
   * The child at the index, or null when there is none.
   */
  public Node getChild(Node parentNode, int childIndex)
  {
    if (childIndex < 0)
      return null;
    Node c = getFirstChild(parentNode);
    for (int i = 0; c != null && i < childIndex; i++)
      c = getNextSibling(c);
    return c;
  }

  public int getChildCount(Node parentNode)
  {
    int n = 0;
    for (Node c = getFirstChild(parentNode); c != null; c = getNextSibling(c))
      n++;
    return n;
  }

  /**
   * The index of the node among its parent's children in this traversal, or -1.
   */
  public int getChildIndex(Node node)
  {
    Node parent = getParentNode(node);
    if (parent == null)
      return -1;
    int i = 0;
    for (Node c = getFirstChild(parent); c != null; c = getNextSibling(c), i++)
    {
      if (c == node)
        return i;
    }
    return -1;
  }

  /**
   * The next node in document (pre-)order.
   */
  public Node getNextNode(Node node)
  {
    Node n = getFirstChild(node);
    if (n != null)
      return n;
    for (Node c = node; c != null; c = getParentNode(c))
    {
      n = getNextSibling(c);
      if (n != null)
        return n;
    }
    return null;
  }

  /**
   * The previous node in document (pre-)order.
   */
  public Node getPreviousNode(Node node)
  {
    Node n = getPreviousSibling(node);
    if (n == null)
      return getParentNode(node);
    for (Node l = getLastChild(n); l != null; l = getLastChild(n))
      n = l;
    return n;
  }

  /**
   * True if the node is the ancestor or the ancestor's descendant in this traversal.
   */
  public boolean isNodeOrDescendant(Node ancestor, Node node)
  {
    for (Node n = node; n != null; n = getParentNode(n))
    {
      if (n == ancestor)
        return true;
    }
    return false;
  }

  /**
   * The root and all its descendants in document order.
   */
  public Iterable<Node> allNodes(final Node root)
  {
    return new Iterable<Node>()
    {
      public Iterator<Node> iterator()
      {
        return new Iterator<Node>()
        {
          private Node _next = root;

          public boolean hasNext()
          {
            return _next != null;
          }

          public Node next()
          {
            if (_next == null)
              throw new NoSuchElementException();
            Node n = _next;
            _next = _following(root, n);
            return n;
          }

          public void remove()
          {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  /**
   * The next node after the given one in document order without leaving the root's subtree.
   */
  Node _following(Node root, Node node)
  {
    Node n = getFirstChild(node);
    if (n != null)
      return n;
    for (Node c = node; c != null && c != root; c = getParentNode(c))
    {
      n = getNextSibling(c);
      if (n != null)
        return n;
    }
    return null;
  }
}
