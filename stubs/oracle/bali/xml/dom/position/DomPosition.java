// Stand-in for the host IDE's DOM positions (oracle.bali.xml.dom.position); not the host's code.
package oracle.bali.xml.dom.position;

import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * An immutable position in a DOM tree: inside, before or after a target node; an offset in
 * a text node; or an offset in the value of an attribute of an element. Created through
 * DomPositionFactory.
 */
public class DomPosition
{
  /** Inside the target, after its last child. */
  public static final int INSIDE = 0;
  /** Before the target. */
  public static final int BEFORE = 1;
  /** After the target. */
  public static final int AFTER = 2;

  private final Node _target;
  private final int _relative;
  private final int _offset;
  private final QualifiedName _attrQName;

  DomPosition(Node target, int relative, int offset, QualifiedName attrQName)
  {
    if (target == null)
      throw new IllegalArgumentException("null target node");
    _target = target;
    _relative = relative;
    _offset = offset;
    _attrQName = attrQName;
  }

  /**
   * True if positions may be placed inside the node (it can have children).
   */
  public static boolean isContainerNode(Node node)
  {
    if (node == null)
      return false;
    switch (node.getNodeType())
    {
      case Node.ELEMENT_NODE:
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
      case Node.ENTITY_REFERENCE_NODE:
        return true;
      default:
        return false;
    }
  }

  public Node getTargetNode()
  {
    return _target;
  }

  /**
   * INSIDE (0), BEFORE (1) or AFTER (2).
   */
  public int getRelativePosition()
  {
    return _relative;
  }

  public boolean isInside()
  {
    return _relative == INSIDE;
  }

  public boolean isBefore()
  {
    return _relative == BEFORE;
  }

  public boolean isAfter()
  {
    return _relative == AFTER;
  }

  public boolean hasTextOffset()
  {
    return _offset >= 0;
  }

  /**
   * The offset in the text node or attribute value, or -1.
   */
  public int getTextOffset()
  {
    return _offset;
  }

  public boolean hasAttributeQName()
  {
    return _attrQName != null;
  }

  public QualifiedName getAttributeQName()
  {
    return _attrQName;
  }

  /**
   * The node whose children the position lies between: the target for an inside, text or
   * attribute position, else the target's parent.
   */
  public Node getContainerNode()
  {
    if (_relative == INSIDE)
      return _target;
    return DocumentTreeTraversal.INSTANCE.getParentNode(_target);
  }

  /**
   * The container node in the given traversal.
   */
  public Node getContainerNode(TreeTraversal traversal)
  {
    if (_relative == INSIDE)
      return _target;
    return traversal.getParentNode(_target);
  }

  /**
   * The same text or attribute position with another offset.
   */
  public DomPosition createPositionWithNewOffset(int offset)
  {
    if (!hasTextOffset())
      throw new IllegalStateException("not a text offset position");
    return new DomPosition(_target, _relative, offset, _attrQName);
  }

  /**
   * True if the two positions can be ordered: both in the tree, or both in the value of the
   * same attribute.
   */
  public boolean isComparableTo(DomPosition other)
  {
    if (other == null)
      return false;
    if (_attrQName == null && other._attrQName == null)
      return true;
    return _attrQName != null && _attrQName.equals(other._attrQName) &&
           _target == other._target;
  }

  /**
   * Orders the positions in document order through the traversal: negative if this one
   * comes first, 0 if they are at the same place, positive if it comes after. A text offset
   * at the start or end of its node is at the same place as before or after the node.
   */
  public int compare(TreeTraversal traversal, DomPosition other)
  {
    if (traversal == null)
      traversal = DocumentTreeTraversal.INSTANCE;
    if (_attrQName != null || other._attrQName != null)
    {
      if (_attrQName != null && other._attrQName != null && _target == other._target &&
          _attrQName.equals(other._attrQName))
        return Integer.signum(_offset - other._offset);
      // An attribute position sorts at the start of its element.
      DomPosition a = (_attrQName != null) ? DomPositionFactory.before(_target) : this;
      DomPosition b = (other._attrQName != null) ? DomPositionFactory.before(other._target) : other;
      int c = a.compare(traversal, b);
      if (c != 0)
        return c;
      return (_attrQName != null) ? ((other._attrQName != null) ? 0 : 1) : -1;
    }
    Node n1 = _boundaryNode(traversal);
    int o1 = _boundaryOffset(traversal);
    Node n2 = other._boundaryNode(traversal);
    int o2 = other._boundaryOffset(traversal);
    return compareBoundaryPoints(traversal, n1, o1, n2, o2);
  }

