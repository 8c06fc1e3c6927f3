/*
 * Lays out a table box. Incoming children are routed so that a caption is held outside the child
 * list, a header group goes first and a footer group stays last. Column groups sit in their own
 * list, and stray rows, cells, columns or other boxes are wrapped in anonymous row groups, cells
 * or column groups. Width work runs in two calls that must come in order: preLayout asks every
 * group child for per-column minimum and maximum widths, percentages and set-width flags, and
 * derives the table's minimum and maximum width. layout then picks the table width, shares it out
 * into per-column widths and x offsets, and stacks the caption and groups top to bottom. The
 * column arrays are shared with the group boxes through findMinMax(this, ...) and package-level
 * getters, and their main arrays are reallocated only after a structural edit has raised the
 * cell-positioning flag and the column count has changed.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * Block-level box whose children are table group boxes. Many methods cast every child to
 * TableGroupBox, so the child list must only ever receive groups, which the routing in appendBox,
 * insertBox and replaceBox enforces by wrapping other boxes.
 */
public class TableBox extends Box implements BlockLevelBox{
    
    /**
     * Caption kept outside the child list; it is set by _handleCaption, cleared by removeBox,
     * pre-laid-out and laid out above the groups, hit-tested first and painted before them.
     */
    private Box _mCaptionBox;
    /**
     * Column group boxes, kept apart from the child list so that the group loops below never see
     * them; created lazily through _getColGroups.
     */
    private List _mColGroups;
    /**
     * Largest column count reported by any group the last time cells were positioned; it is the
     * length of every per-column array below.
     */
    private int _mTotalColumns;
    /**
     * Per-column minimum widths, zeroed in each preLayout, filled through findMinMax and then
     * possibly widened by stretching, spanned cells or the set-width distribution.
     */
    int[] _mColMinWidth;
    /**
     * Per-column maximum widths, handled like the minimums; after preLayout with a pixel table
     * width they may be scaled so that their sum matches that width.
     */
    int[] _mColMaxWidth;
    /**
     * Final column widths chosen by layout; only valid after layout has run.
     */
    int[] _mColWidth;
    /**
     * Per-column percentage widths, 0 meaning none; in automatic layout preLayout clips them so
     * the running total never passes 100.
     */
    int[] _mColPercentage;
    /**
     * Left offset of each column inside the table, computed at the end of layout with one cell
     * spacing before every column.
     */
    int[] _mColX;
    /**
     * True for a column whose width was given by the user; such columns are kept out of most
     * proportional distributions.
     */
    boolean[] _mColSetWidth;
    /**
     * Sum of the groups' spanned cell counts, recomputed in every preLayout; when it is 0 the
     * spanned arrays and list may be absent.
     */
    int _mSpannedCellsCount;
    /**
     * Per-column minimum widths contributed by spanning cells, allocated only when spanned cells
     * exist at reallocation time.
     */
    int[] _mSpannedColMinWidth;
    int[] _mSpannedColMaxWidth;
    //to keep a list of the cells which have a spanning set
    private List<TableCellBox> _mSpannedCells; 
    /**
     * Sum of the surviving column percentages; 0 selects the pixel-only width paths in preLayout
     * and layout.
     */
    int _mTotalPercentage;
    /**
     * Starts true so the first preLayout positions cells and allocates the column arrays;
     * structural edits set it again and preLayout clears it once done.
     */
    boolean doCellPositioning =true;
    /**
     * Largest row margin among the groups, counted on both sides of the table in every width sum.
     */
    short _mTableRowMargin;
    
    public TableBox(BoxAttributes attributes, ONode content){
      super(attributes, content);
    }
    
    /**
     * Reports the table as an ordinary block to the rest of the layout.
     */
    public BoxConstants.Type getType(){
      return BOX_BLOCK;
    }
    
    /**
     * Falls back to a new BlockBoxAttributes built from the CSS values when the stored attributes
     * are not block attributes; that object is built on each such call and is not stored on the
     * box.
     */
    public BlockBoxAttributes getBlockBoxAttributes(){
      BoxAttributes ba = getBoxAttributes();
      if( ba instanceof BlockBoxAttributes){
          return (BlockBoxAttributes) ba;
      }else{
          return new BlockBoxAttributes(ba._mCSSValues);
      }
    }
        
	/**
	 * Raising the flag makes the next preLayout run positionCells on every group and recount the
	 * columns.
	 */
	public void updateCellPositioning(boolean update) {
		doCellPositioning = update;
	}
	
    /**
     * Routes a child by its type so the child list only holds groups in header, body, footer
     * order; the returned box is the one actually placed, which is an anonymous wrapper when the
     * child had to be wrapped.
     */
    public Box appendBox(Box childBox){
      BoxConstants.Type childType = childBox.getType();
      // A block with display table-caption becomes the caption instead of a child.
      if (BoxAttrHelper.getDisplayType(childBox.getBoxAttributes()) == 
          KeywordConstants.V_TABLE_CAPTION && childType == BoxConstants.BOX_BLOCK) {
    	  return _handleCaption(childBox, null, -1);
	  } else if (childType == BoxConstants.BOX_TABLE_HEADER_GROUP) {
    	  return _handleHeaderGroupBox(childBox, null, -1);
      } else if (childType == BoxConstants.BOX_TABLE_FOOTER_GROUP ) {
    	  return _handleFooterGroupBox(childBox, null, -1);
      } else if (childType == BoxConstants.BOX_TABLE_ROW_GROUP) {
    	  // A row group goes in front of a trailing footer group so the footer stays the last
    	  // child.
    	  Box last = lastChild();
    	  if (last!=null && last.getType() == BoxConstants.BOX_TABLE_FOOTER_GROUP) {
    		  insertBox(childBox, indexOf(last));
    	  } else {
    		  super.appendBox(childBox);
    	  }
    	  updateCellPositioning(true);
      } else if (childType == BoxConstants.BOX_TABLE_COLUMN_GROUP) {
	      // Column groups go only into the separate list, with this table as parent.
	      _getColGroups().add(childBox);
	      childBox.setParent(this);
      } else if (childType != BoxConstants.BOX_TABLE_ROW && 
    		  childType != BoxConstants.BOX_TABLE_CELL) {
    	  if (childType == BoxConstants.BOX_TABLE_COLUMN) {
    		Box last = null;
    		int count = _getColGroups().size();
    		// A column joins the last column group when that group is anonymous, so consecutive
    		// loose columns share one wrapper.
    		if (count>0) {
    			last = (Box) _getColGroups().get(count - 1);
    		}
    		if (last != null && last.isAnnonymous()) {
    			last.setDirty(true);
    			last.appendBox(childBox);
    			return last;
    		} else {
    			// Otherwise a new anonymous column group is made from the column's attributes; the
    			// recursive appendBox then files it through the column-group branch.
    			Box annonymousColGroupBox = new TableColGroupBox(
                        childBox.getBoxAttributes(), null);
    			annonymousColGroupBox.appendBox(childBox);
    			BoxHelper.setAscendantsDirty(this);
    	        return appendBox(annonymousColGroupBox);
    		}
    	  } else {
		      // Any other box gets an anonymous cell built from this table's own attributes with
		      // non-block attributes cleared; the recursive appendBox then treats it as a cell and
		      // wraps it again in a row group.
		      Box annonymousCellBox = new TableCellBox( new BlockBoxAttributes(getBoxAttributes()), null);
		      BoxHelper.clearNonBlockAttributes(annonymousCellBox.getBoxAttributes());
		      // The generated-before or generated-after mark is carried over to the wrapper, with
		      // before taking priority when both are set.
		      if(childBox.testFlag(GENERATED_BEFORE)){
		          annonymousCellBox.setFlag(GENERATED_BEFORE);
		      }else if(childBox.testFlag(GENERATED_AFTER)){
		          annonymousCellBox.setFlag(GENERATED_AFTER);
		      }
		      annonymousCellBox.appendBox(childBox);
		      BoxHelper.setAscendantsDirty(this);
		      return appendBox(annonymousCellBox);
    	  }
      } else {
	      // Rows and cells look for the last row group, skipping over a footer so they land in the
	      // body.
	      Box last = lastChild();
	      if (last!=null && last.getType() == BoxConstants.BOX_TABLE_FOOTER_GROUP){
	    	  last = last.previousBox();
	      }
	      // An existing anonymous row group is reused only when neither it nor the new child is
	      // generated content, so generated boxes always get their own wrapper.
	      if(last!=null && 
	    		 last.getType() == BoxConstants.BOX_TABLE_ROW_GROUP && last.isAnnonymous() && 
	              !BoxHelper.isGenerated(childBox) && !BoxHelper.isGenerated(last)) {
	          last.appendBox(childBox);
	          last.setDirty(true);
	          BoxHelper.setAscendantsDirty(this);
	          return last;
	      }
	      else {
	          // The anonymous row group copies the child's attributes; the recursive appendBox
	          // then inserts it before any footer.
	          Box annonymousBox = new TableRowGroupBox(BlockBoxAttributes.copy(childBox.getBoxAttributes()), null);
	          BoxHelper.clearNonBlockAttributes(annonymousBox.getBoxAttributes());
	          if(childBox.testFlag(GENERATED_BEFORE)){
	              annonymousBox.setFlag(GENERATED_BEFORE);
	          }else if(childBox.testFlag(GENERATED_AFTER)){
	              annonymousBox.setFlag(GENERATED_AFTER);
	          }
	          annonymousBox.appendBox(childBox);
	          BoxHelper.setAscendantsDirty(this);
	          return appendBox(annonymousBox);
	      }
      }
      // Reached after the row-group and column-group branches, which place the child itself.
      return childBox;
    }
    
