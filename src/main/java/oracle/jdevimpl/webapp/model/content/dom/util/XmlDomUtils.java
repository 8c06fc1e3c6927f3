package oracle.jdevimpl.webapp.model.content.dom.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.xml.TreeTraversalNodeFilterNodeIterator;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * DOM helpers of the visual editor: the model's selection, DOM positions, nodes found by
 * metadata key.
 */
public final class XmlDomUtils
{
  private XmlDomUtils()
  {
  }

  /**
   * What a model's selection holds: selected nodes, a range (start before end), or a cursor.
   */
  public static class SelectionState
  {
    /** The selected nodes, or null. */
    public List<Node> nodes;
    /** The selected range, start before end, or null. */
    public DomRange range;
    /** The cursor, or null. */
    public DomPosition cursor;
    /** Whether nothing is selected. */
    public boolean empty;
    /** Whether the range was selected from its end to its start. */
    public boolean reversedRange;
  }

  /**
   * A position as a node and an index: a character offset in a text node, a child index in
   * any other node.
   */
  public static class Position
  {
    public Node node;
    public int index;

    public Position()
    {
    }

    public Position(Node node, int index)
    {
      this.node = node;
      this.index = index;
    }
  }

  //
  // Selection
  //

  /**
   * Reads a selection. Exactly one of nodes, range and cursor is set (or none): selected nodes
   * win over a range, a range over the cursor; an empty range counts as a cursor at its start.
   * empty is true when there are no nodes, no range and no cursor.
   */
  public static SelectionState analyzeSelection(Selection selection)
  {
    SelectionState state = new SelectionState();
    if (selection == null)
    {
      state.empty = true;
      return state;
    }
    List<Node> nodes = selection.getSelectedNodesList();
    DomRange range = selection.getRangeSelection();
    DomPosition cursor = selection.getCursorLocation();
    if (!nodes.isEmpty())
    {
      // The selected nodes are copied, so later selection changes do not alter this state.
      state.nodes = new ArrayList<Node>(nodes);
    }
    else if (range != null && !range.isEmptyRange())
    {
      state.range = range;
      // The cursor sits at the end the user moved: at the start when the range was made backwards.
      state.reversedRange = cursor != null && cursor.equals(range.getStart()) &&
                            !cursor.equals(range.getEnd());
    }
    else
    {
      // An empty range is reported as a cursor at its start, so the separate cursor is ignored
      // whenever a range object exists.
      state.cursor = (range != null) ? range.getStart() : cursor;
    }
    state.empty = (state.nodes == null && state.range == null && state.cursor == null);
    return state;
  }

  /**
   * The selection's cursor location, or null.
   */
  public static DomPosition getCursorLocation(Selection selection)
  {
    return (selection == null) ? null : selection.getCursorLocation();
  }

  /**
   * Selects the node (and nothing else).
   * @return whether the selection changed
   */
  public static boolean setSelection(AbstractModel model, Node node)
  {
    return setSelection(model, (node == null) ? Collections.<Node>emptyList()
                                              : Collections.singletonList(node));
  }

  /**
   * Selects the nodes (and nothing else): the cursor is taken away too (out of an attribute,
   * which ends its inline editing; from where it was, so Enter acts at the nodes).
   * @return whether the selection changed
   */
  public static boolean setSelection(AbstractModel model, List<Node> nodes)
  {
    Selection selection = model.getSelection();
    // The list comparison is order-sensitive, so the same nodes in a different order count as a
    // change.
    if (selection.getRangeSelection() == null && selection.getSelectedNodesList().equals(nodes) &&
        selection.getCursorLocation() == null)
      return false;
    // The updates happen inside one transaction so they are committed together.
    model.startTransaction(new TransactionOptions(null, true));
    try
    {
      selection.setRangeSelection(null);
      selection.set(nodes);
      selection.setCursorLocation(null);
    }
    finally
    {
      _commit(model);
    }
    return true;
  }

