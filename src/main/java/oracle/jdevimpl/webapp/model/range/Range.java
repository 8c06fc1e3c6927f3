package oracle.jdevimpl.webapp.model.range;

import java.util.TooManyListenersException;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.util.NumberRange;

/**
* Range has boundary points <code>Position</code> that delimit the content of a
* range.
* <p/>
* Each boundary point offset the container node by an offset value
* (origin's start, i.e. the root of the DocumenteFragment, is indicated by
* Offset of 0). If the container node boundary point is a Text, CDATASection,
* or Comment node, the offset specifies a character offset within the
* container. For other container types, the offset specifies a child index.
*/
public abstract class Range implements Cloneable {

  /**
   * START_TO_START=1
   * Compare start boundary-point of sourceRange to start boundary-point of
   * this Range
   */
  public static final int START_TO_START=1;

  /**
   * START_TO_END=2 Compare
   * end boundary-point of sourceRange to start boundary-point of this Range
   */
  public static final int START_TO_END=2;

  /**
   * END_TO_END=3 Compare end
   * boundary-point of sourceRange to end boundary-point of this Range
   */
  public static final int END_TO_END=3;

  /**
   * END_TO_START=4 Compare
   * start boundary-point of sourceRange to end boundary-point of this Range
   */
  public static final int END_TO_START=4;
  
  /**
   * Holds at most one observer; setObsever refuses to replace it.
   */
  protected PositionObserver _mObserver; 

  /********************************************************************************
   * Boundary position
   *********************************************************************************/

  /**
   * The node within which the <code>Range</code> starts
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   */
  public abstract ONode getStartNode() throws IllegalStateException;

  /**
   * The start offset of this <code>Range</code>
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   */
  public abstract int getStartOffset() throws IllegalStateException;

  /**
   * The node within which the <code>Range</code> ends
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   */
  public abstract ONode getEndNode() throws IllegalStateException;

  /**
   * The end offset of this <code>Range</code>
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   */
  public abstract int getEndOffset() throws IllegalStateException;

  /**
   * TRUE if initial and final boundary-points of <code>Range</code> are the
   * same.
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   */
  public boolean isCollapsed() throws IllegalStateException {
    // Both offset and node must match; equal offsets in different nodes do not count as collapsed.
    checkDetached();
    return (getStartOffset() == getEndOffset()) && (getStartNode() == getEndNode());
  }

  /**
   * TRUE if this <code>Range</code> starts and ends in same node.
   * endOffset - startOffset is equal one unit.
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   */
  public abstract boolean isSingleNode() throws IllegalStateException;

  /**
   * TRUE if initial and final boundary-points are in order.
   */
  public abstract boolean isInOrder();

  /**
   * Turns end position to start and vice versa.
   *
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   */
  public abstract void reverse() throws IllegalStateException;

  /**
   * Puts the boundary-points in order.
   *
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   */
  public abstract void makeInOrder() throws IllegalStateException;

  /********************************************************************************
   * Common navigation
   *********************************************************************************/

  /**
   * Returns the smallest <code>ONode</code> that contains the entire
   * <code>Range</code>
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   */
  public abstract ONode getCommonAncestor() throws IllegalStateException; 

  /**
   * returns a <code>Position</code> that specifies where the range starts
   */
  public abstract EditPosition getStartPosition();
  
  /**
   * returns a <code>Position</code> that specifies where the range ends
   */
  public abstract EditPosition getEndPosition();

  /**
    Set the start position of the <code>Range</code> to the specified
    node and offset.
    @param node the node in which to set the Range start
    @param offset the offset at which to set the Range start
    @exception IllegalStateException Raised if <code>detach()</code> has been 
    called on this <code>Range</code>,
    if <code>node</code> is null,
    if the new start and <code>endPosition</code>
    do not share a root container node,
    so if <code>node</code> is not <code>endPosition</code>'s node,
    then <code>endPosition</code>'s node has to be atuhor source descendent of
    <code>node</code> (ot exception is threw),
    if <code>offset</code> is after last character of node value.
    @exception RangeException INVALID_NODE_TYPE_ERR Raised if node for
    setting Position is cdata, comment or attribute.
   */
  public abstract void setStart(ONode node, int offset) throws RangeException, IllegalStateException;

