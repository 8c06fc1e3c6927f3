// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.share.PropertyChange;

import org.w3c.dom.Node;

/**
 * What one outermost transaction changed in a model: flags saying which kinds of change
 * happened, the root of the changed subtree, the property changes (cursor location, range
 * selection, ...), the nodes added to and removed from the selection, the DOM changes in
 * order and the node change details.
 */
public class XmlModelEvent extends EventObject
{
  /** Something in the DOM tree changed. */
  public static final int DOM_TREE_CHANGED = 0x01;
  /** Nodes were added, removed or moved. */
  public static final int DOM_STRUCTURE_CHANGED = 0x02;
  /** Attributes were added, removed or changed. */
  public static final int DOM_ATTRIBUTE_CHANGED = 0x04;
  /** The value of a text or other character-data node changed. */
  public static final int DOM_NODE_VALUE_CHANGED = 0x08;
  /** Reserved for other changes under the change root. */
  public static final int DOM_OTHER_CHANGED = 0x10;
  /** A property of the model (cursor location, range selection, ...) changed. */
  public static final int PROPERTY_CHANGED = 0x20;
  /** Nodes were added to the selection. */
  public static final int SELECTION_ADDED = 0x40;
  /** Nodes were removed from the selection. */
  public static final int SELECTION_REMOVED = 0x80;
  /** The whole document was replaced. */
  public static final int DOM_DOCUMENT_CHANGED = 0x100;

  public static final String CURSOR_LOCATION_PROPERTY = "cursorLocation";
  public static final String RANGE_SELECTION_PROPERTY = "rangeSelection";
  public static final String DROP_LOCATION_PROPERTY = "dropLocation";
  public static final String SELECTION_CLEARED_PROPERTY = "selectionCleared";
  public static final String DOCUMENT_CHANGED_PROPERTY = "documentChanged";

  private Node _changeRoot;
  private int _flags;
  private final Map<String, PropertyChange> _propertyChanges =
    new LinkedHashMap<String, PropertyChange>();
  private final List<Node> _selectionsAdded = new ArrayList<Node>();
  private final List<Node> _selectionsRemoved = new ArrayList<Node>();
  private final List _domChanges = new ArrayList();
  private NodeChangeDetails _details;
  private boolean _inUndoOrRedo;
  private boolean _prepared;

  /**
   * An empty event from the source.
   */
  public XmlModelEvent(AbstractModel source)
  {
    super(source);
  }

  public XmlModelEvent(AbstractModel source, Node changeRoot, int changeFlags,
                       Map<String, PropertyChange> propertyChanges, Collection selectionsAdded,
                       Collection selectionsRemoved, List baseModelDomChanges,
                       NodeChangeDetails details)
  {
    super(source);
    _changeRoot = changeRoot;
    _flags = changeFlags;
    if (propertyChanges != null)
      _propertyChanges.putAll(propertyChanges);
    if (selectionsAdded != null)
      _selectionsAdded.addAll(selectionsAdded);
    if (selectionsRemoved != null)
      _selectionsRemoved.addAll(selectionsRemoved);
    if (baseModelDomChanges != null)
      _domChanges.addAll(baseModelDomChanges);
    _details = details;
  }

  /**
   * The model or view that delivers the event.
   */
  public AbstractModel getModel()
  {
    return (AbstractModel)getSource();
  }

  public Node getChangeRoot()
  {
    return _changeRoot;
  }

  /**
   * Sets the change root and adds the flags.
   */
  public void setChangeRoot(Node changeRoot, int changeFlags)
  {
    _changeRoot = changeRoot;
    _flags |= changeFlags;
  }

  public int getChangeFlags()
  {
    return _flags;
  }

  /**
   * True if any of the flags is set.
   */
  public boolean matchesFlags(int flags)
  {
    return (_flags & flags) != 0;
  }

  public boolean isDomDocumentChanged()
  {
    return (_flags & DOM_DOCUMENT_CHANGED) != 0;
  }

  public boolean isDomTreeChanged()
  {
    return (_flags & (DOM_TREE_CHANGED | DOM_STRUCTURE_CHANGED | DOM_ATTRIBUTE_CHANGED |
                      DOM_NODE_VALUE_CHANGED | DOM_OTHER_CHANGED)) != 0;
  }

  public boolean isDomStructureChanged()
  {
    return (_flags & DOM_STRUCTURE_CHANGED) != 0;
  }

