/*
 * Maps screen points and up or down caret moves to edit positions by walking the display manager's
 * box tree. Hit tests are cached per point, and a cached position found detached empties the whole
 * cache. Up or down movement first tries the adjacent line of the current root inline line box at
 * the caret's x. Failing that, it climbs to the enclosing block, table row or cell, finds the
 * neighbouring box in that direction and enters it through getViewPosInBlock. An inner document
 * listener and a layout listener, registered in the constructor and setViewDocument and removed in
 * destroy, invalidate cached hits and view positions when the view changes.
 */
package oracle.jdevimpl.webapp.view;

import java.awt.Point;
import java.awt.Shape;
import java.util.HashMap;

import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.events.DocumentAdapter;
import oracle.jdevimpl.webapp.model.events.DocumentListener;
import oracle.jdevimpl.webapp.model.events.LoadEvent;
import oracle.jdevimpl.webapp.model.events.ONodeEvent;
import oracle.jdevimpl.webapp.model.events.OTextEvent;
import oracle.jdevimpl.webapp.view.box.BlockBox;
import oracle.jdevimpl.webapp.view.box.BlockLevelBox;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxHelper;
import oracle.jdevimpl.webapp.view.box.FieldSetBox;
import oracle.jdevimpl.webapp.view.box.LineBox;
import oracle.jdevimpl.webapp.view.box.MarkerEnclosingBox;
import oracle.jdevimpl.webapp.view.box.RootInLineBox;
import oracle.jdevimpl.webapp.view.box.TableBox;

import org.w3c.dom.Node;

class PositionManagerImpl extends PositionManager
{
  public PositionManagerImpl(DisplayManager manager)
  {
    _mDisplayManager = manager;
    
    // Registered here and removed in destroy, so each instance must be destroyed or the layout
    // keeps a reference to it.
    _mDisplayManager.getLayout().addLayoutListener(getPositionInvalidator());
  }
  
  public void destroy()
  {
    // Detaches the invalidator from the current view document before the superclass teardown, so
    // no change event reaches a half-destroyed manager.
    if (_mViewDocument != null)
    {
      _mViewDocument.removeDocumentListener(_mViewPositionInvalidator);
    }
    
    super.destroy();
    
    _mDisplayManager.getLayout().removeLayoutListener(getPositionInvalidator());
    _mPointToPositionCache.clear();
  }
  
  /**
   * Moves the single invalidator from the old document to the new one, so at most one document
   * notifies this manager; passing null just detaches it.
   */
  public void setViewDocument(OViewDocument viewDocument)
  {
    super.setViewDocument(viewDocument);
    
    if (_mViewDocument != null)
    {
      _mViewDocument.removeDocumentListener(_mViewPositionInvalidator);
    }
    _mViewDocument = viewDocument;
    
    if (_mViewDocument != null)
    {
      _mViewDocument.addDocumentListener(_mViewPositionInvalidator);
    }
  }
  
  protected java.awt.Shape getPositionShape(EditPosition viewPosition)
  {
    // Hidden positions give null instead of a shape.
    if (!isVisible(viewPosition))
      return null;
    
    return getVisiblePositionShape(viewPosition);
  }
  
  private Shape getVisiblePositionShape(EditPosition viewPosition)
  {
    return (getViewManager().getShape(viewPosition));
  }
  
  protected ViewManager getViewManager()
  {
    return _mDisplayManager;
  }
  
