package oracle.jdevimpl.webapp.view.box;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

import org.w3c.dom.Element;

/**
 * A table cell.
 */
public class TableCellBox extends BlockBox {

  /**
   * Creates a new TableCellBox
   * @param attributes
   * @param content
   */
  public TableCellBox(BlockBoxAttributes attributes, ONode content) {
    super(attributes, content);
    // Spans are read once here and reread only through updateAttribute.
    _mColSpan = _getSpan("colspan");
    _mRowSpan = _getSpan("rowspan");
  }

  /**
   * A unique string that identifies the type of the Box
   * @see oracle.jdevimpl.webapp.view.Box.Type
   * @see oracle.jdevimpl.webapp.view.Box#getClassification()
   */
  @Override
  public Type getType() {
    return BOX_TABLE_CELL;
  }

  @Override
  public int updateAttribute(String attrName) {
    if (attrName.compareToIgnoreCase("colspan") == 0) {
      _mColSpan = _getSpan("colspan");
      ((TableRowBox)getParent()).updateTableCellPositioning();
      BoxHelper.setAscendantsDirty(this);
      return 1;
    } else if (attrName.compareToIgnoreCase("rowspan") == 0) {
      _mRowSpan = _getSpan("rowspan");
      ((TableRowBox)getParent()).updateTableCellPositioning();
      BoxHelper.setAscendantsDirty(this);
      return 1;
    }
    return super.updateAttribute(attrName);
  }

  /**
   * @return the column span
   */
  int getColSpan() {
    return _mColSpan;
  }

  /**
   * @return the row span
   */
  int getRowSpan() {
    return _mRowSpan;
  }

  /**
   * Sets the column position.
   * 
   * @param colPos
   */
  void setColPos(int colPos) {
    _mColPos = colPos;
  }

  /**
   * @return the column position
   */
  int getColPos() {
    return _mColPos;
  }

  public int getIntrinsicHeight() {
    return _mIntrinsicHeight;
  }

  public void setIntrinsicHeight(int intrinsicHeight) {
    _mIntrinsicHeight = intrinsicHeight;
  }

  /**
   * @return the shape reprsented by the position
   * @param hit
   */
  @Override
  public Shape getPositionShape(EditPosition hit) {
    // TODO: draw something reasonable for this.
    if (hit.isOn()) {
      return super.getPositionShape(hit);
    }
  
    // A hit on the cell's own content uses the default shape; other hits draw a vertical caret in
    // the spacing before or after the cell.
    if (hit.getNode() == BoxHelper.getRelatedContent(this)) {
      return super.getPositionShape(hit);
    }
  
    TableBox tableBox =
      (TableBox)BoxHelper.getTableBox(this);
    int cellSpacing =
        BoxAttrHelper.getHBorderSpacing(tableBox.getBoxAttributes());
  
    int dx = 0;
    int myOffset = BoxHelper.getRelatedContentOffset(this);
    boolean before =
        (hit.isBefore() && hit.getOffset() == myOffset) ||
        hit.getOffset() < myOffset;
    if (before) {
      // The caret sits in the middle of the border spacing; for example, spacing 4 puts it 2
      // pixels left of the cell, or at width + 2 when after it.
      dx = -(cellSpacing + 1) / 2;
    } else {
      dx = getWidth() + (cellSpacing + 1) / 2;
    }
  
    int height = getHeight();
    Point absPos = getAbsOrigin(null);
    Shape caretShape =
        new Line2D.Float(absPos.x + dx, absPos.y + 1,
                         absPos.x + dx, absPos.y + height - 2);
    return caretShape;
  }

  /**
   * @return specified width
   */
  @Override
  protected int getSpecifiedWidth() {
    // AUTO is returned for both specified width and height; column widths come from the table
    // layout.
    return BoxAttributesConstants.AUTO;
  }

  /**
   * @return specified height
   */
  @Override
  protected int getSpecifiedHeight() {
    return BoxAttributesConstants.AUTO;
  }

