package oracle.jdevimpl.webapp.model.content.dom.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The DOM edits behind typing, Enter and Delete: inserting text at a position, splitting
 * elements, moving children, removing containers. Callers run them inside a model transaction.
 */
public final class ModelDomUtil
{
  /**
   * The no-break space, which HTML does not collapse, is used to keep typed spaces and empty
   * blocks visible.
   */
  private static final char NBSP = '\u00a0';

  private ModelDomUtil()
  {
  }

  /**
   * What doInsertNodes inserted.
   */
  public static class InsertionResult
  {
    /** The inserted nodes, in document order. */
    public final List<Node> insertedNodes;
    /** The position right after the last inserted node. */
    public final DomPosition endPosition;

    public InsertionResult(List<Node> insertedNodes, DomPosition endPosition)
    {
      this.insertedNodes = insertedNodes;
      this.endPosition = endPosition;
    }
  }

  //
  // Inserting
  //

  /**
   * Inserts text at the position: into the text there (or next to it), else as a new text node.
   * As HTML collapses white space, a space typed next to white space or at the edge of the text
   * goes in as a no-break space, and a no-break space that a typed character now follows turns
   * back into a plain space; a lone no-break space that the editor put in as a placeholder (the
   * caret before it) or that only keeps an empty block open is replaced, a typed one stays.
   *
   * @return the position right after the inserted text
   */
  public static DomPosition insertString(XmlMetadataResolver resolver, DomPosition position,
                                         String text)
  {
    // Nothing to insert: the caret stays where it was.
    if (text == null || text.length() == 0)
      return position;
    // An element position next to text becomes an offset in that text, so typing extends it
    // instead of adding a node.
    DomPosition textPosition = DomPositionFactory.asTextOffsetPositionIfPossible(position);
    Node target = textPosition.getTargetNode();
    if (textPosition.hasTextOffset() && !textPosition.hasAttributeQName() &&
        (target.getNodeType() == Node.TEXT_NODE || target.getNodeType() == Node.CDATA_SECTION_NODE))
    {
      CharacterData data = (CharacterData)target;
      // The offset is clamped to the text's length so charAt and insertData stay in range.
      int offset = Math.min(textPosition.getTextOffset(), data.getLength());
      String value = data.getData();
      // Typing "a" at offset 0 before a lone no-break space gives "a", caret 1; a typed space
      // keeps it, since it would collapse otherwise.
      if (value.equals(String.valueOf(NBSP)) && !text.equals(" ") &&
          (offset == 0 || _isPlaceholder(resolver, data)))
      {
        data.setData(text);
        return DomPositionFactory.createTextPosition(data, text.length());
      }
      // The characters around the offset decide which spaces collapse; (char)0 marks the edge of
      // this text node, which counts as collapsing.
      String insert = _withHtmlSpaces(text, offset > 0 ? value.charAt(offset - 1) : (char)0,
                                      offset < value.length() ? value.charAt(offset) : (char)0);
      if (offset > 1 && value.charAt(offset - 1) == NBSP && value.charAt(offset - 2) != ' ' &&
          value.charAt(offset - 2) != NBSP && insert.charAt(0) != ' ' && insert.charAt(0) != NBSP)
        data.replaceData(offset - 1, 1, " ");
      data.insertData(offset, insert);
      return DomPositionFactory.createTextPosition(data, offset + insert.length());
    }
    // Not in text: a new text node goes at the flattened position; a position that cannot be
    // flattened is returned unchanged.
    XmlDomUtils.Position flat = XmlDomUtils.flatten(position);
    if (flat.node == null || flat.index < 0)
      return position;
    // A Document has no owner document, so it creates the node itself; both edges count as
    // collapsing, so leading and trailing spaces become no-break spaces.
    Text newText = flat.node.getOwnerDocument() == null
                   ? ((Document)flat.node).createTextNode(_withHtmlSpaces(text, (char)0, (char)0))
                   : flat.node.getOwnerDocument().createTextNode(_withHtmlSpaces(text, (char)0, (char)0));
    DomUtils.insertChildAtIndex(newText, flat.node, flat.index);
    return DomPositionFactory.createTextPosition(newText, newText.getLength());
  }