  /**
   * Clears the selected nodes and range and puts the cursor at the position. In an attribute, a
   * collapsed range stays there, so its element stays selected for inline editing.
   * @return whether the selection changed
   */
  public static boolean setSelection(AbstractModel model, DomPosition position)
  {
    Selection selection = model.getSelection();
    // Only an attribute position gets a collapsed range; any other position leaves no range.
    DomRange range = (position != null && position.hasAttributeQName())
      ? DomRange.create(position, position, model.getTreeTraversal()) : null;
    if (selection.getSelectedNodesCount() == 0 && _equal(selection.getRangeSelection(), range) &&
        _equal(selection.getCursorLocation(), position))
      return false;
    model.startTransaction(new TransactionOptions(null, true));
    try
    {
      selection.clear();
      selection.setRangeSelection(range);
      selection.setCursorLocation(position);
    }
    finally
    {
      _commit(model);
    }
    return true;
  }

  /**
   * Selects the range from start to end, which may lie before start; the cursor goes to end.
   * An empty range puts the cursor there.
   * @return whether the selection changed
   */
  public static boolean setSelection(AbstractModel model, DomPosition start, DomPosition end)
  {
    // With one end missing, the other becomes the cursor. With both missing, the null position
    // clears nodes, range and cursor.
    if (start == null || end == null)
      return setSelection(model, (start != null) ? start : end);
    DomRange range = DomRange.create(start, end, model.getTreeTraversal());
    // A range collapsed by the traversal becomes a plain cursor at end.
    if (range.isEmptyRange())
      return setSelection(model, end);
    Selection selection = model.getSelection();
    if (range.equals(selection.getRangeSelection()) && end.equals(selection.getCursorLocation()) &&
        selection.getSelectedNodesCount() == 0)
      return false;
    model.startTransaction(new TransactionOptions(null, true));
    try
    {
      selection.clear();
      selection.setRangeSelection(range);
      selection.setCursorLocation(end);
    }
    finally
    {
      _commit(model);
    }
    return true;
  }

  /**
   * Selects the range; the cursor goes to its end.
   * @return whether the selection changed
   */
  public static boolean setSelection(AbstractModel model, DomRange range)
  {
    if (range == null)
      return clearSelection(model);
    return setSelection(model, range.getStart(), range.getEnd());
  }

  /**
   * Clears the selected nodes and range, and the cursor.
   * @return whether the selection changed
   */
  public static boolean clearSelection(AbstractModel model)
  {
    Selection selection = model.getSelection();
    // The cursor is checked apart from isEmpty, so a lone cursor still counts as something to
    // clear.
    if (selection.isEmpty() && selection.getCursorLocation() == null)
      return false;
    model.startTransaction(new TransactionOptions(null, true));
    try
    {
      selection.clear();
      selection.setCursorLocation(null);
    }
    finally
    {
      _commit(model);
    }
    return true;
  }

  /**
   * A commit that fails is rolled back and not reported. The setSelection methods still return
   * true.
   */
  private static void _commit(AbstractModel model)
  {
    try
    {
      model.commitTransaction();
    }
    catch (XmlCommitException e)
    {
      model.rollbackTransaction();
    }
  }

  private static boolean _equal(Object a, Object b)
  {
    return (a == null) ? b == null : a.equals(b);
  }

  //
  // Positions
  //

  /**
   * The position at index in the container: a character offset in a text node, else before the
   * child at that index, or at the end (inside the container) when index is the child count.
   */
  public static DomPosition createDomPosition(Node container, int index)
  {
    if (container instanceof CharacterData)
      return DomPositionFactory.createTextPosition((CharacterData)container, index);
    // A negative index, or one at or past the child count, has no child there and gives the end of
    // the container. With 3 children, index 3 and index 5 both give the end.
    Node child = (index >= 0) ? DomUtils.getChildAtIndex(container, index) : null;
    return (child != null) ? DomPositionFactory.before(child) : DomPositionFactory.inside(container);
  }