  /**
   * Updates the minimum and maximum widths from a set cell width.
   */
  @Override
  void updateMinMaxFromSetWidth() {
    int width =
        BoxAttrHelper.getWidth(getBoxAttributes());
    // AUTO and PCT_VALUE are sentinel widths, not sizes, and are skipped like non-positive widths.
    if (width != BoxAttributesConstants.AUTO &&
        width != BoxAttributesConstants.PCT_VALUE &&
        width > 0) {
      // A set width below the content minimum cannot shrink the cell, so max is raised to min.
      if (width >= _mMinVisibleWidth) {
        // if there are no children, then min is = width
        if (firstChild() == null) {
          _mMinVisibleWidth = width;
        }
        _mMaxVisibleWidth = width;
      } else {
        _mMaxVisibleWidth = _mMinVisibleWidth;
      }
    }
  }

  /**
   * 
   * 
   * @param layoutContext
   */
  @Override
  public void preLayout(LayoutContext layoutContext) {
    // Float inclusion is necessary while pre-laying out table cells.
    // There is no need to figure out whether they affect the final table,
    // since if they don't, they will be ignored anyway.
    boolean oldVal = layoutContext.isFloatIncludedInMinMaxCalc();
    layoutContext.includeFloatInMinMaxCalc(true);

    // Reset the vertical alignment offset.
    _mVerticalOffset = 0;

    super.preLayout(layoutContext);

    // An empty cell with a background image is sized to the image width.
    if ((_mVisibleWidth == 0) &&
        (BoxAttrHelper.getBackgroundImage(getBoxAttributes()) !=
         null)) {
      Image img = BoxAttrHelper.getBackgroundImageDirect(this);
      if (img != null) {
        _mVisibleWidth = img.getWidth(null);
        _mMinVisibleWidth = _mVisibleWidth;
        _mMaxVisibleWidth = _mVisibleWidth;
      }
    }

    // The caller's float setting is restored so that this cell's override does not leak into
    // sibling layout.
    layoutContext.includeFloatInMinMaxCalc(oldVal);
  }