  /**
   * Returns null when the editor is disabled. Results are cached by Point, which compares by x and
   * y, and the _NULL_VALUE sentinel records a known miss so it is not hit-tested again.
   */
  protected EditPosition viewHitTest(int x, int y)
  {
    if (!_mDisplayManager.isEditorEnabled()) return null;
    
    Point viewPos = new Point(x, y);
    
    Object cachedValue = _mPointToPositionCache.get(viewPos);
    if (cachedValue == _NULL_VALUE)
      return null;
    
    if (cachedValue != null)
    { // got info from cache
      EditPosition cachedPos = (EditPosition) cachedValue;
      // A detached cached entry means the layout has changed since it was stored, so every cached
      // hit is dropped, not just this one, and the point is hit-tested anew.
      if (cachedPos.detached())
      { // cached hit info is invalid
        invalidateHits();
      }
      else 
        return cachedPos.copy(); // valid view position in hit cache
    }
    
    // not found hit info in cache or has been flushed
    
    EditPosition cachedPos = _mDisplayManager.getViewPosition(viewPos);
    if (cachedPos == null)
    {
      // Records the miss so repeated tests at the same point return null from the cache.
      _mPointToPositionCache.put(viewPos, _NULL_VALUE);
      return null;
    }
    
    // The cache keeps its own copy and the caller gets the original, so neither can change the
    // other's position.
    _mPointToPositionCache.put(viewPos, cachedPos.copy());
    return cachedPos;
  }
  
  protected void invalidateHits()
  {
    // Takes a snapshot of the values before clear empties the map, then detaches every stored
    // position except the miss sentinel.
    Object[] cached = _mPointToPositionCache.values().toArray();
    _mPointToPositionCache.clear();
    for (int i = 0; i < cached.length; i++)
    { 
      if (_NULL_VALUE != cached[i])
      {
        ((EditPosition) cached[i]).detach(); 
      }
    }
  }
  
  protected SourcePosition createGeneratedViewPosition(ONode viewNode, RelativePosition relPos, int textOffset)
  {
    Node sourceNode = viewNode.getSourceNode();
    // An area element tested with the ON relation maps straight to a position on its source node;
    // every other case uses the superclass's generated position.
    if (sourceNode != null 
        && relPos == PositionManager.RelativePosition.ON
        && "area".equalsIgnoreCase(viewNode.getName()))
    {
      return new SourcePosition(sourceNode);
    }
    return super.createGeneratedViewPosition(viewNode, relPos, textOffset);
  }
  
