/*
 * Models one table row in a rendered page view and keeps every child a table cell. Adding a
 * non-cell wraps it in an anonymous cell, and adding a row or row group turns this row into a
 * group box that takes over its children. A per-column list of slot records tracks which columns a
 * cell starts in, which a column span covers, and which are carried down from a row span above.
 * positionCellBoxes fills that list and updateCellInfo passes it to the next row. The table feeds
 * column widths through findMinMax, places cells with layout, and settles heights with the
 * updateHeight methods and updateCellHeight.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * Row box whose children are table cells; painting, hit testing and sizing all walk those cells
 * and cast each to TableCellBox.
 */
public class TableRowBox extends TableGroupBox 
{
  /**
   * One CellInfo per column slot, indexed by column position, so its size is the row's column
   * count. Row status 1 marks a cell that starts in this row and 2 a slot covered by a row span
   * from above; column status 1 marks a span's first column and 2 a later column of the same span.
   */
  private ArrayList _mCellInfo = new ArrayList(2);
  /**
   * Count of child cells spanning more than one column; recomputed on each preLayout.
   */
  private short _mSpannedCellCount;
  /**
   * Margin cached by getTableRowMargin and added by getX; it stays zero until that method runs.
   */
  private short _mMargin;
  
  public TableRowBox(BoxAttributes boxAttributes, ONode content)
  {
    super(boxAttributes, content);
  }

  public BoxConstants.Type getType() 
  { 
    return BOX_TABLE_ROW; 
  }
  
  /**
   * Routes by child type: row and group boxes convert this row into a group, cells are added
   * directly, and anything else gets a cell wrapper.
   */
  public Box appendBox(Box childBox)
  {
    BoxConstants.Type childType = childBox.getType();

    // A row or group cannot sit inside a row, so those four types make the row give way to a group
    // box.
    if (childType != BOX_TABLE_ROW && 
        childType != BOX_TABLE_ROW_GROUP && 
        childType != BOX_TABLE_FOOTER_GROUP && 
        childType != BOX_TABLE_HEADER_GROUP) {

      if (childType != BOX_TABLE_CELL) {
        return _handleNonCellBox(childBox, null, -1);
      }
      // Cell positions are refreshed before the cell joins the child list.
      updateTableCellPositioning();
      return super.appendBox(childBox);
    }
    return _convertToGroup(childBox, null, -1);
  }
  
  /**
   * Same routing as appendBox; the index goes on to the wrapping or conversion step so the new box
   * lands at that position.
   */
  public Box insertBox(Box childBox, int index)
  {
    BoxConstants.Type childType = childBox.getType();

    if (childType != BOX_TABLE_ROW && 
        childType != BOX_TABLE_ROW_GROUP && 
        childType != BOX_TABLE_FOOTER_GROUP && 
        childType != BOX_TABLE_HEADER_GROUP) {

      if (childType != BOX_TABLE_CELL) {
        return _handleNonCellBox(childBox, null, index);
      }
      updateTableCellPositioning();
      return super.insertBox(childBox, index);
    }
    return _convertToGroup(childBox, null, index);
  }

  /**
   * Same routing as appendBox; oldBox goes on so the wrapper or group puts the new box where
   * oldBox was.
   */
  public Box replaceBox(Box oldBox, Box newBox)
  {
    BoxConstants.Type childType = newBox.getType();

    if (childType != BOX_TABLE_ROW && 
        childType != BOX_TABLE_ROW_GROUP && 
        childType != BOX_TABLE_FOOTER_GROUP && 
        childType != BOX_TABLE_HEADER_GROUP) {

      if (childType != BOX_TABLE_CELL) {
        return _handleNonCellBox(newBox, oldBox, -1);
      }
      updateTableCellPositioning();
      return super.replaceBox(oldBox, newBox);
    }
    return _convertToGroup(newBox, oldBox, -1);
  }

  /**
   * Builds a header, footer or plain row group, chosen by the parent's CSS display value, and
   * moves every current child into it. The new box goes in front of the child at the given index
   * or in place of oldBox, and at the end otherwise. With children A, B, C: index 1 gives A, new,
   * B, C, while oldBox B gives A, new, C. The group then replaces this row in its parent and, for
   * a non-anonymous row, in the display manager. The return value is the added box, not the group.
   */
  private  Box _convertToGroup(Box childRowBox, Box oldBox, int index) 
  {
    CSSValues parentCssValue = BoxAttrHelper.getCSSValues(getBoxAttributes()).getParentCSSValues();
    OCSSValue display = parentCssValue.getCSSProperty("display");

    TableGroupBox newGroupBox = null;

    if (display == KeywordConstants.V_TABLE_HEADER_GROUP) 
    {
      newGroupBox = new TableHeaderGroupBox(BlockBoxAttributes.copy(getBoxAttributes()), getContent());
    } 
    else if (display == KeywordConstants.V_TABLE_FOOTER_GROUP) 
    {
      newGroupBox = new TableFooterGroupBox(BlockBoxAttributes.copy(getBoxAttributes()), getContent());
    } 
    else 
    {
      newGroupBox = new TableRowGroupBox(BlockBoxAttributes.copy(getBoxAttributes()), getContent());
    }

    // Set when the new box has been placed inside the loop; if it stays false, the box is appended
    // last, which also covers an index past the last child.
    boolean inserted = false;
    
    Box firstChild = firstChild();
    if (firstChild != null)
    {
        // The first child was saved above, so the old sibling chain can still be walked after the
        // children are detached.
        removeAll();
        Box child = firstChild;
        int idx = 0;
        // The successor is read before the child is appended to the new group, so the walk does
        // not depend on the child's link after the move.
        Box next = child._mNext;
        while (child != null)
        {
            if (index == idx) {
                newGroupBox.appendBox(childRowBox);
                inserted = true;
            }

            // The box being replaced is skipped and the new box takes its place, so oldBox does
            // not go into the group.
            if (child == oldBox) {
               newGroupBox.appendBox(childRowBox);
               inserted = true;
            }
            else
                newGroupBox.appendBox(child);

            child = next;
            if (child != null)
                next = child._mNext;
            idx++;
        }
    }
    
    if (inserted == false)
         newGroupBox.appendBox(childRowBox);

    // A row with no parent just hands back the box; the new group stays unattached.
    if (getParent() != null)
      getParent().replaceBox(this, newGroupBox);

    if (!isAnnonymous()) {
      getDisplayManager().replaceBox(getContent(), newGroupBox); 
    }

    return childRowBox;
  }