  /**
   * 
   * 
   * @param layoutContext
   * @param cellWidth
   * @param height
   */
  @Override
  public void layout(LayoutContext layoutContext, int cellWidth,
                     int height) {
  
    if (layoutContext.isLayoutStopRequested()) {
      return;
    }
  
    // Layout is redone when the cell is dirty or the width given by the table changes.
    if (shouldDoLayout() || (cellWidth != _mLastCellWidth)) {
      layoutContext.createAndUseSpaceKeeper(0, cellWidth);
  
      boolean resetLayoutReason = false;
      LayoutContext.Reason oldLayoutReason = LayoutContext.Reason.REFLOW_DIRTY;
      // A width change on an already laid out cell relayouts only non-text descendants; the old
      // reason is restored afterwards.
      if ((_mLastCellWidth != -1) && (cellWidth != _mLastCellWidth)) {
        oldLayoutReason = layoutContext.getLayoutReason();
        layoutContext.setLayoutReason(LayoutContext.Reason.REFLOW_NONTEXT_DESCENDANTS);
        resetLayoutReason = true;
      }
  
      BoxAttributes bA = getBoxAttributes();
      // Horizontal margins are cleared, since cells take their spacing from the table.
      BoxAttrHelper.setMarginLeft(bA, (short)0);
      BoxAttrHelper.setMarginRight(bA, (short)0);
  
      // Mark the cell as flowing in relation before laying it out.
      setFlag(DONT_COLLAPSE_TOPBOT_MARGINS);
      _mLastCellWidth = cellWidth;
      super.layout(layoutContext, cellWidth, height);
  
      if (_mVisibleWidth != cellWidth) {
        // The cell keeps the width the table gave it, even when its content came out narrower or
        // wider.
        _mVisibleWidth = cellWidth; // Keep what is in the "td" tag.
      }
  
      setFloatedBoxHolder(layoutContext.getCurrentSpaceKeeper().getFloatedBoxHolder());
      if (getFloatedBoxHolder() != null) {
        Rectangle floatSize = getFloatedBoxHolder().getSize();
        // Floats reaching below the content grow the cell, and border and padding are then added
        // on top of the float's bottom edge.
        if (floatSize.getY() + floatSize.getHeight() > _mVisibleHeight) {
          _mVisibleHeight =
              (int)(floatSize.getY() + floatSize.getHeight());
  
          int topBP =
            BoxAttrHelper.getBorderTopWidth(getBoxAttributes())
              + BoxAttrHelper.getPaddingTop(getBoxAttributes());
          int bottomBP =
            BoxAttrHelper.getBorderBottomWidth(getBoxAttributes())
              + BoxAttrHelper.getPaddingBottom(getBoxAttributes());
  
          _mVisibleHeight += topBP + bottomBP;
        }
      }
  
      // The space keeper is discarded only after the float holder has been read from it.
      layoutContext.discardCurrentSpaceKeeper();
  
      if (resetLayoutReason) {
        layoutContext.setLayoutReason(oldLayoutReason);
      }
  
      // The intrinsic height is the content height; a set height taller than it replaces it below.
      _mIntrinsicHeight = _mVisibleHeight;
    }
    if (isBlockFormattingContext()) {
      // implement text-align inside table cells
      // line boxes need not be accounted for.
      KeywordValue textAlign =
        BoxAttrHelper.getTextAlign(getBoxAttributes());
      // Each in-flow child gets its own horizontal offset in the content box; a child as wide as
      // the content box or wider keeps its previous offset.
      if (textAlign == KeywordConstants.V_CENTER || textAlign == KeywordConstants.V_RIGHT) {
        Box childBox = firstChild();
        while (childBox != null) {
          if (!childBox.inNormalFlow()) {
            childBox = childBox.nextBox();
            continue;
          }
          int leftBP =
            BoxAttrHelper.getBorderLeftWidth(getBoxAttributes()) +
            BoxAttrHelper.getPaddingLeft(getBoxAttributes());
          int rightBP =
            BoxAttrHelper.getBorderRightWidth(getBoxAttributes()) +
            BoxAttrHelper.getPaddingRight(getBoxAttributes());
          int contentWidth = cellWidth - (leftBP + rightBP);
          if (childBox.getWidth() < contentWidth) {
            if (textAlign == KeywordConstants.V_RIGHT) {
              childBox._mHorizontalOffset =
                  (short)(contentWidth - childBox.getWidth());
            } else if (textAlign == KeywordConstants.V_CENTER) {
              childBox._mHorizontalOffset =
                  (short)((contentWidth - childBox.getWidth()) / 2);
            }
          }
  
          childBox = childBox.nextBox();
        }
      }
    }

    int realHeight = -1;
    int givenHeight =
      BoxAttrHelper.getHeight(getBoxAttributes());
    if (givenHeight != BoxAttributesConstants.PCT_VALUE &&
        givenHeight != BoxAttributesConstants.AUTO) {
      realHeight = givenHeight;
    }
  
    // When there is a specified height for a cell, we account
    // for the possibility that the vertical-align will have
    // specified a "need" for its content to be centered or
    // aligned to the bottom.
    if ((realHeight != -1) && (realHeight > _mVisibleHeight)) {
      KeywordValue vAlign = BoxAttrHelper.getVerticalAlign(this);
  
      int offset = 0;
      if (vAlign != null) {
        int diff = realHeight - _mVisibleHeight;
        if (vAlign == KeywordConstants.V_BOTTOM) {
          /* FIXME: This should be account for the baseline.
             Of course then you need the glyph ascent/descent
             information.
             Otherwise the algorithm is as follows:
  
             if (v-align == baseline)
                 then if (this is the only block child)
                 then if this child goes all the way to the bottom
                    , then align top. Else if child has no body contents
                     (empty e tag) then align bottom; Else align top.
          */
          // Bottom is difference.
          offset = diff;
        } else if (vAlign == KeywordConstants.V_MIDDLE) {
          offset = diff / 2;
        }
      }
  
      _mVerticalOffset = (short)offset;
      _mVisibleHeight = realHeight;
      // The row takes its height from the cells' intrinsic heights, so a set height taller than
      // the content counts there too.
      _mIntrinsicHeight = _mVisibleHeight;
    }
  
    setDirty(false);
  }