  /**
   * Returns the view position in the line or block above or below the
   * given view position.
   */
  protected EditPosition getUpDownViewPosition(EditPosition viewPos, boolean up)
  {
    // Null when there is no position, no display box for it, no visible shape where one is needed,
    // or nothing adjacent in that direction.
    if (viewPos == null)
      return null;
    
    Box layoutBox = _mDisplayManager.getDisplayBox(viewPos, true);
    if (layoutBox == null)
      return null;
    
    RootInLineBox lineBox = null;
    // Climbs visual parents only while they are inline and stops at the first RootInLineBox, so a
    // position sitting directly in a block leaves lineBox null.
    for(Box inLineBox = layoutBox; inLineBox != null && inLineBox.getType() == Box.BOX_INLINE; inLineBox = inLineBox.getVisualParent())
    {
      if (inLineBox instanceof RootInLineBox)
      {
        lineBox = (RootInLineBox)inLineBox;
        break;
      }
    }
    
    Box blockBox = null;
    
    if (lineBox != null)
    {
      Box adjLineBox = up ? lineBox.visualPreviousBox() : lineBox.visualNextBox();
      if (adjLineBox != null)
      {
        Shape shape = getVisiblePositionShape(viewPos);
        if (shape == null)
          return null;
        
        // Converts the caret's absolute centre x into the adjacent line's coordinates, for example
        // caret centre 340 with line origin 100 gives 240.
        int centerX = (int) shape.getBounds().getCenterX();
        Point pos = adjLineBox.getAbsOrigin(null);
        centerX -= pos.x;
        
        // Halves the line's property 5 value when it is above 1 and uses it as the y of the hit
        // test.
        int baseHeight = adjLineBox.getIntProperty(5);
        if (baseHeight > 1)
          baseHeight = baseHeight / 2;
        
        int boxRightEdge = adjLineBox.getWidth();
        // Clamps x to the line's last pixel column, so with width 200 the value 240 becomes 199; a
        // zero-width line uses 0.
        centerX = Math.min(centerX, boxRightEdge == 0 ? 0 : boxRightEdge - 1);
        EditPosition rv = adjLineBox.getHitInfo(centerX, baseHeight);
        if (rv != null)
          return rv;
      }
      
      // No hit in an adjacent line falls through to block navigation, starting from the parent of
      // the line box's parent.
      if (lineBox.getVisualParent() != null)
        blockBox = lineBox.getVisualParent().getVisualParent();
    }
    else
    {
      /*
       * if position gets determined when in a block then navigation continues within this one.
       */
      if ((viewPos.isIn()) && (layoutBox.firstChild() != null) && (layoutBox.getType() == Box.BOX_BLOCK) && (layoutBox instanceof BlockBox) && (viewPos.getNode() == layoutBox.getContent()))
      {
        
        Shape shape = getVisiblePositionShape(viewPos);
        if (shape == null)
          return null;
        
        int centerY = (int) shape.getBounds().getCenterY();
        Point pos = layoutBox.getAbsOrigin(null);
        centerY -= pos.y;

        BlockBox bb = (BlockBox)layoutBox;
        // Looks for a child block at the caret's relative y; only block children can be found this
        // way.
        Box childBox = bb.getBlockChildAt(centerY);
        
        if (childBox != null)  // consider point that will be hit, only blocks can be hit!
          return getViewPosInBlock(childBox, viewPos, up);
        else
        {
          
          if (bb.isBlockFormattingContext())
          {
            
            // A block forming a formatting context is entered through its last child, whatever the
            // direction.
            return getViewPosInBlock(layoutBox.lastChild(), viewPos, up);
          }
          else
          { // continue in the adjacent block
            
            Box adjBlock = getAdjToBlock(bb, up);
            if (adjBlock!=null)
              return getViewPosInBlock(adjBlock, viewPos, up);
          }
        }
        
      }
      // Otherwise climbs to the first non-inline ancestor and navigates from that block.
      for(; layoutBox != null && layoutBox.getType() == Box.BOX_INLINE; layoutBox = layoutBox.getVisualParent());
      blockBox = layoutBox;
    }
    
    if (blockBox == null)
      return null;
    
    Box adjBlockBox = null;
    // Rows and row groups move past the whole table, cells move cell by cell, and any other box
    // moves to its neighbouring block.
    if (blockBox.getType() == Box.BOX_TABLE_ROW || blockBox.getType() == Box.BOX_TABLE_ROW_GROUP
        || blockBox.getType() == Box.BOX_TABLE_FOOTER_GROUP || blockBox.getType() == Box.BOX_TABLE_HEADER_GROUP)
    {
      Box table = BoxHelper.getTableBox(blockBox);
      if (table != null)
        adjBlockBox = getAdjToBlock(table, up);
    }
    else if (blockBox.getType() == Box.BOX_TABLE_CELL)
      adjBlockBox = getAdjToTabeCell(blockBox, up);
    else
    {
      // now block box
      adjBlockBox = getAdjToBlock(blockBox, up);
    }
    
    if (adjBlockBox != null)
    {
      return getViewPosInBlock(adjBlockBox, viewPos, up);
    }
    
    return null;
  }
  
