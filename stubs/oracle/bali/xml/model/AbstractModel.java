// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.swing.Action;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.metadata.grammar.GrammarUtils;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.TreeWalker;

/**
 * What models and views have in common: the document, its lock and transactions (held by
 * the base model), the selection, listeners, the tree traversal, the metadata resolver and
 * the editing operations.
 */
public abstract class AbstractModel
{
  private static final Map<String, String> _STRINGS = new HashMap<String, String>();
  static
  {
    _STRINGS.put("CLEAR_ACTION", "&Delete");
    _STRINGS.put("SELECT_NODES_ACTION", "Select &All");
    _STRINGS.put("CUT_ACTION", "Cu&t");
    _STRINGS.put("COPY_ACTION", "&Copy");
    _STRINGS.put("PASTE_ACTION", "&Paste");
  }

  private XmlContext _context;
  private final List<XmlModelListener> _listeners = new CopyOnWriteArrayList<XmlModelListener>();
  private int _delivering;
  private TreeTraversal _treeTraversal;
  private XmlMetadataResolver _resolver;
  private final Action[] _clipboardActions = new Action[3];
  private final Action[] _undoActions = new Action[2];

  protected AbstractModel()
  {
  }

  //
  // Basics
  //

  public XmlContext getContext()
  {
    return _context;
  }

  void setContext(XmlContext context)
  {
    _context = context;
  }

  /**
   * The document the model shows.
   */
  public abstract Document getDocument();

  /**
   * The model that holds the document (this one for an XmlModel).
   */
  public abstract XmlModel getBaseModel();

  public abstract Selection getSelection();

  /**
   * The lock and transaction engine of the base model.
   */
  public DomModel getDomModel()
  {
    return getBaseModel().domModel();
  }

  public boolean isReadOnly()
  {
    return getBaseModel().isReadOnlyImpl();
  }

  /**
   * True if the model must hold a valid (parsed) document to be used.
   */
  public boolean requiresValidModel()
  {
    return true;
  }

  /**
   * True if committed transactions are checked against the grammar.
   */
  protected boolean validatesTransactions()
  {
    return true;
  }

  /**
   * The logger for the model's problems.
   */
  public Logger getLogger()
  {
    return Logger.getLogger(getClass().getName());
  }

  /**
   * A label of the model's own strings, by key; the key itself if unknown.
   */
  public String getTranslatedString(String key)
  {
    String s = _STRINGS.get(key);
    return (s == null) ? key : s;
  }

  //
  // Locks and transactions
  //

  public void acquireReadLock()
  {
    getDomModel().acquireReadLock();
  }

  public void releaseReadLock()
  {
    getDomModel().releaseReadLock();
  }

  public void startTransaction(TransactionOptions options)
  {
    getDomModel().startTransaction(options);
  }

  public void startTransaction(String name)
  {
    startTransaction(new TransactionOptions(name));
  }

  public void startTransaction()
  {
    startTransaction(new TransactionOptions(null));
  }

  public void commitTransaction() throws XmlCommitException
  {
    getDomModel().commitTransaction();
  }

  public void rollbackTransaction()
  {
    getDomModel().rollbackTransaction();
  }

  public boolean isInTransaction()
  {
    return getDomModel().isInTransaction();
  }

  //
  // Listeners
  //

  public void addModelListener(XmlModelListener listener)
  {
    if (listener == null || _listeners.contains(listener))
      return;
    _listeners.add(listener);
    listener.listenerAttached(new XmlModelEvent(this));
  }

  public void removeModelListener(XmlModelListener listener)
  {
    if (_listeners.remove(listener))
      listener.listenerDetached(new XmlModelEvent(this));
  }

  /**
   * True while the model hands an event to its listeners.
   */
  public boolean isDeliveringEvents()
  {
    return _delivering > 0;
  }

  /**
   * Hands the event to the listeners: modelChanged, or noChange if nothing changed.
   */
  protected void fireModelEvent(XmlModelEvent event, boolean noChange)
  {
    _delivering++;
    try
    {
      for (XmlModelListener l : _listeners)
      {
        if (noChange)
          l.noChange(event);
        else
          l.modelChanged(event);
      }
    }
    finally
    {
      _delivering--;
    }
  }