    /**
     * Same routing as appendBox, but at a given child index; rows and cells always get a fresh
     * anonymous row group here instead of reusing one.
     */
    public Box insertBox(Box childBox, int index){
      BoxConstants.Type childType = childBox.getType();
     if (BoxAttrHelper.getDisplayType(childBox.getBoxAttributes()) == 
          KeywordConstants.V_TABLE_CAPTION && childType == BoxConstants.BOX_BLOCK) {
    	  return _handleCaption(childBox, null, index);
	  } else if (childType == BoxConstants.BOX_TABLE_HEADER_GROUP) {
    	  return _handleHeaderGroupBox(childBox, null, index);
      }else if (childType == BoxConstants.BOX_TABLE_FOOTER_GROUP) {
    	  return _handleFooterGroupBox(childBox, null, index);
      } else if (childType == BoxConstants.BOX_TABLE_ROW_GROUP) {
        updateCellPositioning(true);
        return super.insertBox(childBox, index);
      } else if (childType == BoxConstants.BOX_TABLE_COLUMN_GROUP) {
	      // Here the index is a position in the column-group list, not in the child list, and
	      // List.add throws IndexOutOfBoundsException when it exceeds that list's size.
	      _getColGroups().add(index, childBox);
	      childBox.setParent(this);
	      return childBox;
      }else if (childType == BoxConstants.BOX_TABLE_ROW || childType == BoxConstants.BOX_TABLE_CELL) {      
	      Box annonymousBox = new TableRowGroupBox(BlockBoxAttributes.copy(childBox.getBoxAttributes()), null);
	      BoxHelper.clearNonBlockAttributes(annonymousBox.getBoxAttributes());
	      if(childBox.testFlag(GENERATED_BEFORE)){
	          annonymousBox.setFlag(GENERATED_BEFORE);
	      }else if(childBox.testFlag(GENERATED_AFTER)){
	          annonymousBox.setFlag(GENERATED_AFTER);
	      }
	      annonymousBox.appendBox(childBox);
	      BoxHelper.setAscendantsDirty(this);
	      return insertBox(annonymousBox, index);
      } else if (childType == BoxConstants.BOX_TABLE_COLUMN) {
    	  Box annonymousColGroupBox = new TableColGroupBox(
                    childBox.getBoxAttributes(), null);
    	  annonymousColGroupBox.appendBox(childBox);
    	  BoxHelper.setAscendantsDirty(this);
    	  return insertBox(annonymousColGroupBox, index);
      } else {
	      // Unlike appendBox, the anonymous cell copies the inserted child's attributes rather
	      // than the table's.
	      Box annonymousCellBox = new TableCellBox(BlockBoxAttributes.copy(childBox.getBoxAttributes()), null);
	      BoxHelper.clearNonBlockAttributes(annonymousCellBox.getBoxAttributes());
	      if(childBox.testFlag(GENERATED_BEFORE)){
	          annonymousCellBox.setFlag(GENERATED_BEFORE);
	      }else if(childBox.testFlag(GENERATED_AFTER)){
	          annonymousCellBox.setFlag(GENERATED_AFTER);
	      }
	      annonymousCellBox.appendBox(childBox);
	      BoxHelper.setAscendantsDirty(this);
	      return insertBox(annonymousCellBox, index);
      }
    }
    
    /**
     * Replaces oldBox by newBox, routing newBox by its type; wrappers are built as in insertBox
     * and then replace oldBox through recursion.
     */
    public Box replaceBox(Box oldBox, Box newBox){
      BoxConstants.Type childType = newBox.getType();
      if (BoxAttrHelper.getDisplayType(newBox.getBoxAttributes()) == 
          KeywordConstants.V_TABLE_CAPTION && childType == BoxConstants.BOX_BLOCK) {
    	  return _handleCaption(newBox, oldBox, -1);
      } else if (childType == BoxConstants.BOX_TABLE_HEADER_GROUP) {
    	  return _handleHeaderGroupBox(newBox, oldBox, -1);
      }else if (childType == BoxConstants.BOX_TABLE_FOOTER_GROUP) {
    	  return _handleFooterGroupBox(newBox, oldBox, -1);
      } else if (childType == BoxConstants.BOX_TABLE_ROW_GROUP) {
        updateCellPositioning(true);
        return super.replaceBox(oldBox, newBox);
      } else if (childType == BoxConstants.BOX_TABLE_COLUMN_GROUP) {
    	// A column group may only replace another column group; any other pairing returns null and
    	// changes nothing.
    	if ( oldBox.getType() != BoxConstants.BOX_TABLE_COLUMN_GROUP) {
    		return null;
    	} else {
    		// The old group is dropped and the new one is appended at the end of the list, so it
    		// does not take over the old group's position.
    		if (_getColGroups().contains(oldBox)) {
    			_getColGroups().remove(oldBox);
    		}
    		_getColGroups().add(newBox);
		      newBox.setParent(this);
		      return newBox;
    	}
      } else if (childType == BoxConstants.BOX_TABLE_ROW || childType == BoxConstants.BOX_TABLE_CELL) {      
	      Box annonymousBox = new TableRowGroupBox(BlockBoxAttributes.copy(newBox.getBoxAttributes()), null);
	      BoxHelper.clearNonBlockAttributes(annonymousBox.getBoxAttributes());
	      if(newBox.testFlag(GENERATED_BEFORE)){
	          annonymousBox.setFlag(GENERATED_BEFORE);
	      }else if(newBox.testFlag(GENERATED_AFTER)){
	          annonymousBox.setFlag(GENERATED_AFTER);
	      }
	      annonymousBox.appendBox(newBox);
	      BoxHelper.setAscendantsDirty(this);
	      return replaceBox(oldBox, annonymousBox);
      } else if (childType == BoxConstants.BOX_TABLE_COLUMN) {
    	  // A loose column may likewise only replace a column group; it is wrapped in a new
    	  // anonymous column group first.
    	  if ( oldBox.getType() != BoxConstants.BOX_TABLE_COLUMN_GROUP) {
      		return null;
      	} else {
	    	  Box annonymousColGroupBox = new TableColGroupBox(
	                    newBox.getBoxAttributes(), null);
	    	  annonymousColGroupBox.appendBox(newBox);
	    	  BoxHelper.setAscendantsDirty(this);
	    	  return replaceBox(oldBox, annonymousColGroupBox);
      	}
      } else {
	      Box annonymousCellBox = new TableCellBox(BlockBoxAttributes.copy(newBox.getBoxAttributes()), null);
	      BoxHelper.clearNonBlockAttributes(annonymousCellBox.getBoxAttributes());
	      if(newBox.testFlag(GENERATED_BEFORE)){
	          annonymousCellBox.setFlag(GENERATED_BEFORE);
	      }else if(newBox.testFlag(GENERATED_AFTER)){
	          annonymousCellBox.setFlag(GENERATED_AFTER);
	      }
	      annonymousCellBox.appendBox(newBox);
	      BoxHelper.setAscendantsDirty(this);
	      return replaceBox(oldBox, annonymousCellBox);
      }
    }
    
    /**
     * A caption is only forgotten here because it was never in the child list; every other removal
     * marks the cells for repositioning before the superclass removes the child.
     */
    public Box removeBox(Box childBox){
      BoxConstants.Type childType = childBox.getType();
      if (BoxAttrHelper.getDisplayType(childBox.getBoxAttributes()) == 
          KeywordConstants.V_TABLE_CAPTION && childType == BoxConstants.BOX_BLOCK) {
    	  _mCaptionBox = null;
          return childBox;
      } else {
        updateCellPositioning(true);
        return super.removeBox(childBox);
      }
    }
    
    /**
     * Clearing all children also forces cell positioning on the next preLayout.
     */
    public int removeAll(){
      updateCellPositioning(true);
      return super.removeAll();
    }
    
    /**
     * Setting a caption replaces any previous one; the caption gets this table as both logical and
     * visual parent even though it is not a child.
     */
    private Box _handleCaption(Box captionBox, Box oldBox, int index) {
    	_mCaptionBox = captionBox; 
    	captionBox.setParent(this);
    	captionBox.setVisualParent(this);
    	return captionBox;
    }
   
    /**
     * With oldBox set, the header group may only replace the first child and returns null
     * otherwise. Without it, the group is inserted at index 0 unless the first child is already a
     * header group, in which case null is returned and nothing changes; the passed index is not
     * used.
     */
    private Box _handleHeaderGroupBox(Box childHeaderGroupBox, Box oldBox, int index) {
    	if (oldBox != null) {
    		index = indexOf(oldBox);
    		if (index != 0) {
    			return null;
    		}
	        updateCellPositioning(true);
	        return super.replaceBox(oldBox, childHeaderGroupBox);
    	} else {
  	      Box first = firstChild();
	      // The condition reduces to: a first child exists and is a header group; an empty table
	      // accepts the header.
	      if ( first!=null && 
			      (first==null || 
			    	 first.getType() == BoxConstants.BOX_TABLE_HEADER_GROUP)) {
			      return null;
	      }
	      updateCellPositioning(true);
		  return super.insertBox(childHeaderGroupBox, 0);
    	}
    }
    
    /**
     * Mirror of the header rule for the end: a footer may only replace the last child, and a new
     * footer is appended only when the last child is not already a footer.
     */
    private Box _handleFooterGroupBox(Box childFooterGroupBox, Box oldBox, int index) {
    	if (oldBox != null) {
    		if (oldBox != lastChild()) {
    			return null;
    		}
	        updateCellPositioning(true);
	        return super.replaceBox(oldBox, childFooterGroupBox);
    	} else {
  	      Box last = lastChild();
	      if ( last!=null && 
			      (last==null || 
			             last.getType() == BoxConstants.BOX_TABLE_FOOTER_GROUP)) {
			      return null;
	      }
	      updateCellPositioning(true);
		  return super.appendBox(childFooterGroupBox);
    	}
    }
    
    /**
     * An "align" change, matched without regard to case, returns a fixed code of its own and does
     * not reach the superclass.
     */
    public int updateAttribute(String attrName){
       if(attrName.compareToIgnoreCase("align") == 0){
    	   return 3; 
       }
       return super.updateAttribute(attrName);
    }
    