  /**
    Set the start position of the <code>Range</code> to the specified
    <code>Position</code>.
    @param position the Position at which to set the Range start
    @exception IllegalStateException Raised if <code>detach()</code> has been 
    called on this <code>Range</code>,
    if <code>position</code> is null,
    if <code>position</code> and <code>endPosition</code>
    do not share a root container node,
    so if <code>position</code>'s node is not <code>endPosition</code>'s node,
    then <code>endPosition</code>'s node has to be atuhor source descendent of
    <code>position</code>'s node (ot exception is threw),
    if <code>position</code> offset is after last character of node value.
    @exception RangeException INVALID_NODE_TYPE_ERR Raised if node for
    setting Position is cdata, comment or attribute.
   */
  public abstract void setStart(EditPosition position) throws RangeException, IllegalStateException;

  /**
    Set the start position of the <code>Range</code> before the specified node.
    @param node the Node before which to set the Range start
    @exception IllegalStateException Raised if <code>detach()</code> has been 
    called on this <code>Range</code>,
    if <code>node</code> is null.
    @exception RangeException INVALID_NODE_TYPE_ERR Raised if node for
    setting Position is cdata, comment or attribute.
   */
  public abstract void setStartBefore(ONode node) throws RangeException, IllegalStateException;

  /**
    Set the start position of the <code>Range</code> after the specified node.
    @param node the Node after which to set the Range start
    @exception IllegalStateException Raised if <code>detach()</code> has been 
    called on this <code>Range</code>,
    if <code>node</code> is null.
    @exception RangeException INVALID_NODE_TYPE_ERR Raised if node for
    setting Position is cdata, comment or attribute.
   */
  public abstract void setStartAfter(ONode node) throws RangeException, IllegalStateException;

  /**
    Set the end position of the <code>Range</code> to the specified
    node and offset.
    @param parent the node in which to set the Range end
    @param offset the offset at which to set the Range end
    @exception IllegalStateException Raised if <code>detach()</code> has been 
    called on this <code>Range</code>.
    if <code>parent</code> is null,
    if the new end and <code>startPosition</code>
    do not share a root container node,
    so if <code>parent</code> is not <code>startPosition</code>'s node,
    then <code>startPosition</code>'s node has to be atuhor source descendent of
    <code>parent</code> (ot exception is threw),.
    @exception RangeException INVALID_NODE_TYPE_ERR Raised if node for
    setting Position is cdata, comment or attribute.
   */
  public abstract void setEnd(ONode parent, int offset) throws RangeException, IllegalStateException;

  /**
    Set the end position of the <code>Range</code> to the specified
    <code>Position</code>.
    @param position the Position at which to set the Range end
    @exception IllegalStateException Raised if <code>detach()</code> has been 
    called on this <code>Range</code>,
    if <code>position</code> is null,
    if <code>position</code> and <code>startPosition</code>
    do not share a root container node,
    so if <code>position</code>'s node is not <code>startPosition</code>'s node,
    then <code>startPosition</code>'s node has to be atuhor source descendent of
    <code>position</code>'s node (ot exception is threw).
    @exception RangeException INVALID_NODE_TYPE_ERR Raised if node for
    setting Position is cdata, comment or attribute.
   */
  public abstract void setEnd(EditPosition position) throws RangeException, IllegalStateException;

  /**
    Set the end position of the <code>Range</code> before the specified node.
    @param node the Node before which to set the Range end
    @exception IllegalStateException Raised if <code>detach()</code> has been 
    called on this <code>Range</code>,
    if <code>node</code> is null.
    @exception RangeException INVALID_NODE_TYPE_ERR Raised if node for
    setting Position is cdata, comment or attribute.
   */
  public abstract void setEndBefore(ONode node) throws RangeException, IllegalStateException;