  /**
   * Tells the listeners that the model's content must be read again.
   */
  protected void fireInvalidateEvent(XmlModelEvent event)
  {
    _delivering++;
    try
    {
      for (XmlModelListener l : _listeners)
        l.invalidate(event);
    }
    finally
    {
      _delivering--;
    }
  }

  //
  // Traversal
  //

  public TreeTraversal getTreeTraversal()
  {
    return getTreeTraversalImpl();
  }

  protected TreeTraversal getTreeTraversalImpl()
  {
    if (_treeTraversal == null)
      _treeTraversal = createTreeTraversal();
    return _treeTraversal;
  }

  protected TreeTraversal createTreeTraversal()
  {
    return DocumentTreeTraversal.INSTANCE;
  }

  /**
   * A walker over the document through the model's traversal.
   */
  public TreeWalker createTreeWalker()
  {
    return DomUtils.createTreeWalker(getDocument(), -1, null, getTreeTraversal());
  }

  /**
   * True if the node is in the base model's document.
   */
  public boolean isInModelDocumentHierarchy(Node node)
  {
    return node != null && DomUtils.getOwnerDocument(node) == getBaseModel().getDocument() &&
           DomUtils.isInDocumentHierarchy(node);
  }

  //
  // Metadata
  //

  public XmlMetadataResolver getXmlMetadataResolver()
  {
    if (_resolver == null)
      _resolver = createXmlMetadataResolver(createMetadataEvaluator());
    return _resolver;
  }

  protected MetadataEvaluator createMetadataEvaluator()
  {
    return new MetadataEvaluator();
  }

  protected XmlMetadataResolver createXmlMetadataResolver(MetadataEvaluator evaluator)
  {
    return new XmlMetadataResolver(evaluator, this);
  }

  public XmlKey getNodeXmlKey(Node node)
  {
    return getXmlMetadataResolver().getNodeXmlKey(node);
  }

  /**
   * The key this model gives the node in place of the one its name gives (a view's own nodes),
   * or null.
   */
  protected XmlKey getModelNodeXmlKey(Node node)
  {
    return null;
  }

  /**
   * The grammar definition of the key, or null.
   */
  public GrammarComponent getGrammarComponent(XmlKey key)
  {
    XmlContext context = getContext();
    return (context == null) ? null : GrammarUtils.getGrammarComponent(context.getGrammarResolver(), key);
  }

  //
  // Actions and data transfer
  //

  /**
   * The model's action for the command, or null.
   */
  public Action getAction(String actionString)
  {
    if ("cut".equals(actionString))
      return _clipboardAction(ModelClipboardAction.CUT);
    if ("copy".equals(actionString))
      return _clipboardAction(ModelClipboardAction.COPY);
    if ("paste".equals(actionString) || "webapp_paste".equals(actionString))
      return _clipboardAction(ModelClipboardAction.PASTE);
    if ("undo".equals(actionString) || "redo".equals(actionString))
    {
      int i = "undo".equals(actionString) ? 0 : 1;
      if (_undoActions[i] == null)
        _undoActions[i] = new ModelUndoAction(this, i == 1);
      return _undoActions[i];
    }
    return null;
  }

  private Action _clipboardAction(int kind)
  {
    if (_clipboardActions[kind] == null)
      _clipboardActions[kind] = new ModelClipboardAction(this, kind);
    return _clipboardActions[kind];
  }

  /**
   * The selection as a transferable XML fragment (and text), or null if nothing is selected.
   */
  public Transferable createTransferable()
  {
    acquireReadLock();
    try
    {
      List<Node> nodes = new ArrayList<Node>(getSelection().getSelectedNodesList());
      if (nodes.isEmpty() && getSelection().hasRangeSelection())
        nodes.addAll(_copyRange(getSelection().getRangeSelection()));
      if (nodes.isEmpty())
        return null;
      List<XmlKey> keys = new ArrayList<XmlKey>();
      for (Node n : nodes)
        keys.add(getNodeXmlKey(n));
      return XmlTransferUtils.createTransferable(getDocument(), nodes, keys);
    }
    finally
    {
      releaseReadLock();
    }
  }