  /**
   * The position before (with before) or after the item at offset in the container, as a view
   * position in a node it proxies gives it: the character or the child at offset; after it is
   * the next character offset, or the position after the child (the end when there is none).
   */
  public static DomPosition createDomPosition(Node container, int offset, boolean before)
  {
    if (before)
      return createDomPosition(container, offset);
    // The offset after a character is clamped to the text length. With length 4, offset 3 gives 4,
    // and offset 4 also gives 4.
    if (container instanceof CharacterData)
      return DomPositionFactory.createTextPosition((CharacterData)container,
                                                   Math.min(offset + 1, ((CharacterData)container).getLength()));
    Node child = DomUtils.getChildAtIndex(container, offset);
    return (child != null) ? DomPositionFactory.after(child) : DomPositionFactory.inside(container);
  }

  /**
   * The position at the start of the node: offset 0 of a text node, before the first child of
   * any other node.
   */
  public static DomPosition createPositionAtStart(Node node)
  {
    return createDomPosition(node, 0);
  }

  /**
   * The position at the end of the node: after the last character of a text node, after the
   * last child of any other node.
   */
  public static DomPosition createPositionAtEnd(Node node)
  {
    if (node instanceof CharacterData)
      return DomPositionFactory.createTextPosition((CharacterData)node,
                                                   ((CharacterData)node).getLength());
    return DomPositionFactory.inside(node);
  }

  /**
   * The position as a container and an index, through the document's own tree.
   */
  public static Position flatten(DomPosition position)
  {
    return flatten(DocumentTreeTraversal.INSTANCE, position);
  }

  /**
   * The position as a container and an index: a text offset gives the text node and the
   * offset; a position inside a node its child count; a position before or after a node its
   * parent and child index. A position in an attribute value, or next to a node without a
   * parent, has no index (-1).
   */
  public static Position flatten(TreeTraversal traversal, DomPosition position)
  {
    if (traversal == null)
      traversal = DocumentTreeTraversal.INSTANCE;
    Node target = position.getTargetNode();
    // Attribute positions are tested before text offsets because a position in an attribute value
    // also carries a text offset (canDeleteAtCursorLocation reads it). Swapping the two tests
    // would flatten such a position into a bogus offset on the element.
    if (position.hasAttributeQName())
      return new Position(target, -1);
    if (position.hasTextOffset())
      return new Position(target, position.getTextOffset());
    if (position.isInside())
      return new Position(target, traversal.getChildCount(target));
    Node parent = traversal.getParentNode(target);
    if (parent == null)
      return new Position(null, -1);
    int index = traversal.getChildIndex(target);
    // After a node is the next slot in its parent: a node at child index 2 gives index 3.
    return new Position(parent, position.isBefore() ? index : index + 1);
  }

  /**
   * Whether the position is at an edge of its container: -1 at the start, 1 at the end, 0
   * elsewhere (or in an attribute value).
   */
  public static short testPositionAtEdge(TreeTraversal traversal, DomPosition position)
  {
    Position flat = flatten(traversal, position);
    if (flat.node == null || flat.index < 0)
      return 0;
    // Index 0 is tested first, so an empty container (last offset 0) counts as the start (-1),
    // never as the end.
    if (flat.index == 0)
      return -1;
    if (flat.index >= getLastOffset(traversal, flat.node))
      return 1;
    return 0;
  }

  /**
   * The last offset in the node: its text length, or its number of children.
   */
  public static int getLastOffset(TreeTraversal traversal, Node node)
  {
    if (node instanceof CharacterData)
      return ((CharacterData)node).getLength();
    return ((traversal == null) ? DocumentTreeTraversal.INSTANCE : traversal).getChildCount(node);
  }

  /**
   * Whether the node lies wholly inside the range.
   */
  public static boolean isInRange(AbstractModel model, DomRange range, Node node)
  {
    if (range == null || node == null)
      return false;
    TreeTraversal traversal = model.getTreeTraversal();
    // A node without a parent has no before/after positions in the traversal, so it never counts
    // as in range.
    if (traversal.getParentNode(node) == null)
      return false;
    return range.getStart().compare(traversal, DomPositionFactory.before(node)) <= 0 &&
           range.getEnd().compare(traversal, DomPositionFactory.after(node)) >= 0;
  }