    /**
     * Maps a point in table coordinates to an edit position. The order is: outside the box gives
     * null, then the caption, then a general position, then the table borders, then the row group
     * under y, and finally a position after the last child or inside the table's content.
     */
    public EditPosition getHitInfo(int x, int y){
      EditPosition ePos;
      if(x<0 || y<0 || x >= getWidth() || y >= getHeight()){
          return null;
      }
      
      // The caption is asked with the table's own coordinates, without subtracting its offset.
      if ( _mCaptionBox!=null&& ((ePos = _mCaptionBox.getHitInfo(x, y)) !=null)){
    	  return ePos;
      }
      
      EditPosition generalPos = BoxHelper.getGeneralPositionOn(x, y, this);
      if(generalPos != null){
          return generalPos;
      }
      //check whether one of the borders was hit
      
      int borderFlag = 0;
      // Border bits: left 0x20 or right 0x40, top 8 or bottom 0x10; at most one of each pair is
      // set because of the else-if chains.
      if(x < BoxAttrHelper.getBorderLeftWidth(getBoxAttributes())){
          borderFlag |= 0x20;
      }else if(x >=  (getWidth() - BoxAttrHelper.getBorderRightWidth(getBoxAttributes()))) {
          borderFlag |= 0x40;
      }
      if(y < BoxAttrHelper.getBorderTopWidth(getBoxAttributes())){
          borderFlag |= 8;
      }else if(y >=  (getHeight() - BoxAttrHelper.getBorderBottomWidth(getBoxAttributes()))) {
          borderFlag |= 0x10;
      }
      if(borderFlag != 0){
          // 0x28 is the left bit together with the top bit, so a hit on the left or top border
          // gives a position before the table. For example, x=1 inside a 2-pixel left border sets
          // 0x20 and makes before true.
          boolean before = (borderFlag & 0x28) != 0;
          ONode relatedContent = BoxHelper.getRelatedContent(this, before);
          // Content without a parent gets an offset inside itself, 0 for before and its last
          // offset for after; otherwise the border flag itself is passed on.
          if(relatedContent.getParent() == null){
              int offset = (before) ? 0 : relatedContent.getLastOffset();
              return relatedContent.getDocument().createPosition(offset, relatedContent);
          }else{
              return relatedContent.getDocument().createPosition(relatedContent, borderFlag);
          }
      } 
      Box rowGroup = BoxHelper.getChildAtYOffset(this, y);
      if (rowGroup != null) {
    	  // The row group under y is asked with coordinates translated into its own space.
    	  EditPosition rv = rowGroup.getHitInfo(x - rowGroup.getX(), y - rowGroup.getY());
          if (rv != null) {
              return rv;
          } else if ((y < rowGroup.getY()) ||
                     (x < rowGroup.getX() && 
                      y < rowGroup.getY() + rowGroup.getHeight())) {
              return rowGroup.getBeforeHitInfo(y - rowGroup.getY());
          } else if ((y > rowGroup.getY()) &&
                     (y < rowGroup.getY() + rowGroup.getHeight() && 
                      x > rowGroup.getX() + rowGroup.getWidth())) {
              return rowGroup.getAfterHitInfo(y - rowGroup.getY());
          }
      }
	  if(lastChild() != null){
	      return BoxHelper.getPositionAfter(lastChild());
	  }else{
	      ONode relatedContent = BoxHelper.getRelatedContent(this);
	      return BoxHelper.getPositionIn(relatedContent, true);
	  }
    }
    
    /**
     * Only a non-"on" position whose node is this table's content is drawn here; that caret is a
     * vertical line at the table's right edge, from one pixel below the top to two pixels above
     * the bottom.
     */
    public Shape getPositionShape(EditPosition hit){
        if(hit.isOn()){
          return super.getPositionShape(hit);
        }
        int dx = 0, dy = 0, height = 0;
        if(hit.getNode() != BoxHelper.getRelatedContent(this)){
            return super.getPositionShape(hit);
        }else{
            height = getHeight();
            dx = getWidth() - 1;
        }
        Point absPos = getAbsOrigin(null);
        Shape caretShape = new Line2D.Float(absPos.x + dx, absPos.y + dy + 1, absPos.x + dx, absPos.y + dy + height - 2);
        return caretShape;
    }

    /**
     * The caption is searched first, with its origin offset added to the box position, so a hit in
     * the caption wins over the groups.
     */
    public Box findEnclosingBox(Point boxPos, Rectangle bounds){

      if(_mCaptionBox != null){
          Point captionPos = new Point(boxPos.x + _mCaptionBox.getX(), boxPos.y + _mCaptionBox.getY());
          Box enclBox = _mCaptionBox.findEnclosingBox(captionPos, bounds);
          if(enclBox != null){
              return enclBox;
          }
      }
      return super.findEnclosingBox(boxPos, bounds);
    }
    
    /**
     * Converts a table-wide line index into a group-local one by subtracting each group's line
     * count. The first positive baseline wins, and 0 is returned when no group gives one. With
     * groups of 2 and 3 lines and index 3, a first group that returns 0 passes index 1 to the
     * second.
     */
    public int getBaseLine(int lineBoxIndex){
    	int baseLine=0;
    	for (Box child=firstChild(); child!=null; child=child.nextBox()) {
    		 TableGroupBox rgBox = (TableGroupBox)child;
             baseLine = rgBox.getBaseLine(lineBoxIndex);
             if (baseLine > 0) {
            	 return baseLine;
             } else {
            	 lineBoxIndex-= rgBox.getLineBoxCount();
             }
    	}
    	return baseLine;
    }
    
    /**
     * Total line boxes of all groups, used as the index space for getBaseLine.
     */
    public int getLineBoxCount(){
    	int lineCount = 0;
    	for (Box child=firstChild(); child!=null; child=child.nextBox()) {
    		TableGroupBox rgBox = (TableGroupBox)child;
    		lineCount += rgBox.getLineBoxCount();
    	}    	
    	return lineCount;
    }
    
    /**
     * Taken from the first group only; an empty table reports 0.
     */
    public int getX(int lineBoxIndex){
    	Box child = firstChild();
    	if (child!=null) {
    		return ((TableGroupBox)child).getX(lineBoxIndex);
    	} 
    	return 0;
    }
    
    public boolean isBlockFormattingContext(){
    	return true;
    }
    
    /**
     * The list exists only after a preLayout that counted spanned cells, and is cleared at the
     * start of each preLayout before the min/max passes.
     */
    protected void addToSpannedCell(TableCellBox spannedCell){
        _mSpannedCells.add(spannedCell);
    }
    
    /**
     * These getters return the live arrays, so a caller that writes into them changes the table's
     * own column data.
     */
    int[] getSpannedColMinWidth() {
        return _mSpannedColMinWidth;
    }
    
    int[] getSpannedColMaxWidth() {
          return _mSpannedColMaxWidth;
    }
    
    int[] getColMinWidth() {
        return _mColMinWidth;
    }
	
    int[] getColMaxWidth() {
        return _mColMaxWidth;
    }
    
    boolean[] getColSetWidth() {
        return _mColSetWidth;
    }
    
    int[] getColPercentage() {
        return _mColPercentage;
    }