  public boolean isDomAttributeChanged()
  {
    return (_flags & DOM_ATTRIBUTE_CHANGED) != 0;
  }

  public boolean isDomNodeValueChanged()
  {
    return (_flags & DOM_NODE_VALUE_CHANGED) != 0;
  }

  public boolean isPropertyChanged()
  {
    return (_flags & PROPERTY_CHANGED) != 0 || !_propertyChanges.isEmpty();
  }

  /**
   * True if nodes were added to or removed from the selection.
   */
  public boolean isSelectionChanged()
  {
    return (_flags & (SELECTION_ADDED | SELECTION_REMOVED)) != 0;
  }

  public boolean isSelectionCleared()
  {
    return containsPropertyChange(SELECTION_CLEARED_PROPERTY);
  }

  /**
   * True if the selected nodes, the range selection or the cursor location changed.
   */
  public boolean isSelectionOrRangeSelectionChanged()
  {
    return isSelectionChanged() || containsPropertyChange(RANGE_SELECTION_PROPERTY) ||
           containsPropertyChange(CURSOR_LOCATION_PROPERTY) || isSelectionCleared();
  }

  public boolean containsPropertyChange(String propertyName)
  {
    return _propertyChanges.containsKey(propertyName);
  }

  public PropertyChange getPropertyChange(String propertyName)
  {
    return _propertyChanges.get(propertyName);
  }

  public Map<String, PropertyChange> getPropertyChanges()
  {
    return Collections.unmodifiableMap(_propertyChanges);
  }

  public PropertyChange getCursorLocationPropertyChange()
  {
    return getPropertyChange(CURSOR_LOCATION_PROPERTY);
  }

  public PropertyChange getRangeSelectionPropertyChange()
  {
    return getPropertyChange(RANGE_SELECTION_PROPERTY);
  }

  public PropertyChange getDropLocationPropertyChange()
  {
    return getPropertyChange(DROP_LOCATION_PROPERTY);
  }

  /**
   * Adds property changes; the event is then flagged as carrying property changes.
   */
  public void addPropertyChanges(Map<String, PropertyChange> changes)
  {
    if (changes == null || changes.isEmpty())
      return;
    _propertyChanges.putAll(changes);
    _flags |= PROPERTY_CHANGED;
  }

  public List<Node> getSelectionsAdded()
  {
    return Collections.unmodifiableList(_selectionsAdded);
  }

  public List<Node> getSelectionsRemoved()
  {
    return Collections.unmodifiableList(_selectionsRemoved);
  }

  /**
   * The DomChange records of the base model, in the order the changes were made.
   */
  public List getBaseModelDomChanges()
  {
    return Collections.unmodifiableList(_domChanges);
  }

  public NodeChangeDetails getNodeChangeDetails()
  {
    return _details;
  }

  /**
   * Sets the details; once NO_DETAILS_AVAILABLE is set it stays.
   */
  public void addNodeChangeDetails(NodeChangeDetails details)
  {
    if (_details == NodeChangeDetails.NO_DETAILS_AVAILABLE)
      return;
    if (details == NodeChangeDetails.NO_DETAILS_AVAILABLE || _details == null)
      _details = details;
  }

  /**
   * The event to change before it is passed on; events are mutable, so this one.
   */
  public XmlModelEvent getMutableEvent()
  {
    return this;
  }

  /**
   * Marks the event as complete.
   */
  public void prepareForDelivery()
  {
    _prepared = true;
  }

  public boolean isPreparedForDelivery()
  {
    return _prepared;
  }

  /**
   * True if the changes were made by undo or redo.
   */
  public boolean isInUndoOrRedo()
  {
    return _inUndoOrRedo;
  }

  public void setInUndoOrRedo(boolean inUndoOrRedo)
  {
    _inUndoOrRedo = inUndoOrRedo;
  }

  void addSelections(Collection<Node> added, Collection<Node> removed)
  {
    if (added != null && !added.isEmpty())
    {
      _selectionsAdded.addAll(added);
      _flags |= SELECTION_ADDED;
    }
    if (removed != null && !removed.isEmpty())
    {
      _selectionsRemoved.addAll(removed);
      _flags |= SELECTION_REMOVED;
    }
  }

  public String toString()
  {
    return "XmlModelEvent[flags=0x" + Integer.toHexString(_flags) + ", root=" +
           ((_changeRoot == null) ? null : _changeRoot.getNodeName()) + ", properties=" +
           _propertyChanges.keySet() + "]";
  }
}
