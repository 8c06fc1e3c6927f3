// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Node;

/**
 * The selection of a model: the cursor location, a range selection, the selected nodes (in
 * the order they were selected) and the drop location of a drag in progress. Changes are
 * reported to the owning model, which fires them with the transaction's event.
 */
public class Selection
{
  private final AbstractModel _model;
  private DomPosition _cursor;
  private DomRange _range;
  private DomPosition _dropLocation;
  private final List<Node> _nodes = new ArrayList<Node>();
  private DomPosition _startingPosition;
  // the node whose removal last moved the selection, the selection before and after it
  private Object[] _removed;

  public Selection(AbstractModel model)
  {
    _model = model;
  }

  public AbstractModel getModel()
  {
    return _model;
  }

  public DomPosition getCursorLocation()
  {
    return _cursor;
  }

  public void setCursorLocation(DomPosition cursor)
  {
    DomPosition old = _cursor;
    if (_eq(old, cursor))
      return;
    _cursor = cursor;
    _changed(XmlModelEvent.CURSOR_LOCATION_PROPERTY, old, cursor);
  }

  public boolean hasRangeSelection()
  {
    return _range != null;
  }

  public DomRange getRangeSelection()
  {
    return _range;
  }

  public void setRangeSelection(DomRange range)
  {
    DomRange old = _range;
    if (_eq(old, range))
      return;
    _range = range;
    _changed(XmlModelEvent.RANGE_SELECTION_PROPERTY, old, range);
  }

  public DomPosition getDropLocation()
  {
    return _dropLocation;
  }

  public void setDropLocation(DomPosition dropLocation)
  {
    DomPosition old = _dropLocation;
    if (_eq(old, dropLocation))
      return;
    _dropLocation = dropLocation;
    _changed(XmlModelEvent.DROP_LOCATION_PROPERTY, old, dropLocation);
  }

  /**
   * True if no nodes and no range are selected (the cursor does not count).
   */
  public boolean isEmpty()
  {
    return _nodes.isEmpty() && _range == null;
  }

  /**
   * True if the node is selected, or the range selection lies in one of its attributes (the
   * attribute's text is selected).
   */
  public boolean contains(Node node)
  {
    if (_nodes.contains(node))
      return true;
    return _range != null && node != null &&
      _inAttributeOf(_range.getStart(), node) && _inAttributeOf(_range.getEnd(), node);
  }

  private static boolean _inAttributeOf(DomPosition position, Node node)
  {
    return position != null && position.hasAttributeQName() && position.getTargetNode() == node;
  }

  public int getSelectedNodesCount()
  {
    return _nodes.size();
  }

  /**
   * The selected nodes in the order they were selected.
   */
  public Iterator getSelectedNodes()
  {
    return Collections.unmodifiableList(new ArrayList<Node>(_nodes)).iterator();
  }

  public List<Node> getSelectedNodesList()
  {
    return Collections.unmodifiableList(new ArrayList<Node>(_nodes));
  }

  /**
   * The selected nodes; with no node selected, the element whose attribute text the range
   * selection lies in (as getFirstSelectedNode and contains count it), or none.
   */
  public Node[] getSelectedNodesArray()
  {
    if (_nodes.isEmpty() && getFirstSelectedNode() != null)
      return new Node[] { getFirstSelectedNode() };
    return _nodes.toArray(new Node[_nodes.size()]);
  }

  /**
   * The first selected node; with no node selected, the element whose attribute text the range
   * selection lies in, or null.
   */
  public Node getFirstSelectedNode()
  {
    if (!_nodes.isEmpty())
      return _nodes.get(0);
    if (_range != null && _inAttributeOf(_range.getEnd(), _range.getStart().getTargetNode()))
      return _range.getStart().getTargetNode();
    return null;
  }

  public Node getLatestSelectedNode()
  {
    return _nodes.isEmpty() ? null : _nodes.get(_nodes.size() - 1);
  }

  /**
   * Adds the node to the selected nodes.
   */
  public void add(Node node)
  {
    if (node == null || _nodes.contains(node))
      return;
    _nodes.add(node);
    _selectionChanged(Collections.singletonList(node), null);
  }

  public void add(Collection<? extends Node> nodes)
  {
    List<Node> added = new ArrayList<Node>();
    for (Node n : nodes)
    {
      if (n != null && !_nodes.contains(n))
      {
        _nodes.add(n);
        added.add(n);
      }
    }
    _selectionChanged(added, null);
  }

  public void remove(Node node)
  {
    if (_nodes.remove(node))
      _selectionChanged(null, Collections.singletonList(node));
  }