  /**
   * 
   * 
   * @param layoutContext
   * @param parentWidth
   * @param parentHeight
   */
  @Override
  public void postLayout(LayoutContext layoutContext, int parentWidth,
                         int parentHeight) {
    TableBox tableBox =
      (TableBox)BoxHelper.getTableBox(this);
    int rw =
      BoxAttrHelper.getRawWidth(getBoxAttributes());
    int wid = parentWidth;
    // A cell with an explicit raw width, or any cell in a fixed-layout table, post-lays out with
    // its last assigned width, not the parent's.
    if (rw != BoxAttributesConstants.AUTO ||
        tableBox.isFixedLayout()) {
      wid = _mLastCellWidth;
    }
  
    super.postLayout(layoutContext, wid, parentHeight);
  }

  @Override
  protected boolean excludeMargin() {
    return true;
  }

  /**
   * If the background color is transparent,
   * paint the background of the Row parent,
   * otherwise call super.paintBackground()
   * 
   * @param g
   * @param xOffset x offset relative to origin of DisplayManager
   * @param yOffset y offset relative to origin of DisplayManager
   * @param width
   * @param height
   */
  @Override
  protected void paintBackground(Graphics g, int xOffset, int yOffset,
                                 int width, int height) {
    // A transparent cell gets the row's background color written into its own attributes, so the
    // change stays after this paint.
    if (BoxAttrHelper.getBackgroundColor(getBoxAttributes()) ==
        BoxAttributesConstants.TRANSPARENT) {
      Box trBox = BoxHelper.getTableRowBox(getParent());
      if (trBox != null) {
        BoxAttrHelper.setBackgroundColor(getBoxAttributes(),
                                BoxAttrHelper.getBackgroundColor(trBox.getBoxAttributes()));
        getBoxAttributes().updatePaintingFlags();
      }
    }
    super.paintBackground(g, xOffset, yOffset, width, height);
  }

  @Override
  protected boolean doPostPaintClipping() {
    return true;
  }

  /**
   * Returns the fixed clipping size.
   * This may be Box.NO_CLIP or Box.UNBOUNDED or real value
   * @return Dimension of clipping box (or Box.UNFULFILLABLE)
   */
  @Override
  protected Dimension getClippingDimension() {
    Box table = BoxHelper.getTableBox(this);
    if (table == null || !(table instanceof TableBox)) {
      return super.getClippingDimension();
    }
  
    TableBox tableBox = (TableBox)table;
  
    Dimension dim = new Dimension();
    dim.height = getHeight();
    int tcol = tableBox.getTotalColumns();
    int cpos = getColPos();
    int cspan = getColSpan();
  
    dim.width = 0;
    // The clip width adds the widths of the spanned columns and skips those past the table's last
    // column; for example, cpos 2, span 3 in a 4-column table sums columns 3 and 2.
    for (cspan--; cspan >= 0; cspan--) {
      if (cpos + cspan < tcol) {
        dim.width += tableBox.getColWidth(cpos + cspan);
      }
    }
  
    // In a single-column table, a wider cell clips to its own width.
    if (tcol == 1 && _mVisibleWidth > dim.width) {
      dim.width = _mVisibleWidth;
    }
  
    return dim;
  }

  /**
   * A missing attribute, non-numeric text or a value of zero or below all give a span of 1.
   */
  private int _getSpan(String attribute) {
    int intVal = 0;
    if (getContent() != null) {
      String val =
          getContent().getAttributeValue(attribute);

      try {
        if (val != null) {
          intVal = Integer.parseInt(val);
        }
      } catch (java.lang.NumberFormatException e) {
        intVal = 1; // defaults to 1
      }
    }
    if (intVal <= 0) {
      intVal = 1;
    }
    return intVal;
  }

  /**
    * Compares the id of this cell's source element with the given id.
    *
    * @param colId
    * @return 0 if the id of the source element equals colId, otherwise -1
    */
  protected int getColumnNoFromId(String colId) {
    // Only an exact, non-blank id match returns 0; in every other case the result is -1.
    if (getContent() != null
        && getContent().getSourceNode() != null) {
      String id = ((Element)getContent().getSourceNode()).getAttribute("id");
      if (id != null
          && id.trim().length() > 0) {
        if (colId.equals(id)) {
          return 0;
        }
      }
    }
  
    return -1;
  }
  
  private int _mColSpan;
  private int _mRowSpan;
  private int _mColPos; // col start position
  private int _mLastCellWidth = -1;


  private int _mIntrinsicHeight;
}