	/**
	 * Computes the per-column minimum and maximum widths and from them the table's minimum and
	 * maximum visible widths, which layout then uses to pick the final width.
	 */
	public void preLayout(LayoutContext layoutContext){ 
        // A stop request or a box that needs no layout leaves all column data from the previous
        // pass untouched.
        if (layoutContext.isLayoutStopRequested()) {
            return;
        }
        checkDoLayout(layoutContext);
        if(!shouldDoLayout()){
            return;
        }
        super.preLayout(layoutContext);
        
        if (_mCaptionBox != null) {
            _mCaptionBox.preLayout(layoutContext);
        }
        
        Box child;
    	// The spanned count is rebuilt from scratch after each group's own preLayout has run.
    	_mSpannedCellsCount = 0;
        for(child = firstChild(); child!=null; child = child.nextBox()) {
        	child.preLayout(layoutContext);
        	_mSpannedCellsCount += ((TableGroupBox)child).getSpannedCellCount();
        }
        
        // Cell positioning runs only after a structural change; the column count is then the
        // largest count reported by any group.
        if(doCellPositioning) {
        	for (child = firstChild(); child!=null; child = child.nextBox()) {
        		TableGroupBox gBox = (TableGroupBox)child;
        		gBox.positionCells();
        	}
        	
            int totalCols = 0;
            for (child = firstChild(); child!=null; child = child.nextBox()) {
            	TableGroupBox gBox = (TableGroupBox)child;
                int tCols = gBox.getTotalColumns();
                if (tCols > totalCols) {
                    totalCols = tCols;
                }
            }
            // The arrays are reallocated only when the count changed, and Java zeroes the new
            // arrays. The spanned arrays and list are created only when spanned cells exist at
            // that moment.
            if (totalCols != _mTotalColumns) {//needs resizing
                _mTotalColumns = totalCols;
                _mColMinWidth = new int[totalCols];
                _mColMaxWidth = new int[totalCols];
                if (_mSpannedCellsCount > 0) {
                    _mSpannedColMinWidth = new int[totalCols];
                    _mSpannedColMaxWidth = new int[totalCols];
                    if (_mSpannedCells == null) {
                        _mSpannedCells = new ArrayList<TableCellBox>();    
                    }
                }
                _mColWidth = new int[totalCols];
                _mColPercentage = new int[totalCols];
                _mColX = new int[totalCols];
                _mColSetWidth = new boolean[totalCols];
            } else {
                for (int i = 0; i < _mTotalColumns; i++) {
                    _mColPercentage[i] = 0;
                    _mColMaxWidth[i] = _mColMinWidth[i] = 0;
                    _mColSetWidth[i] = false;
                }
                if (_mSpannedCellsCount > 0) {
                    if (_mSpannedCells == null) {
                        _mSpannedCells = new ArrayList<TableCellBox>();  
                        _mSpannedColMinWidth = new int[totalCols];
                        _mSpannedColMaxWidth = new int[totalCols];
                    } else {
                        for (int i = 0; i < _mTotalColumns; i++) {
                            _mSpannedColMinWidth[i] = _mSpannedColMaxWidth[i] = 0;
                        }
                        _mSpannedCells.clear();
                    }
                }
            }
            doCellPositioning = false;
        } else {
            for (int i = 0; i < _mTotalColumns; i++) {
                _mColPercentage[i] = 0;
                _mColMaxWidth[i] = _mColMinWidth[i] = 0;
                if (_mSpannedCellsCount > 0) {
                    _mSpannedColMinWidth[i] = _mSpannedColMaxWidth[i] = 0;
                }
                _mColSetWidth[i] = false;
            }
            if (_mSpannedCellsCount > 0) {
                _mSpannedCells.clear();
            }
        }
        
        //find the column min/max widths
        for (child = firstChild(); child != null; child = child.nextBox()) {
            _mTableRowMargin = 0;
            for (TableGroupBox rgb = (TableGroupBox)firstChild(); rgb != null; rgb = (TableGroupBox)rgb.nextBox()) {
                short rm = rgb.getTableRowMargin();
                if (rm > _mTableRowMargin) {
                    _mTableRowMargin = rm;
                }
            }
            ((TableGroupBox)child).findMinMax(this, false);
        }
        
        for (child = firstChild(); child != null; child = child.nextBox()) {
            ((TableGroupBox)child).findMinMax(this, true);
        }
        
        // Fixed layout just sums the column minimums and maximums; percentages are not totalled,
        // so _mTotalPercentage stays 0 for such tables.
        boolean fixedLayout = isFixedLayout();
        int minw = 0, maxw = 0;
        _mTotalPercentage = 0;
        
        if (fixedLayout) {
            for (int i = 0; i < _mTotalColumns; i++) {
                minw += _mColMinWidth[i];
                maxw += _mColMaxWidth[i];
            }
            // Column stretching applies only when the table has a pixel width. The table content's
            // "columnstretching" attribute names the columns to widen, and the first ancestor
            // whose content has a non-blank "_leafcolclientids" attribute supplies the width to
            // reach.
            if( (_mTotalColumns>0) && (getContent() != null) ) {
            	String colStretch = getContent().getAttributeValue("columnstretching");
            	int[] cols2Stretch = _getColumnNo(colStretch);
            	if (cols2Stretch !=null) { //means neeed stretching
            		int w = BoxAttrHelper.getWidth(getBoxAttributes());
            		if ((w == BoxAttributesConstants.AUTO) || (w == BoxAttributesConstants.PCT_VALUE)){
            			//do not stretch
            		} else {
            			Box pp = getParent();
            			Box outerParent = null;
            			while(pp != null) {
            				if(pp.getContent() != null) {
            					String v = pp.getContent().getAttributeValue("_leafcolclientids");
            					if ((v != null) && (v.trim().length() > 0)) {
            						outerParent = pp;
            						break;
            					}
            				}
            				pp = pp.getParent();
            			}
            			
            			if (outerParent != null) {
            				// A wrapper ancestor is replaced by the box it wraps before its width
            				// is read.
            				if(outerParent instanceof WrapperBox) {
            					outerParent = ((WrapperBox)outerParent).getWrappedBox();
            				}
            				if(outerParent != null) {
	            				int pw = BoxAttrHelper.getWidth(outerParent.getBoxAttributes());
	            				if ((pw == BoxAttributesConstants.AUTO) || (pw == BoxAttributesConstants.PCT_VALUE)){
	                    			//do not stretch
	                    		} else {
	                    			// The width gap is split evenly over the stretched columns
	                    			// while the full gap is added to the totals. With a 500-pixel
	                    			// ancestor, a 400-pixel table and 3 columns, each column gains
	                    			// 33 and minw and maxw gain 100.
	                    			int diff = pw - w;
	                    			if (diff>0) {
	                    				int delta = diff/cols2Stretch.length;
	                    				for(int i=0; i<cols2Stretch.length; i++){
	                    					_mColMinWidth[cols2Stretch[i]] = _mColMinWidth[cols2Stretch[i]] + delta;
	                    					_mColMaxWidth[cols2Stretch[i]] = _mColMaxWidth[cols2Stretch[i]] + delta;
	                    				}
	                    				minw = minw + diff;
	                                    maxw = maxw + diff;
	                    			}
	                    		}
            				}
            			}
            		}
            	}
            }
        } else {
            // For each column the larger of the unspanned and spanned minimum, and separately the
            // larger of the two maximums, is added to the table totals.
            int unspannedminw=0, unspannedmaxw=0, spannedminw=0, spannedmaxw=0;
            for (int i = 0; i < _mTotalColumns; i++) {
                if (_mSpannedCellsCount > 0) {
                    unspannedminw = _mColMinWidth[i];
                    unspannedmaxw = _mColMaxWidth[i];
                    spannedminw = _mSpannedColMinWidth[i];
                    spannedmaxw = _mSpannedColMaxWidth[i];
                    if (unspannedminw > spannedminw) {
                        minw += unspannedminw;
                    } else {
                        minw += spannedminw;
                    }
                    if (unspannedmaxw > spannedmaxw) {
                        maxw += unspannedmaxw;
                    } else {
                        maxw += spannedmaxw;
                    }
                } else {
                	minw += _mColMinWidth[i];
                    maxw += _mColMaxWidth[i];
                }
                // Percentages are accepted while the total stays at or below 100. A column that
                // would overflow is dropped to 0, unless it is the first with a percentage, in
                // which case it is clipped to 100. With 60 and 50, the second becomes 0 and the
                // total is 60; a lone 150 becomes 100.
                if (_mColPercentage[i] > 0) {
                    if (_mColPercentage[i] + _mTotalPercentage > 100) {
                        if (_mTotalPercentage == 0) { //column spans and percentage issue
                            _mColPercentage[i] = 100;
                        } else {
                            _mColPercentage[i] = 0;            
                        }
                    }
                    _mTotalPercentage += _mColPercentage[i];
                }
            }
        }
        
        // There is one spacing gap before each column and one after the last, so 3 columns with
        // spacing 2 add 8.
        int bSpacing = BoxAttrHelper.getHBorderSpacing(getBoxAttributes());
        bSpacing = (_mTotalColumns + 1) * bSpacing;
        
        minw += bSpacing + 2 * _mTableRowMargin;
        maxw += bSpacing + 2 * _mTableRowMargin;
        
        // Only a pixel table width counts here; AUTO and percentage widths leave tableSetWidth at
        // 0.
        int tableSetWidth = 0;
        int w = BoxAttrHelper.getWidth(getBoxAttributes());
        if(!((w == BoxAttributesConstants.AUTO) || (w == BoxAttributesConstants.PCT_VALUE)))//means its in pixel value 
        {
           tableSetWidth = w;
        }
        
        if (tableSetWidth > minw) { //dont consider other case
            if (_mTotalPercentage == 0) {//no percentage
                // A pixel width at least the maximum scales every eligible column maximum by the
                // ratio of the width to the maximum, excluding spacing, with running remainders so
                // rounding is carried forward. Skipped columns still reduce W and D. With maxes
                // 20, 30 and 50, spacing 8, no row margin and width 208: W=200 and D=100 give 40,
                // then W=160 and D=80 give 60, then W=100 and D=50 give 100.
                if (tableSetWidth >= maxw) {
                    int W = tableSetWidth - bSpacing;
                    int D = maxw - bSpacing;
                    boolean set = false;
                    for (int i = 0; i < _mTotalColumns; i++) {
                        set=false;
                        int mw = _mColMaxWidth[i];
                        if (fixedLayout) { 
                            set = true;//each cell max width is equal
                        } else {
                            set = !_mColSetWidth[i];//if user specifies that then user width is final
                        }
                        // In automatic layout a column whose width the user set keeps its maximum;
                        // in fixed layout every column is scaled.
                        if (D > 0 && set)  { //a col having all cells with width set by user,ignore that col completely
                            _mColMaxWidth[i] = mw * W / D;
                            _mColMinWidth[i] = _mColMaxWidth[i];
                        }
                        W = W - _mColMaxWidth[i];
                        D = D - mw;
                    }
                    maxw = minw = tableSetWidth;
                } else { 
                    int W = tableSetWidth - minw;
                    int D = maxw - minw;
                    for (int i = 0; i < _mTotalColumns; i++) {
                        int oldMin = _mColMinWidth[i];
                        int oldMax = _mColMaxWidth[i];
                        if (D > 0) {
                            _mColMinWidth[i] = _mColMinWidth[i] + (oldMax - oldMin) * W / D;//calc max width of each col
                            _mColMaxWidth[i] = _mColMinWidth[i];
                        }
                        D = D - oldMax + oldMin;//for next col
                        W = W - _mColMaxWidth[i] + oldMin;
                    }
                    maxw = minw = tableSetWidth;
                }
            } else {
                // With percentages present, the set width is shared by _handleTableSetPercentage;
                // in every pixel-width branch the table's min and max both become that width.
                _handleTableSetPercentage(tableSetWidth,bSpacing);
                maxw = minw = tableSetWidth;
            }
        } else if (tableSetWidth == 0) {
            ;
        } else { //mean tableSetWidth < minw
            maxw = minw;
            for (int i = 0; i < _mTotalColumns; i++) {
                _mColMaxWidth[i] = _mColMinWidth[i];
            }
        }
        
        // Borders, padding and both horizontal margins are added to the totals.
        int leftbp = BoxAttrHelper.getBorderLeftWidth(getBoxAttributes()) + BoxAttrHelper.getPaddingLeft(getBoxAttributes());
        int rightbp = BoxAttrHelper.getBorderRightWidth(getBoxAttributes()) + BoxAttrHelper.getPaddingRight(getBoxAttributes());
        leftbp = leftbp + rightbp;
        leftbp += BoxAttrHelper.getMarginLeft(getBoxAttributes());
        leftbp += BoxAttrHelper.getMarginRight(getBoxAttributes());
        
        minw += leftbp;
        maxw += leftbp;
        
        // A caption can widen the table but never narrows it.
        if(_mCaptionBox != null){
            maxw = Math.max(_mCaptionBox.getMaxWidth(), maxw);
            minw = Math.max(_mCaptionBox.getMinWidth(), minw);
        }
        
        _mMinVisibleWidth = minw;
        _mMaxVisibleWidth = maxw;
        // Until layout runs, the table reports its maximum width as its visible width.
        _mVisibleWidth = maxw;
    }
    
    public boolean isFixedLayout() {
        return BoxAttrHelper.getTableLayout(getBoxAttributes()) == 
            KeywordConstants.V_FIXED;
    }
    