  /**
   * Whether the position lies inside the range (its ends included).
   */
  public static boolean isInRange(AbstractModel model, DomRange range, DomPosition position)
  {
    // Positions that cannot be compared with the range's start are reported as outside instead of
    // being compared.
    if (range == null || position == null || !range.getStart().isComparableTo(position))
      return false;
    TreeTraversal traversal = model.getTreeTraversal();
    return range.getStart().compare(traversal, position) <= 0 &&
           range.getEnd().compare(traversal, position) >= 0;
  }

  /**
   * The outermost nodes that lie wholly inside the range, in document order.
   */
  public static Collection<Node> getNodesFullyInRange(DomRange range, TreeTraversal traversal)
  {
    List<Node> nodes = new ArrayList<Node>();
    Position start = flatten(traversal, range.getStart());
    Position end = flatten(traversal, range.getEnd());
    if (start.node == null || end.node == null)
      return nodes;
    Node common = DomUtils.lowestCommonAncestor(traversal, start.node, end.node);
    // If both ends are in one text node, the search moves up to its parent so the text node itself
    // can be collected as a child when the range covers it.
    if (common instanceof CharacterData)
      common = traversal.getParentNode(common); // the range may hold the whole text node
    if (common == null)
      return nodes;
    _collectFullyInRange(traversal, range, common, nodes);
    return nodes;
  }

  private static void _collectFullyInRange(TreeTraversal traversal, DomRange range, Node parent,
                                           List<Node> nodes)
  {
    for (Node child = traversal.getFirstChild(parent); child != null;
         child = traversal.getNextSibling(child))
    {
      // a text node's own first and last offsets count as its edges
      CharacterData text = (child instanceof CharacterData) ? (CharacterData)child : null;
      DomPosition before = (text != null) ? DomPositionFactory.createTextPosition(text, 0) :
                           DomPositionFactory.before(child);
      DomPosition after = (text != null) ? DomPositionFactory.createTextPosition(text, text.getLength()) :
                          DomPositionFactory.after(child);
      // Children come in document order, so once the range ends at or before a child's start, no
      // later child can overlap.
      if (range.getEnd().compare(traversal, before) <= 0)
        break;
      if (range.getStart().compare(traversal, after) >= 0)
        continue;
      if (range.getStart().compare(traversal, before) <= 0 &&
          range.getEnd().compare(traversal, after) >= 0)
        nodes.add(child);
      else
        _collectFullyInRange(traversal, range, child, nodes);
    }
  }

  //
  // Nodes
  //

  public static int getChildCount(Node node)
  {
    // Counts DOM children, not those of a view's traversal.
    return (node == null) ? 0 : node.getChildNodes().getLength();
  }

  public static boolean isElementNode(Node node)
  {
    return node != null && node.getNodeType() == Node.ELEMENT_NODE;
  }

  /**
   * Whether the node is text (or a CDATA section).
   */
  public static boolean isTextNode(Node node)
  {
    return node != null &&
           (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE);
  }

  public static boolean isDocumentNode(Node node)
  {
    return node != null && node.getNodeType() == Node.DOCUMENT_NODE;
  }

  /**
   * Whether the node is text with nothing but white space in it; the no-break space that keeps an
   * empty block visible (createNbspTextNode) counts as white space.
   */
  public static boolean isEmptyTextNode(Node node)
  {
    // The no-break space is turned into a plain space first because String.trim only strips
    // characters up to U+0020. trim also strips control characters, so text of those alone counts
    // as empty too.
    return isTextNode(node) && ((CharacterData)node).getData().replace('\u00a0', ' ').trim().length() == 0;
  }

  /**
   * Whether the node is an element outside the HTML namespaces.
   */
  public static boolean isForeignContent(Node node, GrammarProvider grammarProvider)
  {
    return isElementNode(node) &&
           !NamespaceManager.getInstance().isHtmlNamespace(node.getNamespaceURI(), grammarProvider);
  }

