/*
 * Moves a current-node cursor around a tree below a fixed root. Each public move returns the node
 * it lands on, or null, and changes the cursor only on success. Filtering defaults to accepting
 * all nodes. In the leaf, left/right and descendant searches, FILTER_ACCEPT can stop on a node,
 * FILTER_SKIP passes over a node but searches its children, and FILTER_REJECT passes over a node
 * with its children. Child and sibling moves only test for acceptance. Sibling and left/right
 * moves follow sibling links and climb parents up to, but not past, the root.
 */
package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class TreeWalker
{
  private ONode mCurrentNode;
  private final ONode mRootNode;
  private final NodeFilter mFilter;

  public TreeWalker(ONode rootNode)
  {
    this(rootNode, null);
  }

  public TreeWalker(ONode rootNode, NodeFilter filter)
  {
    if (filter == null)
    {
      // Use a filter that accepts all nodes on default
      filter = new UniversalFilter();
    }
    mFilter = filter;

    mRootNode = rootNode;
    setCurrentNode(rootNode);
  }

  public NodeFilter getFilter()
  {
    return mFilter;
  }

  public ONode getRoot()
  {
    return mRootNode;
  }

  public ONode getCurrentNode()
  {
    return mCurrentNode;
  }

  public void setCurrentNode(ONode currentNode)
  {
    mCurrentNode = currentNode;
  }

  /**
   * Climbs from the current node. An accepted ancestor becomes current, a skipped one is passed
   * over unless it is the root, and a rejected one ends the climb with null. At the root itself
   * there is no parent to return.
   */
  public ONode parentNode()
  {
    if (mCurrentNode == mRootNode)
        return null;

    ONode parent = mCurrentNode.getParent();
    while (parent != null)
    {
      switch(mFilter.acceptNode(parent))
      {
      case NodeFilter.FILTER_ACCEPT:
        break;
      case NodeFilter.FILTER_REJECT:
        parent = null;
        break;
      case NodeFilter.FILTER_SKIP:
        if (parent == mRootNode)
        {
          parent = null;
        }
        else
        {
          parent = parent.getParent();
          continue;
        }
        break;
      default:
        // should never happen
        parent = null;
      }
      // Leaves the loop after a single decision; only the skip case continues climbing.
      break;
    }
    if (parent != null)
      mCurrentNode = parent;
    return parent;
  }

  public ONode firstChild()
  {
    ONode c = child(mCurrentNode, true);
    if (c != null)
      mCurrentNode = c;
    return c;
  }

  public ONode lastChild()
  {
    ONode c = child(mCurrentNode, false);
    if (c != null)
      mCurrentNode = c;
    return c;
  }

  public ONode firstLeaf()
  {
    ONode c = leaf(mCurrentNode, true);
    if (c != null)
      mCurrentNode = c;
    return c;
  }

  public ONode lastLeaf()
  {
    ONode c = leaf(mCurrentNode, false);
    if (c != null)
      mCurrentNode = c;
    return c;
  }

  /**
   * Returns the first accepted node below the current one, searching inside skipped children. It
   * does not go on to siblings or ancestors, so a current node without such a descendant yields
   * null.
   */
  public ONode nextNode()
  {
    ONode c = descendant(mCurrentNode, true);
    if (c != null)
      mCurrentNode = c;
    return c;
  }

  private ONode previousNode()
  {
    return leftNode();
  }

  public ONode rightNode()
  {
    ONode c = leftRight(mCurrentNode, true);
    if (c != null)
      mCurrentNode = c;
    return c;
  }

  public ONode leftNode()
  {
    ONode c = leftRight(mCurrentNode, false);
    if (c != null)
      mCurrentNode = c;
    return c;
  }

  public ONode nextSibling()
  {
    ONode c = sibling(mCurrentNode, true);
    if (c != null)
      mCurrentNode = c;
    return c;
  }

  public ONode previousSibling()
  {
    ONode c = sibling(mCurrentNode, false);
    if (c != null)
      mCurrentNode = c;
    return c;
  }

  /**
   * Follows sibling links in one direction to the first sibling the filter accepts; skipped
   * siblings are not entered.
   */
  private ONode sibling(ONode node, boolean next)
  {
    ONode sibling = next ? node.next() : node.previous();
    while (sibling != null)
    {
      if (mFilter.acceptNode(sibling) == NodeFilter.FILTER_ACCEPT)
        break;
      sibling = next ? sibling.next() : sibling.previous();
    }
    return sibling;
  }

  /**
   * Takes the nearest accepted sibling in the given direction and returns its leaf closest to the
   * original node, or the sibling itself when no leaf qualifies. A skipped sibling counts only
   * through its leaves. With no sibling left, it retries from the parent, stopping below the root.
   * Example: leftNode from B in root(A(X,Y),B) reaches A, then its last leaf Y.
   */
  private ONode leftRight(ONode node, boolean right)
  {
    ONode sibling = right ? node.next() : node.previous();
    while (sibling != null)
    {
      switch(mFilter.acceptNode(sibling))
      {
      case NodeFilter.FILTER_ACCEPT:
        {
          ONode c = leaf(sibling, right);
          return c != null ? c : sibling;
        }
      case NodeFilter.FILTER_SKIP:
        {
          ONode c = leaf(sibling, right);
          if (c != null)
            return c;
          break;
        }
      case NodeFilter.FILTER_REJECT:
        break;
      }
      sibling = right ? sibling.next() : sibling.previous();
    }

    ONode parent = node.getParent();
    if (parent != null && parent != mRootNode)
      return leftRight(parent, right);
    return null;
  }

  /**
   * Scans direct children from the first forward or from the last backward, stopping at the first
   * one the filter accepts. Any other answer moves on without looking inside that child.
   */
  private ONode child(ONode node, boolean first)
  {
    if (!node.mayHaveChildren())
      return null;

    // A getLastOffset() of 3 gives a last offset of 2. With 0, first gives 0 and last gives -1,
    // and the range check below rejects both.
    int offset = first ? 0 : node.getLastOffset() - 1;
    if (offset >= node.getLastOffset() || offset < 0)
      return null;

    ONode child = node.getChildAt(offset);
    while (child != null)
    {
      if (mFilter.acceptNode(child) == NodeFilter.FILTER_ACCEPT)
        break;
      child = first ? child.next() : child.previous();
    }
    
    return child;
  }
  
  private ONode prevNext(ONode node, boolean next)
  {
    return null;
  }

  /**
   * Descends to the first or last deepest qualifying node. An accepted child is followed down and
   * returned itself when nothing below qualifies. A skipped child counts only if something below
   * it qualifies, and a rejected child is passed over with its subtree. Returns null when no child
   * qualifies.
   */
  private ONode leaf(ONode node, boolean first)
  {
    if (!node.mayHaveChildren())
      return null;
    
    int offset = first ? 0 : node.getLastOffset() - 1;
    if (offset >= node.getLastOffset() || offset < 0)
      return null;

    ONode child = node.getChildAt(offset);
    while (child != null)
    {
      switch(mFilter.acceptNode(child))
      {
      case NodeFilter.FILTER_ACCEPT:
        {
          ONode c = leaf(child, first);
          return c != null ? c : child;
        }
      case NodeFilter.FILTER_SKIP:
        {
          ONode c = leaf(child, first);
          if (c != null)
            return c;
          break;
        }
      case NodeFilter.FILTER_REJECT:
        break;
      }
      child = first ? child.next() : child.previous();
    }
    return child;
  }

  /**
   * Unlike leaf, this stops at the first accepted child instead of going deeper, and enters only
   * skipped children.
   */
  private ONode descendant(ONode node, boolean first)
  {
    if (!node.mayHaveChildren())
      return null;

    int offset = first ? 0 : node.getLastOffset() - 1;
    if (offset >= node.getLastOffset() || offset < 0)
      return null;

    ONode child = node.getChildAt(offset);
    while (child != null)
    {
      switch(mFilter.acceptNode(child))
      {
      case NodeFilter.FILTER_ACCEPT:
        return child;
      case NodeFilter.FILTER_SKIP:
        {
          ONode c = descendant(child, first);
          if (c != null)
            return c;
          break;
        }
      case NodeFilter.FILTER_REJECT:
        break;
      }
      child = first ? child.next() : child.previous();
    }
    return child;
  }

  private static class UniversalFilter implements NodeFilter
  {
    public short acceptNode(ONode node)
    {
      return FILTER_ACCEPT;
    }
  }
}
