package oracle.jdevimpl.webapp.model.content;

import java.util.TooManyListenersException;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.range.PositionObserver;

/**
 * A document position to be maintained by a document edit range.
 */
public abstract class EditPosition {
  //ON_NODE,IN_NODE and BEFORE/AFTER NODEs positions of a document
  //The modifiers are used as follows:
  
  /** Document position on a node.
   *  Attribute ranges set ON a node must have this bit set.
   */
  public static final int POSITION_ON = 1;
  
  /** Document position in a node.*/
  public static final int POSITION_IN = 1 << 1;
  
  /** Document position before a node*/
  public static final int POSITION_BEFORE = 1 << 2;
  
  /** Document position After a node.*/  
  public static final int POSITION_AFTER = 1 << 3;
  
  /* Modifiers for ON_NODE positions
   * The same bits  are used for both before and after 
   *  (Must only be one of both)
   */
  /** Document position center.*/
  public static final int POSITION_CENTER = POSITION_BEFORE;
  
  /** Document position top.*/
  public static final int POSITION_TOP = POSITION_AFTER;

  /** Document position bottom.*/
  public static final int POSITION_BOTTOM = 1 << 4;

  /** Document position left.*/
  public static final int POSITION_LEFT = 1 << 5;
  
  /** Document position right*/
  public static final int POSITION_RIGHT = 1 << 6;

  //positioner to get notifications when a position changes
  protected PositionObserver _mObserver;
  
  //modifiers saying how to interpret the position
  private int _mModifiers;

  //attribute position info
  //def.attr in this node
  protected String _mAttrName;
  
  //the offset in the attribute
  protected int _mAttrOffset;

  /**
   * A new position
   */  
  protected EditPosition(int modifiers) {
    // Modifiers are stored unchecked; the combination must be valid from the start.
    setModifiers(modifiers);
  }
  
  /**
   * Changes the type of a position.
   * CAUTION: No checks are done here. Make sure no illegal states can occur!
   */
  protected void setModifiers(int modifiers) {
    _mModifiers=modifiers;
  }

  
  /**
   * Sets the position observer of a position.
   */
  public void setObsever(PositionObserver observer) throws TooManyListenersException {
    // One observer at most; removeObsever must be called before a new one is set.
    if (_mObserver!=null) throw new TooManyListenersException();
    _mObserver=observer;
  }
  
  /**
   * removes the position observer of a position
   */
  public void removeObsever() {
    _mObserver=null;
  }

  /**
   * returns the ONode the position refers to
   */
  public abstract ONode getNode();

  /**
   *  The attribute the position refers to
   *  @return The attribute name.
   *  @throws IllegalStateException if the position does not point to an attribute.
   */
  public String getAttributeName() throws IllegalStateException {
    if (!hasAttributeName()) 
      throw new IllegalStateException("no attribute position");
    return _mAttrName;
  }

  /**
   *  Gets the index in the attribute this position refers to.
   *  NOTE: The offset is limited to the current length of the
   *        attribute value (0 if there is no value).
   *        
   * @return The attribute offset
   * @throws IllegalStateException if the position does not point to an attribute.
   */
  public int getAttributeOffset() throws IllegalStateException {
    if (!hasAttributeName()) 
      throw new IllegalStateException("no attribute position");
    String value = getNode().getAttributeValue(_mAttrName);
    int length = (value == null) ? 0 : value.length();
    // Clamps the stored offset too, so a value shortened by edits keeps a valid offset, e.g.
    // offset 7 on a value of length 4 becomes 4.
    _mAttrOffset=Math.min(_mAttrOffset,length);
    return _mAttrOffset;
  }

  /**
   * @return The offset of the node the position refers to.
   * @throws IllegalStateException if the position refers to a attribute.
   */
  public abstract int getOffset() throws IllegalStateException;
  
  /**
   * the position type flags (ON_NODE, IN_NODE, AFTER_NODE or BEFORE_NODE)
   */
  public int getModifiers() {return _mModifiers;}


  /**
   * Returns true if the position sits on a node.
   */
  public boolean isOn() {
    return (_mModifiers&POSITION_ON)!=0;
  }
  
  /**
   * has a position w/ attribute (in attribute)
   */
  public boolean hasAttributeName() {
    // True only for ON positions whose attribute still exists on the node; an attribute removed
    // since then turns this false.
    return isOn() && _mAttrName != null 
        && getNode().getAttribute(_mAttrName)!=null;
  }

  /** 
   * Returns true if the position sits centered
   * on a node.
   */
  public boolean isCenter() {
    // CENTER and TOP share the BEFORE and AFTER bits, so they only count for ON positions.
    return isOn() && (_mModifiers&POSITION_CENTER)!=0;
  }
  