  /**
   * The node's qualified name as written (prefix:name for a prefixed element).
   */
  public static String getQualifiedName(Node node)
  {
    return (node == null) ? null : node.getNodeName();
  }

  /**
   * A text node holding one no-break space, which keeps an empty block visible.
   */
  public static Text createNbspTextNode(Document doc)
  {
    return doc.createTextNode("\u00a0");
  }

  /**
   * A copy of the node with its attributes but without its children.
   */
  public static Node cloneWithAttributes(Node node)
  {
    return node.cloneNode(false);
  }

  /**
   * The HTML namespace the node's page writes its HTML in: that of the node's nearest HTML
   * element, else of the page's first HTML element, else none (null).
   */
  public static String getHtmlNamespace(Node node, XmlContext context)
  {
    NamespaceManager manager = NamespaceManager.getInstance();
    oracle.bali.xml.grammar.resolver.GrammarResolver resolver =
      (context == null) ? null : context.getGrammarResolver();
    for (Node n = node; n != null; n = n.getParentNode())
    {
      // The first pass walks DOM parents from the node. The second walks the whole document in
      // order from its root element.
      if (isElementNode(n) && manager.isHtmlNamespace(n.getNamespaceURI(), resolver))
        return n.getNamespaceURI();
    }
    Document doc = DomUtils.getOwnerDocument(node);
    if (doc != null)
    {
      // The order is the document's own tree, not a view's traversal.
      for (Node n = doc.getDocumentElement(); n != null; n = DocumentTreeTraversal.INSTANCE.getNextNode(n))
      {
        if (isElementNode(n) && manager.isHtmlNamespace(n.getNamespaceURI(), resolver))
          return n.getNamespaceURI();
      }
    }
    return null;
  }

  /**
   * The namespaces of the view's document that are not HTML.
   */
  public static Collection<String> getNonHtmlNamespacesInDocument(AbstractModel view)
  {
    Set<String> namespaces = new LinkedHashSet<String>();
    NamespaceManager manager = NamespaceManager.getInstance();
    Document doc = view.getDocument();
    if (doc == null)
      return namespaces;
    for (String namespace : DomUtils.getNamespacesInSubtree(doc))
    {
      // Elements without a namespace (null) are left out. The set keeps first-seen order and drops
      // duplicates.
      if (namespace != null && !manager.isHtmlNamespace(namespace, view.getContext().getGrammarResolver()))
        namespaces.add(namespace);
    }
    return namespaces;
  }