  /**
   * Whether the text is all that a block holds (within elements that hold nothing else), as the
   * no-break space is that keeps an empty block visible.
   */
  private static boolean _isPlaceholder(XmlMetadataResolver resolver, Node text)
  {
    Node n = text;
    // Climbs only while each parent holds just the one child; the first block reached makes it a
    // placeholder. The resolver must be a WebAppMetadataResolver.
    while (n.getParentNode() != null && n.getParentNode().getChildNodes().getLength() == 1)
    {
      n = n.getParentNode();
      if (((WebAppMetadataResolver)resolver).isBlock(n))
        return true;
    }
    return false;
  }

  /**
   * Replaces the spaces of the text that HTML would collapse (next to white space, or at an
   * edge) by no-break spaces.
   */
  private static String _withHtmlSpaces(String text, char before, char after)
  {
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == ' ')
      {
        char prev = (i > 0) ? out.charAt(i - 1) : before;
        char next = (i + 1 < text.length()) ? text.charAt(i + 1) : after;
        if (prev == 0 || prev == ' ' || prev == NBSP || Character.isWhitespace(prev) || next == 0 ||
            next == ' ' || Character.isWhitespace(next))
          c = NBSP;
      }
      out.append(c);
    }
    return out.toString();
  }

  /**
   * Inserts the node at the position, splitting the text there if the position is inside text.
   */
  public static void doSimpleInsertNode(XmlMetadataResolver resolver, Node node, DomPosition position)
  {
    _insertAt(node, position);
  }

  /**
   * Inserts the nodes, in order, at the position.
   * @return what was inserted, or null when nothing could be
   */
  public static InsertionResult doInsertNodes(XmlMetadataResolver resolver, NodeList nodes,
                                              DomPosition position)
  {
    List<Node> inserted = new ArrayList<Node>();
    DomPosition at = position;
    // The nodes are copied first because a NodeList is live: moving a node out of its parent would
    // shift the items still to be read.
    List<Node> toInsert = new ArrayList<Node>();
    for (int i = 0; i < nodes.getLength(); i++)
      toInsert.add(nodes.item(i));
    for (Node node : toInsert)
    {
      // Insertion stops at the first failure; nodes inserted before it stay in place.
      if (!_insertAt(node, at))
        break;
      inserted.add(node);
      // Each next node goes right after the previous one, keeping their order.
      at = DomPositionFactory.after(node);
    }
    return inserted.isEmpty() ? null : new InsertionResult(inserted, at);
  }

  /**
   * Puts a node from any document into the view's document at the position.
   * @return the inserted node (a copy when the node came from another document), or null
   */
  public static Node importNode(AbstractModel view, Node node, DomPosition position)
  {
    Document doc = view.getDocument();
    // A node of another document is deep-copied by importNode and the original is left alone; a
    // node of this document is moved.
    Node imported = (node.getOwnerDocument() == doc) ? node : doc.importNode(node, true);
    return _insertAt(imported, position) ? imported : null;
  }

  /**
   * Inserts the child into parent at the index (appends it when the index is the child count).
   */
  public static void insertChildAtIndex(AbstractModel view, Node child, Node parent, int index)
  {
    DomUtils.insertChildAtIndex(child, parent, index);
  }

  private static boolean _insertAt(Node node, DomPosition position)
  {
    // An attribute value cannot take a node.
    if (position == null || position.hasAttributeQName())
      return false;
    XmlDomUtils.Position flat = XmlDomUtils.flatten(position);
    if (flat.node == null || flat.index < 0)
      return false;
    Node parent = flat.node;
    int index = flat.index;
    // A position inside character data inserts beside the node: at or past its end after it, at 0
    // before it.
    if (parent instanceof CharacterData)
    {
      CharacterData text = (CharacterData)parent;
      parent = text.getParentNode();
      if (parent == null)
        return false;
      index = DomUtils.getChildIndex(text);
      // Example: "hello" at 2 becomes "he" then the node, then "llo" in the original node.
      // Comments are never split; the node goes before them.
      if (flat.index >= text.getLength())
        index++;
      else if (flat.index > 0 && text instanceof Text)
      {
        // the text before the position goes into a new node; the rest stays in the node the
        // view already shows, so what follows the insertion is found there at once
        parent.insertBefore(text.getOwnerDocument().createTextNode(text.substringData(0, flat.index)),
                            text);
        text.deleteData(0, flat.index);
        index++;
      }
    }
    if (node.getParentNode() != null)
    {
      // Removing the node from earlier in the same parent shifts the target index down by one.
      if (node.getParentNode() == parent && DomUtils.getChildIndex(node) < index)
        index--;
      node.getParentNode().removeChild(node);
    }
    DomUtils.insertChildAtIndex(node, parent, index);
    return true;
  }

  //
  // Splitting
  //

  /**
   * Splits node at offset (a character offset in text, else a child index), and each of its
   * ancestors below stopNode, and puts the split-off part in stopNode after the original. At the
   * very start or end of the split tree nothing is split.
   *
   * @return the position in stopNode between the two parts
   */
  public static DomPosition splitDeep(Node node, int offset, Node stopNode)
  {
    Node top = _topBelow(node, stopNode);
    if (top == null)
      return null;
    // A split point at the start of top splits nothing: the position is before top, or after it at
    // the end.
    if (_atEdge(node, offset, top, false))
      return DomPositionFactory.before(top);
    if (_atEdge(node, offset, top, true))
      return XmlDomUtils.createDomPosition(stopNode, DomUtils.getChildIndex(top) + 1);
    // The split-off right part goes right after top in stopNode.
    Node right = _split(node, offset, stopNode, true);
    DomUtils.insertChildAtIndex(right, stopNode, DomUtils.getChildIndex(top) + 1);
    return DomPositionFactory.before(right);
  }

  /**
   * Splits node at offset (a character offset in text, else a child index), and each of its
   * ancestors below stopNode: the split-off part of each ancestor is a copy of it (with its
   * attributes) holding what lies after the split (right) or before it (left).
   *
   * @param right true to split off what follows the split point, false what precedes it
   * @param detached true to hand the split-off part back without inserting it: white space
   *        counts as nothing, no empty copy of a node is split off at its start or end, and when
   *        everything lies on the split-off side the original top is taken out of stopNode and
   *        handed back; false to put the part into stopNode next to the original, unless the
   *        split point is at the very edge of the tree on the split-off side
   * @return the top of the split-off part; null if nothing lies on the split-off side; when not
   *         detached and nothing was split off, the original top (the child of stopNode) if the
   *         split point is at the other edge
   */
  public static Node splitDeep(Node node, int offset, Node stopNode, boolean right,
                               boolean detached)
  {
    Node top = _topBelow(node, stopNode);
    if (top == null)
      return null;
    if (!detached)
    {
      if (_atEdge(node, offset, top, right))
        return null;
      if (_atEdge(node, offset, top, !right))
        return top;
    }
    else
    {
      // Detached, white space counts as nothing: with nothing on the split-off side there is no
      // piece; with everything on it, the top itself is taken out and handed back.
      if (_atDetachedEdge(node, offset, top, right))
        return null;
      if (_atDetachedEdge(node, offset, top, !right))
      {
        // Everything lies on the split-off side: top itself leaves stopNode and is the piece.
        stopNode.removeChild(top);
        return top;
      }
      // A split point at the start or end of a node splits its parent before or after it, so no
      // empty copy of the node is split off.
      while (node != top)
      {
        // Climbs while the offset is at the node's start or end: offset 0 becomes the node's index
        // in its parent, its end that index + 1.
        int last = (node instanceof CharacterData) ? ((CharacterData)node).getLength()
                                                   : node.getChildNodes().getLength();
        if (offset > 0 && offset < last)
          break;
        int index = DomUtils.getChildIndex(node);
        offset = (offset <= 0) ? index : index + 1;
        node = node.getParentNode();
      }
    }
    Node piece = _split(node, offset, stopNode, right);
    if (!detached)
      DomUtils.insertChildAtIndex(piece, stopNode, DomUtils.getChildIndex(top) + (right ? 1 : 0));
    return piece;
  }

  /**
   * The ancestor-or-self of node whose parent is stopNode, or null.
   */
  private static Node _topBelow(Node node, Node stopNode)
  {
    for (Node n = node; n != null; n = n.getParentNode())
    {
      // Null when stopNode is not a proper ancestor of node.
      if (n.getParentNode() == stopNode)
        return n;
    }
    return null;
  }

  /**
   * Whether the split point is at the end (or start) of top: nothing follows (or precedes) it
   * at any level.
   */
  private static boolean _atEdge(Node node, int offset, Node top, boolean end)
  {
    int last = (node instanceof CharacterData) ? ((CharacterData)node).getLength()
                                               : node.getChildNodes().getLength();
    // Unlike _atDetachedEdge, white space counts here: the offset must be at the node's own start
    // or end and no level up to top may have a sibling on that side.
    if (end ? offset < last : offset > 0)
      return false;
    for (Node n = node; n != top; n = n.getParentNode())
    {
      if ((end ? n.getNextSibling() : n.getPreviousSibling()) != null)
        return false;
    }
    return true;
  }

  /**
   * Whether nothing but white space follows (or precedes) the split point in top.
   */
  private static boolean _atDetachedEdge(Node node, int offset, Node top, boolean end)
  {
    if (node instanceof CharacterData)
    {
      String text = ((CharacterData)node).getData();
      // String.trim strips only characters up to U+0020, so a no-break space counts as content.
      int at = Math.max(0, Math.min(offset, text.length()));
      if ((end ? text.substring(at) : text.substring(0, at)).trim().length() > 0)
        return false;
    }
    else
    {
      NodeList children = node.getChildNodes();
      // The end side scans children from offset on, the start side those before it; both stop at
      // the child count.
      for (int i = end ? offset : 0; i < (end ? children.getLength() : offset) && i < children.getLength(); i++)
      {
        if (!XmlDomUtils.isEmptyTextNode(children.item(i)))
          return false;
      }
    }
    for (Node n = node; n != top; n = n.getParentNode())
    {
      for (Node s = end ? n.getNextSibling() : n.getPreviousSibling(); s != null;
           s = end ? s.getNextSibling() : s.getPreviousSibling())
      {
        if (!XmlDomUtils.isEmptyTextNode(s))
          return false;
      }
    }
    return true;
  }

  private static Node _split(Node node, int offset, Node stopNode, boolean right)
  {
    Node piece;
    if (node instanceof CharacterData)
    {
      CharacterData text = (CharacterData)node;
      int at = Math.max(0, Math.min(offset, text.getLength()));
      String value = text.getData();
      // A shallow clone keeps the node's type; for elements it also copies the attributes, which
      // is how each copy in the split-off part gets them.
      piece = text.cloneNode(false);
      if (right)
      {
        ((CharacterData)piece).setData(value.substring(at));
        text.setData(value.substring(0, at));
      }
      else
      {
        ((CharacterData)piece).setData(value.substring(0, at));
        text.setData(value.substring(at));
      }
    }
    else
    {
      piece = node.cloneNode(false);
      _moveChildren(node, offset, piece, right);
    }
    Node current = node;
    // Example: <p><b>ab|cd</b>ef</p> split right below p's parent leaves <p><b>ab</b></p> and
    // hands back <p><b>cd</b>ef</p>. Each level adds a shallow copy of the ancestor holding the
    // piece and its siblings on that side.
    while (current.getParentNode() != stopNode)
    {
      Node parent = current.getParentNode();
      Node parentPiece = parent.cloneNode(false);
      int index = DomUtils.getChildIndex(current);
      if (right)
      {
        parentPiece.appendChild(piece);
        // Right: the piece comes first, then the siblings after current. Left: the siblings before
        // current, then the piece.
        _moveChildren(parent, index + 1, parentPiece, true);
      }
      else
      {
        _moveChildren(parent, index, parentPiece, false);
        parentPiece.appendChild(piece);
      }
      piece = parentPiece;
      current = parent;
    }
    return piece;
  }

  /**
   * Moves the children of from at and after index (or before index) to the end of to.
   */
  private static void _moveChildren(Node from, int index, Node to, boolean after)
  {
    // Collected first, since removing from the live child list would shift it mid-loop; index is
    // capped at the child count.
    List<Node> moved = new ArrayList<Node>();
    NodeList children = from.getChildNodes();
    for (int i = after ? index : 0; i < (after ? children.getLength() : Math.min(index, children.getLength())); i++)
      moved.add(children.item(i));
    for (Node child : moved)
    {
      from.removeChild(child);
      to.appendChild(child);
    }
  }

  //
  // Moving and removing
  //

  /**
   * Moves the children of source to the end of target.
   */
  public static void appendChildren(XmlMetadataResolver resolver, Node source, Node target)
  {
    // The first child is re-read each time, as removing it makes the next one first; target
    // receives them in order.
    for (Node child = source.getFirstChild(); child != null; child = source.getFirstChild())
    {
      source.removeChild(child);
      target.appendChild(child);
    }
  }

  /**
   * Moves the children of fromNode, from fromIndex on, into toNode at toIndex.
   * @return the position where the moved children meet what was there before
   */
  public static DomPosition moveChildren(XmlMetadataResolver resolver, Node fromNode, int fromIndex,
                                         Node toNode, int toIndex)
  {
    List<Node> moved = new ArrayList<Node>();
    NodeList children = fromNode.getChildNodes();
    // A fromIndex at or past the child count moves nothing.
    for (int i = fromIndex; i < children.getLength(); i++)
      moved.add(children.item(i));
    int index = toIndex;
    for (Node child : moved)
    {
      fromNode.removeChild(child);
      // The moved children go in one after another from toIndex, keeping their order.
      DomUtils.insertChildAtIndex(child, toNode, index++);
    }
    return DomPositionFactory.asTextOffsetPositionIfPossible(XmlDomUtils.createDomPosition(toNode,
                                                                                          toIndex));
  }

  /**
   * Replaces the node by its children.
   */
  public static void removeContainer(Node node)
  {
    Node parent = node.getParentNode();
    if (parent == null)
      return;
    // Each child goes before node in turn, so their order is kept. A node without a parent is left
    // untouched.
    for (Node child = node.getFirstChild(); child != null; child = node.getFirstChild())
    {
      node.removeChild(child);
      parent.insertBefore(child, node);
    }
    parent.removeChild(node);
  }

  /**
   * Removes the element and keeps its children in its place.
   */
  public static void removeContainerElement(Node element)
  {
    removeContainer(element);
  }

  /**
   * Joins the adjacent text nodes below node.
   */
  public static void normalize(Document doc, Node node)
  {
    if (node != null)
      node.normalize();
  }

  /**
   * Joins the adjacent text nodes below node, a node of the view.
   */
  public static void normalize(AbstractModel view, Node node)
  {
    if (node != null)
      node.normalize();
  }

  /**
   * Copies the attributes of from onto to.
   */
  public static void copyAttributes(Element from, Element to)
  {
    NamedNodeMap attributes = from.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
    {
      Attr attr = (Attr)attributes.item(i);
      // Attributes made with namespace-aware methods keep their namespace and qualified name.
      // Attributes of to with the same name are overwritten; others stay.
      if (attr.getNamespaceURI() != null || attr.getLocalName() != null)
        to.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
      else
        to.setAttribute(attr.getName(), attr.getValue());
    }
  }

  //
  // Deleting
  //

  /**
   * Delete (forward) or Backspace at the cursor, through the document's own tree.
   * @return the cursor after the deletion, or null when nothing was deleted
   */
  public static DomPosition deleteAtCursorLocation(WebAppMetadataResolver resolver,
                                                   DomPosition cursor, boolean forward)
  {
    return deleteAtCursorLocation(resolver, DocumentTreeTraversal.INSTANCE, cursor, forward);
  }

  /**
   * Delete (forward) or Backspace at the cursor: removes the cursor's empty container; else the
   * next (previous) character (a block's last one leaves a no-break space that keeps the block
   * visible), or element without content; at the edge of an element the
   * resolver lets deletion pass the search goes on outside it, and at the edge of a block the
   * next (previous) block (of a list, its first (last) item) is joined to it, and a block beside
   * loose text or inline content is joined to that. A table's rows and cells are neither
   * crossed, joined nor removed.
   *
   * @return the cursor after the deletion, or null when nothing was deleted
   */
  public static DomPosition deleteAtCursorLocation(WebAppMetadataResolver resolver,
                                                   TreeTraversal traversal, DomPosition cursor,
                                                   boolean forward)
  {
    if (cursor == null)
      return null;
    if (cursor.hasAttributeQName())
    {
      // in an attribute value, the character after (before) the cursor
      Attr attr = DomUtils.getAttribute((Element)cursor.getTargetNode(), cursor.getAttributeQName());
      // Forward deletes the character after the offset, Backspace the one before; "abc" with
      // Backspace at 1 becomes "bc", cursor 0.
      int at = forward ? cursor.getTextOffset() : cursor.getTextOffset() - 1;
      // No character on that side, or no such attribute: nothing is deleted.
      if (attr == null || at < 0 || at >= attr.getValue().length())
        return null;
      attr.setValue(attr.getValue().substring(0, at) + attr.getValue().substring(at + 1));
      return cursor.createPositionWithNewOffset(at);
    }
    if (traversal == null)
      traversal = DocumentTreeTraversal.INSTANCE;
    XmlDomUtils.Position flat = XmlDomUtils.flatten(traversal, cursor);
    if (flat.node == null || flat.index < 0)
      return null;
    Node container = flat.node;
    int index = flat.index;
    // The innermost block the search left; beside it a removed leaf leaves the cursor where it
    // was.
    Node block = null;

    // The cursor sits in an empty element: the element goes.
    if (container.getNodeType() == Node.ELEMENT_NODE && traversal.getParentNode(container) != null &&
        XmlDomUtils.isEmptyContainer(resolver, container) && resolver.isDeletable(container) &&
        !_isTablePart(resolver, container))
    {
      Node parent = traversal.getParentNode(container);
      int at = DomUtils.getChildIndex(container);
      parent.removeChild(container);
      return XmlDomUtils.createDomPosition(parent, at);
    }

    while (container != null && container.getNodeType() != Node.DOCUMENT_NODE)
    {
      if (container instanceof CharacterData)
      {
        CharacterData text = (CharacterData)container;
        if ((forward && index < text.getLength()) || (!forward && index > 0))
        {
          // Backspace moves the index first, so "abc" at 2 loses "b" and the cursor lands at 1.
          text.deleteData(forward ? index : --index, 1);
          // The no-break space goes in only when the emptied text's parent is itself the enclosing
          // block; in an inline element the text stays empty.
          if (text.getLength() == 0 && XmlDomUtils.isEmptyContainer(resolver, text.getParentNode()) &&
              text.getParentNode() == XmlDomUtils.getEnclosingBlockOrForeignNode(resolver, text))
            text.setData(String.valueOf(NBSP)); // keeps the emptied block visible, for the caret
          return DomPositionFactory.createTextPosition(text, index);
        }
        // At the text's edge, the search goes on in its parent just after the text (forward) or at
        // it (backward).
        index = traversal.getChildIndex(text) + (forward ? 1 : 0);
        container = traversal.getParentNode(text);
        continue;
      }

      Node neighbour = forward ? traversal.getChild(container, index)
                               : (index > 0 ? traversal.getChild(container, index - 1) : null);
      if (neighbour != null)
      {
        switch (neighbour.getNodeType())
        {
          case Node.TEXT_NODE:
          case Node.CDATA_SECTION_NODE:
            container = neighbour;
            // Entering text from the start (forward) or end (backward), so the next pass deletes
            // its first or last character.
            index = forward ? 0 : ((CharacterData)neighbour).getLength();
            continue;
          case Node.ELEMENT_NODE:
            // An element that takes no children, such as br or img, is deleted whole; an
            // undeletable one stops the deletion.
            if (!resolver.allowsChildren(neighbour))
            {
              if (!resolver.isDeletable(neighbour))
                return null;
              int at = DomUtils.getChildIndex(neighbour);
              container.removeChild(neighbour);
              // beside a block the cursor left, it stays at the block's edge
              return block != null ? cursor : XmlDomUtils.createDomPosition(container, at);
            }
            // An element that deletion passes through is entered at the near edge and searched
            // inside.
            if (resolver.canIgnoreDeleteAtEdge(neighbour))
            {
              container = neighbour;
              index = forward ? 0 : traversal.getChildCount(neighbour);
              continue;
            }
            // A block follows (precedes) inline content: join them (not a table).
            if (_isTablePart(resolver, neighbour))
              return null;
            return forward ? _join(traversal, container, index, neighbour, true)
                           : _join(traversal, container, index, neighbour, false);
          default:
            // comments and the like are passed over
            index += forward ? 1 : -1;
            continue;
        }
      }

      // At the edge of the container.
      Node parent = traversal.getParentNode(container);
      // No parent: the edge of the tree, nothing is deleted.
      if (parent == null)
        return null;
      if (!resolver.canIgnoreDeleteAtEdge(container))
      {
        // a table's rows and cells keep their bounds; the innermost block is the one joined
        if (_isTablePart(resolver, container))
          return null;
        if (block == null)
          block = container;
        // The white-space text between block and sibling is removed as the sibling is sought.
        Node sibling = _blockSibling(traversal, container, forward);
        if (sibling != null && sibling.getNodeType() == Node.ELEMENT_NODE &&
            resolver.allowsChildren(sibling) && !resolver.canIgnoreDeleteAtEdge(sibling))
        {
          if (_isTablePart(resolver, sibling))
            return null;
          // Forward, the first item of the following list joins; backward, the last item of the
          // preceding one.
          sibling = _edgeItem(resolver, traversal, sibling, forward);
          // The block whose content moves and which is removed must be deletable: forward that is
          // the sibling, backward the block.
          if (!resolver.isDeletable(forward ? sibling : block))
            return null;
          return forward ? _merge(resolver, traversal, block, sibling)
                         : _merge(resolver, traversal, sibling, block);
        }
        // loose text or inline content beside the block: joined to it, as from its own side
        if (XmlDomUtils.isTextNode(sibling) || resolver.canIgnoreDeleteAtEdge(sibling))
          return _join(traversal, parent, traversal.getChildIndex(container) + (forward ? 1 : 0),
                       container, !forward);
      }
      // Nothing joined here: the search climbs to just after (or at) the container in its parent.
      index = traversal.getChildIndex(container) + (forward ? 1 : 0);
      container = parent;
    }
    return null;
  }

  /**
   * The element next to (or before) block, with the white space between them removed.
   */
  private static Node _blockSibling(TreeTraversal traversal, Node block, boolean forward)
  {
    Node sibling = forward ? traversal.getNextSibling(block) : traversal.getPreviousSibling(block);
    while (sibling != null && XmlDomUtils.isEmptyTextNode(sibling))
    {
      Node next = forward ? traversal.getNextSibling(sibling) : traversal.getPreviousSibling(sibling);
      sibling.getParentNode().removeChild(sibling);
      sibling = next;
    }
    return sibling;
  }

  /**
   * Joins a block that follows (or precedes) the inline content at index in container: the
   * block's children take its place.
   */
  private static DomPosition _join(TreeTraversal traversal, Node container, int index, Node block,
                                   boolean forward)
  {
    int at = DomUtils.getChildIndex(block);
    List<Node> children = new ArrayList<Node>();
    // The children are listed before moving, as moving changes the sibling links.
    for (Node child = block.getFirstChild(); child != null; child = child.getNextSibling())
      children.add(child);
    container.removeChild(block);
    int insertAt = at;
    for (Node child : children)
    {
      block.removeChild(child);
      DomUtils.insertChildAtIndex(child, container, insertAt++);
    }
    // Example: a block at index 3 with two children: forward puts the cursor at 3, before them;
    // backward at 5, after them.
    int cursorIndex = forward ? at : at + children.size();
    return DomPositionFactory.asTextOffsetPositionIfPossible(XmlDomUtils.createDomPosition(container,
                                                                                          cursorIndex));
  }

  /**
   * Whether the node is a table or one of its row groups, rows or cells.
   */
  private static boolean _isTablePart(WebAppMetadataResolver resolver, Node node)
  {
    // A table part is whatever element the resolver gives a table key.
    return node.getNodeType() == Node.ELEMENT_NODE &&
           resolver.getTableKey(resolver.getNodeXmlKey(node)) != null;
  }

  /**
   * The first (or last) item of a block whose children must have it as parent (a list's item),
   * else the block itself.
   */
  private static Node _edgeItem(WebAppMetadataResolver resolver, TreeTraversal traversal,
                                Node block, boolean first)
  {
    Node child = first ? traversal.getFirstChild(block) : traversal.getLastChild(block);
    while (child != null && XmlDomUtils.isEmptyTextNode(child))
      child = first ? traversal.getNextSibling(child) : traversal.getPreviousSibling(child);
    // An element child that needs a particular parent (a list item) is joined instead of the whole
    // block; leading white-space text is skipped.
    return (child != null && child.getNodeType() == Node.ELEMENT_NODE &&
            !resolver.getRequiredParentKeys(child).isEmpty()) ? child : block;
  }

  /** Whether the block holds nothing but one no-break space (XmlDomUtils.createNbspTextNode). */
  private static boolean _holdsPlaceholder(Node block)
  {
    Node child = block.getFirstChild();
    // Exactly one child, a text node whose value is a lone no-break space.
    return child != null && child == block.getLastChild() && XmlDomUtils.isTextNode(child) &&
           String.valueOf(NBSP).equals(child.getNodeValue());
  }

  /**
   * Moves the children of right to the end of left and removes right, and the containers that
   * it leaves empty.
   * @return the position where the two contents meet
   */
  private static DomPosition _merge(WebAppMetadataResolver resolver, TreeTraversal traversal,
                                    Node left, Node right)
  {
    // the no-break space that keeps an empty block visible is no content to join
    if (_holdsPlaceholder(right))
      right.removeChild(right.getFirstChild());
    else if (_holdsPlaceholder(left))
      left.removeChild(left.getFirstChild());
    // left's child count before the move is the index of right's first moved child.
    int meet = traversal.getChildCount(left);
    for (Node child = right.getFirstChild(); child != null; child = right.getFirstChild())
    {
      right.removeChild(child);
      left.appendChild(child);
    }
    Node parent = right.getParentNode();
    parent.removeChild(right);
    // Ancestors the removal left empty go too, up to one that contains left, cannot be deleted or
    // is a table part; a list whose only item was joined is removed.
    while (!DomUtils.isNodeOrDescendant(left, parent) &&
           XmlDomUtils.isEmptyContainer(resolver, parent) && resolver.isDeletable(parent) &&
           !_isTablePart(resolver, parent))
    {
      Node emptied = parent;
      parent = parent.getParentNode();
      parent.removeChild(emptied);
    }
    DomPosition position = XmlDomUtils.createDomPosition(left, meet);
    // After left's last original child, so the position can become an offset at the end of its
    // text; with no children it stays at the start of left.
    if (meet > 0)
      position = DomPositionFactory.after(traversal.getChild(left, meet - 1));
    return DomPositionFactory.asTextOffsetPositionIfPossible(position);
  }
}