  /**
   * Extra context-menu items for the position; none by default.
   */
  public List getExtraContextMenus(DomPosition position)
  {
    return Collections.EMPTY_LIST;
  }

  //
  // Position mapping (identity in models; views that show other nodes override)
  //

  public DomPosition modelToView(DomPosition modelPosition)
  {
    return modelPosition;
  }

  public DomPosition viewToModel(DomPosition viewPosition)
  {
    return viewPosition;
  }

  public Node modelToView(Node modelNode)
  {
    return modelNode;
  }

  public Node viewToModel(Node viewNode)
  {
    return viewNode;
  }

  public Collection modelToView(Collection modelNodes)
  {
    if (modelNodes == null)
      return null;
    List<Node> result = new ArrayList<Node>(modelNodes.size());
    for (Object o : modelNodes)
      result.add(modelToView((Node)o));
    return result;
  }

  public Collection viewToModel(Collection viewNodes)
  {
    if (viewNodes == null)
      return null;
    List<Node> result = new ArrayList<Node>(viewNodes.size());
    for (Object o : viewNodes)
      result.add(viewToModel((Node)o));
    return result;
  }

  //
  // Editing
  //

  /**
   * Inserts the node at the position (importing it if it comes from another document) in a
   * transaction, and selects it if asked.
   * @return the inserted node
   */
  public Node insertNode(Node node, DomPosition position, boolean updateSelection)
    throws XmlCommitException
  {
    Collection c = insertNodes(position, null, Collections.singletonList(node), updateSelection);
    return (c == null || c.isEmpty()) ? null : (Node)c.iterator().next();
  }

  /**
   * Inserts the node at the position without changing the selection.
   */
  public Node insertNode(Node node, DomPosition position) throws XmlCommitException
  {
    return insertNode(node, position, false);
  }

  /**
   * Creates a node of the key (through the metadata's creator) and inserts it at the
   * position.
   * @return the inserted node, or null if none was created
   */
  public Node insertXmlKey(XmlKey key, DomPosition position) throws XmlCommitException
  {
    oracle.bali.xml.util.NodeCreator creator = getXmlMetadataResolver().getCreationWizard(key);
    Node node = oracle.bali.xml.util.XmlModelUtils.invokeCreator(creator, getContext(), key, position, null);
    return (node == null) ? null : insertNode(node, position, true);
  }

  /**
   * Inserts the nodes, in order, at the position in one transaction, and selects them if
   * asked.
   * @return the inserted nodes (imported copies for nodes of other documents)
   */
  public Collection insertNodes(DomPosition location, String transactionName, Collection nodes,
                                boolean updateSelection)
    throws XmlCommitException
  {
    startTransaction(new TransactionOptions(transactionName));
    boolean done = false;
    try
    {
      List<Node> inserted = insertNodesImpl(location, nodes);
      if (updateSelection)
        selectInsertedNodes(inserted);
      commitTransaction();
      done = true;
      return inserted;
    }
    finally
    {
      if (!done)
        rollbackTransaction();
    }
  }