  /**
    Set the end position of the <code>Range</code> after the specified node.
    @param node the Node after which to set the Range end
    @exception IllegalStateException Raised if <code>detach()</code> has been 
    called on this <code>Range</code>,
    if <code>node</code> is null.
    @exception RangeException INVALID_NODE_TYPE_ERR Raised if node for
    setting Position is cdata, comment or attribute.
   */
  public abstract void setEndAfter(ONode node) throws RangeException, IllegalStateException;

  /********************************************************************************
   * Element selection
   *********************************************************************************/

  /**
   * Select a node and its contents
   * @param refNode The node to select.
   * @throws IllegalStateException if <code>boundary points of this range</code>
   * are not root container node of refNode touches
   * @throws RangeException <code>INVALID_NODE_TYPE_ERR</code>: node type is
   * ONode.CT_TEXT, ONode.CT_CDATA or ONode.CT_ATTRIBUTE
   */
  public abstract void selectNode(ONode refNode) throws RangeException, IllegalStateException;

  /**
   * Select the contents within a node
   * @param refNode Node to select from
   * @throws IllegalStateException if <code>null</code> value is set, or
   * if boundary points of this range are not root container node of refNode touches
   * or root container node of <code>refNode</code> boundary points have to
   * be atuhor source descendent of <code>refNode</code>. New boundary points
   * are: startPosition before <code>refNode</code>, endPosition after
   * <code>refNode</code>.
   * @throws RangeException <code>INVALID_NODE_TYPE_ERR</code>: node type is
   * ONode.CT_TEXT, ONode.CT_CDATA or ONode.CT_ATTRIBUTE
   */
  public abstract void selectNodeContents(ONode refNode) throws RangeException, IllegalStateException;

  /********************************************************************************
   * Collapsing s Range
   *********************************************************************************/

  /**
   * Collapse a <code>Range</code> onto one of its boundary-points
   * @param toStart If TRUE, collapses the <code>Range</code> onto its start;
   * otherwise, collapses it onto its end.
   * @throws RangeException <code>INVALID_NODE_TYPE_ERR</code>: boundary
   * node has to be not allowed to contain text content, (not text, cdata nor
   * attribute).
   */
  public abstract void collapse(boolean toStart) throws RangeException, IllegalStateException;

  /**
   * collapse boundary point to specified offset of specified node
   * new collapsed position is before specified character
   * @exception IllegalStateException Raised if <code>detach()</code> has been 
   * called on this <code>Range</code>.
   * @exception RangeException INVALID_NODE_TYPE_ERR Raised if node
   * is not allowed to contain text content, (not text, cdata nor attribute).
   */
  public abstract void collapseTo(ONode node, int offset) throws RangeException, IllegalStateException;

  /** 
   * collapse boundary point before specified node
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   * @exception RangeException INVALID_NODE_TYPE_ERR Raised if node
   * is not allowed to contain text content, (not text, cdata nor attribute).
   */
  public abstract void collapseBefore(ONode node) throws RangeException, IllegalStateException;

  /**
   * collapse boundary point after specified node
   * @exception IllegalStateException Raised if <code>detach()</code> has been
   * called on this <code>Range</code>.
   * @exception RangeException INVALID_NODE_TYPE_ERR Raised if node
   * is not allowed to contain text content, (not text, cdata nor attribute).
   */
  public abstract void collapseAfter(ONode node) throws RangeException, IllegalStateException;

  /**
   * Sets {@code PositionObserver for range}.
   * @throws TooManyListenersException If there is already an observer.
   */
  public void setObsever(PositionObserver observer) throws TooManyListenersException {
    // removeObsever must be called first to install a different observer.
    if (_mObserver != null)
      throw new TooManyListenersException();
    else
      _mObserver = observer;
  }

  /**
   * Remove {@code PositionObserver for range}.
   */  
  public void removeObsever() {
    _mObserver = null;
  }  
  /**
   * Called to indicate that this <code>Range</code> is no longer in use and that
   * the implementation may relinquish any resources associated 
   * with this <code>Range</code>. 
   * <code>startNode</code>, <code>endNode</code>, <code></code> and <code></code> fields,
   * and any listeners on this range become invalid after invoking this method.
   * @exception IllegalStateException Raised if <code>detach()</code> is called more 
   * than once.
   */
  public abstract void detach() throws IllegalStateException;