  /**
   * Moves to the cell of the nearest non-empty row below the cell's span (above the cell) that lies
   * under its left edge: the last one starting at or left of it, so cells spanned over from other
   * columns do not shift the column. Up takes a cell of an earlier row spanning down over the left
   * edge into the row above, as a cell spanning rows counts in each row it spans.
   */
  private Box getAdjToTabeCell(Box tableCellBox, boolean up)
  {
    Box adjBlockBox = null;
    Box rowBox = tableCellBox.getVisualParent(); // tr
    if (rowBox != null)
    {
      // The cell's absolute left edge picks the column in the neighbouring row.
      Point origin = tableCellBox.getAbsOrigin(null);
      int left = origin.x;
      Box adjRow = getAdjNonEmptyRow(rowBox, up);
      // Down: past the rows the cell spans
      while (!up && adjRow != null && adjRow.getAbsOrigin(null).y < origin.y + tableCellBox.getHeight())
        adjRow = getAdjNonEmptyRow(adjRow, up);
      // Up: a cell over the left edge that reaches down into the row above, from that row upwards
      for (Box row = adjRow; up && row != null && adjBlockBox == null; row = getAdjNonEmptyRow(row, up))
      {
        // Scans cells that start at or left of the left edge and keeps the last one that covers it
        // and reaches below the top of the row above. For example, with left 120, a cell at x 100
        // and width 80 covers it and one at x 0 and width 100 does not.
        for (Box cell = row.firstChild(); cell != null && cell.getAbsOrigin(null).x <= left; cell = cell.visualNextBox())
        {
          Point at = cell.getAbsOrigin(null);
          if (left < at.x + cell.getWidth() && at.y + cell.getHeight() > adjRow.getAbsOrigin(null).y)
            adjBlockBox = cell;
        }
      }
      if (adjRow != null && adjBlockBox == null)
      {
        Box cell = adjRow.firstChild();
        // The row is non-empty, so firstChild is present. For cells starting at 0, 100 and 200
        // with left 150, the loop stops on the cell at 100.
        for (; cell.visualNextBox() != null && cell.visualNextBox().getAbsOrigin(null).x <= left; cell = cell.visualNextBox());
        
        adjBlockBox = cell;
      }
    }
    
    if (adjBlockBox == null)
    {
      // no adjacent row: leave the table
      Box table = BoxHelper.getTableBox(tableCellBox);
      // Outside a table it falls back to the cell's own neighbouring block.
      if (table != null)
        adjBlockBox = getAdjToBlock(table, up);
      else
        adjBlockBox = getAdjToBlock(tableCellBox, up);
    }
    
    return adjBlockBox;
  }
  
  /**
   * Uses the immediate sibling row if it has cells. Otherwise it climbs the enclosing row, header
   * and footer groups and searches their neighbouring groups, in the same direction, for the
   * innermost non-empty row.
   */
  private Box getAdjNonEmptyRow(Box rowBox, boolean up)
  {
    Box adjRow = up ? rowBox.visualPreviousBox() : rowBox.visualNextBox();
    if (adjRow != null)
    {
      if (adjRow.firstChild() != null)
        return adjRow;
      
      adjRow = null;
    }
    
    Box rowGroup = rowBox.getParent();
    Box adjGroup = null;
    for (; adjRow == null && rowGroup != null && (
             rowGroup.getType() == Box.BOX_TABLE_ROW_GROUP 
          || rowGroup.getType() == Box.BOX_TABLE_FOOTER_GROUP 
          || rowGroup.getType() == Box.BOX_TABLE_HEADER_GROUP); 
          rowGroup = rowGroup.getParent())
    {
      adjGroup = up ? rowGroup.visualPreviousBox() : rowGroup.visualNextBox();
      for (; adjRow == null && adjGroup != null; adjRow = getInnerNonEmptyRow(adjGroup, up), adjGroup = up ? adjGroup.visualPreviousBox() : adjGroup.visualNextBox());
    }
    
    return adjRow;
  }
  
  private Box getInnerNonEmptyRow(Box rowGroup, boolean up)
  {
    // Starts from the end facing the move: the last child going up and the first going down.
    Box child = up ? rowGroup.lastChild() : rowGroup.firstChild();
    if (child == null)
      return null;
    
    if (child.getType() == Box.BOX_TABLE_ROW)
    {
      // Skips empty rows and returns null if every row in the group is empty.
      for (; child != null && child.firstChild() == null; child = up ? child.visualPreviousBox() : child.visualNextBox());
      return child;
    }
    else if (child.getType() == Box.BOX_TABLE_ROW_GROUP 
             || child.getType() == Box.BOX_TABLE_FOOTER_GROUP 
             || child.getType() == Box.BOX_TABLE_HEADER_GROUP)
    {
      Box innerRow = null;
      // Nested groups are searched recursively, one after another, until one yields a row.
      for (; innerRow == null && child != null; innerRow = getInnerNonEmptyRow(child, up), child = up ? child.visualPreviousBox() : child.visualNextBox());
      
      return innerRow;
    }
    
    return null;
  }
  
