// Stand-in for the host IDE's DOM tree traversal (oracle.bali.xml.dom.traversal); not the host's code.
package oracle.bali.xml.dom.traversal;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A traversal that shows the nodes of a base traversal the way a DOM TreeWalker would with
 * the given node-type mask and filter: a rejected node hides its subtree, a skipped node
 * hides only itself (its children take its place). The document node is always shown.
 */
public class NodeFilterTreeTraversal extends TreeTraversal
{
  private final TreeTraversal _base;
  private final int _whatToShow;
  private final NodeFilter _filter;

  public NodeFilterTreeTraversal(int whatToShow, NodeFilter filter)
  {
    this(DocumentTreeTraversal.INSTANCE, whatToShow, filter);
  }

  public NodeFilterTreeTraversal(TreeTraversal base, int whatToShow, NodeFilter filter)
  {
    _base = (base == null) ? DocumentTreeTraversal.INSTANCE : base;
    _whatToShow = whatToShow;
    _filter = filter;
  }

  /**
   * The traversal whose nodes are filtered.
   */
  protected TreeTraversal getBaseTraversal()
  {
    return _base;
  }

  /**
   * NodeFilter.FILTER_ACCEPT, FILTER_REJECT or FILTER_SKIP for the node.
   */
  protected short acceptNode(Node node)
  {
    if (node.getNodeType() == Node.DOCUMENT_NODE)
      return NodeFilter.FILTER_ACCEPT;
    if (_whatToShow != NodeFilter.SHOW_ALL && _whatToShow != -1 &&
        (_whatToShow & (1 << (node.getNodeType() - 1))) == 0)
      return NodeFilter.FILTER_SKIP;
    return (_filter == null) ? NodeFilter.FILTER_ACCEPT : _filter.acceptNode(node);
  }

  public Node getParentNode(Node node)
  {
    TreeTraversal base = getBaseTraversal();
    Node p = base.getParentNode(node);
    while (p != null && acceptNode(p) != NodeFilter.FILTER_ACCEPT)
      p = base.getParentNode(p);
    return p;
  }

  public Node getFirstChild(Node node)
  {
    TreeTraversal base = getBaseTraversal();
    for (Node c = base.getFirstChild(node); c != null; c = base.getNextSibling(c))
    {
      short a = acceptNode(c);
      if (a == NodeFilter.FILTER_ACCEPT)
        return c;
      if (a == NodeFilter.FILTER_SKIP)
      {
        Node f = getFirstChild(c);
        if (f != null)
          return f;
      }
    }
    return null;
  }

  public Node getLastChild(Node node)
  {
    TreeTraversal base = getBaseTraversal();
    for (Node c = base.getLastChild(node); c != null; c = base.getPreviousSibling(c))
    {
      short a = acceptNode(c);
      if (a == NodeFilter.FILTER_ACCEPT)
        return c;
      if (a == NodeFilter.FILTER_SKIP)
      {
        Node l = getLastChild(c);
        if (l != null)
          return l;
      }
    }
    return null;
  }

  public Node getNextSibling(Node node)
  {
    return _sibling(node, true);
  }

  public Node getPreviousSibling(Node node)
  {
    return _sibling(node, false);
  }

  private Node _sibling(Node node, boolean next)
  {
    TreeTraversal base = getBaseTraversal();
    Node n = node;
    while (n != null)
    {
      for (Node s = next ? base.getNextSibling(n) : base.getPreviousSibling(n); s != null;
           s = next ? base.getNextSibling(s) : base.getPreviousSibling(s))
      {
        short a = acceptNode(s);
        if (a == NodeFilter.FILTER_ACCEPT)
          return s;
        if (a == NodeFilter.FILTER_SKIP)
        {
          Node c = next ? getFirstChild(s) : getLastChild(s);
          if (c != null)
            return c;
        }
      }
      Node p = base.getParentNode(n);
      // A shown parent ends the search; a skipped one lets its siblings stand in.
      if (p == null || acceptNode(p) == NodeFilter.FILTER_ACCEPT)
        return null;
      n = p;
    }
    return null;
  }
}