  /********************************************************************************
   * Equality methods
   *********************************************************************************/

  /** Two ranges are considered to be equal if and only if they have the same
    * start and node, in addition they have the same end and end node.
    * <p/>
    * Two collapsed ranges are considered to be equal if and only if they have
    * the same start, start and node ant the same root container node -
    * it clears the fact that they can differ their modifiers (ie. IN and AFTER)
    *
    * @param obj Range.
    *
    * @return True or false.
    */
  public boolean equals(Object obj) 
  {
    if( obj instanceof Range ) {
      return( equals( (Range)obj ) );
    }
    return( false);
  }
  
  /** Two ranges are considered to be equal if and only if they have the same
    * start and node, in addition they have the same end and end node.
    * <p/>
    * Two collapsed ranges are considered to be equal if and only if they have
    * the same start, start and node ant the same root container node -
    * it clears the fact that they can differ their modifiers (ie. IN and AFTER)
    *
    * @param range Range.
    *
    * @return True or false.
    */
  public boolean equals(Range range) 
  {
    checkDetached();
    if (range == this) return true;
    // Two collapsed ranges compare only their start positions, so their modifiers may differ.
    if (this.isCollapsed() && range.isCollapsed()) {
       return getStartPosition().equals(range.getStartPosition());
    }
    // Attribute offsets and the attribute name are compared only when this start position has an
    // attribute name. The end attribute name is never compared.
    return (isSingleNode() == range.isSingleNode() && 
            getStartOffset() == range.getStartOffset() && 
            getEndOffset() == range.getEndOffset() && 
            getStartNode() == range.getStartNode() && getEndNode() == range.getEndNode() &&
            getStartPosition().hasAttributeName() == range.getStartPosition().hasAttributeName() && 
            (!getStartPosition().hasAttributeName() || 
             (getStartPosition().getAttributeOffset() == range.getStartPosition().getAttributeOffset() && 
              getEndPosition().getAttributeOffset() == range.getEndPosition().getAttributeOffset() && 
              getStartPosition().getAttributeName().equals(range.getStartPosition().getAttributeName()))
            )
           );
  }  

  public int hashCode(){
    // Only the start and end nodes feed the hash; offsets and attributes are left out.
    return(getStartNode().hashCode() + getEndNode().hashCode() );
  }    

  /**
   * return true if boundary points have the same DOM positions
   */
  public boolean similar(Range range) 
  {
    checkDetached();
    if (range == this) return true;
    if (isCollapsed() && range.isCollapsed()) {
       // Collapsed ranges use the positions' own similar test rather than equals.
       return getStartPosition().similar(range.getStartPosition());
    }
    // Ranges pointing in opposite directions are compared crosswise: this start against the
    // other's end, and the reverse.
    boolean isEqualDir = this.isInOrder() == range.isInOrder();
    if (isEqualDir) {
      return (getStartOffset() == range.getStartOffset() && 
          getEndOffset() == range.getEndOffset() && 
          getStartNode() == range.getStartNode() && getEndNode() == range.getEndNode() &&
          getStartPosition().hasAttributeName() == range.getStartPosition().hasAttributeName() && 
          (!getStartPosition().hasAttributeName() || 
           (getStartPosition().getAttributeOffset() == range.getStartPosition().getAttributeOffset() && 
            getEndPosition().getAttributeOffset() == range.getEndPosition().getAttributeOffset() && 
            getStartPosition().getAttributeName().equals(range.getStartPosition().getAttributeName())
           )
          )
         );
    } else {
      return (getEndOffset() == range.getStartOffset() && 
          getStartOffset() == range.getEndOffset() && 
          getEndNode() == range.getStartNode() && getStartNode() == range.getEndNode() &&
          getStartPosition().hasAttributeName() == range.getEndPosition().hasAttributeName() && 
          (!getStartPosition().hasAttributeName() || 
           (getStartPosition().getAttributeOffset() == range.getEndPosition().getAttributeOffset() && 
            getEndPosition().getAttributeOffset() == range.getStartPosition().getAttributeOffset() && 
            getStartPosition().getAttributeName().equals(range.getEndPosition().getAttributeName())
           )
          )
         );      
    }
  }  