  /**
   * The markup of the node's children (or of the node itself), or null when it cannot be
   * written.
   */
  public static String getStringFromNode(AbstractModel model, Node node, boolean includeNode)
  {
    try
    {
      Document doc = DomUtils.getOwnerDocument(node);
      // The load-and-save feature may be missing; then there is no markup (null).
      DOMImplementationLS ls = (DOMImplementationLS)doc.getImplementation().getFeature("LS", "3.0");
      if (ls == null)
        return null;
      LSSerializer serializer = ls.createLSSerializer();
      // No XML declaration is written, so the children's markup can be joined without a
      // declaration in front of each.
      serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
      if (includeNode)
        return serializer.writeToString(node);
      StringBuilder out = new StringBuilder();
      TreeTraversal traversal = model.getTreeTraversal();
      // The children come from the model's traversal, not the DOM, so they are what the view
      // shows.
      for (Node child = traversal.getFirstChild(node); child != null;
           child = traversal.getNextSibling(child))
        out.append(serializer.writeToString(child));
      return out.toString();
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  //
  // Ancestors and descendants
  //

  /**
   * Whether ancestor is a proper ancestor of node.
   */
  public static boolean isAncestor(Node ancestor, Node node)
  {
    // The node itself is excluded; the traversal-based overload below includes it.
    return ancestor != null && node != null && ancestor != node &&
           DomUtils.isDescendant(node, ancestor);
  }

  /**
   * Whether ancestor is node or one of its ancestors in the traversal (the document's own tree
   * when traversal is null).
   */
  public static boolean isAncestor(TreeTraversal traversal, Node ancestor, Node node)
  {
    if (ancestor == null || node == null)
      return false;
    if (traversal == null)
      traversal = DocumentTreeTraversal.INSTANCE;
    for (Node n = node; n != null; n = traversal.getParentNode(n))
    {
      if (n == ancestor)
        return true;
    }
    return false;
  }

  /**
   * The node or its nearest ancestor whose metadata id is key.
   */
  public static Element getAncestorOrNode(Node node, Object key)
  {
    return getAncestorOrNode(node, new Object[] { key });
  }

  /**
   * The node or its nearest ancestor whose metadata id is one of keys.
   */
  public static Element getAncestorOrNode(Node node, Object[] keys)
  {
    for (Node n = node; n != null; n = n.getParentNode())
    {
      if (_hasKey(n, keys))
        return (Element)n;
    }
    return null;
  }

  /**
   * The node or its nearest ancestor whose XmlKey is one of keys. The keys are the view's
   * (view.getNodeXmlKey); without a view, an element's key is made from its namespace and name.
   */
  public static Element getAncestorOrNode(Node node, XmlKey[] keys, AbstractModel view)
  {
    List<XmlKey> keyList = java.util.Arrays.asList(keys);
    for (Node n = node; n != null; n = n.getParentNode())
    {
      if (isElementNode(n) && keyList.contains(_xmlKey(view, n)))
        return (Element)n;
    }
    return null;
  }

  /**
   * The node or its nearest ancestor, in the view, whose XmlKey is one of keys.
   */
  public static Element getAncestorOrNode(AbstractModel view, Node node,
                                          Collection<? extends XmlKey> keys)
  {
    TreeTraversal traversal = view.getTreeTraversal();
    for (Node n = node; n != null; n = traversal.getParentNode(n))
    {
      if (isElementNode(n) && keys.contains(view.getNodeXmlKey(n)))
        return (Element)n;
    }
    return null;
  }

  private static XmlKey _xmlKey(AbstractModel view, Node element)
  {
    if (view != null)
      return view.getNodeXmlKey(element);
    String name = element.getLocalName();
    if (name == null)
      name = element.getNodeName().substring(element.getNodeName().indexOf(':') + 1);
    return MetadataUtils.getElementXmlKey(element.getNamespaceURI(), name);
  }

  /**
   * The nearest proper ancestor whose metadata id is key.
   */
  public static Element getAncestor(Node node, Object key)
  {
    return (node == null) ? null : getAncestorOrNode(node.getParentNode(), key);
  }

  /**
   * The nearest proper ancestor, in the view, whose XmlKey is key.
   */
  public static Node getAncestor(AbstractModel view, Node node, XmlKey key)
  {
    TreeTraversal traversal = view.getTreeTraversal();
    for (Node n = (node == null) ? null : traversal.getParentNode(node); n != null;
         n = traversal.getParentNode(n))
    {
      // Unlike the other lookups this matches any node type, and key must not be null.
      if (key.equals(view.getNodeXmlKey(n)))
        return n;
    }
    return null;
  }

  /**
   * The outermost of the node and its ancestors whose metadata id is key.
   */
  public static Element getTopMostAncestor(Node node, Object key)
  {
    return getTopMostAncestor(node, new Object[] { key });
  }

  /**
   * The outermost of the node and its ancestors whose metadata id is one of keys.
   */
  public static Element getTopMostAncestor(Node node, Object[] keys)
  {
    Element found = null;
    for (Node n = node; n != null; n = n.getParentNode())
    {
      // The walk goes on to the root, keeping the last match, so the outermost one wins.
      if (_hasKey(n, keys))
        found = (Element)n;
    }
    return found;
  }

  private static boolean _hasKey(Node node, Object[] keys)
  {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return false;
    Object id = MetadataUtils.getNodeId(node);
    for (Object key : keys)
    {
      // Null keys never match, even a node whose id is null.
      if (key != null && key.equals(id))
        return true;
    }
    return false;
  }

  /**
   * The node's first descendant that has no children (the node itself if it has none).
   */
  public static Node getLeftMostDescendant(XmlMetadataResolver resolver, Node node)
  {
    Node n = node;
    // Walks DOM children, not a traversal.
    while (n != null && n.getFirstChild() != null)
      n = n.getFirstChild();
    return n;
  }

  /**
   * The node's last descendant that has no children (the node itself if it has none).
   */
  public static Node getRightMostDescendant(XmlMetadataResolver resolver, Node node)
  {
    Node n = node;
    while (n != null && n.getLastChild() != null)
      n = n.getLastChild();
    return n;
  }

  /**
   * The list item right before the node among its siblings (white space between them
   * skipped), or null.
   */
  public static Node getPrevLi(XmlMetadataResolver resolver, Node node)
  {
    Node prev = node.getPreviousSibling();
    // Comments are skipped as well as white space.
    while (prev != null && (isEmptyTextNode(prev) || prev.getNodeType() == Node.COMMENT_NODE))
      prev = prev.getPreviousSibling();
    return (prev != null && _hasKey(prev, new Object[] { HtmlMetadataKeys.LI_EL })) ? prev : null;
  }

  /**
   * The node or its nearest ancestor that is a block or an element outside HTML, or null.
   */
  public static Node getEnclosingBlockOrForeignNode(WebAppMetadataResolver resolver, Node node)
  {
    GrammarProvider provider = resolver.getContext().getGrammarProvider();
    // The walk stops below the document node.
    for (Node n = node; n != null && n.getNodeType() != Node.DOCUMENT_NODE; n = n.getParentNode())
    {
      if (isElementNode(n) && (isForeignContent(n, provider) || resolver.isBlock(n)))
        return n;
    }
    return null;
  }

  /**
   * Whether the node holds nothing that shows: no text and no element without children, at
   * any depth.
   */
  public static boolean isEmpty(XmlMetadataResolver resolver, Node node)
  {
    // Comments and zero-length text count as empty. White-space text has a length, so it counts as
    // showing.
    if (node instanceof CharacterData)
      return node.getNodeType() == Node.COMMENT_NODE || ((CharacterData)node).getLength() == 0;
    // A childless element that takes no children is itself something that shows.
    if (isElementNode(node) && node.getFirstChild() == null && !resolver.allowsChildren(node))
      return false;
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (!isEmpty(resolver, child))
        return false;
    }
    return true;
  }

  /**
   * Whether the container holds nothing but white space.
   */
  public static boolean isEmptyContainer(XmlMetadataResolver resolver, Node node)
  {
    // An element that takes no children is never an empty container.
    if (!resolver.allowsChildren(node))
      return false;
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // Comments count as empty here too.
      if (!isEmptyTextNode(child) && child.getNodeType() != Node.COMMENT_NODE)
        return false;
    }
    return true;
  }