    /**
     * Splits a pixel table width, minus cell spacing, between percentage columns and the rest,
     * writing the result into both the min and max arrays. A percentage column keeps its share
     * when that share is at least its minimum, otherwise it falls back to the minimum.
     */
    private void _handleTableSetPercentage(int setWidth, int bSpacing) {
        
        int actualPresetWidth = setWidth - bSpacing;
        int[] newWidths = new int[_mTotalColumns];
        
        int plainWidth = 0; //all min widths of cols where percent is not set
        int percentWidth = 0; //total final width based on percentage
        int percentMinWidth = 0; //min widths of cols whose percentage width is at least their min width
        int percentPlainWidth = 0; //min widths of percentage cols whose percentage width is below their min width
        int userMinWidth = 0; //min widths of cols where percent is not set but a width is set by user
        int userWidth = 0; //widths of those cols
        for (int i = 0; i < _mTotalColumns; i++) {
            newWidths[i] = 0;
            if (_mColPercentage[i] > 0) {
                int actual = actualPresetWidth * _mColPercentage[i] / 100;
                    if (actual >= _mColMinWidth[i]) {
                        percentMinWidth += _mColMinWidth[i];
                        percentWidth += actual;
                        newWidths[i] = actual;
                    } else {
                        percentPlainWidth += _mColMinWidth[i];
                    }
            } else {
                plainWidth += _mColMinWidth[i];
                if (_mColSetWidth[i]) {
                    userMinWidth += _mColMinWidth[i];
                    userWidth += _mColMaxWidth[i];
                }
            }
        }
        // test is how far percentage shares plus plain minimums overshoot the available width.
        int test = percentWidth + percentPlainWidth + plainWidth - actualPresetWidth;
        if (test > 0) { //mean more width than tableSetWidth
            int reserves = actualPresetWidth - (percentMinWidth + plainWidth + percentPlainWidth);
            // When the reserve covers the overshoot, one pixel at a time is taken round-robin from
            // percentage columns that still have a share.
            if (reserves >= test) {
                int i = 0;
                while (test > 0) {
                    if (_mColPercentage[i] > 0 && newWidths[i] > 0) {
                        newWidths[i]--;//take one pixel from a percentage col
                        percentWidth--;
                        test--;
                    }
                    i++;
                    if (i >= _mTotalColumns) {
                        i = 0;
                    }
                }
            }
        }
        // If nothing overshoots, percentage columns keep their share or their minimum, and plain
        // columns share what is left in proportion to their minimums. Example: 300 available, a
        // 50% column with min 40 gets 150, and plain mins 20 and 40 get 50 and 100.
        if (test <= 0) {
            int leftToShare = actualPresetWidth - percentWidth - percentPlainWidth;
            // A col with a width set by user keeps it when the cols without one can take the rest.
            boolean keepUserWidths = plainWidth > userMinWidth && leftToShare - userWidth >= plainWidth - userMinWidth;
            if (keepUserWidths) {
                leftToShare -= userWidth;
                plainWidth -= userMinWidth;
            }
            for (int i = 0; i < _mTotalColumns; i++) {
                if (_mColPercentage[i] > 0) {
                    if (newWidths[i] == 0) {
                        newWidths[i] = _mColMinWidth[i];
                    } else {
                        ; //width calculated from the percentage is kept
                    }
                } else if (keepUserWidths && _mColSetWidth[i]) {
                    newWidths[i] = _mColMaxWidth[i];
                } else {
                    if (plainWidth == 0) {//handles div by 0 issue
                        newWidths[i] = _mColMinWidth[i];
                    } else {
                        newWidths[i] = leftToShare * _mColMinWidth[i] / plainWidth;//share the remaining width among the plain cols
                    }
                }
                _mColMaxWidth[i] = _mColMinWidth[i] = newWidths[i];
            }
        } else {//means simple addition of min widths is > than set width of table
            int absoluteMinimum = 0;
            for (int i = 0; i < _mTotalColumns; i++) {
                absoluteMinimum += _mColMinWidth[i];
            }
            if (absoluteMinimum <= actualPresetWidth) {
                for (int i = 0; i < _mTotalColumns; i++) {
                    newWidths[i] = _mColMinWidth[i]*actualPresetWidth/absoluteMinimum;
                    _mColMaxWidth[i] = _mColMinWidth[i] = newWidths[i];
                }
            }
        }
    }
    
// Layout
    