  /** 
   * Returns true if the position is at the top of an object
   */
  public boolean isTop() {
    return isOn() && (_mModifiers&POSITION_TOP)!=0;
  }
  
  /** 
   * Returns true if the position is at the bottom of an object 
   */
  public boolean isBottom() {
    return isOn() && (_mModifiers&POSITION_BOTTOM)!=0;
  }
  
  
  /** 
   * Returns true if the position is at the left corner of a box
   */
  public boolean isLeft() {
    return isOn() && (_mModifiers&POSITION_LEFT)!=0;
  }

  /** 
   * Returns true if the position is at the right corner of a box.
   */
  public boolean isRight() {
    return isOn() && (_mModifiers&POSITION_RIGHT)!=0;
  }

  /**
   * Returns true if the position sits in a node
   */
  public boolean isIn(){
    return (_mModifiers&POSITION_IN)!=0;
  }

  
  /**
   * Returns true if the position sits before a node
   */
  public boolean isBefore() {
    // BEFORE and AFTER only count for IN positions, because ON positions reuse those bits as
    // CENTER and TOP.
    return isIn() && (_mModifiers&POSITION_BEFORE) !=0;
  }
  
  
  /**
   * Returns true if the position sits after a node
   */
  public boolean isAfter() {
    return isIn() && (_mModifiers&POSITION_AFTER) != 0;
  }

  /**
   * Forgets the position. You need to free (detach) every position a document range holds at the end of
   * operations.
   */
  public abstract void detach() throws IllegalStateException;

  /**
   * Tells wether the position was already detached.
   */
  public abstract boolean detached();
  
  /**
   * Checks equality of two positions. Because the document state may
   * change e.g. there may be attributes mistyped this can lead
   * to wrong results!
   */
  public boolean equals(Object o) {
    if (!(o instanceof EditPosition)) {
      return false;
    }
    EditPosition comp=(EditPosition)o;
    if (this==comp) return true;
    // Modifiers must match exactly, so positions differing only in an unused bit are unequal.
    if (comp._mModifiers!=_mModifiers) return false;
    if (comp.getNode()!=getNode())     return false;
    if (isIn() && comp.getOffset()!=getOffset()) return false;
    if (comp.hasAttributeName()!=hasAttributeName()) return false;
    if (hasAttributeName() && (comp.getAttributeOffset()!=getAttributeOffset()
                              || !comp.getAttributeName().equals(getAttributeName()))) {
      return false;
    }
    return true;
  }

  /**
   * Hashcode of edit position (based on node)  
   */
  public int hashCode() {
    // Based on the node alone, so it agrees with equals, which requires the same node.
    return getNode().hashCode();
  }


  /**
   * Tells wether two positions are similar. This method ignores documents modifications
   * e.g. it tells wether the positions point to the same location in the (unmodified) 
   * document.
   * 
   * This means only modifiers, offsets and nodes are compared.
   * 
   * @param comp The position to compare against.
   */
  public boolean similar(EditPosition comp) {
    if (comp==this) {
      return true;
    }
    if (comp.getNode()!=getNode()) {
      return false;
    }
    if (isOn()) {
      if (!comp.isOn()) {
        return false;
      }
      if (hasAttributeName() && comp.hasAttributeName()) {
        return getAttributeName().equals(comp.getAttributeName()) && getAttributeOffset()==comp.getAttributeOffset();
      } else {
        return hasAttributeName()==comp.hasAttributeName();
      }
    } else {
      if (!comp.isIn()) {
        return false;
      } else {
        int offset=getOffset();
        // AFTER a node at offset n is treated as the same spot as BEFORE at n+1.
        if (isAfter()) {
          offset++;
        }
        return comp.isAfter()?(comp.getOffset()+1)==offset:comp.getOffset()==offset;
      }
    }
  }



  /**
   * Copies a position. Copies will be detached.
   */
  public abstract EditPosition copy();


  public String toString() {
    if (isOn()) {
      String modifier="";
      if (isLeft()) modifier+=" left";
      if (isRight()) modifier+=" right";
      if (isTop()) modifier+=" top";
      if (isBottom()) modifier+=" bottom";
      // Positions that are neither ON nor AFTER print as BEFORE, including IN positions without
      // the BEFORE bit.
      return "ON"+modifier+" "+getNode();
    } else if (isAfter()) {
      return "AFTER ("+getNode()+","+getOffset()+")";
    } else {
      return "BEFORE ("+getNode()+","+getOffset()+")";
    }
  }
}
