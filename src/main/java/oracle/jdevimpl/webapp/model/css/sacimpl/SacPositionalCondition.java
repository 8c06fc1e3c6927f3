/*
 * Tests structural pseudo-classes (root, empty, nth-child style positions, a no-body check and
 * only-child) against either the internal ONode model or a DOM Node. A short type code set in the
 * constructors selects the branch in each match method. Positional matches count the parent's
 * element children, find the node's index among them and compare it with the position, stepping
 * through repeat terms where a repeat is set. Both match methods follow the same steps, except
 * that the no-body case never matches a DOM node.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentCondition;
import oracle.jdevimpl.webapp.model.css.sacext.StructuralCondition;

import org.w3c.css.sac.CSSException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class SacPositionalCondition extends ContentCondition implements StructuralCondition {
  // type: 1 = root, 2 = leaf (empty), 3 = positional, 4 = no body, 5 = only child
  private final short type;
  /**
   * The position counted from the start or the end; it is used only by type 3, and the other types
   * keep 0.
   */
  private final int position;
  /**
   * Step between matched positions: 0 means a single position, a positive value counts upward and
   * a negative one counts back toward the first element (see inReach).
   */
  private final int repeat;
  private final boolean fromStart;
  /**
   * When set, only siblings whose name equals the node's, ignoring case, are counted.
   */
  private final boolean ofSameType;

  /**
   * Create a <code>SacPositionalCondition</code>
   *
   * @param position    position offset
   * @param fromBegining match order
   */
  SacPositionalCondition(int position, boolean fromBegining) {
    this((short) 3, position, 0, fromBegining, false);
  }

  /**
   * Create a <code>SacPositionalCondition</code>
   *
   * @param type for leaf:2/noBody:4.
   */
  SacPositionalCondition(short type) {
    this(type, 0, 0, true, false);
    // The check runs after the delegated constructor, so only 2 (empty) and 4 (no body) pass here;
    // root and only-child can be built only through the five-argument constructor.
    if (type != 2 && type != 4) {
      throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
    }
  }

  SacPositionalCondition(int position, int repeating, boolean fromBegining,
                         boolean ofSameType) {
    this((short) 3, position, repeating, fromBegining, ofSameType);
  }

  SacPositionalCondition(short type, int position, int repeating,
                         boolean fromBegining, boolean ofSameType) {
    this.type = type;
    this.position = position;
    this.repeat = repeating;
    this.fromStart = fromBegining;
    this.ofSameType = ofSameType;
  }

  @Override
  public final short getConditionType() {
    return 3;
  }

  @Override
  public final boolean getTypeNode() {
    return false;
  }

  @Override
  public final boolean getType() {
    return false;
  }

  @Override
  public final int getPosition() {
    return position;
  }

  @Override
  public final int getRepeat() {
    return repeat;
  }

  @Override
  public final boolean fromStart() {
    return fromStart;
  }

  @Override
  public final boolean match(ONode content,
                             CSSValues currentlyMatchedValues,
                             CascadingContext<ONode> context) {
    // content types: 4 = attribute, 1 = element, 0 = document
    if (content.getOContentType() == 4)
      return false;

    ONode node = content;
    // The parent is used only by the positional and only-child cases; both fail when it is null.
    OElement parent = node.getParent();

    switch (type) {
    case 1:
      return (node.getDocument() != null && node.getDocument()
          .getODocumentElement() == node);
    case 2:
      if (node.getOContentType() != 1 && node.getOContentType() != 0)
        return false;
      // Any child counts, so an element that holds only text is not empty.
      return (node.getChildCount() == 0);
    case 3:
      if (parent == null) return false;

      // index is the node's 0-based place among element siblings only (of its own name for an
      // of-type condition); text and comments are skipped. It stays -1 if the node is not an
      // element child.
      int index = -1;
      int childCount = 0;
      for (int i = 0; i < parent.getChildCount(); i++) {
        ONode child = parent.getChildAt(i);
        if (child.getOContentType() == 1 && (!ofSameType || child.getContentInfo().getName()
            .equalsIgnoreCase(node.getContentInfo().getName()))) {
          childCount++;
          if (child == node) {
            index = childCount-1;
          }
        }
      }

      if (fromStart()) {
        if (repeat != 0) {
          // Positions are 1-based, so one is subtracted before comparing with the 0-based index.
          // For example, repeat 2 with position 1 gives terms 0, 2 and 4, which match the first,
          // third and fifth elements.
          int pos = position - 1;
          // With a negative repeat the terms fall instead. For example, repeat -1 with position 3
          // gives 2, 1 and 0, which match the first three elements.
          for (int n = 0; inReach((n * repeat) + pos, childCount); n++) {
            if (index == ((n * repeat) + pos)) {
              return true;
            }
          }
          return false;
        } else {
          return (index == position);
        }
      } else {
        if (repeat != 0) {
          // Terms are counted back from the end. With 5 elements, repeat 2 and position 1, the
          // terms 1, 3 and 5 give indices 4, 2 and 0: the last, third-last and fifth-last
          // elements.
          for (int n = 0; inReach((n * repeat) + position, childCount); n++) {
            if (index == (childCount-((n * repeat) + position))) {
              return true;
            }
          }
        }

        // Also covers the no-repeat case. With 5 elements, position 1 requires index 4, the last
        // element.
        return (index == childCount-position);
      }
    case 4:
      // Matches nodes whose model reports that they cannot hold children.
      return !node.mayHaveChildren();
    case 5:
      if (parent == null) return false;

      // Only element children of the parent are counted, so text and comment siblings don't change
      // the result.
      int count = 0;
      for (int i = 0; i < parent.getChildCount(); i++) {
        ONode child = parent.getChildAt(i);
        if (child.getOContentType() == 1)
          count++;
      }

      if (count == 1)
        return true;
      // Any other type code, or a count other than one, ends in false below.
      break;
    }
    return false;
  }

  @Override
  public final boolean match(Node node,
                             CSSValues currentlyMatchedValues,
                             CascadingContext<Node> context) {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
      return false;

    Node parent = node.getParentNode();

    switch (type) {
    case 1:
      return (node.getOwnerDocument() != null && node.getOwnerDocument()
          .getDocumentElement() == node);
    case 2:
      if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_NODE)
        return false;
      // Every DOM child counts, including text and comment nodes, so an element holding only
      // whitespace text does not match.
      return (node.getChildNodes().getLength() == 0);
    case 3:
      if (parent == null) return false;

      int index = -1;
      int childCount = 0;
      NodeList children = parent.getChildNodes();
      int childLength = children.getLength();
      for (int i = 0; i < childLength; i++) {
        Node child = children.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE
            && (!ofSameType || child.getNodeName().equalsIgnoreCase(node.getNodeName()))) {
          childCount++;
          if (child == node) {
            index = childCount-1;
          }
        }
      }

      if (fromStart()) {
        if (repeat != 0) {
          int pos = position - 1;
          for (int n = 0; inReach((n * repeat) + pos, childCount); n++) {
            if (index == ((n * repeat) + pos)) {
              return true;
            }
          }
          return false;
        } else {
          return (index == position);
        }
      } else {
        if (repeat != 0) {
          for (int n = 0; inReach((n * repeat) + position, childCount); n++) {
            if (index == (childCount-((n * repeat) + position))) {
              return true;
            }
          }
        }

        return (index == childCount-position);
      }
    case 4:
      // Unlike the ONode branch, which asks mayHaveChildren, the DOM branch has nothing to consult
      // and rejects every node.
      return false;
    case 5:
      if (parent == null) return false;

      int count = 0;
      NodeList childNodes = parent.getChildNodes();
      int length = childNodes.getLength();
      for (int i = 0; i < length; i++) {
        Node child = childNodes.item(i);
        if (child.getNodeType() == Node.ELEMENT_NODE)
          count++;
      }

      if (count == 1)
        return true;
      break;
    }
    return false;
  }

  /**
   * Whether the n-th term of a repeat can still name an element: a positive repeat counts up to
   * the element count, a negative one counts down and stops below the first index.
   */
  private boolean inReach(int term, int childCount) {
    return (repeat > 0) ? childCount >= term : term >= 0;
  }

  @Override
  public final int getConditionSpecificity() {
    // Weighs the same as a lang condition, a tenth of the 100 that an ID condition returns.
    return 10;
  }

  @Override
  public final int getDynamicPseudoClasses() {
    return 0;
  }

  @Override
  public final String toString() {
    switch (type) {
    case 1:
      return ":root";
    case 2:
      return ":empty";
    case 3:
      // Only the position is printed, so the repeat doesn't appear in the text, and type 5 falls
      // through to the empty default.
      if (ofSameType) {
        if (fromStart) {
          return ":nth-of-type(" + position + ")";
        } else {
          return ":nth-last-of-type(" + position + ")";
        }
      }
      if (fromStart) {
        return ":nth-child(" + position + ")";
      } else {
        return ":nth-last-child(" + position + ")";
      }
    case 4:
      return ":no-body";
    default:
      return "";
    }
  }

  @Override
  protected int getHashCode() {
    // Uses only position, a field that equalsImpl also compares, so equal conditions share a hash.
    return position;
  }

  @Override
  protected final boolean equalsImpl(ContentCondition condition) {
    StructuralCondition otherCond = (StructuralCondition)condition;
    // The cast assumes the other condition is a StructuralCondition. Position, repeat and
    // direction are compared, plus two flags that this class always reports as false.
    return (getPosition() == otherCond.getPosition()) && (getRepeat() ==
                                                          otherCond.getRepeat())
    && (fromStart() == otherCond.fromStart()) && (getType() == otherCond.getType())
    && (getTypeNode() == otherCond.getTypeNode());
  }
}