    public void layout(LayoutContext layoutContext, int parentWidth, int parentHeight){
    	// Sets the final width of the table and of each column, positions the columns, lays out
    	// the caption and the groups, and stretches rows to a pixel height. It relies on the
    	// values preLayout left behind.
    	if (layoutContext.isLayoutStopRequested()) {
            return;
        }
        // The containing block width is set before any attribute is read so that percentage
        // lengths resolve against the parent width.
        BoxAttrHelper.setContainingBlockWidth(getBoxAttributes(), parentWidth, 
            getDisplayManager().getViewDimension().width);
        int leftbp = BoxAttrHelper.getBorderLeftWidth(getBoxAttributes()) + BoxAttrHelper.getPaddingLeft(getBoxAttributes());
        int rightbp = BoxAttrHelper.getBorderRightWidth(getBoxAttributes()) + BoxAttrHelper.getPaddingRight(getBoxAttributes());
        int topbp = BoxAttrHelper.getBorderTopWidth(getBoxAttributes()) + BoxAttrHelper.getPaddingTop(getBoxAttributes());
        int bottombp = BoxAttrHelper.getBorderBottomWidth(getBoxAttributes()) + BoxAttrHelper.getPaddingBottom(getBoxAttributes());
        int leftm = BoxAttrHelper.getMarginLeft(getBoxAttributes());
        int rightm = BoxAttrHelper.getMarginRight(getBoxAttributes());
        _mTopMargin = BoxAttrHelper.getMarginTop(getBoxAttributes());
        // AUTO margins are treated as 0; the table is not centred by them.
        if (_mTopMargin == BoxAttributesConstants.AUTO) {
            _mTopMargin = 0;
        }
        _mBottomMargin = BoxAttrHelper.getMarginBottom(getBoxAttributes());
        if (_mBottomMargin == BoxAttributesConstants.AUTO) {
            _mBottomMargin = 0;
        }
        BoxAttrHelper.resetParentSize(getBoxAttributes());
        if (leftm == BoxAttributesConstants.AUTO) {
          leftm = 0;
        }
        if (rightm == BoxAttributesConstants.AUTO) {
          rightm = 0;
        }        
        _mLeftMargin = (short)leftm;
        _mRightMargin = (short)rightm;
        int specifiedWidth = BoxAttrHelper.getWidth(getBoxAttributes());
        // For AUTO the table takes its preferred maximum width, capped at the
        // parent width. For PCT_VALUE the width is resolved again against the parent width minus
        // borders, padding and row margins, and those are then added back.
        if (specifiedWidth == BoxAttributesConstants.AUTO) {
            if (_mMaxVisibleWidth < parentWidth) {
                specifiedWidth = _mMaxVisibleWidth;
            } else {
                specifiedWidth = parentWidth;
            } 
        } else if (specifiedWidth == BoxAttributesConstants.PCT_VALUE) {
            BoxAttrHelper.setContainingBlockWidth(getBoxAttributes(), parentWidth - (leftbp + rightbp + 2 * _mTableRowMargin), 
                                             getDisplayManager().getViewDimension().width);
	        specifiedWidth = BoxAttrHelper.getWidth(getBoxAttributes());
            specifiedWidth += leftbp + rightbp + 2 * _mTableRowMargin;
        } else {
            specifiedWidth += leftbp + rightbp + 2 * _mTableRowMargin;
        }
        // The order of these clamps matters. The minimum width is applied first, a floated table
        // is then capped at its maximum, and USE_PASSED_WIDTH finally overrides both with the parent
        // width.
        if (specifiedWidth < _mMinVisibleWidth) {
            specifiedWidth = _mMinVisibleWidth;
        }
        if(BoxHelper.isFloatedBox(this) && specifiedWidth > _mMaxVisibleWidth) {
            specifiedWidth = _mMaxVisibleWidth;
        }
        if(testFlag(USE_PASSED_WIDTH)){
        	specifiedWidth = parentWidth;
        }
        // As for a block box, the float edges are taken again at the table's top, so a float that
        // ends above it no longer pushes it right.
        layoutContext.getCurrentSpaceKeeper().translateSnap(0, 0);
        // The table's x is shifted by its left margin and by the space keeper's current float
        // offset. The keeper is then narrowed by borders, padding and margins on both sides, which
        // is undone by the opposite translate at the end of layout.
        _mX += leftm;
        _mX += layoutContext.getCurrentSpaceKeeper().getAvailableAdvancingX();
        layoutContext.getCurrentSpaceKeeper().translate(leftbp + leftm, -(rightbp + rightm));
        int cellSpacing = BoxAttrHelper.getHBorderSpacing(getBoxAttributes());
        // Case one: the width equals the maximum and no percentages apply. Spanned cells may first
        // raise column maximums, fixed-layout stretching may widen columns, and each column then
        // gets its maximum.
        if (specifiedWidth == _mMaxVisibleWidth && _mTotalPercentage == 0) {
            _adjustMaxWidth();
            if (isFixedLayout()) {
            	String colStretch = getContent().getAttributeValue("columnstretching");
            	int[] cols2Stretch = _getColumnNo(colStretch);
            	if (cols2Stretch !=null) { //means neeed stretching
            		Box pp = getParent();
                	Box outerParent = null;
                	
                	while(pp != null) {
                		if(pp.getContent() != null) {
                			String v = pp.getContent().getAttributeValue("_leafcolclientids");
                			if ((v != null) && (v.trim().length() > 0)) {
                				outerParent = pp;
                				break;
                			}
                		}
                		pp = pp.getParent();
                	}
            		
                	// The stretching target is the ancestor's width less its own borders and
                	// padding, or the parent width if larger. Either counts only when it exceeds
                	// the sum of the column maximums.
                	int opwidth = 0;
                	if(outerParent != null && outerParent instanceof WrapperBox) {
                		outerParent = ((WrapperBox)outerParent).getWrappedBox(); 
                	}
                	if(outerParent != null) {
            			opwidth = outerParent.getWidth();
            			BoxAttributes bA = outerParent.getBoxAttributes();
            			int leftBP = BoxAttrHelper.getBorderLeftWidth(bA) + BoxAttrHelper.getPaddingLeft(bA);
            			int rightBP = BoxAttrHelper.getBorderRightWidth(bA) + BoxAttrHelper.getPaddingRight(bA);
            			opwidth -=(leftBP + rightBP);
            		}
                	int totwidth =0;
                	for (int i = 0; i < _mTotalColumns; i++) {
                        totwidth +=_mColMaxWidth[i];
                	}
                	int diff=0;
	            	if(_mTotalColumns>0){
	                	int diff1 =0, diff2=0;
	                	if (parentWidth != BoxAttributesConstants.AUTO && parentWidth > totwidth) {
	                		diff1= parentWidth -totwidth;
	                	}
	                	if (opwidth != BoxAttributesConstants.AUTO && opwidth > totwidth) {
	                		diff2= opwidth-totwidth;
	                	}
	                	diff = diff1>diff2?diff1:diff2;
	                }
	            	// As in preLayout, the gap is split evenly with integer division, so up to one
	            	// pixel per stretched column of the remainder is left unused.
	            	if (diff>0) {
	    				int delta = diff/cols2Stretch.length;
	    				for(int i=0; i<cols2Stretch.length; i++){
	    					_mColMinWidth[cols2Stretch[i]] = _mColMinWidth[cols2Stretch[i]] + delta;
	    					_mColMaxWidth[cols2Stretch[i]] = _mColMaxWidth[cols2Stretch[i]] + delta;
	    				}
	    			}
            	}
            }
	        for (int i = 0; i < _mTotalColumns; i++) {
	            _mColWidth[i] = _mColMaxWidth[i];
	        }
	    } else if (specifiedWidth > _mMaxVisibleWidth && _mTotalPercentage == 0) {
	        _adjustMaxWidth();
	        int extra = leftm + rightm + leftbp + rightbp + (cellSpacing * (_mTotalColumns + 1));
	        extra += 2 * _mTableRowMargin;
	        int givenWidth = specifiedWidth - extra;
	        int maxWidth = _mMaxVisibleWidth - extra;
	        int maxw = extra;
	        for (int i = 0; i < _mTotalColumns; i++) {
	            if (maxWidth <= 0 || _mColSetWidth[i]) {
	                _mColWidth[i] = _mColMaxWidth[i];
	            } else {
	                _mColWidth[i] = _mColMaxWidth[i]*givenWidth/maxWidth;
	            }
	            maxw += _mColWidth[i];
	            givenWidth -= _mColWidth[i];
	            maxWidth -= _mColMaxWidth[i];
	        }
	        
	        // Leftover width goes in equal parts to columns still at zero width.
	        if (givenWidth > 0) {
                int count = 0;
                for (int i = 0; i < _mTotalColumns; i++) {
                    if (_mColWidth[i] == 0) {
                        count++;
                    }
                }
                if (count > 0) {//distribute the remaining equally
                    for (int i = 0; i < _mTotalColumns; i++) {
                        if (_mColWidth[i] == 0) {
                            _mColWidth[i] = givenWidth / count;
                            maxw += _mColWidth[i];
                        }
                    }
                }
            }
	        
	        // Remaining width is then shared equally among columns without a user width.
	        if (specifiedWidth >= maxw) {
                 int remain = specifiedWidth - maxw;
                 if(remain > 0){
                 	 int count = 0; //distribute only those not set by user
                 	 for(int i=0;i<_mTotalColumns;i++){
                 	 	if(!_mColSetWidth[i]){
                 	 		count++;
                 	 	}
                 	 }
                 	 if(count > 0){
                 	 	int deltaW = remain/count;
                 	 	if(deltaW >0){
                 	 		for(int i=0;i<_mTotalColumns;i++){
                 	 			if(!_mColSetWidth[i]){
                 	 				_mColWidth[i] += deltaW;
                 	 			}
                 	 		}
                 	 		maxw += deltaW;
                 	 	}
                 	 }
                 }
                 
                 // Further proportional passes, capped at 20, add width until no width is left, a
                 // share rounds to 0, or D runs out.
                 short ct = 0;//to make sure it doesn't go to a infinite loop
                 int D = 0, col = 0;
                 while (specifiedWidth >= maxw) {
                     int W = specifiedWidth - maxw;
                     D = _mMaxVisibleWidth - extra; 
                     ct++;
                     if (D <= 0 || W <= 0 || ct == 20) {
                         break;
                     }
                     boolean bk = false;
                     if (col >= _mTotalColumns) {
                         col = 0;
                     }
                     for (int i = col; i < _mTotalColumns; i++) {
                         if (D <= 0 || W <= 0) {
                             continue;
                         }
                         col = i + 1;
                         int m = _mColWidth[i]*W/D; //just to store the required 
                         if (m > W) {
                             m = W;
                         }
                         if (m == 0) {
                             bk = true;
                             break;
                         } else {
                             _mColWidth[i] += m;
                             maxw += m;
                             W -= _mColWidth[i];
                             D -= _mColMaxWidth[i];
                         }
                     }
                     if (bk) {
                         break;
                     }
                 }
             }
	        
	        
	    } else if (specifiedWidth <= _mMinVisibleWidth) {
            int extra = leftm + rightm + leftbp + rightbp + (cellSpacing * (_mTotalColumns + 1));
            extra += 2 * _mTableRowMargin;
            _adjustMinWidth(specifiedWidth, extra);
            for (int i = 0; i < _mTotalColumns; i++) {
                _mColWidth[i] = _mColMinWidth[i];
            }
        } else if(_mTotalPercentage>0){
            int extra = leftm + rightm + leftbp + rightbp + (cellSpacing * (_mTotalColumns + 1));
            extra += 2 * _mTableRowMargin;
            _adjustMinMaxWidth(specifiedWidth, extra);
            int max, min2, maxw = extra;
	        
	        for (int i = 0; i < _mTotalColumns; i++) {
	        	if(_mColPercentage[i]>0){
	        		int widthinpixel = ((specifiedWidth - extra) * _mColPercentage[i]) / 100;
                    if(widthinpixel<_mColMinWidth[i]){
                        widthinpixel = _mColMinWidth[i];
                    }
                    maxw+=widthinpixel;
	        	}else{
	        		maxw+=_mColMaxWidth[i];
	        	}
	        }
	        if(specifiedWidth>=maxw){
	        	int W = specifiedWidth - extra;
	            int D = _mMaxVisibleWidth - extra;
	            for (int i = 0; i < _mTotalColumns; i++) {
	            	// Columns with a user width, or met once D is used up, take their maximum;
	            	// plain columns are skipped here and filled by the following passes.
	            	if (D > 0 && !_mColSetWidth[i]) {
	            		if(_mColPercentage[i] <= 0) {
	            			continue;
	            		}
	            		int widthinpixel = 0;
	                    // The share is rounded half-up through its fractional part; for 12.6 the
	                    // fraction 0.6 gives 60 and the width 13. Below 1, the float remainder by
	                    // 0 is NaN, which casts to 0, so the share rounds down to 0.
	                    float wp = (float) (((float)(specifiedWidth - extra) * _mColPercentage[i]) / 100.0);
	                    float remain = wp % ( (int) wp);
	                    remain = ( (float) (remain * 100.0));
	                    if ( (int) remain >= 50) {
	                        (widthinpixel) = (int) wp + 1;
	                    }
	                    else {
	                        widthinpixel = (int) wp;
	                    }
	                    if (widthinpixel < _mColMinWidth[i]) {
	                    	_mColWidth[i] = _mColMinWidth[i];
	                    } else {
	                    	_mColWidth[i] = widthinpixel;
	                    }
	            	} else {
	            		_mColWidth[i] = _mColMaxWidth[i];
	            	}
	            	W = W - _mColWidth[i];
                    D = D- _mColMaxWidth[i];
	            }
	            
	            // Leftover width goes first to plain columns in proportion to their maximums, then
	            // in equal parts to plain columns, and finally in equal parts to percentage
	            // columns.
	            if(W > 0){
		            for (int i = 0; i < _mTotalColumns; i++) {
		            	if (D > 0 && !_mColSetWidth[i] && _mColPercentage[i]<=0) {
		            		(_mColWidth[i]) = _mColMaxWidth[i]*W/D;
		            		W = W - _mColWidth[i];
		            		D = D - _mColMaxWidth[i];
		            	}
		            }
	        	}
	            
	            if(W > 0){
	                int count = 0;
	                for (int i = 0; i < _mTotalColumns; i++) {
	                    if (!_mColSetWidth[i]&& _mColPercentage[i] == 0) {
	                        count++;
	                    }
	                }
	                if (count > 0) {//distribute the remaining equally
	                	int deltaW = W/count;
	                	if(deltaW >0){
		                    for (int i = 0; i < _mTotalColumns; i++) {
		                        if (!_mColSetWidth[i]&& _mColPercentage[i] == 0) {
		                            _mColWidth[i] += deltaW;
		                        }
		                    }
	                    	W = W - deltaW;
	                	}
	                }
	            }
	            
	            if(W > 0){
	                int count = 0;
	                for (int i = 0; i < _mTotalColumns; i++) {
	                    if (_mColPercentage[i] > 0) {
	                        count++;
	                    }
	                }
	                if (count > 0) {//distribute the remaining equally
	                	int deltaW = W/count;
	                	if(deltaW >0){
		                    for (int i = 0; i < _mTotalColumns; i++) {
		                        if (_mColPercentage[i] > 0) {
		                            _mColWidth[i] += deltaW;
		                        }
		                    }
	                	}
	                }
	            }
	        }else{
	        	int W = specifiedWidth - _mMinVisibleWidth;
	        	int D = maxw - _mMinVisibleWidth;
	        	for (int i = 0; i < _mTotalColumns; i++) {
		            min2 = _mColMinWidth[i];
		            max = _mColMaxWidth[i];
		            if(_mColPercentage[i]>0){
		            	max = ((specifiedWidth - extra) * _mColPercentage[i]) / 100;
		                if(max<min2){
		                    max = min2;
		                }
		            }
		            int val;
		            if (D > 0) {
		                val = min2 + (max - min2)*W/D;
		                _mColWidth[i] = val;
		            } else {
		            	if (_mColSetWidth[i]) {
		                    _mColWidth[i] = _mColMaxWidth[i];
		                } else {
		                    _mColWidth[i] = _mColMinWidth[i];
		                }
		            }
		            W = W - _mColWidth[i] + min2;
		            D = D- max + min2;
	        }
	        }
	        
	    } else {
	        int extra = leftm + rightm + leftbp + rightbp + (cellSpacing * (_mTotalColumns + 1));
	        extra += 2 * _mTableRowMargin;
	        _adjustMinMaxWidth(specifiedWidth, extra);
	        int W = specifiedWidth - _mMinVisibleWidth;
	        int D = _mMaxVisibleWidth - _mMinVisibleWidth;
	        int used = 0;
	        for (int i = 0; i < _mTotalColumns; i++) {
	            int minw = _mColMinWidth[i];
	            int maxw = _mColMaxWidth[i];
	            
	            int calc = 0;
	            if (D > 0) {
	                calc = minw + (maxw - minw)*W/D;
	            } else {
	                calc = _mColMinWidth[i];
	            }
	            _mColWidth[i] = calc;
	            used += calc;
	            
	            D = D - maxw + minw;
	            W = W - _mColWidth[i] + minw;
	        }
	        // If the columns add up to more than the width, each loses a half-up rounded share of
	        // the excess in proportion to its width over the whole width.
	        if (used > specifiedWidth) {
	            int diff = used - specifiedWidth;
	            for (int i = 0; i < _mTotalColumns; i++) {
	            	int tosub =0;
	            	float wp = (diff *((float)_mColWidth[i]/specifiedWidth)) ;
	                float remain = wp % ( (int) wp);
                    remain = ( (float) (remain * 100.0));
                    if ( (int) remain >= 50) {
                        tosub = ((int) wp + 1);
                    }
                    else {
                        tosub = ((int) wp);
                    }
	                _mColWidth[i] -= tosub;
	            }
	        }
	    }//now setting the positions
	    
	    // Columns are placed left to right with one spacing before each. Spacing 2 and widths 50
	    // and 60 give offsets 2 and 54 and a running width of 116.
	    int tableWidth = cellSpacing;//positioning cols in table
	    for (int i = 0; i < _mTotalColumns; i++) {
	        _mColX[i] = tableWidth;
	        tableWidth += _mColWidth[i] + cellSpacing;
	    }
	    
	    tableWidth += leftbp + rightbp + 2 * _mTableRowMargin;
	    _mVisibleWidth = tableWidth;
	    _mVisibleHeight = topbp;
	    
	    // The caption sits at the top inside the top border and padding, with x set to the left
	    // margin. It gets its own space keeper so that floats inside it stay apart from the
	    // table's keeper; its height pushes the groups down and it may widen the table.
	    if (_mCaptionBox != null) {
	        _mCaptionBox._mX = leftm;
	        _mCaptionBox._mY = _mVisibleHeight;
	        int wtouse = tableWidth - (leftbp + rightbp + _mTableRowMargin);
	        layoutContext.createAndUseSpaceKeeper(0, wtouse);
	        _mCaptionBox.layout(layoutContext, wtouse, -1);
	        _mCaptionBox.setFloatedBoxHolder(layoutContext.getCurrentSpaceKeeper().getFloatedBoxHolder());
	        layoutContext.discardCurrentSpaceKeeper();
	        _mVisibleHeight += _mCaptionBox.getHeight();
	        _mVisibleWidth = Math.max(_mVisibleWidth, _mCaptionBox.getBoxWidth());
	    }
	    
	    Box rowgroupBox;
	    int rgCWidth;
	    // Groups are stacked below the caption at the left border and padding, each told its row
	    // width, without row margins, before it is laid out.
	    for (rowgroupBox = firstChild(); rowgroupBox != null; rowgroupBox = rowgroupBox.nextBox()) {
	    	rowgroupBox._mX = leftbp;
	    	rowgroupBox._mY = _mVisibleHeight;
	    	rgCWidth = tableWidth - (leftbp + rightbp + 2 * _mTableRowMargin);
	    	((TableGroupBox)rowgroupBox).updateRowWidth(rgCWidth);
	    	rowgroupBox.layout(layoutContext, rgCWidth, -1);
	    	_mVisibleHeight+=rowgroupBox.getHeight();
	    }
        // A pixel height, less top and bottom borders and padding, that exceeds the content height
        // is spread over the rows whose cell height is not set; the table's height becomes that
        // height plus the top part.
        int specifiedHeight = BoxAttrHelper.getHeight(getBoxAttributes());
        if(!((specifiedHeight == BoxAttributesConstants.AUTO )|| 
        		(specifiedHeight == BoxAttributesConstants.PCT_VALUE)))
        {
            specifiedHeight -= topbp + bottombp;
            if(specifiedHeight > 0 && specifiedHeight > _mVisibleHeight) {
	            int diff = specifiedHeight - _mVisibleHeight; 
	            int rowsCount=0;
	            Vector rows = new Vector(5);
	            Box child;
	            for(child = firstChild(); child!=null; child = child.nextBox()){ 
                    TableGroupBox gBox = (TableGroupBox)child;
                    gBox.accumulateRows(rows);
	            }
	            rowsCount = rows.size();
	            int realRowsCount=0;
	            if (rowsCount > 0) {
	                for(int i=0; i< rowsCount; i++) { 
	                    TableGroupBox gBox = (TableGroupBox) rows.get(i);
	                    if(!gBox.isCellHeightSet()) {
	                        realRowsCount++;
	                    }
	                }
	                //rows with a set height are not stretched
	                if (realRowsCount > 0) {
	                short[] ht = new short[realRowsCount];
	                // The extra height is split evenly and the remainder goes one pixel each to
	                // the first rows. For 10 extra pixels over 3 rows the shares are 4, 3 and 3.
	                int htInc = diff/(realRowsCount );
	                if(htInc > 0) {
	                    for(int i=0; i<realRowsCount ; i++){
	                        ht[i] = (short)htInc;
	                    }    
	                }
	                htInc = diff%(realRowsCount);
	                if(htInc > 0){
	                    diff = htInc;
	                    for (int i = 0; i < realRowsCount && diff > 0; diff--, i++) {
	                        ht[i] = (short) (ht[i]+1);
	                    }                
	                }
	                int j=0;
	                for(int i=0; i< rowsCount; i++) { 
	                    TableGroupBox gBox = (TableGroupBox) rows.get(i);
	                    if(!gBox.isCellHeightSet()) {
	                        gBox.adjustHeight(ht[j++]);
	                    }
	                }
	                // After the rows grow, each group repositions its children with the vertical
	                // spacing, and the groups are restacked from the top so their y values follow
	                // the new heights.
	                child = firstChild();
	                int vCellSpacing = BoxAttrHelper.getVBorderSpacing(getBoxAttributes()); 
	                for(; child!=null; child = child.nextBox()){ 
	                      TableGroupBox gBox = (TableGroupBox)child;
	                      gBox.positionChildren(vCellSpacing);
	                }
	                rowgroupBox = firstChild();
	                int tmpY = topbp;
	                if (_mCaptionBox != null) {
	                    tmpY+= _mCaptionBox.getHeight();
	                }
	                for(; rowgroupBox!=null; rowgroupBox = rowgroupBox.nextBox()){
	                      rowgroupBox._mY = tmpY;
	                          tmpY+= rowgroupBox.getHeight();
	                }
	                }
	            }	            
	            _mVisibleHeight =  specifiedHeight + topbp;
            } 
        } 
        _mVisibleHeight +=bottombp;
	    // The space keeper advances past the whole table and gets back the horizontal room taken
	    // at the start.
	    layoutContext.getCurrentSpaceKeeper().advanceBy(_mVisibleHeight);
	    layoutContext.getCurrentSpaceKeeper().translate(-(leftm + leftbp), rightm + rightbp);
	    BoxAttrHelper.resetParentSize(getBoxAttributes());
	    setDirty(false);
	    clearDoLayout();
    }
    