  /**
   * Puts a non-cell box inside a cell. A plain append (no oldBox, index -1) reuses a trailing
   * anonymous block cell, so consecutive loose boxes share one cell, unless either box is
   * generated content. In that reuse case the return value is the existing cell. Otherwise a new
   * anonymous cell is built from a copy of the child's attributes and added by append, insert or
   * replace to match the caller.
   */
  private  Box _handleNonCellBox(Box childBox, Box oldBox, int index) 
  {
    if (oldBox == null && index == -1) {
      Box last = lastChild();
      if (last != null && last.isAnnonymous() &&
          last.getType() == BOX_BLOCK && 
          last instanceof TableCellBox && 
          !BoxHelper.isGenerated(childBox) && 
          !BoxHelper.isGenerated(last)) {
        // The reused cell and every ancestor are marked dirty so the extra content gets laid out
        // again.
        last.setDirty(true);
        BoxHelper.setAscendantsDirty(this);
        last.appendBox(childBox);
        return last;
      }
    }
    Box annonymousCellBox = new TableCellBox(BlockBoxAttributes.copy(childBox.getBoxAttributes()), null);
    // The background image copied from the child is overwritten, so the wrapper does not carry the
    // child's copied background.
    BoxAttrHelper.setBackgroundImage(annonymousCellBox._mBoxAttributes, "");
    // The wrapper takes on the child's generated-before or generated-after flag; when both are
    // set, only generated-before is copied.
    if (childBox.testFlag(GENERATED_BEFORE)) {
      annonymousCellBox.setFlag(GENERATED_BEFORE);
    } 
    else if (childBox.testFlag(GENERATED_AFTER)) {
      annonymousCellBox.setFlag(GENERATED_AFTER);
    }
    annonymousCellBox.appendBox(childBox);
    BoxHelper.setAscendantsDirty(this);
    updateTableCellPositioning();
    if (oldBox != null) {
      return super.replaceBox(oldBox, annonymousCellBox);
    }
    else if (index != -1) {
      return super.insertBox(annonymousCellBox, index);
    }
    return super.appendBox(annonymousCellBox);
  }

  public void destroy()
  {
      // The column slots are dropped after the superclass teardown, so a destroyed row reports
      // zero columns.
      super.destroy();
      clearTotalColumns();
  }

  public int getTotalRows()
  {
    return 1;
  }

  public int getTotalColumns()
  {
    return _mCellInfo.size();
  }

  /**
   * Grows the row by htDelta and each cell by rowSpan times htDelta, moving the cell's content
   * down for bottom or middle alignment. With rowspan 2 and htDelta 10, the cell grows by 20 and a
   * middle-aligned cell shifts by 10. Every child is cast to TableCellBox, which relies on the add
   * methods keeping only cells as children.
   */
  public void adjustHeight(int htDelta)
  {
    int deltaValue = 0;

    for (Box child = firstChild(); child != null;
         child = child.nextBox())
    {
      TableCellBox cellBox = (TableCellBox)child;

      cellBox.getHeight();

      deltaValue = cellBox.getRowSpan() * htDelta;
      int offset = 0;

      KeywordValue vAlign = BoxAttrHelper.getVerticalAlign(cellBox);
      if (vAlign != null)
      {
        if (vAlign == KeywordConstants.V_BOTTOM) {
          offset = deltaValue;
        } else if (vAlign == KeywordConstants.V_MIDDLE) {
          offset = deltaValue / 2;
        }
      }

      // Top alignment and no alignment leave the offset at 0, so only the cell's height changes.
      cellBox._mVerticalOffset += offset;
      cellBox._mVisibleHeight  += deltaValue;
    }

    _mVisibleHeight += htDelta;
  }

  /**
   * A row adds itself to the table's list of rows; groups presumably gather their rows the same
   * way.
   */
  public void accumulateRows(Vector rows)
  {
    rows.add(this);
  }

  public boolean isCellHeightSet()
  {
    return false;
  }

  public void positionChildren(int vCellSpacing)
  {
  }

  public void clearTotalColumns()
  {
    _mCellInfo.clear();
  }

  /**
   * Recomputes the margin on each call and caches it for getX; a row with no content, such as an
   * anonymous one, gets 0.
   */
  public short getTableRowMargin()
  {
      _mMargin = (getContent() != null) ? 
                            BoxAttrHelper.getTableRowMargin(getBoxAttributes()):0;
      
      return _mMargin;
  }