  /**
   * Whether Delete (forward) or Backspace (backward) at the cursor has something to delete:
   * a character of its text, or a neighbouring node that may be deleted, looking out through
   * the edges of containers the resolver lets deletion pass; at the edge of a block, a block
   * next to it that can be joined.
   */
  public static boolean canDeleteAtCursorLocation(WebAppMetadataResolver resolver,
                                                  TreeTraversal traversal,
                                                  DomPosition cursor, boolean forward)
  {
    if (cursor == null)
      return false;
    if (cursor.hasAttributeQName())
    {
      // in an attribute value, a character after (before) the cursor
      Attr attr = DomUtils.getAttribute((Element)cursor.getTargetNode(), cursor.getAttributeQName());
      return attr != null && (forward ? cursor.getTextOffset() < attr.getValue().length()
                                      : cursor.getTextOffset() > 0);
    }
    Position flat = flatten(traversal, cursor);
    if (flat.node == null || flat.index < 0)
      return false;
    Node container = flat.node;
    int index = flat.index;
    if (container instanceof CharacterData)
    {
      int length = ((CharacterData)container).getLength();
      if (forward ? index < length : index > 0)
        return true;
      // Stepping out of a text node, the index names the slot beside it in the parent. For text at
      // child index 2, forward gives 3, so the neighbour is child 3. Backward gives 2, so the
      // neighbour is child 1 through index - 1.
      index = traversal.getChildIndex(container) + (forward ? 1 : 0);
      container = traversal.getParentNode(container);
    }
    while (container != null)
    {
      Node neighbour = forward ? traversal.getChild(container, index)
                               : (index > 0 ? traversal.getChild(container, index - 1) : null);
      if (neighbour != null)
        return resolver.isDeletable(neighbour) || traversal.getFirstChild(neighbour) != null;
      if (container.getNodeType() == Node.DOCUMENT_NODE)
        return false;
      // Where deletion may not pass the container's edge, only a joinable sibling block makes
      // deletion possible. If there is none, the walk still climbs to the parent.
      if (!resolver.canIgnoreDeleteAtEdge(container))
      {
        // at the edge of a block, the next (previous) block is joined to it
        Node sibling = forward ? traversal.getNextSibling(container) : traversal.getPreviousSibling(container);
        while (sibling != null && isEmptyTextNode(sibling))
          sibling = forward ? traversal.getNextSibling(sibling) : traversal.getPreviousSibling(sibling);
        if (sibling != null && sibling.getNodeType() == Node.ELEMENT_NODE &&
            resolver.allowsChildren(sibling) && !resolver.canIgnoreDeleteAtEdge(sibling))
          return resolver.isDeletable(forward ? sibling : container);
      }
      // Climbing out of a container works as for a text node above: forward moves past its slot,
      // backward keeps its slot so index - 1 looks before it.
      index = traversal.getChildIndex(container) + (forward ? 1 : 0);
      container = traversal.getParentNode(container);
    }
    return false;
  }

