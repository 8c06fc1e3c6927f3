/*
 * Keeps a document position as a container node plus an index, and implements both EditPosition
 * and Position. A position is either on a node, stored as the node's parent and its child index,
 * or inside a node at a child index or character offset; init checks the input and stores it, and
 * the constructors and move methods all go through it. Reads throw IllegalStateException once the
 * position is detached. updatePosition rewrites the location without checks and tells the
 * observer, and setNext/getNext chain positions together.
 */
package oracle.jdevimpl.webapp.model.range;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class PositionImpl
  extends EditPosition
  implements Position 
{
  public static int COUNT=0;
  /**
   * Child index or character offset in the container; for an "after" position it is one past the
   * given offset.
   */
  private int _mIndex;
  private ONode _mContainerNode;
  private boolean _mDetached;
  private PositionImpl _mNextPosition;

  public PositionImpl(int offset, ONode node, int inModifiers) throws RangeException
  {
    // ORs a flag into the caller's modifiers before init reads them, so init takes the offset
    // branch rather than the on-node branch.
    super(inModifiers | 2);
    init(offset, node);
  }


/**
 * Create self from offset and node
 * 
 */
  public PositionImpl(int offset, ONode node) throws RangeException
  {
    this(offset, node, 4);
  }

/**
 * Create self on the owner of the attribute, at offset within the attribute value
 * 
 */
  public PositionImpl(int offset, OAttribute attribute) throws RangeException
  {
    // Places the position on the attribute's owner, then records the attribute name and offset. An
    // offset equal to the value length is accepted, so the position can sit after the last
    // character.
    this(attribute.getOwner());
    _mAttrOffset = offset;
    _mAttrName = attribute.getName();
    if (_mAttrOffset > attribute.getValue().length()) {
       throw new RangeException(RangeException.BAD_BOUNDARYPOINTS_ERR, "Attribute offset out of bounds."); //NOI18N
    }
  }

/**
 * Create ON self from node
 * 
 */
  public PositionImpl(ONode node, int onModifier) throws RangeException
  {
    super(onModifier | 1);
    init(-1, node);
  }


/**
 * Create ON self from node
 * 
 */
  public PositionImpl(ONode node) throws RangeException
  {
    this(node, 4);
  }

/**
 * Create Position from EditPosition
 * 
 */
  public PositionImpl(EditPosition position)
  {
    // Keeps the source's modifiers, so init picks the same on-node or offset branch as the source.
    super(position.getModifiers());
    if (position.isOn()) {
      init(-1, position.getNode());
    } else {
      init(position.getOffset(), position.getNode());
    }
    if (position.hasAttributeName()) {
       _mAttrName = position.getAttributeName();
       _mAttrOffset = position.getAttributeOffset();
    }
  }

  private void init(int offset, ONode node) throws RangeException {
    if (isIn() && isOn()) {
       throw new RangeException(RangeException.BAD_BOUNDARYPOINTS_ERR, "Position IN and ON."); //NOI18N
    }
    // An on-node position is stored as the node's parent plus the node's index within it.
    if (isOn()) {
       _mContainerNode = node.getParent();
       _mIndex = _mContainerNode.indexOf(node);      
    } else {
       // Only text-type content (type 2) or nodes that may hold children can contain an offset.
       if (node.getOContentType() != 2 && !node.mayHaveChildren()) {
          throw new RangeException(RangeException.INVALID_NODE_TYPE_ERR, "Can not set position in non-text node that can not contain children."); //NOI18N
       }
       if (offset < 0) {
           throw new RangeException(RangeException.BAD_BOUNDARYPOINTS_ERR, "Position out of bounds. Less then 0."); //NOI18N
       }
       if (offset > node.getLastOffset()) {
           throw new RangeException(RangeException.BAD_BOUNDARYPOINTS_ERR, "Position out of bounds. Greater then max index."); //NOI18N
       }
       _mContainerNode = node;
       // "After" must leave room for one more unit: with lastOffset 5, offset 3 stores index 4,
       // and offset 5 is rejected.
       if (isAfter()) {
          if (offset == node.getLastOffset()) {
             throw new RangeException(RangeException.BAD_BOUNDARYPOINTS_ERR, "Position out of bounds. After last index."); //NOI18N
          }
          _mIndex = offset+1;        
       } else {
          _mIndex = offset;
       }
    }
    attach();
  }

  public ONode getNode() {
    if (detached()) throw new IllegalStateException();
    if (isIn()) {
       return _mContainerNode;
    }
    // The position points at the child at _mIndex.
    return _mContainerNode.getChildAt(_mIndex);
  }
  
  public int getOffset() throws IllegalStateException {
    if (detached()) throw new IllegalStateException();
    if (isOn());
    // Undoes the +1 from init: index 4 gives offset 3.
    if (isAfter()) {
       return _mIndex - 1;
    }
    return _mIndex;
  }

  public EditPosition copy() {
    return getCopy();
  }

  public void detach() {
    _mDetached = true;
    removeObsever();
  }

  public boolean detached() {
    return _mDetached;
  }

  public final ONode getContainer() {
    if (detached()) throw new IllegalStateException();
    return _mContainerNode;
  }
  
  public final int getIndex() {
    if (detached()) throw new IllegalStateException();
    return _mIndex;
  }

  public void moveTo(ONode parent, int index) throws RangeException {
    // An index at the end is rewritten as "after" the previous unit. With lastOffset 5, index 5
    // becomes moveAfter(parent, 4), which stores index 5. A lastOffset of 0 skips this, so index 0
    // stays a plain offset.
    if (parent.getLastOffset() == index && parent.getLastOffset() > 0) {
        moveAfter(parent, index-1);
        return;
    }
    if (detached()) throw new IllegalStateException();
    // Detaching first lets init set the new state and then re-attach.
    detach();
    setModifiers(6);
    init(index, parent);
  }

  public void moveAfter(ONode parent, int index) throws RangeException {
    if (detached()) throw new IllegalStateException();
    detach();
    setModifiers(10);
    init(index, parent);
  }  
  
  protected PositionImpl getCopy() {
    return new PositionImpl(this);
  }

  protected void attach() {
    _mDetached = false;
  }
  
  /**
   * Unlike init, no bounds or node-type checks are done here; the caller must pass a valid
   * container and index.
   */
  public void updatePosition(ONode newContainer, int newIndex, boolean newON) {
    if (detached()) throw new IllegalStateException();
    if (newON) {
      setModifiers(1);
    } else {
      setModifiers(6);
    }
    _mContainerNode = newContainer;
    _mIndex = newIndex;
    if (_mObserver != null) _mObserver.positionMoved();
  }
  
  /**
   * Only allowed while attached.
   */
  public final void setNext(PositionImpl next) {
    if (detached()) throw new IllegalStateException();
    _mNextPosition = next;
  }
  
  public final PositionImpl getNext() {
    if (detached()) throw new IllegalStateException();
    return _mNextPosition;
  }  
}