  public void updateRowWidth(int width)
  {
      _mVisibleWidth = width;
  }

  /**
   * Line boxes of the cells sit side by side, so the row's count is the largest count of any cell,
   * not their sum.
   */
  public int getLineBoxCount() 
  {
    int lineCount = 0;
    for (Box child = firstChild(); child != null; child = child.nextBox()) {
      TableCellBox cellBox = (TableCellBox) child;
      lineCount = Math.max(lineCount, cellBox.getLineBoxCount());
    }
    return lineCount; 
  }

  /**
   * Treats line indexes as numbered across the cells in child order. The first positive baseline
   * wins, and each cell's line count is taken off the index before the next cell is asked; the
   * result is 0 when no cell gives a positive baseline.
   */
  public int getBaseLine(int lineBoxIndex) 
  {
    int baseLine = 0;
    for (Box child = firstChild(); child != null; child = child.nextBox()) {
      TableCellBox cellBox = (TableCellBox) child;
      baseLine = cellBox.getBaseLine(lineBoxIndex);
      if (baseLine > 0) {
        break;
      }
      lineBoxIndex -= cellBox.getLineBoxCount();
    }
    return baseLine;
  }

  /**
   * Uses the margin cached by the last getTableRowMargin call, not a freshly computed one.
   */
  public int getX()
  {
      return (super.getX() + _mMargin);
  }

  /**
   * Line box positions come from the first cell only; an empty row gives 0.
   */
  public int getX(int lineBoxIndex)
  {
      Box child = firstChild();
      if (child != null) {
        TableCellBox cellBox = (TableCellBox) child;
        return cellBox.getX(lineBoxIndex);
      }
      return 0;
  }

  /**
   * No background is painted for the row itself.
   */
  protected void paintBackground(Graphics g, int xOffset, int yOffset, int width, int height) {
  }

  protected boolean isVisible(Rectangle r, final int x, final int y, final int w, final int h) {
    // boxes can leak out of their parents ......
    return true;
  }