  List<Node> insertNodesImpl(DomPosition location, Collection nodes)
  {
    Document doc = getBaseModel().getDocument();
    Node parent;
    Node ref;
    Node target = location.getTargetNode();
    if (location.hasAttributeQName())
    {
      parent = target;
      ref = null;
    }
    else if (location.hasTextOffset() && target instanceof CharacterData)
    {
      CharacterData cd = (CharacterData)target;
      int offset = location.getTextOffset();
      parent = target.getParentNode();
      if (offset <= 0)
        ref = target;
      else if (offset >= cd.getLength())
        ref = target.getNextSibling();
      else if (target instanceof Text)
        ref = ((Text)target).splitText(offset);
      else
        ref = target.getNextSibling();
    }
    else if (location.isInside())
    {
      parent = target;
      ref = null;
    }
    else if (location.isBefore())
    {
      parent = target.getParentNode();
      ref = target;
    }
    else
    {
      parent = target.getParentNode();
      ref = target.getNextSibling();
    }
    if (parent == null)
      throw new IllegalArgumentException("no place to insert at " + location);
    List<Node> inserted = new ArrayList<Node>();
    for (Object o : nodes)
    {
      Node n = (Node)o;
      if (n.getOwnerDocument() != doc && n != doc)
        n = doc.importNode(n, true);
      if (n.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
      {
        List<Node> children = new ArrayList<Node>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
          children.add(c);
        for (Node c : children)
        {
          parent.insertBefore(c, ref);
          inserted.add(c);
        }
      }
      else
      {
        parent.insertBefore(n, ref);
        inserted.add(n);
      }
    }
    return inserted;
  }

  /**
   * Selects nodes just inserted.
   */
  protected void selectInsertedNodes(Collection<? extends Node> nodes)
  {
    Selection sel = getSelection();
    sel.setRangeSelection(null);
    sel.setCursorLocation(null);
    sel.set(new ArrayList<Node>(nodes));
  }

  /**
   * Deletes the nodes in a transaction; with updateSelection the cursor goes where the first
   * of them was.
   * @return the deleted nodes
   */
  public Collection deleteNodes(String transactionName, Collection nodes, boolean updateSelection)
    throws XmlCommitException
  {
    startTransaction(new TransactionOptions(transactionName));
    boolean done = false;
    try
    {
      List<Node> deleted = new ArrayList<Node>();
      DomPosition next = null;
      for (Object o : nodes)
      {
        Node n = (Node)o;
        if (n.getNodeType() == Node.ATTRIBUTE_NODE)
        {
          Attr a = (Attr)n;
          if (a.getOwnerElement() != null)
          {
            a.getOwnerElement().removeAttributeNode(a);
            deleted.add(n);
          }
          continue;
        }
        Node parent = n.getParentNode();
        if (parent == null)
          continue;
        if (next == null)
          next = _positionAfterRemoval(n, nodes);
        getSelection().remove(n);
        parent.removeChild(n);
        deleted.add(n);
      }
      if (updateSelection)
      {
        Selection sel = getSelection();
        sel.clear();
        if (next != null && DomUtils.isInDocumentHierarchy(next.getTargetNode()))
          sel.setCursorLocation(getTextPositionIfPossible(next));
      }
      commitTransaction();
      done = true;
      return deleted;
    }
    finally
    {
      if (!done)
        rollbackTransaction();
    }
  }

  /**
   * Deletes the content of the range in a transaction (of a range inside an attribute value,
   * that part of the value).
   * @return the deleted nodes
   */
  public Collection deleteNodes(String transactionName, DomRange range, boolean updateSelection)
    throws XmlCommitException
  {
    if (range == null)
      return Collections.EMPTY_LIST;
    startTransaction(new TransactionOptions(transactionName));
    boolean done = false;
    try
    {
      Collection nodes = range.isInsideAttributeValue() ? _deleteInAttributeValue(range) :
                         getNodesForDeletion(range, updateSelection);
      for (Object o : nodes)
      {
        Node n = (Node)o;
        getSelection().remove(n);
        if (_isTablePart(n))
          _emptyTablePart(n); // a table's rows and cells are emptied unless the whole table goes
        else if (n.getParentNode() != null)
          n.getParentNode().removeChild(n);
      }
      commitTransaction();
      done = true;
      return nodes;
    }
    finally
    {
      if (!done)
        rollbackTransaction();
    }
  }

  /** Takes the range's part out of the attribute value; no node is deleted. */
  private static Collection _deleteInAttributeValue(DomRange range)
  {
    DomPosition s = range.getStart();
    Attr attr = DomUtils.getAttribute((Element)s.getTargetNode(), s.getAttributeQName());
    int from = Math.min(s.getTextOffset(), range.getEnd().getTextOffset());
    int to = Math.max(s.getTextOffset(), range.getEnd().getTextOffset());
    attr.setValue(attr.getValue().substring(0, from) + attr.getValue().substring(to));
    return Collections.EMPTY_LIST;
  }

  /** Whether the node is an HTML table's row group, row or cell. */
  private static boolean _isTablePart(Node n)
  {
    String ns = n.getNamespaceURI();
    String name = (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
    return n.getNodeType() == Node.ELEMENT_NODE &&
           (ns == null || ns.length() == 0 || ns.equals("http://www.w3.org/1999/xhtml")) &&
           java.util.Arrays.asList("thead", "tbody", "tfoot", "tr", "td", "th")
             .contains(name.toLowerCase(java.util.Locale.ENGLISH));
  }

  /** Removes what the table part holds, keeping the row groups, rows and cells inside it. */
  private void _emptyTablePart(Node n)
  {
    for (Node c = n.getFirstChild(), next; c != null; c = next)
    {
      next = c.getNextSibling();
      if (_isTablePart(c))
        _emptyTablePart(c);
      else
      {
        getSelection().remove(c);
        n.removeChild(c);
      }
    }
  }

  /**
   * The nodes to delete for the range, after splitting text at its ends; with updateSelection
   * the cursor moves to the start of the range. Runs under the write lock.
   */
  protected Collection getNodesForDeletion(DomRange range, boolean updateSelection)
  {
    getDomModel().verifyWriteLock();
    DomPosition end = splitAtPositionIfNeeded(range.getEnd(), false);
    DomPosition start = splitAtPositionIfNeeded(range.getStart(), true);
    TreeTraversal traversal = getTreeTraversal();
    List<Node> nodes = getNodesInRange(DomRange.create(start, end, traversal));
    if (updateSelection)
    {
      Selection sel = getSelection();
      sel.clear();
      DomPosition caret = _positionAfterRemoval(nodes.isEmpty() ? null : nodes.get(0), nodes);
      sel.setCursorLocation((caret == null) ? start : getTextPositionIfPossible(caret));
    }
    return nodes;
  }

  /**
   * The largest nodes lying wholly inside the range, in document order.
   */
  protected List<Node> getNodesInRange(DomRange range)
  {
    TreeTraversal t = getTreeTraversal();
    DomPosition s = _normalize(range.getStart());
    DomPosition e = _normalize(range.getEnd());
    List<Node> result = new ArrayList<Node>();
    if (s.hasAttributeQName() || e.hasAttributeQName())
      return result;
    Node root = DomUtils.lowestCommonAncestor(t, s.getContainerNode(t), e.getContainerNode(t));
    if (root == null)
      return result;
    _collectInRange(t, root, s, e, result);
    return result;
  }

  private void _collectInRange(TreeTraversal t, Node parent, DomPosition s, DomPosition e,
                               List<Node> result)
  {
    for (Node c = t.getFirstChild(parent); c != null; c = t.getNextSibling(c))
    {
      DomPosition before = DomPositionFactory.before(c);
      DomPosition after = DomPositionFactory.after(c);
      if (before.compare(t, e) >= 0)
        break;
      if (after.compare(t, s) <= 0)
        continue;
      if (before.compare(t, s) >= 0 && after.compare(t, e) <= 0)
        result.add(c);
      else
        _collectInRange(t, c, s, e, result);
    }
  }

  /**
   * Copies of what the range holds, in document order: nodes wholly inside whole, elements it
   * cuts through shallow with the copied part of their content, text it cuts through in part.
   */
  private List<Node> _copyRange(DomRange range)
  {
    TreeTraversal t = getTreeTraversal();
    DomPosition s = _normalize(range.getStart());
    DomPosition e = _normalize(range.getEnd());
    List<Node> result = new ArrayList<Node>();
    if (s.hasAttributeQName() || e.hasAttributeQName())
      return result;
    Node root = DomUtils.lowestCommonAncestor(t, s.getContainerNode(t), e.getContainerNode(t));
    if (root instanceof CharacterData)
      result.add(_copyText((CharacterData)root, s, e));
    else if (root != null)
      _copyInRange(t, root, s, e, result);
    return result;
  }

  private void _copyInRange(TreeTraversal t, Node parent, DomPosition s, DomPosition e,
                            List<Node> result)
  {
    for (Node c = t.getFirstChild(parent); c != null; c = t.getNextSibling(c))
    {
      DomPosition before = DomPositionFactory.before(c);
      DomPosition after = DomPositionFactory.after(c);
      if (before.compare(t, e) >= 0)
        break;
      if (after.compare(t, s) <= 0)
        continue;
      if (before.compare(t, s) >= 0 && after.compare(t, e) <= 0)
        result.add(c.cloneNode(true));
      else if (c instanceof CharacterData)
        result.add(_copyText((CharacterData)c, s, e));
      else
      {
        List<Node> inner = new ArrayList<Node>();
        _copyInRange(t, c, s, e, inner);
        if (inner.isEmpty())
          continue; // the range only touches the element's edge
        Node copy = c.cloneNode(false);
        for (Node n : inner)
          copy.appendChild(n);
        result.add(copy);
      }
    }
  }

  private static Node _copyText(CharacterData text, DomPosition s, DomPosition e)
  {
    int from = (s.hasTextOffset() && s.getTargetNode() == text) ? s.getTextOffset() : 0;
    int to = (e.hasTextOffset() && e.getTargetNode() == text) ? e.getTextOffset() : text.getLength();
    CharacterData copy = (CharacterData)text.cloneNode(false);
    copy.setData(text.getData().substring(from, to));
    return copy;
  }

  private static DomPosition _normalize(DomPosition p)
  {
    if (p.hasTextOffset() && !p.hasAttributeQName() && p.getTargetNode() instanceof CharacterData)
    {
      CharacterData cd = (CharacterData)p.getTargetNode();
      if (p.getTextOffset() <= 0)
        return DomPositionFactory.before(cd);
      if (p.getTextOffset() >= cd.getLength())
        return DomPositionFactory.after(cd);
    }
    return p;
  }

  /**
   * Splits a text node at a text-offset position strictly inside it, so that the text before
   * the position stays in the node and the rest goes to a new node after it. Returns a new
   * position object between the two parts (after the first part for a range start, before the
   * second part for a range end, so a range's ends stay apart when both split one node), or the
   * position itself when nothing had to be split. A range end at the end of its text comes back
   * as the same place next to the text's next sibling (or at the end of its parent), which a
   * later split of the text for the start does not move.
   */
  protected DomPosition splitAtPositionIfNeeded(DomPosition position, boolean start)
  {
    if (position == null || !position.hasTextOffset() || position.hasAttributeQName())
      return position;
    Node target = position.getTargetNode();
    if (!(target instanceof Text))
      return position;
    Text text = (Text)target;
    int offset = position.getTextOffset();
    if (offset <= 0 || (start && offset >= text.getLength()))
      return position;
    if (offset >= text.getLength())
      return (text.getNextSibling() != null) ? DomPositionFactory.before(text.getNextSibling()) :
             DomPositionFactory.inside(text.getParentNode());
    Text second = text.splitText(offset);
    return start ? DomPositionFactory.after(text) : DomPositionFactory.before(second);
  }

  /**
   * The position as a text offset when it is next to or in a text node.
   */
  protected DomPosition getTextPositionIfPossible(DomPosition position)
  {
    return DomPositionFactory.asTextOffsetPositionIfPossible(position);
  }

  /**
   * Wraps the selected nodes in a new element of the key.
   */
  public Element surroundSelection(XmlKey key) throws XmlCommitException
  {
    List<Node> nodes = getSelection().getSelectedNodesList();
    if (nodes.isEmpty() || key == null)
      return null;
    startTransaction(new TransactionOptions("Surround"));
    boolean done = false;
    try
    {
      Document doc = getBaseModel().getDocument();
      Element wrapper = doc.createElementNS(key.getNamespace(), key.getLocalName());
      Node first = nodes.get(0);
      first.getParentNode().insertBefore(wrapper, first);
      for (Node n : nodes)
        wrapper.appendChild(n);
      getSelection().set(wrapper);
      commitTransaction();
      done = true;
      return wrapper;
    }
    finally
    {
      if (!done)
        rollbackTransaction();
    }
  }

  private DomPosition _positionAfterRemoval(Node first, Collection removed)
  {
    if (first == null)
      return null;
    TreeTraversal t = getTreeTraversal();
    for (Node p = t.getPreviousSibling(first); p != null; p = t.getPreviousSibling(p))
    {
      if (!removed.contains(p))
        return DomPositionFactory.after(p);
    }
    Node last = first;
    for (Object o : removed)
      last = (Node)o;
    for (Node n = t.getNextSibling(last); n != null; n = t.getNextSibling(n))
    {
      if (!removed.contains(n))
        return DomPositionFactory.before(n);
    }
    Node parent = t.getParentNode(first);
    return (parent == null) ? null : DomPositionFactory.inside(parent);
  }
}
