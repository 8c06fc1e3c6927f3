// Stand-in for the host IDE's DOM positions (oracle.bali.xml.dom.position); not the host's code.
package oracle.bali.xml.dom.position;

import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates DomPositions.
 */
public final class DomPositionFactory
{
  private DomPositionFactory()
  {
  }

  public static DomPosition inside(Node node)
  {
    return new DomPosition(node, DomPosition.INSIDE, -1, null);
  }

  public static DomPosition before(Node node)
  {
    return new DomPosition(node, DomPosition.BEFORE, -1, null);
  }

  public static DomPosition after(Node node)
  {
    return new DomPosition(node, DomPosition.AFTER, -1, null);
  }

  /**
   * A position relative to the node: 0 inside, 1 before, 2 after.
   */
  public static DomPosition createDomPosition(Node node, int relativePosition)
  {
    return new DomPosition(node, relativePosition, -1, null);
  }

  /**
   * An offset in a text (or other character data) node.
   */
  public static DomPosition createTextPosition(CharacterData text, int offset)
  {
    return new DomPosition(text, DomPosition.INSIDE, Math.max(0, offset), null);
  }

  /**
   * An offset in the value of the attribute, placed on its owner element.
   */
  public static DomPosition createAttributePosition(Attr attr, int offset)
  {
    Element owner = attr.getOwnerElement();
    String local = (attr.getLocalName() != null) ? attr.getLocalName() : attr.getName();
    return createAttributePosition(owner, QualifiedName.getQualifiedName(attr.getNamespaceURI(), local),
                                   offset);
  }

  public static DomPosition createAttributePosition(Element owner, QualifiedName attrQName, int offset)
  {
    return new DomPosition(owner, DomPosition.INSIDE, Math.max(0, offset), attrQName);
  }

  /**
   * Inside the node if it can hold children, else after it.
   */
  public static DomPosition createInsideOrAfterPosition(Node node)
  {
    return DomPosition.isContainerNode(node) ? inside(node) : after(node);
  }

  /**
   * Inside the node if it can hold children, else before it.
   */
  public static DomPosition createInsideOrBeforePosition(Node node)
  {
    return DomPosition.isContainerNode(node) ? inside(node) : before(node);
  }

  /**
   * The same place as a text offset when the position is next to or inside a text node;
   * otherwise the position itself.
   */
  public static DomPosition asTextOffsetPositionIfPossible(DomPosition position)
  {
    if (position == null || position.hasTextOffset() || position.hasAttributeQName())
      return position;
    Node target = position.getTargetNode();
    if (_isText(target))
    {
      if (position.isBefore() || position.isInside())
        return createTextPosition((CharacterData)target, 0);
      return createTextPosition((CharacterData)target, ((CharacterData)target).getLength());
    }
    if (position.isBefore())
    {
      Node prev = target.getPreviousSibling();
      if (_isText(prev))
        return createTextPosition((CharacterData)prev, ((CharacterData)prev).getLength());
    }
    else if (position.isAfter())
    {
      Node next = target.getNextSibling();
      if (_isText(next))
        return createTextPosition((CharacterData)next, 0);
    }
    else
    {
      Node last = target.getLastChild();
      if (_isText(last))
        return createTextPosition((CharacterData)last, ((CharacterData)last).getLength());
    }
    return position;
  }

  private static boolean _isText(Node n)
  {
    return n != null &&
           (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE);
  }
}