  protected void paintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted) 
  {
    // Cells are painted in z-order and culled only horizontally against the clip. With a clip at x
    // 100 and width 50, a cell at cx 40 with width 60 reaches 100 and is painted, while one
    // starting at 151 is skipped. Vertical position is not tested.
    Rectangle graphicsClip = getDisplayManager().getRenderer().getGraphicsClipBounds();
    Iterator<Box> children = BoxHelper.getChildrenInZOrder(this);
    
    while(children.hasNext()) {

      Box b = children.next();
      int cx = xOffset + b.getX();
      int cy = yOffset + b.getY();
      int cw = b.getWidth();
      if (cx + cw >= graphicsClip.x && graphicsClip.x + graphicsClip.width >= cx) {
        b.paint(g, cx, cy, selectionPainted);
      }
    }
 }
  
  /**
   * Counts the child cells, then checks that many column slots from column 0 for a column or row
   * span above 1. Slots are indexed by column rather than by child, so the first N columns are
   * checked.
   */
  public boolean hasSpannedCells()
  {
    int count = 0;
    for (Box child = firstChild(); child != null;
         child = child.nextBox()) 
    {
      count++;
    }
    for (int i = 0; i < count; i++) 
    {
      CellInfo cellInfo = getCellInfo(i);
      if (cellInfo != null)
      {
        if (cellInfo.getColSpan() > 1 || 
            cellInfo.getRowSpan() > 1)
          return true;
      }
    }
    return false;
  }
    
  /**
   * Largest row span among the cells, never below 1.
   */
  public int getMaxSpannedRowCells()
  {
    int spannedRows = 1;
    
    for (Box child = firstChild(); child != null;
         child = child.nextBox()) 
    {
      int rs = ((TableCellBox)child).getRowSpan();
      if (rs > 1 && rs > spannedRows)
          spannedRows = rs;
    }

    return spannedRows;
  }

  /**
   * Assigns each cell, in child order, the first free run of column slots wide enough for its
   * span, searching from column 0. Slots the previous row marked as covered by a row span are not
   * free, so cells flow around them. The span's first slot gets status (1,1), and each later slot
   * gets (1,2) and a link to the slot on its left. For example, colSpan 3 placed at column 1 gives
   * slot 1 (1,1), slot 2 (1,2) linked to 1, and slot 3 (1,2) linked to 2.
   */
  public void positionCellBoxes()
  {
  	for (Box child = firstChild(); child != null;
  		child = child.nextBox() ) 
        {
  		TableCellBox cellBox = (TableCellBox) child;
  		int colpos = 0;
  		int colSpan = cellBox.getColSpan();
                int newColPos = _findCellBoxPos(colpos, colSpan);
                cellBox.setColPos(newColPos);
                // A slot that already exists is cleared and reused; when there is none, a new one
                // is appended.
                CellInfo scellInfo = getCellInfo(newColPos);
                if (scellInfo == null)
                {
                    scellInfo = new CellInfo();
  		    _mCellInfo.add(scellInfo);
                }
                else
                {
                    scellInfo.clear();
                }
  		scellInfo.setRowColStatus(1, 1);
  		scellInfo.setRowColSpan(cellBox.getRowSpan(), colSpan);
  		if (colSpan > 1)
                {
  		    for (int i = 1; i < colSpan; ++i)
                    {
                        CellInfo cellInfo = getCellInfo(newColPos + i);
                        if (cellInfo == null)
                        {
                            cellInfo = new CellInfo();
                            _mCellInfo.add(cellInfo);
                        }
  		        cellInfo.setRowColStatus(1, 2);
  		        cellInfo.setRowColSpan(cellBox.getRowSpan(), colSpan);
  		        cellInfo.setSpanningCellInfo(scellInfo);
                        scellInfo = cellInfo;
                    }
                }
  	}
    }


    /**
     * Returns the first column at or after askingColPos where colSpan slots in a row have row
     * status none, or where a slot is missing. On a missing slot it returns the start of the
     * current run. When a slot is taken, the search restarts just past it. With slots [taken,
     * free, taken, free] and colSpan 2: start 0 is taken, start 1 hits the taken slot 2, start 3
     * has slot 3 free and slot 4 missing, so it returns 3.
     */
    private int _findCellBoxPos(int askingColPos, int colSpan)
    {
      int colPos = askingColPos;
  
      // With no slot at the asked column, the list ends there and that column is used as is.
      CellInfo cellInfo = getCellInfo(askingColPos);
      if (cellInfo != null)
      {
          int i, count;
          do
          {
              for (i = askingColPos, count = 0; count < colSpan; ++count)
              {
                  CellInfo tcellInfo = getCellInfo(i + count); 
                  if (tcellInfo == null)
                  {
                      colPos = i;
                      return colPos;
                  }
                  else if (!tcellInfo.isRowStatusNone())
                  {
                      askingColPos = i + count + 1;
                      break;
                  }
              }
           
              // All colSpan slots were free, so the run starting at askingColPos fits.
              if (count == colSpan)
              {
                  colPos = askingColPos;
                  break;
              }
          }while(true);
      }
      return colPos;
  }

  /**
   * True when a cell here spans rows or when the parent group reports a cell from an earlier row
   * reaching into this one; the parent is cast to TableGroupBox.
   */
  private boolean someCellsAreSpanned()
  {
    int noRowsSpanned = getMaxSpannedRowCells();
    boolean someCellsAreSpanned;
    
    if (noRowsSpanned > 1)
      someCellsAreSpanned  = true;
    else
      someCellsAreSpanned = ((TableGroupBox)getParent()).isSpannedInto(this);

    return someCellsAreSpanned;
  }
  

  /**
   * When spans are involved, cells can reach past the row's own bounds. So each cell is asked
   * directly, with its offset added to the row position, and the first hit wins, or null if none.
   */
  public Box findEnclosingBox(Point boxPos, Rectangle bounds)
  {
    
    boolean doItHere = someCellsAreSpanned();

    if(doItHere)
    {
        Point childPos = new Point();

        for (Box child = firstChild(); child != null;
             child = child.nextBox())
        {
            childPos.move(0,0);
            childPos.x = child.getX();
            childPos.y = child.getY();

            childPos.x += boxPos.x;
            childPos.y += boxPos.y;
 
            Box rv = child.findEnclosingBox(childPos, bounds);
            if (rv != null)
                return rv;
        }
        return null;
    }
    else
    {
      return super.findEnclosingBox(boxPos, bounds);
    }

  }

  /**
   * Maps a point in row coordinates to an edit position. Without spans, the point must lie inside
   * the row. A general position on the row wins first, then the topmost cell under the point. Next
   * comes the position before the first cell, in visual order, that starts right of x. Last comes
   * the end of the row: after the last cell, or inside an empty row's content. With spans, the
   * previous row and every cell are tried even outside the row.
   */
  public EditPosition getHitInfo(int x, int y) 
  {
    EditPosition pos;

    if(!someCellsAreSpanned()){
      if (x >= 0 && y >= 0 && x < getWidth() && y < getHeight()) {
        pos = BoxHelper.getGeneralPositionOn(x, y, this);
        if (pos != null) {
          return pos;
        }

        // Reversed z-order asks the topmost cell first, so overlapping cells resolve to the one
        // drawn on top.
        Iterable<Box>  cells = BoxHelper.getChildrenInReversedZOrder(this);
        for (Box cell: cells){
          int xOffset = BoxHelper.getXOfsset(cell, this);
          int yOffset = BoxHelper.getYOfsset(cell, this);
          EditPosition rv = cell.getHitInfo(x - xOffset, y - yOffset);
          if (rv != null) {
            return rv;
          }
          
        }
        
        for (Box cell = firstChild(); cell != null; cell = cell.visualNextBox()) {
          int xOffset = BoxHelper.getXOfsset(cell, this);

          if (x < xOffset) {
            return BoxHelper.getPositionBefore(cell);
          }
        }
        
        // An empty row gives a caret inside its related content at offset 0 when that node may
        // hold children, or a position at the node itself otherwise.
        if(firstChild() == null){
          ONode relatedContent = BoxHelper.getRelatedContent(this);
          if(relatedContent.mayHaveChildren())
            return relatedContent.getDocument().createPosition(0,relatedContent);
          else
            return relatedContent.getDocument().createPosition(relatedContent);
        }
        else{
          return BoxHelper.getPositionAfter(lastChild());
        }
      }
      else {
        return null;
      }
    }
    else {

      // A cell spanning down from the previous row is a child of that row, so the point goes there
      // first, moved into that row's coordinates. If this row sits 40 below the previous one, a
      // point at y 5 here is y 45 there.
      boolean spannedInto = ((TableGroupBox)getParent()).isSpannedInto(this);

      if(spannedInto){
        Box prevRow = previousBox();
        if(prevRow != null){

          int xOffset = BoxHelper.getXOfsset(this, this.getParent());
          int yOffset = BoxHelper.getYOfsset(this, this.getParent());
          int prevRowXOffset = BoxHelper.getXOfsset(prevRow, this.getParent());
          int prevRowYOffset = BoxHelper.getYOfsset(prevRow, this.getParent());

          
          EditPosition rv = prevRow.getHitInfo(x + xOffset - prevRowXOffset, 
                                               y + yOffset - prevRowYOffset);

          if (rv != null)
               return rv;
        }
      }

      // Cells are asked even when the point is outside this row, since a spanning cell can reach
      // past it; the before and end positions apply only inside the row.
      boolean pointInsideThisRow = true;
      if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
        pointInsideThisRow = false;   
      }

      for (Box cell = firstChild(); cell != null; cell = cell.visualNextBox()) {

        int xOffset = BoxHelper.getXOfsset(cell, this);
        int yOffset = BoxHelper.getYOfsset(cell, this);
        
        EditPosition rv = cell.getHitInfo(x - xOffset, y - yOffset);
        if (rv != null)
           return rv;

        if (rv != null) {
          return rv;
        }

        if (pointInsideThisRow && x < xOffset) {
          return BoxHelper.getPositionBefore(cell);
        }
      }

      if (pointInsideThisRow){
        if(firstChild() == null){
          ONode relatedContent = BoxHelper.getRelatedContent(this);
          if(relatedContent.mayHaveChildren())
            return relatedContent.getDocument().createPosition(0,relatedContent);
          else
            return relatedContent.getDocument().createPosition(relatedContent);
        }
        else{
          return BoxHelper.getPositionAfter(lastChild());
        }
      }
      else {
        return null;
      }
    }
  }

  /**
   * Positions on the row's own content get a vertical caret at the row's right edge, inset by half
   * the horizontal cell spacing, rounded up. With width 200 and spacing 5, the caret sits at x
   * 197. It runs from 1 below the top to 2 above the bottom, in absolute coordinates, and needs
   * the enclosing TableBox. Any other position is left to the superclass.
   */
  public Shape getPositionShape(EditPosition hit) { 
    if (hit.isOn()) {
      return super.getPositionShape(hit);
    }

    if (hit.getNode() != BoxHelper.getRelatedContent(this)) {
      return super.getPositionShape(hit);
    }
    TableBox tableBox = (TableBox) BoxHelper.getTableBox(this);
    int cellSpacing = BoxAttrHelper.getHBorderSpacing(tableBox.getBoxAttributes());
    int dx = getWidth() - (cellSpacing + 1) / 2;
    int height = getHeight();
    Point absPos = getAbsOrigin(null);
    Shape caretShape = new Line2D.Float(absPos.x + dx, absPos.y + 1, 
                                absPos.x + dx, absPos.y + height - 2);

    return caretShape;
  }

  /**
   * Sets up the next row's column slots from this row's slots, growing the next row's list in
   * order where it is shorter. A slot starting a row span above 1 marks the next row's slot as
   * covered and links it back. A covered slot follows its links up to the origin to see whether
   * the span reaches one more row. Any other status clears the next slot.
   */
  void updateCellInfo(TableRowBox nextRowBox)
  {
    int size = _mCellInfo.size();
    for (int i = 0; i < size; ++i)
    {
        CellInfo cellInfo = (CellInfo)_mCellInfo.get(i);
        CellInfo newCellInfo = nextRowBox.getCellInfo(i);
        if (newCellInfo == null)
        {
            newCellInfo = new CellInfo();
            nextRowBox.addCellInfo(newCellInfo);
        }
        
        // This reads the slots filled by this row's positionCellBoxes, and the next row's
        // positionCellBoxes only skips slots marked here, so the two calls run in that order.
        int rowStatus = cellInfo.getRowStatus();
        if (rowStatus == 1)
        {
            if (cellInfo.getRowSpan() > 1)
            {
                newCellInfo.setRowStatus(2);
                newCellInfo.setColStatus(cellInfo.getColStatus());
                newCellInfo.setSpanningCellInfo(cellInfo);
            }
            else
            {
                newCellInfo.clear();
            }
        }
        else if (rowStatus == 2)
        {
            // hops counts rows from the origin to the next row. For an origin with rowspan 3: from
            // the second row the origin is one link up, hops becomes 2, and 3 > 2 marks the third
            // row. From the third row it is two links up, hops becomes 3, and the fourth row's
            // slot is left as is.
            int hops = 1;

            CellInfo spanningCellInfo = cellInfo.getSpanningCellInfo();
            while(spanningCellInfo != null && 
                     spanningCellInfo.getRowStatus() == 2)
            {
                spanningCellInfo = spanningCellInfo.getSpanningCellInfo();
                ++hops;
            }
            ++hops;
            if (spanningCellInfo != null && spanningCellInfo.getRowSpan() > hops)
            {
                newCellInfo.clear();
                newCellInfo.setRowStatus(2);
                newCellInfo.setColStatus(cellInfo.getColStatus());
                newCellInfo.setSpanningCellInfo(cellInfo);
            }
        }
        else
        {
            newCellInfo.clear();
        }
    }
  }

    /**
     * Out-of-range indexes, negative ones included, give null, which callers read as no slot there
     * yet.
     */
    private CellInfo getCellInfo(int index)
    {
        if ((index < _mCellInfo.size()) && (index >= 0))
            return (CellInfo)_mCellInfo.get(index);
        return null;
    }

    private void addCellInfo(CellInfo cellInfo)
    {
        _mCellInfo.add(cellInfo);
    }

   public int getSpannedCellCount()
   {
    return _mSpannedCellCount;
   }

  public void findMinMax(TableBox tableBox, boolean spanned)
  {
     if (spanned)
        _findSpannedMinMax(tableBox);
     else 
        _findUnspannedMinMax(tableBox);

  }
  
  /**
   * Second pass for cells spanning several columns. When a cell's min or max is larger than the
   * sum over its columns, the columns are widened. Spanned-pass widths are used when their sum is
   * positive, and the unspanned widths otherwise. Single-column cells are skipped.
   */
  private void _findSpannedMinMax(TableBox tableBox)
  {
      int usminw[] = tableBox.getColMinWidth();
      int usmaxw[] = tableBox.getColMaxWidth(); 
      int minw[] = tableBox.getSpannedColMinWidth();
      int maxw[] = tableBox.getSpannedColMaxWidth();
      tableBox.isFixedLayout();

      Box child = firstChild();
      while( child != null )
      {
         TableCellBox cBox = (TableCellBox)child;
         int colSpan  = cBox.getColSpan();

         if (colSpan == 1)
         {
            child = child.nextBox();
            continue;
         }
         
         tableBox.addToSpannedCell(cBox);
         int cellMin = cBox.getMinWidth();
         int cellMax = cBox.getMaxWidth();
         int colPos = cBox.getColPos();
  
         // Sums over the covered columns: the cur pair from the spanned-pass arrays and the us
         // pair from the unspanned arrays.
         int uscurmin = 0;
         int uscurmax = 0;
         int curmin = 0;
         int curmax = 0;
         
         for(int l =0; l < colSpan; l++)
         {
              curmin += minw[l+colPos];
              curmax += maxw[l+colPos];
              uscurmin += usminw[l+colPos];
              uscurmax += usmaxw[l+colPos];
         }
        
	 if (cellMin > curmin)
         {
              if(curmin >0)
              {
                  //spanned Min
                  if (curmax < cellMin)
                  {
                       // Even the columns' maxes can't hold the cell's min, so each column's min
                       // becomes its share of cellMin by its max. Maxes 30 and 70 with cellMin 150
                       // give mins 45 and 105.
                       for(int l =0; l < colSpan; l++)
                       {
                           minw[colPos + l] = (maxw[colPos + l] * cellMin) / curmax;
                       }
                  }
                  else
                  {
	              // The shortfall is split by each column's room (max minus min), and the
	              // remaining shortfall and room are tracked so rounding left over goes to later
	              // columns. For mins 40 and 40, maxes 60 and 100, and cellMin 120: the first
	              // column gets 20*40/80 = 10, leaving 30 to split over room 60, so the second
	              // gets 30 and the total is 120.
	              int minDiff = cellMin - curmin;
	              int maxminDiff = curmax - curmin;

	              for (int l = 0; l < colSpan; l++) 
                      {
	                   int min = minw[colPos + l];
                           int max = maxw[colPos + l];
                           if (maxminDiff > 0)
                           {
	                        minw[colPos + l] +=
			              (max - min) * minDiff / maxminDiff;
		           }
	          
                           maxminDiff += -max + min;
	                   minDiff += -minw[colPos + l] + min;
                       }
                  }
              }
              else //US Min
              {
                 // The shortfall over the unspanned mins is shared by each column's part of
                 // uscurmin, rounded to the nearest whole number by looking at the fraction. With
                 // diff 5 and mins 30 and 70, the shares 1.5 and 3.5 become 2 and 4.
                 if (cellMin > uscurmin)
                 {
                     int toadd = 0; 
                     int diff = cellMin - uscurmin;

                     for(int l =0; l < colSpan; l++)
                     {
                        toadd = 0;
                        float wp = diff * ((float)usminw[colPos + l]/(float)uscurmin);
                        float remain = wp%(int)wp;
                        remain = (float)(remain*100.0);
                        if ((int)remain >= 50)
                                toadd = (int)wp + 1;
                        else
                                toadd = (int)wp;
                        usminw[colPos + l] += toadd;
                     
                     }
                 } 
              }
	 }
    
         if(cellMax > curmax)
         {
                if(curmax > 0)
                {
                     // Each spanned max grows by its share of the excess. Maxes 40 and 60 with
                     // cellMax 150 grow by 20 and 30, to 60 and 90.
                     for( int l=0; l < colSpan; l++)
                     {
                          maxw[colPos + l] += (((cellMax - curmax) *maxw[colPos+l])/curmax);
                     }
                }
                else
                {
                    if(cellMax > uscurmax)
                    {
                         int toadd = 0;
                         int diff = cellMax - uscurmax;
                         int added = 0;

                         for(int l=0; l < colSpan; l++)
                         {
                              toadd = 0;
                              // Shares below 1 use the share itself as the fraction, so 0.5 still
                              // rounds up to 1.
                              float wp = diff*((float)usmaxw[colPos+l]/(float)uscurmax);
                              float remain = wp;
                              if(wp >= 1)
                                   remain = wp%((int)wp);
                              remain = (float)(remain*100.0);
                              if ((int)remain >= 50)
                                       toadd = (int)wp + 1;
                              else
                                       toadd = (int)wp;
                              
                              usmaxw[colPos + l] += toadd;
                              added += toadd;
                         }
                         
                         // Units lost to rounding down go one at a time to the leading columns.
                         // With diff 4 over three equal maxes, each share 1.33 becomes 1 and the
                         // first column gets the leftover unit.
                         diff = diff - added;
                         if(diff > 0)
                         {
                             int l = 0;
                             while(l< colSpan && diff > 0)
                             {
                                usmaxw[colPos+l]++;
                                l++;
                                diff--;
                             }
                         }
                             
                    }
                    
                            
                }
         }
       
         child = child.nextBox();
       }               
       
  }


  

  /**
   * First pass for single-column cells: each column keeps the largest cell min, max and percentage
   * width, and flags any set length width. Under fixed layout the first cell to give a column a
   * min decides it, and later cells in that column are skipped.
   */
  private void _findUnspannedMinMax(TableBox tableBox)
  {
        int minw[] = tableBox.getColMinWidth();
  	int maxw[] = tableBox.getColMaxWidth(); 
        int perc[] = tableBox.getColPercentage(); 
  	boolean setw[] = tableBox.getColSetWidth();
        boolean fixedLayout = tableBox.isFixedLayout();
        Box child = firstChild();
        
	while( child != null )
        {
  	   TableCellBox cBox = (TableCellBox)child;
  	   int colSpan  = cBox.getColSpan();
  	   if (colSpan > 1) 
           {
               child  = child.nextBox();
  	       continue;	// account for the spanning later
           }
         
  	   int colPos = cBox.getColPos();
  	   if (fixedLayout && minw[colPos] > 0) 
           {
               child  = child.nextBox();
  	       continue;
           }
         
  	   BoxAttributes ba = cBox.getBoxAttributes();
  	   int cellMin = cBox.getMinWidth();
  	   int cellMax = cBox.getMaxWidth();
  	   int width   = BoxAttrHelper.getJustWidth(ba);
  	   // A percentage width keeps the largest percentage seen in the column, and auto records
  	   // nothing.
  	   if (width == BoxAttributesConstants.PCT_VALUE)
           {
  	        width = BoxAttrHelper.getPercentageValue(ba, "width");
  	    	if ( width > perc[colPos])
        		perc[colPos]= width;
            }
  	    else if (width == BoxAttributesConstants.AUTO) 
            {
    		// auto width: nothing to record
            }
  	    else if (width > 0)
    		setw[colPos] = true;
            
  	    if (cellMin > minw[colPos])
    		minw[colPos] = cellMin;
            
  	    if (cellMax > maxw[colPos])
    		maxw[colPos] = cellMax;
           
  	    // Fixed layout with a set width forces both min and max to the declared width plus the
  	    // non-percentage horizontal padding and both borders. Width 100, padding 5 and 5, and
  	    // borders 1 and 1 give 112.
  	    if (fixedLayout && setw[colPos] ) 
            {
    		//compute width based on padding and border(if any)
      		int v = BoxAttrHelper.getPaddingLeft(ba);
      		if (v != BoxAttributesConstants.PCT_VALUE)
      			width += v;
      		v = BoxAttrHelper.getPaddingRight(ba);
      		if (v != BoxAttributesConstants.PCT_VALUE)
      			width += v;
      		v = BoxAttrHelper.getBorderLeftWidth(ba);
      			width += v;
      		v = BoxAttrHelper.getBorderRightWidth(ba);
      			width += v;
                maxw[colPos] = width;
                minw[colPos] = width;
           }

           child = child.nextBox();
        }
  }

   /* counts the cells spanning several columns,
   * then does the regular preLayout work
   */
  public void preLayout(LayoutContext layoutContext) 
  {
      // The count is rebuilt from scratch each time, so cells added or removed since the last
      // layout are reflected.
      _mSpannedCellCount = 0; //reset
      for (Box child = firstChild(); child != null; child = child.nextBox())
      {
  	 TableCellBox cellBox = (TableCellBox)child;
         if (cellBox.getColSpan() > 1)
                _mSpannedCellCount++;
      }

     super.preLayout(layoutContext);
   }
	
   /**
   * do the actual measuring
   */

   public void layout(LayoutContext layoutContext, int parentWidth, int parentHeight) 
   {

      // An early stop leaves the row dirty, so it is laid out again later.
      if (layoutContext.isLayoutStopRequested()) {
         return;
      }

      TableBox tableBox = (TableBox)BoxHelper.getTableBox(this);
      int cellSpacing = BoxAttrHelper.getHBorderSpacing(tableBox.getBoxAttributes());
      for (Box child = firstChild(); child != null; child = child.nextBox()) {
  	TableCellBox cellBox = (TableCellBox)child;
  	// Cells take their x from the table's column positions and sit at the row's top.
  	cellBox._mX = tableBox.getColXValue(cellBox.getColPos());
  	cellBox._mY = 0;
  	int colSpan = cellBox.getColSpan();
  	// A cell spans its columns' widths plus the spacing between them. Three columns of 50, 60 and
  	// 70 with spacing 4 give 188.
  	int cellWidth = (colSpan - 1) * cellSpacing;
  	for (int j = 0; j < colSpan; ++j) {
  		cellWidth += tableBox.getColWidth(cellBox.getColPos() + j);
  	}
        
  	cellBox._mVisibleWidth = cellWidth;
        cellBox.layout(layoutContext, cellWidth, parentHeight);
      }
      setDirty(false);
   }
   
   /**
    * Raises the row to its tallest cell that spans only this row. In the last row every cell
    * counts, since no later row can share a span.
    */
   void updateHeightFromUnSpanned()
   {
       for (Box child = firstChild(); child != null; child = child.nextBox()) {
           TableCellBox b = (TableCellBox)child;
           if ((b.getRowSpan() == 1) || (nextBox() == null))
             if( b.getIntrinsicHeight() > _mVisibleHeight)
                _mVisibleHeight = b.getIntrinsicHeight();
        }

   }

   /**
    * For each cell spanning rows, not counting the last row, the heights of the rows it covers are
    * summed, up to its span or the end of the group. The cell's need is its intrinsic height minus
    * the spacing between those rows. A shortfall is spread over the rows by their height or, when
    * they all have zero height, evenly. Rows of 20 and 30 with a need of 100: the first grows by
    * 50*20/50 = 20 to 40, leaving 60 over 30, so the second grows by 30 to 60.
    */
   void updateHeightFromSpanned(int vCellSpacing)
   {
       Box child = firstChild();
       Box firstChild = child;
       while(child != null)
       {
           TableCellBox cellBox = (TableCellBox)child;
           if(cellBox.getRowSpan() > 1 && nextBox() != null)
           {
               int combinedHeight = 0;
               Box rowBox = this;
               int j = 0;
               while (j < cellBox.getRowSpan() && rowBox != null) 
               {
                 combinedHeight += rowBox.getHeight();
                 rowBox = rowBox.nextBox();
                 j++;
                 
               }
               int cellHeight =0;
               // j is at least 1 here, since this row is always counted; the spacing between j
               // rows is (j-1) gaps.
               if(j>0)
                   cellHeight = cellBox.getIntrinsicHeight()-(j-1)*vCellSpacing;    
               else
                   cellHeight = cellBox.getIntrinsicHeight();

               if(combinedHeight < cellHeight)
               {
                    rowBox = this;
                    if(combinedHeight >0)
                    {
                        for (int k = 0; k < j && rowBox != null && combinedHeight>0; ++k) 
                        {
			    int prevHeight = rowBox.getHeight();
			    rowBox._mVisibleHeight += ((cellHeight - combinedHeight)*rowBox.getHeight())/combinedHeight;
                            cellHeight -= rowBox.getHeight();
                            combinedHeight -=prevHeight;
                            rowBox = rowBox.nextBox();
                        }
                    }
                   else
                   {
                      cellHeight = cellHeight/j;
                      for(int k =0; k<j && rowBox != null ; ++k)
                      {
                           rowBox._mVisibleHeight += cellHeight;
                           rowBox = rowBox.nextBox();
                      }
                   }
                        
               }
            
           }
           child = child.nextBox();
       }

   }

   /**
    * Only a fixed height raises the row; auto and percentage heights are ignored, and an explicit
    * height never shrinks it.
    */
   void updateHeightFromItself()
   {
       int ht = BoxAttrHelper.getHeight(getBoxAttributes());
       if(ht != BoxAttributesConstants.AUTO && ht != BoxAttributesConstants.PCT_VALUE && ht > _mVisibleHeight)
           _mVisibleHeight =  ht;
 
   }

   /**
    * Sets each cell's height to the rows it spans plus the spacing between them, after the row
    * heights are settled. For rows of 40 and 60 with spacing 2, that is 40+2+60+2 less the
    * trailing 2, so 102. A cell shorter than that has its content moved by the whole gap for
    * bottom alignment, or half of it for middle.
    */
   void updateCellHeight(int vCellSpacing)
   {

      for (Box child = firstChild(); child != null; child = child.nextBox())
      {
  	 TableCellBox cellBox = (TableCellBox)child;
  	 int j = 0;
         int h =0;
         j = 0;
  	 for(Box rowBox = this; j < cellBox.getRowSpan() && rowBox != null; rowBox = rowBox.nextBox(), j++) 
         {
           h += rowBox.getHeight() + vCellSpacing;
  	 }
         if(h > 0) h -= vCellSpacing;
         int offset = 0;
         if(cellBox.getIntrinsicHeight() < h)
         {
             int diff = h - cellBox.getIntrinsicHeight();
             if (diff > 0)
		{
  		   KeywordValue vAlign = BoxAttrHelper.getVerticalAlign(cellBox);
  		   if (vAlign != null)
                   {
  			if (vAlign == KeywordConstants.V_BOTTOM) {
  				offset = diff;
  			} else if (vAlign == KeywordConstants.V_MIDDLE) {
  				offset = diff / 2;
  			}
  		   }
  		}
             
         }
         // The offset adds to any earlier offset instead of replacing it.
         cellBox._mVerticalOffset += offset;
         cellBox._mVisibleHeight = h;
      }
   }
   
   /**
    * Returns the starting column of the first cell that recognizes colId, counted by adding the
    * column spans of the cells before it; -1 when no cell matches.
    */
   protected int getColumnNoFromId(String colId) {
      Box child = firstChild();
      int colNo = 0;
      while (child != null) {
         TableCellBox cellBox = (TableCellBox) child;
         int cellColNo = cellBox.getColumnNoFromId(colId);
         if (cellColNo != -1) {
            return colNo;
         }
         colNo += cellBox.getColSpan();
         child = child.nextBox();
      }
      return -1;
   }

}