  /**
   * Takes the visual sibling in the given direction, skipping floated boxes. When there is none,
   * it repeats from the parent and returns null only after running out of ancestors.
   */
  private Box getAdjToBlock(Box blockBox, boolean up)
  {
    Box adjBlockBox = null;
    for (; blockBox != null && adjBlockBox == null; blockBox = blockBox.getParent())
    {
      adjBlockBox = up ? blockBox.visualPreviousBox() : blockBox.visualNextBox();
      for (; adjBlockBox != null && adjBlockBox.getType() == Box.BOX_FLOATED;
           adjBlockBox = up ? adjBlockBox.visualPreviousBox() : adjBlockBox.visualNextBox());
    }
    
    return adjBlockBox;
  }
  
  protected EditPosition getViewPosInBlock(Box adjBlockLevelBox, EditPosition viewPos, boolean up)
  {
    // Only block-level boxes of type BLOCK or TABLE_CELL produce a position; any other box gives
    // null.
    if (!(adjBlockLevelBox instanceof BlockLevelBox))
      return null;
    
    switch (adjBlockLevelBox.getType())
    {
      case TABLE_CELL:
      case BLOCK: {
        
        BlockBox blockBox = null;
        if (adjBlockLevelBox instanceof TableBox)
        {
          // A table is entered at the first cell of its first non-empty row going down, or its
          // last non-empty row going up; a table without such a row gives a position on the table
          // itself.
          Box row = getInnerNonEmptyRow(adjBlockLevelBox, up);
          if (row == null)
            return BoxHelper.getPositionOn(adjBlockLevelBox);
          
          adjBlockLevelBox = row.firstChild();
        }
        if (adjBlockLevelBox instanceof FieldSetBox)
        {
          blockBox = ((FieldSetBox) adjBlockLevelBox).getPrincipalBox();
        }
        else if (adjBlockLevelBox instanceof BlockBox)
          blockBox = (BlockBox) adjBlockLevelBox;
        else if (adjBlockLevelBox instanceof MarkerEnclosingBox)
          blockBox = ((MarkerEnclosingBox) adjBlockLevelBox).getPrincipalBox();
        
        if (blockBox != null)
        {
          if (blockBox.firstChild() == null)
          {
            // An empty block is hit at its centre. When its width or height is zero, the after or
            // before hit info is used instead. For example, width 80 and height 0 give x 40 and y
            // 0, so up calls getAfterHitInfo(40) and down calls getBeforeHitInfo(0).
            int x = blockBox.getWidth() / 2;
            int y = blockBox.getHeight() / 2;
            
            if (x != 0 && y != 0)
            {
              return blockBox.getHitInfo(x, y);
            }
            else
            {
              if (up)
                return blockBox.getAfterHitInfo(x, false);
              
              return blockBox.getBeforeHitInfo(y, false);
            }
          }
          else if (blockBox.isBlockFormattingContext())
          {
            // Blocks forming a formatting context are entered through their last child in the flow
            // going up and their first child in the flow going down.
            Box child = up ? blockBox.lastChild() : blockBox.firstChild();
            // Skips children outside the normal flow; if none remain, the recursive call gets null
            // and returns null.
            while (child != null && !child.inNormalFlow())
              child = up ? child.previousBox() : child.nextBox();
            
            return getViewPosInBlock(child, viewPos, up);
          }
          
          if (blockBox.getLineBox().firstChild() != null)
          {
            LineBox lineHolderBox = blockBox.getLineBox();
            Box lineBox = up ? lineHolderBox.lastChild() : lineHolderBox.firstChild();
            Shape shape = getVisiblePositionShape(viewPos);
            if (shape == null)
              return null;
            
            // Keeps the caret's x relative to the first or last line; unlike the line-to-line
            // case, the property 5 height is used as is and not halved.
            int centerX = (int) shape.getBounds().getCenterX();
            Point pos = lineBox.getAbsOrigin(null);
            centerX -= pos.x;
            
            int baseHeight = lineBox.getIntProperty(5);
            EditPosition rv = lineBox.getHitInfo(centerX, baseHeight);
            if (rv != null)
              return rv;
          }
          
          // When no line yields a hit, falls back to a position on the block.
          return BoxHelper.getPositionOn(blockBox);
        }
      }
    }
    
    return null;    
  }
  