  /**
   * For every spanning cell whose maximum exceeds the sum of the maximums of the columns it
   * covers, the difference is spread evenly over those columns without a user width. If all of
   * them have a user width, it goes to all of them. A cell with max 100 over columns 30 and 30
   * adds 20 to each; a spread that rounds to 0 adds nothing.
   */
  private void _adjustMaxWidth(){
	  if ((_mSpannedCellsCount ==0) || (_mSpannedCells.size() == 0)) {
		  return;
	  }
      int sz = _mSpannedCells.size();
      for (int k = 0; k < sz; k++) {
          TableCellBox cBox = (TableCellBox)_mSpannedCells.get(k);
          int cSpan = cBox.getColSpan(), 
              cPos = cBox.getColPos(), 
              cMax = cBox.getMaxWidth(), 
              curmax = 0;
          int otherCnt = 0;
          for (int j = 0; j < cSpan; j++ ) {
              curmax += _mColMaxWidth[j + cPos];
              if (!_mColSetWidth[j + cPos]) {
                otherCnt++;
              }
          }
          if (cMax > curmax) {
            int cnt = cSpan;
            boolean all = true;
            if (otherCnt > 0) {
              all = false;
              cnt = otherCnt;
            }
            int maxdiff = cMax - curmax;
            int spread = maxdiff / cnt;
            if (spread > 0) {
              for (int j = 0; j< cSpan; j++) {
                if (all) {
                  _mColMaxWidth[j+cPos] += spread;
                } else {
                  if (!_mColSetWidth[j+cPos]) {
                    _mColMaxWidth[j+cPos] += spread;
                  }
                }
              }
            }
          }
      }
  }
  
