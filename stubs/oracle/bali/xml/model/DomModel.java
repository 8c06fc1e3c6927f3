// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.share.PropertyChange;
import oracle.ide.controller.Command;
import oracle.ide.controller.CommandProcessor;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * The lock, transactions and change recording of a base model's document.
 *
 * <p>Readers and the transaction writer share a reentrant lock: a thread holding the read
 * lock may start a transaction. Transactions nest; the DOM changes made while one runs are
 * recorded from the document's DOM mutation events, together with the selection changes.
 * Only the outermost commit fires one XmlModelEvent; a rollback undoes the recorded DOM
 * changes in reverse order and restores the selection as it was when the (possibly nested)
 * transaction started. Committed edits can be undone and redone.</p>
 */
public class DomModel
{
  private static final int _MAX_UNDO = 100;

  private final XmlModel _model;

  // Lock state, guarded by this.
  private Thread _writer;
  private int _writeCount;
  private final Map<Thread, Integer> _readers = new HashMap<Thread, Integer>();

  // Transaction state, touched only by the writer thread.
  private int _depth;
  private final LinkedList<Object[]> _savepoints = new LinkedList<Object[]>();
  private List<_Step> _steps = new ArrayList<_Step>();
  private _Changes _changes = new _Changes();
  private TransactionOptions _options;
  private boolean _replaying;
  private boolean _mergeable;
  private boolean _inUndoOrRedo;

  private final LinkedList<_Edit> _undo = new LinkedList<_Edit>();
  private final LinkedList<_Edit> _redo = new LinkedList<_Edit>();

  private Document _listenedDocument;
  private final EventListener _mutationListener = new EventListener()
  {
    public void handleEvent(Event evt)
    {
      _mutation((MutationEvent)evt);
    }
  };

  DomModel(XmlModel model)
  {
    _model = model;
  }

  public XmlModel getModel()
  {
    return _model;
  }

  //
  // Locking
  //