  /**
   * Makes the node the only selected node.
   */
  public void set(Node node)
  {
    set((node == null) ? Collections.<Node>emptyList() : Collections.singletonList(node));
  }

  /**
   * Makes the nodes the selected nodes.
   */
  public void set(Collection<? extends Node> nodes)
  {
    List<Node> removed = new ArrayList<Node>();
    List<Node> added = new ArrayList<Node>();
    for (Node n : _nodes)
    {
      if (!nodes.contains(n))
        removed.add(n);
    }
    for (Node n : nodes)
    {
      if (n != null && !_nodes.contains(n) && !added.contains(n))
        added.add(n);
    }
    _nodes.clear();
    for (Node n : nodes)
    {
      if (n != null && !_nodes.contains(n))
        _nodes.add(n);
    }
    _selectionChanged(added, removed);
  }

  /**
   * Clears the selected nodes and the range selection; the cursor location stays.
   */
  public void clear()
  {
    boolean hadSelection = !_nodes.isEmpty() || _range != null;
    List<Node> removed = new ArrayList<Node>(_nodes);
    _nodes.clear();
    setRangeSelection(null);
    _selectionChanged(null, removed);
    if (hadSelection)
      _changed(XmlModelEvent.SELECTION_CLEARED_PROPERTY, Boolean.FALSE, Boolean.TRUE);
  }

  /**
   * Remembers the cursor location as the start of a selection being extended.
   */
  public void saveStartingPosition()
  {
    _startingPosition = _cursor;
  }

  public DomPosition getStartingPosition()
  {
    return _startingPosition;
  }

  public void acquireModelReadLock()
  {
    _model.acquireReadLock();
  }

  public void releaseModelReadLock()
  {
    _model.releaseReadLock();
  }

  /**
   * A node is about to be removed from the document: selected nodes in it are dropped; a cursor
   * on it or inside it, or one for the dropped nodes, moves to where the node was, and so does a
   * collapsed range selection there (the caret a delete left). If the node comes back in the same
   * transaction (it was only moved) while the selection is still so, nodeInserted undoes that.
   */
  void nodeRemoving(Node node)
  {
    List<Node> gone = new ArrayList<Node>();
    for (Node n : _nodes)
      if (DomUtils.isNodeOrDescendant(n, node))
        gone.add(n);
    if ((gone.isEmpty() &&
         (_cursor == null || !DomUtils.isNodeOrDescendant(_cursor.getTargetNode(), node))) ||
        node.getParentNode() == null)
      return;
    Object[] before = saveState();
    _nodes.removeAll(gone);
    _selectionChanged(null, gone);
    Node prev = node.getPreviousSibling();
    Node next = node.getNextSibling();
    DomPosition moved = (prev != null) ? DomPositionFactory.after(prev) :
                        (next != null) ? DomPositionFactory.before(next) :
                        DomPositionFactory.inside(node.getParentNode());
    setCursorLocation(moved);
    if (_range != null && _range.isEmptyRange() &&
        DomUtils.isNodeOrDescendant(_range.getStart().getTargetNode(), node))
      setRangeSelection(DomRange.create(moved, moved, DocumentTreeTraversal.INSTANCE));
    _removed = new Object[] { node, before, saveState() };
  }

  /**
   * A node was inserted: if it is the node whose removal last moved the selection, and the
   * selection is still as that removal left it, the selection goes back to what it was.
   */
  void nodeInserted(Node node)
  {
    if (_removed == null || _removed[0] != node ||
        !Arrays.deepEquals(saveState(), (Object[])_removed[2]))
      return;
    Object[] before = (Object[])_removed[1];
    _removed = null;
    set((List<Node>)before[3]);
    setRangeSelection((DomRange)before[1]);
    setCursorLocation((DomPosition)before[0]);
  }

  // State save and restore, used by rollback.

  Object[] saveState()
  {
    return new Object[] { _cursor, _range, _dropLocation, new ArrayList<Node>(_nodes) };
  }

  void restoreState(Object[] state)
  {
    _cursor = (DomPosition)state[0];
    _range = (DomRange)state[1];
    _dropLocation = (DomPosition)state[2];
    _nodes.clear();
    _nodes.addAll((List<Node>)state[3]);
  }

  private void _changed(String property, Object oldValue, Object newValue)
  {
    _model.getDomModel().selectionPropertyChanged(this, property, oldValue, newValue);
  }

  private void _selectionChanged(List<Node> added, List<Node> removed)
  {
    if ((added == null || added.isEmpty()) && (removed == null || removed.isEmpty()))
      return;
    _model.getDomModel().selectedNodesChanged(this, added, removed);
  }

  private static boolean _eq(Object a, Object b)
  {
    return (a == null) ? b == null : a.equals(b);
  }
}