  /**
   * Like _adjustMaxWidth, but for minimums. Percentage columns inside a span first have their
   * minimum raised to their rounded percentage share of the width, and that value is stored in the
   * minimum array.
   */
  private void _adjustMinWidth(int specifiedWidth, int extra){
	  if ((_mSpannedCellsCount ==0) || (_mSpannedCells.size() == 0)) {
		  return;
	  }
      int sz = _mSpannedCells.size();
      for (int k = 0; k < sz; k++) {
          TableCellBox cBox = (TableCellBox)_mSpannedCells.get(k);
          int cSpan = cBox.getColSpan(), 
              cPos = cBox.getColPos(), 
              cMin = cBox.getMinWidth(), 
              curmin = 0;
          int otherCnt = 0, min=0;
          for (int j = 0; j < cSpan; j++ ) {
    	  	  min = _mColMinWidth[j + cPos];
    	  	  
    	  	  if(_mColPercentage[j + cPos] > 0) {
    	  		int widthinpixel = 0;
	    	  	float wp = (float) (((float)(specifiedWidth - extra) * _mColPercentage[j+cPos]) / 100.0);
	  	    	float remain = wp % ( (int) wp);
	  	    	remain = ( (float) (remain * 100.0));
	  	    	if ( (int) remain >= 50) {
	  	    		(widthinpixel) = (int) wp + 1;
	  	    	}
	  	    	else {
	  	    		widthinpixel = (int) wp;
	  	    	}
	  	    	if(widthinpixel<_mColMinWidth[j+cPos]){
	  	    		widthinpixel = _mColMinWidth[j+cPos];
	  	    	}
	  	    	min= widthinpixel;
	  	    	_mColMinWidth[j+cPos] = min;
    	  	  }
              
              if (!_mColSetWidth[j + cPos] && _mColPercentage[j + cPos] == 0) {
                otherCnt++;
              }
              curmin += min;
          }
          // The count used for dividing covers only columns with neither a user width nor a
          // percentage, falling back to the span length when none exist.
          if (cMin > curmin) {
            int cnt = cSpan;
            boolean all = true;
            if (otherCnt > 0) {
              all = false;
              cnt = otherCnt;
            }
            int maxdiff = cMin - curmin;
            int spread = maxdiff / cnt;
            if (spread > 0) {
              for (int j = 0; j< cSpan; j++) {
                if (all) {
                  _mColMinWidth[j+cPos] += spread; 
                } else {
                  if (!_mColSetWidth[j+cPos]) {
                    _mColMinWidth[j+cPos] += spread;
                  }
                }
              }
            }
          }
      }
  }
  
  /**
   * Spreads a spanning cell's excess minimum and maximum only over the plain columns it covers.
   * Percentage columns count at their rounded share, and user-sized columns count at their maximum
   * for both bounds.
   */
  private void _adjustMinMaxWidth(int specifiedWidth, int extra) {
	  if ((_mSpannedCellsCount ==0) || (_mSpannedCells.size() == 0)) {
		  return;
	  }
      // curmin and curmax are declared outside the per-cell loop, so their sums carry over from
      // one spanning cell to the next.
      int curmin = 0, curmax = 0, sz = _mSpannedCells.size();
      for (int k = 0; k < sz; k++) {
          TableCellBox cBox = (TableCellBox)_mSpannedCells.get(k);
          int cSpan = cBox.getColSpan(), 
              cPos = cBox.getColPos(), 
              cMin = cBox.getMinWidth(), 
              cMax = cBox.getMaxWidth();
          int percCnt = 0,widthCnt=0, otherCnt = 0;
          int min, max;
          min = max = 0;
          for (int j = 0; j < cSpan; j++ ) {
              min = _mColMinWidth[j + cPos];
              max = _mColMaxWidth[j + cPos];
              if(_mColPercentage[j + cPos]==0 && !_mColSetWidth[j + cPos]){
                otherCnt++;  
              }
              if(_mColPercentage[j + cPos] > 0){
                int widthinpixel = 0;
                float wp = (float) (((float)(specifiedWidth - extra) * _mColPercentage[j+cPos]) / 100.0);
                float remain = wp % ( (int) wp);
                remain = ( (float) (remain * 100.0));
                if ( (int) remain >= 50) {
        	        (widthinpixel) = (int) wp + 1;
                }
                else {
	        	    widthinpixel = (int) wp;
                }
                max= widthinpixel;
                min= widthinpixel;
                ++percCnt; 
              }
              if(_mColSetWidth[j + cPos]){
                  min= max = _mColMaxWidth[j+cPos];
                  widthCnt++;   
              }
              curmin += min;
              curmax += max;
          }
          if (otherCnt > 0) {
        	    if (cMin>curmin){
		        	int mindiff = cMin - curmin;
		            int spread = mindiff / (otherCnt);
		            if (spread > 0) {
		                for (int j = 0; j< cSpan; j++) {
		                	if((_mColPercentage[j+cPos] <= 0)&&(!_mColSetWidth[j + cPos])) {
		                	    _mColMinWidth[j+cPos] += spread; 
		                    }
		                }
		                spread = mindiff - spread;
		            }
        	    }
        	    if (cMax>curmax){
        	    	int maxdiff = cMax - curmax;
		            int spread = maxdiff / (otherCnt);
		            if (spread > 0) {
		                for (int j = 0; j< cSpan; j++) {
		                	if((_mColPercentage[j+cPos] <= 0)&&(!_mColSetWidth[j + cPos])) {
		                        _mColMaxWidth[j + cPos] += spread;
		                	}
		                }
		                spread = maxdiff - spread;
		            }
        	    }
          }
      }
  }
    
    /**
     * The caption is painted before the group children so the groups draw over it where they
     * overlap.
     */
    protected void paintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted){
      if(_mCaptionBox != null){
      
          _mCaptionBox.paint(g, xOffset + _mCaptionBox.getX(), yOffset + _mCaptionBox.getY(), selectionPainted);
      }
      super.paintContentInner(g, xOffset, yOffset, selectionPainted);
    }
    
    /**
     * Anonymous tables created as wrappers do not paint the selection themselves.
     */
    protected boolean doesPaintSelection(){
        boolean selectionPaintCondition =  (!isAnnonymous());
        return selectionPaintCondition;
    }
    
    /**
     * Created on first use with a small capacity, since most tables have few column groups.
     */
    private List _getColGroups() {
        if (_mColGroups == null) {
            _mColGroups = new ArrayList(2);
        }
        return _mColGroups;
    }
    
    public int getTotalColumns() {
        return _mTotalColumns;
    }
    
    /**
     * Valid only after a preLayout has sized the arrays; col must be below getTotalColumns.
     */
    public boolean isColWidthInPixel(int col) {
        return _mColSetWidth[col];
    }
    
    public boolean isColWidthInPercentage(int column) 
	{
		return (_mColPercentage[column]>0)?true:false;
	}
    
    public int getColPercentage(int column) 
	{
		return _mColPercentage[column];
	}
    
    /**
     * Space left for the columns: the laid-out width minus borders, padding, all cell spacing gaps
     * and both row margins; the table's margins are not subtracted.
     */
    public int getWidthMinusExtra() {
        BoxAttributes bAttributes = getBoxAttributes();
        int leftbp = BoxAttrHelper.getBorderLeftWidth(bAttributes) + 
            BoxAttrHelper.getPaddingLeft(bAttributes);
        int rightbp = BoxAttrHelper.getBorderRightWidth(bAttributes) + 
            BoxAttrHelper.getPaddingRight(bAttributes);
        int cellSpacing = BoxAttrHelper.getHBorderSpacing(bAttributes);
        return getWidth() - (leftbp + rightbp + 
                (cellSpacing * (_mTotalColumns + 1) + 2 * _mTableRowMargin));
    }
    
    /**
     * Sum of the groups' row counts; caption and column groups hold no rows.
     */
    public int getTotalRows(){
        int totalRows = 0;
        for(Box child= firstChild(); child != null; child = child.nextBox()){
          totalRows += ((TableGroupBox)child).getTotalRows();
        }
        return totalRows;
    }
    
    /**
     * Turns a table-wide row index into a group-local one; a group answers -1 when the row is not
     * its own, and 0 is returned when the index lies past every row.
     */
    public int getRowY(int row){
        for(Box child= firstChild(); child != null; child = child.nextBox()){
          int rH = 0;
          rH = ((TableGroupBox)child).getRowY(row);
          if(rH != -1){
          	return rH;
          }
          row -= ((TableGroupBox)child).getTotalRows();
        }
        return 0;
    }    
    
    public int getRowHeight(int row){
        for(Box child= firstChild(); child != null; child = child.nextBox()){
          int rH = 0;
          rH = ((TableGroupBox)child).getRowHeight(row);
          if(rH != -1){
          	return rH;
          }
          row -= ((TableGroupBox)child).getTotalRows();
        }
        return 0;
    }
    
    /**
     * Both column getters give values from the last layout and need col below getTotalColumns.
     */
    public int getColXValue(int col) {
        return _mColX[col];
    }
    
    public int getColWidth(int col) {
        return _mColWidth[col];
    }
    
    /**
     * Turns the column stretching attribute into column indexes: "last" or "blank" mean the last
     * column, and anything else is read as a column id after the first colon, or the whole string
     * when there is none. If a spanning cell starts at that column, every column it covers is
     * returned, so id column 2 with colspan 3 gives 2, 3 and 4. It returns null without an
     * attribute, without columns, or for an unknown id.
     */
    private int[] _getColumnNo(String colStretching) {
        int colid = -1;
        if( (colStretching != null) && (_mTotalColumns>0) ){
        	if ("last".equals(colStretching) || "blank".equals(colStretching)) {
    			colid = _mTotalColumns -1;
        	} else {
        		int idx = colStretching.indexOf(":");
        		String colidstr = colStretching.substring(idx+1);
        		colid = getColumnNumberFromId(colidstr);
        	}
        }
        if (colid !=-1) {
        	if(_mSpannedCellsCount > 0) {
        		Iterator<TableCellBox> iter = _mSpannedCells.iterator();
        		while(iter.hasNext()) { 
        			TableCellBox tBox = (TableCellBox)iter.next();
        			if(tBox.getColPos() == colid) {
        				int colspan = tBox.getColSpan();
        				int rtn[] = new int[colspan];
        				for(int i=0; i<colspan; i++) {
        					rtn[i] = colid++;
        				}
        				return rtn;
        			}
        		}
        	}
    		int rtn[] = new int[]{colid};
    		return rtn;
        }
        return null;
    }
    
    
    /**
     * The first group that recognises the id decides; -1 means no group knows it.
     */
    int getColumnNumberFromId(String colId) {
    	for(Box child= firstChild(); child != null; child = child.nextBox()){
    		TableGroupBox gBox = (TableGroupBox)child;
            int colno = gBox.getColumnNoFromId(colId); 
            if(colno != -1) {
            	return colno;
            }
        }
        return -1;
    }
}