  /********************************************************************************
   * Select comparison
   *********************************************************************************/
  
  /**
   * Compare two range boundary points ONodes in the same root container node.
   *
   * @param compareHow Method of comparing boundary-points
   * @param sourceRange The source Range.
   *
   * @return -1, 0 or 1 depending on whether the corresponding boundary-point
   * of the Range is before, equal to, or after the corresponding boundary-point
   * of sourceRange; -1 for an unknown <code>compareHow</code>.
   */
  public int compareBoundaries(int compareHow, Range sourceRange) 
  {
     checkDetached();
     ONode thisBoundaryNode =null;
     ONode referenceBoundaryNode =null;
     int thisBoundaryOffset=0;
     int referenceBoundaryOffset=0;
     
     // These case labels are the values of START_TO_START through END_TO_START above.
     switch(compareHow){
     case 1:
         thisBoundaryNode=getStartNode();
         thisBoundaryOffset=getStartOffset();
         referenceBoundaryNode=sourceRange.getStartNode();
         referenceBoundaryOffset=sourceRange.getStartOffset();
         break;
     case 2:
         thisBoundaryNode=getStartNode();
         thisBoundaryOffset=getStartOffset();
         referenceBoundaryNode=sourceRange.getEndNode();
         referenceBoundaryOffset=sourceRange.getEndOffset();
         break;
     case 3:
         thisBoundaryNode=getEndNode();
         thisBoundaryOffset=getEndOffset();
         referenceBoundaryNode=sourceRange.getEndNode();
         referenceBoundaryOffset=sourceRange.getEndOffset();
         break;
     case 4:
         thisBoundaryNode=getEndNode();
         thisBoundaryOffset=getEndOffset();
         referenceBoundaryNode=sourceRange.getStartNode();
         referenceBoundaryOffset=sourceRange.getStartOffset();
         break;
     default:
        return -1;
     }
     // The ordering of the two (node, offset) pairs comes entirely from ModelUtil.compare.
     return(ModelUtil.compare(thisBoundaryNode, thisBoundaryOffset, referenceBoundaryNode, referenceBoundaryOffset));
  }
  
  /**
   * @return NumberRange for given node.
   * if this <code>Range</code> contains node that is given node or any child of
   * given node, it returns NumberRange with POSITIVE flag
   */
  public abstract NumberRange testSelection(ONode node)throws IllegalStateException;
  
  /**
   * return true if specified node is the single selected node, or is the Range
   * common ancestor or any of its ancestors.
   */
  public boolean isContained(ONode node) throws IllegalStateException {
    checkDetached();
    // A single-node range also contains the one node it selects, which is not its common ancestor.
    if (isSingleNode() && getStartPosition().getNode() == node)  {
       return true;
    }
    ONode parent = getCommonAncestor();
    // This walks from the common ancestor up to the root, so any ancestor counts.
    while (parent != null) {
          if (node==parent) {
             return(true);
          }
          parent = parent.getParent();
    }
    return(false);
  }  
  
  
  /********************************************************************************
   * Copy methods
   *********************************************************************************/
    
    /**
     * create Range with the same values. - deep copy
     */
    public abstract Range copy();
  
  
  /********************************************************************************
   * Cast method
   *********************************************************************************/
  
  public String toString() {
    // The single-node check comes before the collapsed check, so a single-node range always prints
    // as a selection.
    if (isSingleNode()) {
       return "[selects "+getStartPosition().getNode().getName()+"]";
    } else {
       if (isCollapsed()) {
          return "["+getStartPosition().toString()+"]";
       }
       return "["
            +"("+getStartNode().getName()+","+getStartOffset()+")"
            +"("+getEndNode().getName()+","+getEndOffset()+")]";
    }
  }  

  /********************************************************************************
   * Exception methods
   *********************************************************************************/
  protected abstract void checkDetached() throws RangeException;
}