  /**
   * Orders two boundary points (container, offset), where the offset is a child index or,
   * in a text node, a character offset.
   */
  public static int compareBoundaryPoints(TreeTraversal t, Node n1, int o1, Node n2, int o2)
  {
    if (n1 == n2)
      return Integer.signum(o1 - o2);
    // Is n2 inside n1?
    Node c = n2;
    for (Node p = t.getParentNode(c); p != null; c = p, p = t.getParentNode(p))
    {
      if (p == n1)
        return (t.getChildIndex(c) < o1) ? 1 : -1;
    }
    c = n1;
    for (Node p = t.getParentNode(c); p != null; c = p, p = t.getParentNode(p))
    {
      if (p == n2)
        return (t.getChildIndex(c) < o2) ? -1 : 1;
    }
    // Neither contains the other: order by the children of the lowest common ancestor.
    java.util.List<Node> a1 = _ancestors(t, n1);
    java.util.List<Node> a2 = _ancestors(t, n2);
    int i1 = a1.size() - 1, i2 = a2.size() - 1;
    if (a1.get(i1) != a2.get(i2))
      return 0;
    while (i1 > 0 && i2 > 0 && a1.get(i1 - 1) == a2.get(i2 - 1))
    {
      i1--;
      i2--;
    }
    Node x1 = a1.get(i1 - 1);
    Node x2 = a2.get(i2 - 1);
    for (Node s = t.getNextSibling(x1); s != null; s = t.getNextSibling(s))
    {
      if (s == x2)
        return -1;
    }
    return 1;
  }

  private static java.util.List<Node> _ancestors(TreeTraversal t, Node n)
  {
    java.util.List<Node> l = new java.util.ArrayList<Node>();
    for (Node p = n; p != null; p = t.getParentNode(p))
      l.add(p);
    return l;
  }

  /**
   * BEFORE, AFTER or INSIDE as far as ordering goes: an offset at the start of a text node
   * is the same place as before the node, one at its end the same as after it.
   */
  private int _orderRelative()
  {
    if (hasTextOffset() && _target instanceof CharacterData)
    {
      if (_offset <= 0)
        return BEFORE;
      if (_offset >= ((CharacterData)_target).getLength())
        return AFTER;
    }
    return _relative;
  }

  private Node _boundaryNode(TreeTraversal t)
  {
    if (_orderRelative() == INSIDE)
      return _target;
    Node p = t.getParentNode(_target);
    return (p == null) ? _target : p;
  }

  private int _boundaryOffset(TreeTraversal t)
  {
    int relative = _orderRelative();
    if (relative == INSIDE)
      return hasTextOffset() ? _offset : t.getChildCount(_target);
    if (t.getParentNode(_target) == null)
      return (relative == BEFORE) ? 0 : Integer.MAX_VALUE;
    int i = t.getChildIndex(_target);
    return (relative == BEFORE) ? i : i + 1;
  }

  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof DomPosition))
      return false;
    DomPosition p = (DomPosition)o;
    return _target == p._target && _relative == p._relative && _offset == p._offset &&
           ((_attrQName == null) ? p._attrQName == null : _attrQName.equals(p._attrQName));
  }

  public int hashCode()
  {
    return System.identityHashCode(_target) * 31 + _relative * 7 + _offset;
  }

  public String toString()
  {
    String rel = (_relative == INSIDE) ? "inside" : (_relative == BEFORE) ? "before" : "after";
    StringBuilder b = new StringBuilder("DomPosition[").append(rel).append(' ')
                        .append(_target.getNodeName());
    if (_attrQName != null)
      b.append(" @").append(_attrQName.getName());
    if (_offset >= 0)
      b.append(" offset ").append(_offset);
    return b.append(']').toString();
  }
}