  protected boolean inSameLine(EditPosition pos1, EditPosition pos2)
  {
    // Two positions share a line only if both resolve to the very same line box object; a position
    // with no line box is never in the same line.
    Box lineBox1 = _mDisplayManager.getLineBox(pos1);
    if (lineBox1 == null)
      return false;
    
    Box lineBox2 = _mDisplayManager.getLineBox(pos2);
    if (lineBox2 == null)
      return false;
    
    return (lineBox1 == lineBox2);
  }
  
  protected boolean isInLine(EditPosition pos)
  {
    return (_mDisplayManager.getLineBox(pos) != null);
  }
  
  /**
   * Every position info is a PositionInfoImpl, which invalidateAllViewPositions relies on when it
   * casts.
   */
  protected PositionInfo newPosition(
    ExtendedDomPosition sourcePosition, EditPosition[] viewPosition)
  {
    return new PositionInfoImpl(sourcePosition, viewPosition, this);
  }
  
  //  called by invalidator on view document change. calls invalidators on all pos info
  void viewDocumentChanged()
  {
    // Does nothing while the XML view is still delivering events or the document has no context.
    if (_mViewDocument.getContext() != null
        && !_mViewDocument.getContext().getXmlView().isDeliveringEvents())
    {
      invalidateAllViewPositions();
    }
  }
  
  private void invalidateAllViewPositions()
  {
    // Walks the linked list from _mFirstPositionInfo through _mNext and invalidates each entry's
    // view position.
    for (
      PositionInfoImpl curr = (PositionInfoImpl)_mFirstPositionInfo;
      curr != null;
      curr = (PositionInfoImpl)curr._mNext)
      curr.invalidateViewPosition();
  }
  
  DisplayManager _mDisplayManager;
  OViewDocument _mViewDocument;
  /**
   * A single instance, so removeDocumentListener always matches the earlier add.
   */
  private final DocumentListener _mViewPositionInvalidator =
    new ViewPositionInvalidator();
  
  /**
   * Ignores content and text changes between the start of a load and its end or cancellation. At
   * the start of a load it drops hit results and the cache at once.
   */
  private class ViewPositionInvalidator
    extends DocumentAdapter
  {
    private boolean m_Loading;

    public void loadPerformed(LoadEvent evt)
    {
      if (evt.isBeginLoad())
      {
        m_Loading = true;
        invalidateHits();
        clearCache();
      }
      else if ((evt.isEndLoad()) || (evt.isCancelLoad()))
      {
        m_Loading = false;
      }
    }

    public void contentChanged(ONodeEvent evt)
    {
      if (!m_Loading)
        viewDocumentChanged();
    }
    public void textChanged(OTextEvent evt)
    {
      if (!m_Loading)
        viewDocumentChanged();
    }
  }
  
    /**
     * Maps a point either to a copied edit position or to the _NULL_VALUE miss sentinel.
     */
    private java.util.Map<java.awt.Point, Object> _mPointToPositionCache = new HashMap<java.awt.Point, Object>();
}