  public synchronized void acquireReadLock()
  {
    Thread t = Thread.currentThread();
    boolean interrupted = false;
    while (_writer != null && _writer != t)
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        interrupted = true;
      }
    }
    Integer n = _readers.get(t);
    _readers.put(t, (n == null) ? 1 : n + 1);
    if (interrupted)
      t.interrupt();
  }

  public synchronized void releaseReadLock()
  {
    Thread t = Thread.currentThread();
    Integer n = _readers.get(t);
    if (n == null)
      throw new IllegalStateException("read lock not held");
    if (n == 1)
      _readers.remove(t);
    else
      _readers.put(t, n - 1);
    notifyAll();
  }

  public synchronized void acquireWriteLock()
  {
    Thread t = Thread.currentThread();
    boolean interrupted = false;
    while ((_writer != null && _writer != t) || _hasOtherReaders(t))
    {
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        interrupted = true;
      }
    }
    _writer = t;
    _writeCount++;
    if (interrupted)
      t.interrupt();
  }

  public synchronized void releaseWriteLock()
  {
    if (_writer != Thread.currentThread())
      throw new IllegalStateException("write lock not held");
    if (--_writeCount == 0)
      _writer = null;
    notifyAll();
  }

  public synchronized boolean isWriteLockHeld()
  {
    return _writer == Thread.currentThread();
  }

  public synchronized boolean isReadLockHeld()
  {
    return _writer == Thread.currentThread() || _readers.containsKey(Thread.currentThread());
  }

  /**
   * Throws IllegalStateException unless the current thread runs a transaction.
   */
  public void verifyWriteLock()
  {
    if (!isWriteLockHeld())
      throw new IllegalStateException("The model's write lock is not held: start a transaction first");
  }

  private boolean _hasOtherReaders(Thread t)
  {
    for (Thread r : _readers.keySet())
    {
      if (r != t)
        return true;
    }
    return false;
  }

  //
  // Transactions
  //

  public boolean isInTransaction()
  {
    return _depth > 0 && isWriteLockHeld();
  }

  public void startTransaction(TransactionOptions options)
  {
    acquireWriteLock();
    if (_depth == 0)
    {
      _options = options;
      _steps = new ArrayList<_Step>();
      _changes = new _Changes();
      _mergeable = false;
    }
    else if (_options == null || _options.getName() == null)
      _options = options; // the edit takes the name of the first named transaction in it (a key's)
    _savepoints.addLast(new Object[] { _steps.size(), _model.getSelection().saveState() });
    _depth++;
  }

  public void commitTransaction() throws XmlCommitException
  {
    if (!isInTransaction())
      throw new IllegalStateException("no transaction to commit");
    Object[] outermost = _savepoints.removeLast();
    _depth--;
    try
    {
      if (_depth == 0)
      {
        List<_Step> steps = _steps;
        _Changes changes = _changes;
        TransactionOptions options = _options;
        boolean mergeable = _mergeable;
        _steps = new ArrayList<_Step>();
        _changes = new _Changes();
        _options = null;
        XmlContext context = _model.getContext();
        oracle.bali.xml.share.TransactionToken token =
          (context == null) ? null : context.getTransactionToken();
        if (context != null)
          context.setTransactionToken(null);
        if (!steps.isEmpty() && !_inUndoOrRedo)
        {
          _Edit edit = new _Edit((options == null) ? null : options.getName(), steps);
          edit.token = token;
          edit.selectionBefore = (Object[])outermost[1];
          edit.selectionAfter = _model.getSelection().saveState();
          edit.mergeable = mergeable;
          boolean merged = (mergeable && _continuesLastEdit(edit)) ||
                           (token != null && _lastEditToken() == token);
          _addEdit(edit, merged);
          // the edit is also an IDE step (inside an IDE transaction, part of the IDE's step)
          if (_undo.getLast() == edit)
            _joinIdeStep(edit);
        }
        XmlModelEvent event = changes.toEvent(_model);
        event.setInUndoOrRedo(_inUndoOrRedo);
        _model.fireModelEvent(event, changes.isEmpty());
      }
    }
    finally
    {
      releaseWriteLock();
    }
  }

  public void rollbackTransaction()
  {
    if (!isInTransaction())
      return;
    Object[] savepoint = _savepoints.removeLast();
    int mark = (Integer)savepoint[0];
    _depth--;
    try
    {
      _undoSteps(_steps.subList(mark, _steps.size()));
      _steps.subList(mark, _steps.size()).clear();
      _model.getSelection().restoreState((Object[])savepoint[1]);
      if (_depth == 0)
      {
        _steps = new ArrayList<_Step>();
        _changes = new _Changes();
        _options = null;
      }
    }
    finally
    {
      releaseWriteLock();
    }
  }

  /**
   * Merges the current transaction's edit for undo with the previous one if that was a mergeable
   * edit of the same name that ended where this one starts.
   */
  public void markCurrentUndoableEditMergable()
  {
    _mergeable = true;
  }

  //
  // Undo and redo of committed transactions
  //

  public void undo() throws XmlCommitException
  {
    _undoOrRedo(_undo, _redo);
  }

  public void redo() throws XmlCommitException
  {
    _undoOrRedo(_redo, _undo);
  }

  private void _undoOrRedo(LinkedList<_Edit> from, LinkedList<_Edit> to) throws XmlCommitException
  {
    _Edit edit;
    synchronized (this)
    {
      if (from.isEmpty())
        return;
      edit = from.removeLast();
    }
    startTransaction(new TransactionOptions(edit.name));
    boolean done = false;
    _inUndoOrRedo = true;
    try
    {
      // The inverse steps are recorded again as they run; they become the opposite edit.
      List<_Step> inverse = new ArrayList<_Step>(edit.steps);
      java.util.Collections.reverse(inverse);
      int mark = _steps.size();
      for (_Step s : inverse)
        s.undo();
      List<_Step> opposite = new ArrayList<_Step>(_steps.subList(mark, _steps.size()));
      // the selection goes back to what it was before the edit (after it, on redo)
      if (edit.selectionBefore != null)
        _select(edit.selectionBefore);
      commitTransaction();
      done = true;
      synchronized (this)
      {
        _Edit back = new _Edit(edit.name, opposite);
        back.selectionBefore = edit.selectionAfter;
        back.selectionAfter = edit.selectionBefore;
        back.command = edit.command;
        to.addLast(back);
      }
    }
    finally
    {
      _inUndoOrRedo = false;
      if (!done)
        rollbackTransaction();
    }
  }

  private void _joinIdeStep(_Edit edit)
  {
    edit.command = new Command(0, 0, edit.name)
    {
      private boolean _applied = true;

      public int doit() throws Exception
      {
        if (!_applied)
          redo();
        _applied = true;
        return OK;
      }

      public int undo() throws Exception
      {
        if (_applied)
          DomModel.this.undo();
        _applied = false;
        return OK;
      }
    };
    try
    {
      CommandProcessor.getInstance().invoke(edit.command);
    }
    catch (Exception e)
    {
      edit.command = null;
    }
  }

  /**
   * Whether a mergeable edit goes on from the last edit: one of its kind, still the IDE's last
   * step, that left the caret where this one starts (as typing runs on).
   */
  private boolean _continuesLastEdit(_Edit edit)
  {
    _Edit last = _undo.isEmpty() ? null : _undo.getLast();
    return last != null && last.mergeable && java.util.Objects.equals(last.name, edit.name) &&
           CommandProcessor.getInstance().isNextStep(last.command, false) &&
           last.selectionAfter[0] != null && last.selectionAfter[0].equals(edit.selectionBefore[0]);
  }

  private synchronized Object _lastEditToken()
  {
    return _undo.isEmpty() ? null : _undo.getLast().token;
  }

  private synchronized void _addEdit(_Edit edit, boolean mergeable)
  {
    _redo.clear();
    if (mergeable && !_undo.isEmpty())
    {
      _undo.getLast().steps.addAll(edit.steps);
      _undo.getLast().selectionAfter = edit.selectionAfter;
      return;
    }
    _undo.addLast(edit);
    if (_undo.size() > _MAX_UNDO)
      _undo.removeFirst();
  }

  /** Sets the selection to a saved state, telling listeners as any selection change does. */
  private void _select(Object[] state)
  {
    Selection sel = _model.getSelection();
    sel.set((List<Node>)state[3]);
    sel.setRangeSelection((DomRange)state[1]);
    sel.setCursorLocation((DomPosition)state[0]);
  }

  private void _undoSteps(List<_Step> steps)
  {
    boolean wasReplaying = _replaying;
    _replaying = true;
    try
    {
      for (int i = steps.size() - 1; i >= 0; i--)
        steps.get(i).undo();
    }
    finally
    {
      _replaying = wasReplaying;
    }
  }

  //
  // Selection changes, reported by Selection
  //

  void selectionPropertyChanged(Selection selection, String property, Object oldValue,
                                Object newValue)
  {
    if (_replaying)
      return;
    boolean implicit = !isInTransaction();
    if (implicit)
      startTransaction(new TransactionOptions(null, true));
    try
    {
      _changes.property(property, oldValue, newValue);
    }
    finally
    {
      if (implicit)
        _commitQuietly();
    }
  }

  void selectedNodesChanged(Selection selection, List<Node> added, List<Node> removed)
  {
    if (_replaying)
      return;
    boolean implicit = !isInTransaction();
    if (implicit)
      startTransaction(new TransactionOptions(null, true));
    try
    {
      _changes.selection(added, removed);
    }
    finally
    {
      if (implicit)
        _commitQuietly();
    }
  }

  private void _commitQuietly()
  {
    try
    {
      commitTransaction();
    }
    catch (XmlCommitException e)
    {
      rollbackTransaction();
    }
  }

  //
  // DOM change recording
  //

  /**
   * Moves the mutation listeners from the old document to the new one.
   */
  void documentReplaced(Document oldDoc, Document newDoc)
  {
    if (_listenedDocument != null)
    {
      EventTarget t = (EventTarget)_listenedDocument;
      t.removeEventListener("DOMNodeInserted", _mutationListener, true);
      t.removeEventListener("DOMNodeRemoved", _mutationListener, true);
      t.removeEventListener("DOMAttrModified", _mutationListener, true);
      t.removeEventListener("DOMCharacterDataModified", _mutationListener, true);
      _listenedDocument = null;
    }
    if (newDoc instanceof EventTarget)
    {
      EventTarget t = (EventTarget)newDoc;
      t.addEventListener("DOMNodeInserted", _mutationListener, true);
      t.addEventListener("DOMNodeRemoved", _mutationListener, true);
      t.addEventListener("DOMAttrModified", _mutationListener, true);
      t.addEventListener("DOMCharacterDataModified", _mutationListener, true);
      _listenedDocument = newDoc;
    }
    _undo.clear();
    _redo.clear();
  }

  /**
   * True if the document reports its changes (supports DOM mutation events).
   */
  public boolean isRecordingChanges()
  {
    return _listenedDocument != null;
  }

  /**
   * Records a change to the whole document, made without mutation events.
   */
  void documentRewritten()
  {
    _changes.flags |= XmlModelEvent.DOM_DOCUMENT_CHANGED | XmlModelEvent.DOM_TREE_CHANGED |
                      XmlModelEvent.DOM_STRUCTURE_CHANGED;
    _changes.details = NodeChangeDetails.NO_DETAILS_AVAILABLE;
    _changes.property(XmlModelEvent.DOCUMENT_CHANGED_PROPERTY, null, _model.getDocument());
  }

  private void _mutation(MutationEvent evt)
  {
    if (_replaying || !isInTransaction())
      return;
    String type = evt.getType();
    Node target = (Node)evt.getTarget();
    if ("DOMNodeInserted".equals(type))
    {
      Node parent = evt.getRelatedNode();
      if (parent == null || parent.getNodeType() == Node.ATTRIBUTE_NODE)
        return;
      _steps.add(new _Inserted(target, parent));
      _model.getSelection().nodeInserted(target);
      _changes.inserted(target, parent);
    }
    else if ("DOMNodeRemoved".equals(type))
    {
      Node parent = evt.getRelatedNode();
      if (parent == null || parent.getNodeType() == Node.ATTRIBUTE_NODE)
        return;
      _steps.add(new _Removed(target, parent, target.getNextSibling()));
      if (!_replaying)
        _model.getSelection().nodeRemoving(target);
      _changes.removed(target, parent);
    }
    else if ("DOMAttrModified".equals(type))
    {
      if (!(target instanceof Element))
        return;
      Element element = (Element)target;
      Attr attr = (Attr)evt.getRelatedNode();
      if (attr == null)
        return;
      short change = evt.getAttrChange();
      String prev = evt.getPrevValue();
      _steps.add(new _AttrStep(element, attr, change, prev));
      _changes.attribute(element, attr, change, prev);
    }
    else if ("DOMCharacterDataModified".equals(type))
    {
      if (!(target instanceof CharacterData) || target.getParentNode() == null ||
          target.getParentNode().getNodeType() == Node.ATTRIBUTE_NODE)
        return;
      String prev = evt.getPrevValue();
      _steps.add(new _TextStep((CharacterData)target, prev));
      _changes.text(target, prev);
    }
  }

  static QualifiedName attrQName(Attr attr)
  {
    String local = (attr.getLocalName() != null) ? attr.getLocalName() : attr.getName();
    return QualifiedName.getQualifiedName(attr.getNamespaceURI(), local);
  }

  //
  // Undo steps
  //

  private abstract static class _Step
  {
    abstract void undo();
  }

  private static final class _Inserted extends _Step
  {
    private final Node _node;
    private final Node _parent;

    _Inserted(Node node, Node parent)
    {
      _node = node;
      _parent = parent;
    }

    void undo()
    {
      if (_node.getParentNode() == _parent)
        _parent.removeChild(_node);
    }
  }

  private static final class _Removed extends _Step
  {
    private final Node _node;
    private final Node _parent;
    private final Node _next;
    // Each node of the removed subtree with its children then: a later step that moves one of
    // them out of the detached subtree (as an undo does) sends no event the document hears.
    private final List<Node[]> _children = new ArrayList<Node[]>();

    _Removed(Node node, Node parent, Node next)
    {
      _node = node;
      _parent = parent;
      _next = next;
      _saveChildren(node);
    }

    private void _saveChildren(Node node)
    {
      List<Node> list = new ArrayList<Node>();
      list.add(node);
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        list.add(child);
      _children.add(list.toArray(new Node[list.size()]));
      for (int i = 1; i < list.size(); i++)
        _saveChildren(list.get(i));
    }

    void undo()
    {
      // the subtree goes back as it was removed
      for (Node[] list : _children)
      {
        boolean same = list[0].getChildNodes().getLength() == list.length - 1;
        for (int i = 1; same && i < list.length; i++)
          same = list[0].getChildNodes().item(i - 1) == list[i];
        for (int i = 1; !same && i < list.length; i++)
          list[0].appendChild(list[i]);
      }
      Node next = (_next != null && _next.getParentNode() == _parent) ? _next : null;
      _parent.insertBefore(_node, next);
    }
  }

  private static final class _AttrStep extends _Step
  {
    private final Element _element;
    private final Attr _attr;
    private final short _change;
    private final String _prev;

    _AttrStep(Element element, Attr attr, short change, String prev)
    {
      _element = element;
      _attr = attr;
      _change = change;
      _prev = prev;
    }

    void undo()
    {
      String ns = _attr.getNamespaceURI();
      String local = (_attr.getLocalName() != null) ? _attr.getLocalName() : _attr.getName();
      if (_change == MutationEvent.ADDITION)
      {
        if (ns != null || _attr.getLocalName() != null)
          _element.removeAttributeNS(ns, local);
        else
          _element.removeAttribute(_attr.getName());
      }
      else if (_change == MutationEvent.REMOVAL)
      {
        if (_attr.getOwnerElement() == null)
        {
          if (ns != null || _attr.getLocalName() != null)
            _element.setAttributeNodeNS(_attr);
          else
            _element.setAttributeNode(_attr);
        }
        _attr.setValue(_prev);
      }
      else
      {
        _attr.setValue(_prev);
      }
    }
  }

  private static final class _TextStep extends _Step
  {
    private final CharacterData _node;
    private final String _prev;

    _TextStep(CharacterData node, String prev)
    {
      _node = node;
      _prev = prev;
    }

    void undo()
    {
      _node.setData(_prev);
    }
  }

  private static final class _Edit
  {
    final String name;
    final List<_Step> steps;
    Object token;
    boolean mergeable;
    Command command;
    Object[] selectionBefore;
    Object[] selectionAfter;

    _Edit(String name, List<_Step> steps)
    {
      this.name = name;
      this.steps = steps;
    }
  }

  //
  // What the running transaction changed
  //

  private static final class _Changes
  {
    int flags;
    NodeChangeDetails details = new NodeChangeDetails();
    final List<DomChange> domChanges = new ArrayList<DomChange>();
    final Set<Node> rootCandidates = new LinkedHashSet<Node>();
    final Set<Node> inserted = new LinkedHashSet<Node>();
    final Set<Node> removed = new LinkedHashSet<Node>();
    final Map<String, PropertyChange> properties = new LinkedHashMap<String, PropertyChange>();
    final List<Node> selAdded = new ArrayList<Node>();
    final List<Node> selRemoved = new ArrayList<Node>();

    boolean isEmpty()
    {
      return flags == 0 && properties.isEmpty() && selAdded.isEmpty() && selRemoved.isEmpty();
    }

    void inserted(Node node, Node parent)
    {
      flags |= XmlModelEvent.DOM_TREE_CHANGED | XmlModelEvent.DOM_STRUCTURE_CHANGED;
      domChanges.add(new NodeInsertedChange(node, parent));
      rootCandidates.add(parent);
      inserted.add(node);
      if (details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
        details.nodeAdded(node);
    }

    void removed(Node node, Node parent)
    {
      flags |= XmlModelEvent.DOM_TREE_CHANGED | XmlModelEvent.DOM_STRUCTURE_CHANGED;
      domChanges.add(new NodeRemovedChange(node, parent));
      rootCandidates.add(parent);
      removed.add(node);
      if (details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
        details.nodeRemoved(node);
    }

    void attribute(Element element, Attr attr, short change, String prev)
    {
      flags |= XmlModelEvent.DOM_TREE_CHANGED | XmlModelEvent.DOM_ATTRIBUTE_CHANGED;
      if (change == MutationEvent.ADDITION)
        domChanges.add(new AttrAddedChange(element, attr, null));
      else if (change == MutationEvent.REMOVAL)
        domChanges.add(new AttrRemovedChange(element, attr, prev));
      else
        domChanges.add(new AttrValueChange(element, attr, prev));
      rootCandidates.add(element);
      if (details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
        details.attributeChanged(element, attrQName(attr),
                                 (change == MutationEvent.ADDITION) ? NodeChangeDetails.UNSET_VALUE : prev);
    }

    void text(Node node, String prev)
    {
      flags |= XmlModelEvent.DOM_TREE_CHANGED | XmlModelEvent.DOM_NODE_VALUE_CHANGED;
      domChanges.add(new NodeValueChange(node, prev));
      rootCandidates.add(node);
      if (details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
        details.nodeValueChanged(node, prev);
    }

    void property(String name, Object oldValue, Object newValue)
    {
      PropertyChange earlier = properties.get(name);
      Object old = (earlier == null) ? oldValue : earlier.getOldValue();
      properties.put(name, new PropertyChange(name, old, newValue));
      flags |= XmlModelEvent.PROPERTY_CHANGED;
    }

    void selection(List<Node> added, List<Node> removedNodes)
    {
      if (added != null)
      {
        for (Node n : added)
        {
          if (!selRemoved.remove(n))
            selAdded.add(n);
        }
      }
      if (removedNodes != null)
      {
        for (Node n : removedNodes)
        {
          if (!selAdded.remove(n))
            selRemoved.add(n);
        }
      }
    }

    XmlModelEvent toEvent(XmlModel model)
    {
      Document doc = model.getDocument();
      if (details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
      {
        for (Node n : inserted)
        {
          if (removed.contains(n) && DomUtils.isInDocumentHierarchy(n))
            details.nodeMoved(n);
        }
      }
      Node root = null;
      if ((flags & XmlModelEvent.DOM_DOCUMENT_CHANGED) != 0)
      {
        root = doc;
      }
      else
      {
        for (Node c : rootCandidates)
        {
          if (!DomUtils.isInDocumentHierarchy(c))
            continue;
          root = (root == null) ? c : DomUtils.lowestCommonAncestor(root, c);
          if (root == null)
          {
            root = doc;
            break;
          }
        }
        if (root == null && (flags & XmlModelEvent.DOM_TREE_CHANGED) != 0)
          root = doc;
      }
      int eventFlags = flags;
      if (!selAdded.isEmpty())
        eventFlags |= XmlModelEvent.SELECTION_ADDED;
      if (!selRemoved.isEmpty())
        eventFlags |= XmlModelEvent.SELECTION_REMOVED;
      if (properties.isEmpty())
        eventFlags &= ~XmlModelEvent.PROPERTY_CHANGED;
      boolean anyDom = (flags & (XmlModelEvent.DOM_TREE_CHANGED | XmlModelEvent.DOM_DOCUMENT_CHANGED)) != 0;
      return new XmlModelEvent(model, root, eventFlags, properties, selAdded, selRemoved, domChanges,
                               anyDom ? details : null);
    }
  }
}