  //
  // Finding nodes
  //

  /**
   * The elements of the model's document whose metadata id is key, in document order.
   */
  public static Iterator<Node> findNodes(AbstractModel model, final Object key)
  {
    return findNodes(model, model.getDocument(), new NodeFilter()
    {
      public short acceptNode(Node node)
      {
        // Only elements can match, since _hasKey rejects every other node type.
        return _hasKey(node, new Object[] { key }) ? FILTER_ACCEPT : FILTER_SKIP;
      }
    });
  }

  /**
   * The nodes below root (root included) that the filter accepts, in document order through the
   * model's traversal.
   */
  public static Iterator<Node> findNodes(AbstractModel model, Node root, NodeFilter filter)
  {
    List<Node> nodes = new ArrayList<Node>();
    // A null root gives an empty iterator.
    if (root != null)
    {
      NodeIterator iterator =
        new TreeTraversalNodeFilterNodeIterator(model.getTreeTraversal(), root, filter);
      // Matches are collected up front, so the returned iterator does not depend on the document
      // staying unchanged.
      for (Node n = iterator.nextNode(); n != null; n = iterator.nextNode())
        nodes.add(n);
      // The node iterator is detached once the list is full.
      iterator.detach();
    }
    return nodes.iterator();
  }

  /**
   * The nodes of the model's document whose XmlKey is key, in document order.
   */
  public static Iterator<Node> findXmlKeyNodes(AbstractModel model, XmlKey key)
  {
    return findXmlKeyNodes(model, Collections.singletonList(key));
  }

  /**
   * The nodes of the model's document whose XmlKey is one of keys, in document order.
   */
  public static Iterator<Node> findXmlKeyNodes(final AbstractModel model,
                                               final Collection<? extends XmlKey> keys)
  {
    return findNodes(model, model.getDocument(), new NodeFilter()
    {
      public short acceptNode(Node node)
      {
        // Any node type whose XmlKey is in keys matches, not only elements.
        return keys.contains(model.getNodeXmlKey(node)) ? FILTER_ACCEPT : FILTER_SKIP;
      }
    });
  }
}
