/*
 * Holds the rows or row groups of a table and keeps its children of one kind: all rows, or all
 * nested groups once _mContainOnlyGroupBox is set. Append, insert and replace route each child by
 * type. A row added to a box of groups goes into an anonymous group. A non-table child goes into
 * an anonymous TableRowBox. The first group added among existing rows wraps those rows into
 * anonymous groups. Each structural change first calls updateTableCellPositioning so the enclosing
 * table repositions cells and cached column counts are reset. Layout lays out the children, runs
 * four height passes over rows, then positionChildren stacks the children vertically. Row queries
 * recurse through groups, shifting the row index by each group's row count.
 */
package oracle.jdevimpl.webapp.view.box;

import static oracle.jdevimpl.webapp.view.box.BoxConstants.*;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

public abstract class TableGroupBox extends Box
  implements BlockLevelBox {
  /**
   * Cached result of getTotalColumns, where -1 means stale; as a Java int field it starts at 0, so
   * a value is only computed after resetTotalColumns has run.
   */
  private int _mTotalColumns;
  /**
   * True when the children are groups, so incoming rows must be wrapped. False when the children
   * are rows; non-table boxes are wrapped into rows in both states.
   */
  private boolean _mContainOnlyGroupBox = false;

  public TableGroupBox(BoxAttributes attributes, ONode content) {
    super(attributes, content);
  }

  /**
   * Block attributes are returned as they are; any other kind is wrapped around the same CSS
   * values in a new BlockBoxAttributes on every call.
   */
  public BlockBoxAttributes getBlockBoxAttributes() {
    BoxAttributes ba = getBoxAttributes();
    if (ba instanceof BlockBoxAttributes)
      return (BlockBoxAttributes)ba;
    return new BlockBoxAttributes(ba._mCSSValues);
  }

  public Box appendBox(Box childBox) {
    // A box whose own type is a row stores any child directly, skipping all routing.
    if (getType()==BOX_TABLE_ROW)
      return super.appendBox(childBox);
    Type childType = childBox.getType();
    // A row is wrapped only in a box of groups; in a box of rows it falls through and is appended
    // directly.
    if (childType==BOX_TABLE_ROW) {
      if (_mContainOnlyGroupBox)
        return _handleRowBox(childBox, null, -1);
    }
    else if (childType==BOX_TABLE_ROW_GROUP || childType==BOX_TABLE_HEADER_GROUP || childType==BOX_TABLE_FOOTER_GROUP) {
      // Example: with children R1,R2, appending group G leaves the children as a wrapper around
      // R1,R2, then G; appending G to an empty box only sets the flag.
      if (firstChild()==null || _mContainOnlyGroupBox)
        _mContainOnlyGroupBox = true;
      else
        return _handleAppendGroupBox(childBox);
    }
    else
      return _handleOtherBox(childBox, null, -1);
    // Runs before the list changes so the table repositions cells and column caches are marked
    // stale.
    updateTableCellPositioning();
    return super.appendBox(childBox);
  }

  /**
   * Same routing as appendBox, with index counted over the current children.
   */
  public Box insertBox(Box childBox, int index) {
    if (getType()==BOX_TABLE_ROW)
      return super.insertBox(childBox, index);
    Type childType = childBox.getType();
    if (childType==BOX_TABLE_ROW) {
      if (_mContainOnlyGroupBox)
        return _handleRowBox(childBox, null, index);
    }
    else if (childType==BOX_TABLE_ROW_GROUP || childType==BOX_TABLE_HEADER_GROUP || childType==BOX_TABLE_FOOTER_GROUP) {
      if (firstChild()==null || _mContainOnlyGroupBox)
        _mContainOnlyGroupBox = true;
      else
        return _handleInsertGroupBox(childBox, index);
    }
    else
      return _handleOtherBox(childBox, null, index);
    updateTableCellPositioning();
    return super.insertBox(childBox, index);
  }

  /**
   * Routing is decided by the type of newBox; oldBox gives the position.
   */
  public Box replaceBox(Box oldBox, Box newBox) {
    if (getType()==BOX_TABLE_ROW)
      return super.replaceBox(oldBox, newBox);
    Type childType = newBox.getType();
    if (childType==BOX_TABLE_ROW) {
      if (_mContainOnlyGroupBox)
        return _handleRowBox(newBox, oldBox, -1);
    }
    else if (childType==BOX_TABLE_ROW_GROUP || childType==BOX_TABLE_HEADER_GROUP || childType==BOX_TABLE_FOOTER_GROUP) {
      if (firstChild()==null || _mContainOnlyGroupBox)
        _mContainOnlyGroupBox = true;
      else
        return _handleReplaceGroupBox(newBox, oldBox);
    }
    else 
      return _handleOtherBox(newBox, oldBox, -1);
    updateTableCellPositioning();
    return super.replaceBox(oldBox, newBox);
  }

  /**
   * Removing does not clear _mContainOnlyGroupBox, so a box emptied of groups still wraps rows
   * added later.
   */
  public Box removeBox(Box childBox) {
    updateTableCellPositioning();
    return super.removeBox(childBox);
  }

  public int removeAll() {
    updateTableCellPositioning();
    return super.removeAll();
  }

  /**
   * Reached only when the box already has children, so both ends of the range are set. They are
   * read before removeAll empties the list. super.appendBox puts the group last without routing it
   * again.
   */
  private Box _handleAppendGroupBox(Box childGroupBox) {
    Box firstFromBox = null;
    Box firstToBox = lastChild();
    if (firstToBox!=null)
      firstFromBox = firstChild();
    if (firstFromBox!=null)
      removeAll();
    _moveBoxesToGroupBox(firstFromBox, firstToBox);
    _mContainOnlyGroupBox = true;
    return super.appendBox(childGroupBox);
  }

  /**
   * Splits the rows at index: rows before it are wrapped, the new group goes in, then the rest are
   * wrapped. If index is past the end, all rows are wrapped and the group is appended after them.
   */
  private Box _handleInsertGroupBox(Box childGroupBox, int index) {
    Box currentBox = firstChild();
    int idx = 0;
    // Example: children R0,R1,R2 with index 1 stops at R1, giving wrapper(R0), the group,
    // wrapper(R1,R2). Index 0 leaves firstToBox null, so nothing is wrapped before the group.
    while (currentBox!=null && index!=idx) {
      currentBox = currentBox._mNext;
      idx++;
    }
    if (currentBox!=null) {
      Box firstFromBox = null;
      Box firstToBox = currentBox._mPrevious;
      if (firstToBox!=null)
        firstFromBox = firstChild();
      Box secondFromBox = currentBox;
      Box secondToBox = lastChild();
      removeAll();
      _moveBoxesToGroupBox(firstFromBox, firstToBox);
      super.appendBox(childGroupBox);
      _moveBoxesToGroupBox(secondFromBox, secondToBox);
    }
    else {
      _handleAppendGroupBox(childGroupBox);
    }
    _mContainOnlyGroupBox = true;
    return childGroupBox;
  }

  /**
   * oldBox falls in neither range, so it is dropped. Example: children R0,R1,R2 with R1 replaced
   * become wrapper(R0), the group, wrapper(R2); if oldBox is last, secondFromBox is null and
   * nothing follows the group.
   */
  private Box _handleReplaceGroupBox(Box childGroupBox, Box oldBox) {
    Box firstFromBox = null;
    Box firstToBox = oldBox._mPrevious;
    if (firstToBox!=null)
      firstFromBox = firstChild();
    Box secondFromBox = oldBox._mNext;
    Box secondToBox = lastChild();
    removeAll();
    _moveBoxesToGroupBox(firstFromBox, firstToBox);
    super.appendBox(childGroupBox);
    _moveBoxesToGroupBox(secondFromBox, secondToBox);
    _mContainOnlyGroupBox = true;
    return childGroupBox;
  }

  /**
   * The range is walked through _mNext, captured before each row is moved, because appending a row
   * to a wrapper relinks it. A generated row always gets a wrapper of its own, and
   * GENERATED_BEFORE or GENERATED_AFTER is copied onto that wrapper. Consecutive non-generated
   * rows share one wrapper.
   */
  private void _moveBoxesToGroupBox(Box fromBox, Box toBox) {
    // Example: rows N1,N2,Gen,N3 become wrapper(N1,N2), wrapper(Gen) flagged as generated,
    // wrapper(N3). Wrappers come from createAnnonymousGroupBox, which returns null in this class,
    // so this relies on a subclass override.
    if (fromBox==null) return;
    TableGroupBox annonymousGroupBox = null;
    Box child = fromBox;
    Box next = child._mNext;
    while (child!=null) {
      ((TableRowBox)child).clearTotalColumns();
      if (annonymousGroupBox==null)
        annonymousGroupBox = createAnnonymousGroupBox(getBoxAttributes());
      // A non-empty wrapper is closed before a generated row, so the generated row never shares a
      // wrapper with earlier rows.
      if (BoxHelper.isGenerated(child)) {
        if (annonymousGroupBox.firstChild()!=null) {
          super.appendBox(annonymousGroupBox);
          annonymousGroupBox = createAnnonymousGroupBox(getBoxAttributes());
        }
      }
      annonymousGroupBox.appendBox(child);
      if (BoxHelper.isGenerated(child)) {
        if (child.testFlag(GENERATED_BEFORE))
          annonymousGroupBox.setFlag(GENERATED_BEFORE);
        else
          annonymousGroupBox.setFlag(GENERATED_AFTER);
        super.appendBox(annonymousGroupBox);
        annonymousGroupBox = null;
      }
      // The walk stops at toBox, or when _mNext runs out.
      if (child==toBox)
        break;
      child = next;
      if (child!=null)
        next = child._mNext;
    }
    if (annonymousGroupBox!=null)
      super.appendBox(annonymousGroupBox);
  }

  /**
   * Plain appends go into the last existing child, which on this path is a group. Insert and
   * replace instead wrap the row in a new group that takes its attributes and generated flag from
   * the row.
   */
  private Box _handleRowBox(Box childRowBox, Box oldBox, int index) {
    /* annoymous box is created here, it doesn't come from the dom tree. */
    if (oldBox==null && index==-1) {
      Box last = lastChild();
      if (last!=null) {
        last.appendBox(childRowBox);
        return last;
      }
    }
    TableGroupBox annonymousGroupBox = createAnnonymousGroupBox(BlockBoxAttributes.copy(childRowBox.getBoxAttributes()));
    /* Attributes are copied in multiple boxes. So clear non-block attributes from the parent that is created.
     * Otherwise on copying a box we are copying unnecessary attributes as well. */
    BoxHelper.clearNonBlockAttributes(annonymousGroupBox.getBoxAttributes());
    if (childRowBox.testFlag(GENERATED_BEFORE))
      annonymousGroupBox.setFlag(GENERATED_BEFORE);
    else if (childRowBox.testFlag(GENERATED_AFTER))
      annonymousGroupBox.setFlag(GENERATED_AFTER);
    annonymousGroupBox.appendBox(childRowBox);
    BoxHelper.setAscendantsDirty(this);

    // The super calls put the wrapper in place without routing it again.
    if (oldBox!=null)
      return super.replaceBox(oldBox, annonymousGroupBox);
    else if (index!=-1)
      return super.insertBox(annonymousGroupBox, index);
    else
      return super.appendBox(annonymousGroupBox);
  }

  /**
   * On a plain append, a box joins the last child when that child is an anonymous row and neither
   * box is generated. Two consecutive non-table boxes therefore share one anonymous row.
   */
  private Box _handleOtherBox(Box childBox, Box oldBox, int index) {
    if (oldBox==null && index==-1) {
      Box last = lastChild();
      if (last!=null && last.isAnnonymous() && last.getType()==BOX_TABLE_ROW &&
          !BoxHelper.isGenerated(childBox) && !BoxHelper.isGenerated(last)) {
        last.setDirty(true);
        BoxHelper.setAscendantsDirty(this);
        last.appendBox(childBox);
        return last;
      }
    }
    /* annoymous box is created here, it doesn't come from the dom tree. */
    Box annonymousRowBox = new TableRowBox(BlockBoxAttributes.copy(childBox.getBoxAttributes()), null);
    /* Attributes are copied in multiple boxes. So clear non-block attributes from the parent that is created.
     * Otherwise on copying a box we are copying unnecessary attributes as well. */
    BoxHelper.clearNonBlockAttributes(annonymousRowBox.getBoxAttributes());
    if (childBox.testFlag(GENERATED_BEFORE))
      annonymousRowBox.setFlag(GENERATED_BEFORE);
    else if (childBox.testFlag(GENERATED_AFTER))
      annonymousRowBox.setFlag(GENERATED_AFTER);
    annonymousRowBox.appendBox(childBox);
    BoxHelper.setAscendantsDirty(this);

    // These calls go back through this class's routing. In a box of groups the new anonymous row
    // is then wrapped again in an anonymous group.
    if (oldBox!=null)
      return replaceBox(oldBox, annonymousRowBox);
    else if (index!=-1)
      return insertBox(annonymousRowBox, index);
    else
      return appendBox(annonymousRowBox);
  }

  protected TableGroupBox createAnnonymousGroupBox(BoxAttributes boxAttributes) {
    // Implemented by sub-classes.
    return null;
  }

  /**
   * Gives the last child as a row only while the children are rows; null in a box of groups.
   */
  private TableRowBox getLastRowBox() {
    if (!_mContainOnlyGroupBox)
      return (TableRowBox)lastChild();
    return null;
  }

  /**
   * Marks the cache stale and walks up through the enclosing group of the parent, so every
   * ancestor group recomputes its count.
   */
  public void resetTotalColumns() {
    _mTotalColumns = -1;
    Box groupBox = BoxHelper.getTableGroupBox(getParent());
    if (groupBox!=null)
      ((TableGroupBox)groupBox).resetTotalColumns();
  }

  /**
   * Takes the widest child. Example: children reporting 3 and 5 columns give 5; no children give
   * 0. The casts treat each child, row or group, as a TableGroupBox.
   */
  public int getTotalColumns() {
    if (_mTotalColumns==-1) {
      Box child;
      int totalCell = 0;
      for (child=firstChild(); child!=null; child=child.nextBox())
        totalCell = Math.max(((TableGroupBox)child).getTotalColumns(), totalCell);
      _mTotalColumns = totalCell;
    }
    return _mTotalColumns;
  }

  public int getTotalRows() {
    Box child;
    int totalRows = 0;
    for (child=firstChild(); child!=null; child=child.nextBox())
      totalRows += ((TableGroupBox)child).getTotalRows();
    return totalRows;
  }

  /**
   * rowIndex counts from this box's first row. Example: groups holding 2 and 3 rows with rowIndex
   * 3: the first returns -1, the index drops to 1, and the second answers. The result adds this
   * box's y; -1 means out of range.
   */
  public int getRowY(int rowIndex) {
    if (_mContainOnlyGroupBox) {
      int rH;
      for (Box child = firstChild(); child != null; child = child.nextBox()) {
        rH = 0;
        rH = ((TableGroupBox) child).getRowY(rowIndex);
        if (rH != -1)
          return getY() + rH;
        rowIndex -= ((TableGroupBox) child).getTotalRows();
      }
    } else {
      int count = 0;
      for (Box child = firstChild(); child != null; child = child.nextBox()) {
        if (rowIndex == count)
          return getY() + child.getY();
        count++;
      }
    }
    return -1;
  }

  /**
   * Same index walk as getRowY, but returns the height unshifted; -1 when out of range.
   */
  public int getRowHeight(int rowIndex) {
    if (_mContainOnlyGroupBox) {
      int rH;
      for (Box child = firstChild(); child != null; child = child.nextBox()) {
        rH = 0;
        rH = ((TableGroupBox) child).getRowHeight(rowIndex);
        if (rH != -1)
          return rH;
        rowIndex -= ((TableGroupBox) child).getTotalRows();
      }
    } else {
      int count = 0;
      for (Box child = firstChild(); child != null; child = child.nextBox()) {
        if (rowIndex == count)
          return child.getHeight();
        count++;
      }
    }
    return -1;
  }

  public void adjustHeight(int htDelta) {
  }

  public void accumulateRows(Vector rows) {
    Box child;
    for (child=firstChild(); child!=null; child=child.nextBox())
      ((TableGroupBox)child).accumulateRows(rows);
  }

  public boolean isCellHeightSet() {
      return false;
  }

  /**
   * Largest margin among the children; 0 when empty.
   */
  public short getTableRowMargin() {
    short rm = 0;
    for (TableGroupBox b = (TableGroupBox)firstChild();
         b!=null;b = (TableGroupBox) b.nextBox()) {
        short rmtmp = b.getTableRowMargin();
        if(rmtmp > rm)
            rm = rmtmp;
    }
    return rm;
  }
  

  /**
   * Example: width 100 with a table row margin of 2 gives a visible width of 104. Each child
   * receives the unadjusted 100 and adds the margin itself.
   */
  public void updateRowWidth(int width) {
    _mVisibleWidth = width;
    TableBox tableBox = (TableBox) BoxHelper.getTableBox(this);
    if(tableBox != null)
        _mVisibleWidth += 2 * tableBox._mTableRowMargin;
    Box child;
    for (child=firstChild(); child!=null; 
         child=child.nextBox())
      ((TableGroupBox)child).updateRowWidth(width); 
  }

  public boolean isBlockFormattingContext() {
    return true;
  }

  public int getLineBoxCount() {
    Box child;
    TableGroupBox rgBox;
    int lineCount = 0;
    for (child=firstChild(); child!=null; child=child.nextBox()) {
      rgBox = (TableGroupBox)child;
      lineCount += rgBox.getLineBoxCount();
    }
    return lineCount;
  }

  public int getBaseLine(int lineBoxIndex) {
    Box child;
    TableGroupBox rgBox;
    int baseLine = 0;
    for (child=firstChild(); child!=null; child=child.nextBox()) {
      rgBox = (TableGroupBox)child;
      baseLine = rgBox.getBaseLine(lineBoxIndex);
      if (baseLine>0)
        return baseLine;
      lineBoxIndex -= rgBox.getLineBoxCount();
    }
    return baseLine;
  }

  /**
   * Only the first child is consulted; an empty box gives 0.
   */
  public int getX(int lineBoxIndex) {
    Box child = firstChild();
    if (child!=null)
      return ((TableGroupBox)child).getX(lineBoxIndex);
    return 0;
  }

  /**
   * Rows are handled top to bottom: each row clears its column cache. The previous row passes its
   * cell info to it before it positions its cells, so the order matters.
   */
  public void positionCells() {
    if (!_mContainOnlyGroupBox) {
      TableRowBox rowChild = (TableRowBox) firstChild();
      TableRowBox lastChild = null;
      for (; rowChild!=null;
           rowChild = (TableRowBox)rowChild.nextBox()) {
        rowChild.clearTotalColumns();
        if(lastChild != null)
            lastChild.updateCellInfo(rowChild);
        rowChild.positionCellBoxes();
        lastChild = rowChild;
      }
    }
    else {
      for (TableGroupBox groupBox=(TableGroupBox)firstChild(); groupBox!=null;
           groupBox=(TableGroupBox)groupBox.nextBox())
        groupBox.positionCells();
    }
  }

  public int getSpannedCellCount() {
    int count = 0;
    for (Box child=firstChild(); child!=null; child=child.nextBox())
      count += ((TableGroupBox)child).getSpannedCellCount();
    return count;
  }

  public void findMinMax(TableBox tableBox, boolean spanned) {
    for (Box child=firstChild(); child!=null; 
         child=child.nextBox())
      {
        TableGroupBox gBox = (TableGroupBox) child;
        gBox.findMinMax(tableBox, spanned);
      }
  }

  /**
   * A stop request skips this box and all its descendants.
   */
  public void preLayout(LayoutContext layoutContext) {
    if (layoutContext.isLayoutStopRequested())
      return;
    super.preLayout(layoutContext);
    for (Box child=firstChild(); child!=null;
         child=child.nextBox())
      child.preLayout(layoutContext);
  }
  
  /**
   * The children are laid out before any row height is computed. Each of the four passes finishes
   * over all rows before the next begins, so every step can rely on all rows having completed the
   * earlier one. In a box of groups the passes are skipped and vCellSpacing stays 0.
   */
  public void layout(LayoutContext layoutContext, int parentWidth, int parentHeight) {
    if (layoutContext.isLayoutStopRequested())
      return;
    Box child;
    for (child=firstChild(); child!=null; child=child.nextBox())
      child.layout(layoutContext, parentWidth, parentHeight);
    TableRowBox rowBox;
    int vCellSpacing = 0;
    TableBox tableBox = null;
    if (!_mContainOnlyGroupBox) {
      tableBox = (TableBox)BoxHelper.getTableBox(this);
      // In a box of rows, the table box is used without a null check.
      vCellSpacing = BoxAttrHelper.getVBorderSpacing(tableBox.getBoxAttributes());
      for (child = firstChild(); child != null; child = child.nextBox()) {
        rowBox = (TableRowBox)child;
        rowBox._mVisibleHeight = 0;
        rowBox.updateHeightFromUnSpanned();
      }
      for (child = firstChild(); child != null; child = child.nextBox()) {
        rowBox = (TableRowBox)child;
        rowBox.updateHeightFromSpanned(vCellSpacing);
      }
      for (child = firstChild(); child != null; child = child.nextBox()) {
        rowBox = (TableRowBox)child;
        rowBox.updateHeightFromItself();
      }
      for (child = firstChild(); child != null; child = child.nextBox()) {
        rowBox = (TableRowBox)child;
        rowBox.updateCellHeight(vCellSpacing);
      }
    }
    positionChildren(vCellSpacing);
    setDirty(false);
  }

  /**
   * Between rows, spacing is added before each row and once after the last. The first row's
   * leading spacing is skipped when this box has a previous sibling. Example: spacing 2, rows of
   * height 10 and 20, no sibling: y values 2 and 14, height 36. With a sibling: y values 0 and 12,
   * height 34.
   */
  public void positionChildren(int vCellSpacing) {
    if (!_mContainOnlyGroupBox) {
      _mVisibleHeight = 0;
      Box child;
      child = firstChild();
      boolean skipFirst = false;
      if(previousBox() != null)
          skipFirst = true;
      for (; child!=null; child=child.nextBox()) {
        if(!skipFirst)
            _mVisibleHeight += vCellSpacing;
        else
            skipFirst = false;
        child._mX = 0;
        child._mY = _mVisibleHeight;
        _mVisibleHeight += child.getHeight();
      }
      _mVisibleHeight += vCellSpacing;
    }
    else {
      // In a box of groups, the nested groups are positioned first, then stacked without spacing;
      // the height is the sum of their heights.
      Box child;
      for (child=firstChild(); child!=null; child=child.nextBox())
        {
          TableGroupBox groupBox = (TableGroupBox) child;
          groupBox.positionChildren(vCellSpacing);
        }
      int tmpY;
      tmpY = 0;
      child = firstChild();
      for (; child!=null; child=child.nextBox()) {
        Box box = child;
        box._mY = tmpY;
        tmpY += box.getHeight();
      }
      _mVisibleHeight = tmpY;
    }
  }

  /**
   * The group paints no background and has no paint hooks of its own; only its children draw.
   */
  protected void paintBackground(Graphics g, int xOffset, int yOffset, int width, int height) {
    // empty implementation
  }

  protected void beforePaintContentInner(Graphics g, int xOffset, int yOffset) {
    // empty implemetation
  }

  protected void afterPaintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted) {
    // empty implementation
  }

  /*
     This method paints only those children which intersect with current graphics clip rectangle
   */

  protected void paintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted) {
    // Assumes the children are in increasing y order, since the loop stops at the first child
    // below the clip. A row above the clip is still painted when its spanned rows reach into it.
    // Example: a row at y 0 spanning 3 rows, with the next rows at y 20 and 40 each 20 high, and a
    // clip at y 50: 0+40+20=60 > 50, so it is painted.
    Rectangle graphicsClip = getDisplayManager().getRenderer().getGraphicsClipBounds();
    // our child might only be a rowGroup and not a row
    for (Box b = firstChild();b != null; b = b.nextBox())
    {
        int cx = xOffset + b.getX();
        int cy = yOffset + b.getY();
        int ch = b.getHeight();
        // clip check - is the child's bounding box with visible rect of graphics
        if (graphicsClip.y + graphicsClip.height < cy)
            break;
        if (cy + ch > graphicsClip.y) { 
            // child is not above graphics region and is not completely above rect so paint
            b.paint(g, cx, cy, selectionPainted);
        }
        else if (cy + ch <= graphicsClip.y)
        {
            // parent is completely above graphics region - we still have to check
            // if this row or group needs to be painted - the hint is if it has a
            // spanned row, that spans some rows, from the parent, over the current
            // granularity

            // transverse order should be same as painting order so we can always check if
            // a spanned row needs to be painted, before we encounter the spanned parent
            if (_mContainOnlyGroupBox)
                // skip the paint - depth of rowgroups is not known
                continue;
        
            // The cast holds because boxes of groups were skipped just above.
            int noRowsSpanned = ((TableRowBox) b).getMaxSpannedRowCells();
            if (noRowsSpanned > 1)
            {
                Box nextBox = b;
                Box lastSpannedBox = nextBox;
                // Moves forward noRowsSpanned-1 siblings, stopping early at the last child.
                for (;noRowsSpanned > 1; --noRowsSpanned)
                {
                    nextBox = nextBox.nextBox();
                    if (nextBox == null)
                        break;
                    lastSpannedBox = nextBox;
                }
                // last spanned box determined - check if graphics clip intersects
                // we know child's y < graphics clip y - so quicky check if child's
                // end y is after graphics clip y then perform paint

                if (graphicsClip.y < cy + lastSpannedBox.getY() + lastSpannedBox.getHeight())
                    b.paint(g, cx, cy, selectionPainted);
            }
        }
    }
  }
  

  /**
   * Passing true asks the enclosing table to update cell positioning; the column reset then climbs
   * the group ancestors.
   */
  protected void updateTableCellPositioning() {
    Box tableBox = BoxHelper.getTableBox(this);
    if (tableBox!=null)
      ((TableBox)tableBox).updateCellPositioning(true);
    Box groupBox = BoxHelper.getTableGroupBox(this);
    if (groupBox!=null)
      ((TableGroupBox)groupBox).resetTotalColumns();
  }

  // Is there a span "into" this row?
  protected boolean isSpannedInto(Box childRowBox) {
    // A row k steps back that spans more than k rows covers this row. Example: a row two back with
    // a span of 3 gives hopCount 2, and 3 > 2, so the result is true.
    Box prevChild = childRowBox.previousBox();
    int hopCount = 0;
    for (;prevChild!=null; prevChild = prevChild.previousBox())
      {
        ++hopCount;
        int maxSpannedRows = ((TableRowBox) prevChild).getMaxSpannedRowCells();

        // if the span "hops over this guy we're in luck
        if (maxSpannedRows > hopCount)
            return true;
      }
    return false;
  }

  /**
   * The first child that knows the id wins; -1 when none does.
   */
  protected int getColumnNoFromId(String colId) {
    Box child;
    TableGroupBox rgBox;
    for (child=firstChild(); child!=null; child=child.nextBox()) {
      rgBox = (TableGroupBox)child;
      int colNo = rgBox.getColumnNoFromId(colId);
      if (colNo!=-1)
        return colNo;
    }
    return -1;
  }
}
