/*
 * Lays out a block box together with optional marker boxes before and after it, such as a list
 * bullet, as one block-level wrapper. The constructor adopts the principal block box, and
 * setBeforeBox and setAfterBox each wrap a marker in its own block box parented to this wrapper.
 * Child edits, baselines and edit hit tests pass through to the principal box, so the marker
 * blocks are not exposed as children. preLayout sums the min, max and visible widths of all three
 * parts, and layout places them side by side and aligns their baselines. For list item markers the
 * principal's border widths move onto the wrapper, which then pads the principal by them in
 * layout.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

public class MarkerEnclosingBox extends Box implements BlockLevelBox,
    WrapperBox {

  /**
   * Throws ClassCastException unless pBox is a BlockBox; the wrapper takes over as its parent and
   * reads the CSS values from it.
   */
  public MarkerEnclosingBox(Box pBox) {
    // has same CSS as original block box, but note it's always forced as
    // a block box, never inline
    super(new BlockBoxAttributes(pBox.getBoxAttributes().
                                 _mCSSValues), null);
    _mPrincipalBlockBox = (BlockBox)pBox;
    _mPrincipalBlockBox.setParent(this);
    _mInsideUlOl = BoxHelper.isInsideUlOlParent(pBox.getContent());
  }

  /**
   * Falls back to a new BlockBoxAttributes over the same CSS values when the stored attributes are
   * of another class, so callers always get a block view.
   */
  public BlockBoxAttributes getBlockBoxAttributes() {
    BoxAttributes ba = getBoxAttributes();
    if (ba instanceof BlockBoxAttributes) {
      return (BlockBoxAttributes)ba;
    } else {
      return new BlockBoxAttributes(ba._mCSSValues);
    }
  }
  
  /**
   * Only the principal box is reported as a child, so tree walks skip the marker blocks.
   */
  public Box firstChild() {
      return _mPrincipalBlockBox;
  }
  public Box lastChild() {
      return _mPrincipalBlockBox;
  }

  /**
   * Structural edits are forwarded to the principal box; positions and indexes refer to its own
   * child list.
   */
  public Box appendBox(Box pBox) {
    return _mPrincipalBlockBox.appendBox(pBox);
  }

  public Box insertBox(Box pBox, int pPosition) {
    return _mPrincipalBlockBox.insertBox(pBox, pPosition);
  }

  public Box removeBox(Box pBox) {
    return _mPrincipalBlockBox.removeBox(pBox);
  }

  public Box replaceBox(Box pOldBox, Box pNewBox) {
    return _mPrincipalBlockBox.replaceBox(pOldBox, pNewBox);
  }

  public int indexOf(Box pBox) {
    return _mPrincipalBlockBox.indexOf(pBox);
  }

  public BoxConstants.Type getType() {
    return BOX_BLOCK;
  }

  public boolean isBlockFormattingContext() {
    return true;
  }

  public int getBaseLine(int pLineBoxIndex) {
    return _mPrincipalBlockBox.getBaseLine(pLineBoxIndex);
  }

 public int getLineBoxCount() {
   return _mPrincipalBlockBox.getLineBoxCount();
 }
 public int getX(int pLineBoxCount){
  return _mPrincipalBlockBox.getX(pLineBoxCount);
 }

  public void destroy() {
    super.destroy();
    _mPrincipalBlockBox.destroy();
    _mPrincipalBlockBox = null;
    _mAfterBox = null;
    _mBeforeBox = null;
    _mAfterBlock = null;
    _mBeforeBlock = null;
  }

  public BlockBox getPrincipalBox() {
    return _mPrincipalBlockBox;
  }

  /**
   * Passing null drops both the marker and its block. Otherwise the marker gets a block holding
   * copied attributes, and a list item marker also moves the principal's four border widths onto
   * this wrapper and zeroes them on the principal, which layout then offsets for.
   */
  public void setBeforeBox(MarkerBox pMarkerBox) {
    _mBeforeBox = pMarkerBox;
    if(pMarkerBox == null) {
      _mBeforeBlock = null;
      return;
    }
    _mBeforeBlock =
        new BlockBox(new BlockBoxAttributes(BlockBoxAttributes.copy(_mBeforeBox.
                                                                    getBoxAttributes())),
                     _mBeforeBox.getContent());
    _mBeforeBlock.setFlag(CHECK_MAX_WIDTH);
    // Right alignment keeps the marker's right edge next to the list item text.
    if (pMarkerBox.isListItemMarker()) {
      // align marker at the right - keep markers for list items
      // "flush up against the text" at all times
      BoxAttrHelper.setTextAlign(_mBeforeBlock.getBoxAttributes(), KeywordConstants.V_RIGHT);
      BlockBoxAttributes pAttributes = (BlockBoxAttributes)_mPrincipalBlockBox.getBoxAttributes();
      BoxAttributes mebAttributes = (BoxAttributes)this.getBoxAttributes();
      BoxAttrHelper.setBorderLeftWidth(mebAttributes, 
                                       BoxAttrHelper.getBorderLeftWidth((BoxAttributes)pAttributes));
      BoxAttrHelper.setBorderRightWidth(mebAttributes, 
                                        BoxAttrHelper.getBorderRightWidth((BoxAttributes)pAttributes));
      BoxAttrHelper.setBorderTopWidth(mebAttributes, 
                                      BoxAttrHelper.getBorderTopWidth((BoxAttributes)pAttributes));
      BoxAttrHelper.setBorderBottomWidth(mebAttributes, 
                                      BoxAttrHelper.getBorderBottomWidth((BoxAttributes)pAttributes));
      BoxAttrHelper.setBorderWidths(pAttributes, (short)0);
    }
    _mBeforeBlock.appendBox(_mBeforeBox);
    _mBeforeBlock.setParent(this);
    // Tells the marker which principal box it belongs to.
    _mBeforeBox.setPrincipalBlockBox(_mPrincipalBlockBox);
  }

  /**
   * Same wrapping as setBeforeBox, minus the alignment and border handling done only for list item
   * markers.
   */
  public void setAfterBox(MarkerBox pMarkerBox) {
    _mAfterBox = pMarkerBox;
    if(pMarkerBox == null) {
      _mAfterBlock = null;
      return;
    }
    
    _mAfterBlock =
        new BlockBox(new BlockBoxAttributes(BlockBoxAttributes.copy(_mAfterBox.
                                                                    getBoxAttributes())),
                     _mAfterBox.getContent());
    _mAfterBlock.setFlag(CHECK_MAX_WIDTH);
    _mAfterBlock.appendBox(_mAfterBox);
    _mAfterBlock.setParent(this);
    _mAfterBox.setPrincipalBlockBox(_mPrincipalBlockBox);
  }

  /**
   * Widths are the principal's widths plus its horizontal margins, then the marker blocks' widths
   * and marker offsets. Example: principal max 200, margin-left 10, auto margin-right, before
   * block max 12 and offset 4 give a max width of 200 + 10 + 0 + 12 + 4 = 226.
   */
  public void preLayout(LayoutContext pLContext) {
    checkDoLayout(pLContext);
    if (!shouldDoLayout()) {
      return;
    }
    super.preLayout(pLContext);
    _mBeforeBoxWidth = 0;
    _mPrincipalBlockBox.preLayout(pLContext);
    BoxAttributes pAttributes =
      (BoxAttributes)_mPrincipalBlockBox.getBoxAttributes();
    int marginLeft = BoxAttrHelper.getMarginLeft(pAttributes);
    // Percentage and auto margins can't be resolved before the available width is known, so they
    // count as zero here.
    if ( marginLeft == BoxAttributesConstants.PCT_VALUE ||
        marginLeft == BoxAttributesConstants.AUTO ) {
         marginLeft = 0;
        }
    int marginRight = BoxAttrHelper.getMarginRight(pAttributes);
    if ( marginRight == BoxAttributesConstants.PCT_VALUE ||
        marginRight == BoxAttributesConstants.AUTO ) {
         marginRight = 0;
        }
    int horizMargin = marginLeft + marginRight;
    _mMaxVisibleWidth = _mPrincipalBlockBox.getMaxWidth() + horizMargin;
    _mMinVisibleWidth = _mPrincipalBlockBox.getMinWidth() + horizMargin;
    _mVisibleWidth    = _mPrincipalBlockBox.getWidth() + horizMargin;
    if (_mBeforeBox != null) {
      // These are the borders moved off the principal in setBeforeBox, so they still take space.
      if (_mBeforeBox.isListItemMarker()) {
        //consider the looks of the border
        int border = BoxAttrHelper.getBorderLeftWidth(this.getBoxAttributes())+
        BoxAttrHelper.getBorderRightWidth(this.getBoxAttributes()); 
        _mMinVisibleWidth += border;
        _mMaxVisibleWidth += border;
        _mVisibleWidth += border;
      }
    }
    if (_mBeforeBox != null) {
      _mBeforeBlock.preLayout(pLContext);
      _mMaxVisibleWidth += _mBeforeBlock.getMaxWidth();
      _mMinVisibleWidth += _mBeforeBlock.getMinWidth();
      int mo = BoxAttrHelper.getMarkerOffset(_mBeforeBox.getBoxAttributes());
      _mMaxVisibleWidth += mo;
      _mMinVisibleWidth += mo;
      // Visible width uses the marker block's max width, not its current width.
      _mVisibleWidth += (_mBeforeBlock.getMaxWidth() + mo);
    }
    if (_mAfterBox != null) {
      _mAfterBlock.preLayout(pLContext);
      _mMaxVisibleWidth += _mAfterBlock.getMaxWidth();
      _mMinVisibleWidth += _mAfterBlock.getMinWidth();
      int mo = BoxAttrHelper.getMarkerOffset(_mAfterBox.getBoxAttributes());
      _mMaxVisibleWidth += mo;
      _mMinVisibleWidth += mo;
      _mVisibleWidth += (_mAfterBlock.getMaxWidth() + mo);
    }
  }

  /**
   * Places the before block at x 0, the principal after it, then the after block, and shifts them
   * down so their baselines match. Returns early when a stop is requested or no layout is needed,
   * leaving the positions from the last layout.
   */
  public void layout(LayoutContext pLContext, int pAW, int pAH) {
    if ( pLContext.isLayoutStopRequested() )
      return;
    checkDoLayout(pLContext);
    if ( !shouldDoLayout() ) {
      return;
    }
    _mX += 0;
    _mY += 0;
    int x = 0;
    int y = 0;
    int aw = pAW;
    if (_mBeforeBox != null) {
      // override the x,y of the _mBeforeBlock box
      _mBeforeBlock._mX = x;
      _mBeforeBlock._mY = y;
      int beforeaw = pAW;
      // The marker's available width is the larger of its own max width and the indent room from
      // _calcBeforeBoxWidth, plus its horizontal borders and padding (auto and percentage padding
      // count as zero).
      if (_mBeforeBox.isListItemMarker()) {
        _calcBeforeBoxWidth();
        int beforeBoxWidth = _mBeforeBlock.getMaxWidth();
        beforeaw = ((_mBeforeBoxWidth >= beforeBoxWidth) ?
                    _mBeforeBoxWidth : beforeBoxWidth);
        short lrB = (short)(BoxAttrHelper.getBorderLeftWidth(_mBeforeBox.
                                                             getBoxAttributes()) +
                            BoxAttrHelper.getBorderRightWidth(_mBeforeBox.
                                                              getBoxAttributes()));
        short lP = (short)BoxAttrHelper.getPaddingLeft(_mBeforeBox.getBoxAttributes());
        if(lP == BoxAttributesConstants.AUTO || 
          lP == BoxAttributesConstants.PCT_VALUE) 
        {
          lP = 0;
        }
        short rP = (short)BoxAttrHelper.getPaddingRight(_mBeforeBox.getBoxAttributes());
        if(rP == BoxAttributesConstants.AUTO || 
          rP == BoxAttributesConstants.PCT_VALUE) 
        {
          rP = 0;
        }
        beforeaw += (lrB + lP + rP);

        // Inside a list the marker hangs left of the wrapper. Example: beforeaw 40 and list item
        // margin-left 10 put it at x = -30, so its right edge ends 10 pixels right of the
        // wrapper's left edge.
        if (_mInsideUlOl) {
          // place the marker to the left, offset by the list item's left margin
          short limargin = (short)BoxAttrHelper.getMarginLeft((BoxAttributes)_mPrincipalBlockBox.
                                                              getBoxAttributes());
          if(limargin == BoxAttributesConstants.AUTO || 
             limargin == BoxAttributesConstants.PCT_VALUE) {
            limargin = 0;
          }     
          _mBeforeBlock._mX = -(beforeaw - limargin);

        }
      }
      // A space keeper of the marker's width bounds its layout and is discarded right after, so
      // the principal gets a fresh one.
      pLContext.createAndUseSpaceKeeper(0, beforeaw);               
      _mBeforeBlock.layout(pLContext, beforeaw, pAH);
      pLContext.discardCurrentSpaceKeeper();
      // A hanging list marker takes no horizontal room from the principal; every other before
      // marker pushes the principal right by its width.
      if (!(_mBeforeBox.isListItemMarker() && _mInsideUlOl)) {
        // the marker box for a list item already includes the necessary offset
        x += _mBeforeBlock.getWidth();
      }
      int mOffset = BoxAttrHelper.getMarkerOffset(_mBeforeBox.getBoxAttributes());
      x += mOffset;
      aw -= x;
    }
    //handle li border taking ul-ol as their parents 
  
    int tborder = 0,lborder = 0,rborder = 0,bborder = 0;
    // Only when the wrapper carries the borders moved off the principal; the principal is inset by
    // them and its width shrinks by left plus right.
    if(_mBeforeBox != null && _mBeforeBox.isListItemMarker() && _mInsideUlOl) {
      lborder = BoxAttrHelper.getBorderLeftWidth(getBoxAttributes());
      rborder = BoxAttrHelper.getBorderRightWidth(getBoxAttributes());
      tborder = BoxAttrHelper.getBorderTopWidth(getBoxAttributes());
      bborder = BoxAttrHelper.getBorderBottomWidth(getBoxAttributes());
      x += lborder;
      y += tborder;
      aw -= (lborder+rborder);
    }
    _mPrincipalBlockBox._mX = x;
    _mPrincipalBlockBox._mY = y;
    BoxAttrHelper.getWidth((BoxAttributes)_mPrincipalBlockBox.
                           getBoxAttributes());
    // The floated box holder has to be taken from the keeper before the keeper is discarded.
    pLContext.createAndUseSpaceKeeper(0, aw);
    _mPrincipalBlockBox.layout(pLContext, aw, pAH);
    _mPrincipalBlockBox.setFloatedBoxHolder(pLContext.getCurrentSpaceKeeper().
                                            getFloatedBoxHolder());
    pLContext.discardCurrentSpaceKeeper();
    // Moves the marker by the principal's first-line x so it keeps its distance to where the text
    // starts.
    if ((_mBeforeBox != null) && _mBeforeBox.isListItemMarker()) {
      // position the _mBeforeBlock after the layout of _mPrincipalBlockBox.
      _mBeforeBlock._mX += _mPrincipalBlockBox.getX(0);
    }
   
    x += _mPrincipalBlockBox.getBoxWidth();
    if (_mAfterBox != null) {
      int mOffset = BoxAttrHelper.getMarkerOffset(_mAfterBox.getBoxAttributes());
      x += mOffset;
      _mAfterBlock._mX = x;
      // Unlike the before block, the after block gets the full available width and no space keeper
      // of its own.
      _mAfterBlock.layout(pLContext, pAW, pAH);
      x += _mAfterBlock.getBoxWidth();
    }

    // A value of -1 means that box keeps the y it already has. Whichever of the marker and the
    // principal's first line has the smaller baseline is moved down by the difference. Example:
    // first baseline 14 and marker baseline 10 give beforeY 4. A first baseline of zero or less
    // leaves both unchanged.
    int beforeY = -1;
    int principalY = -1;
    if (_mBeforeBox != null) {
      int beforeBase = _mBeforeBlock.getBaseLine(0);
      beforeY = 0;
      int firstBase = _mPrincipalBlockBox.getBaseLine(0);
      if (firstBase > 0) {
        if (firstBase > beforeBase) {
          beforeY = (firstBase - beforeBase);
        }
        else if (firstBase < beforeBase) {
          principalY = (beforeBase - firstBase);
        }
        else { // firstBase == beforeBase
          beforeY = 0;
          principalY = 0;
        }
      }
    }

    // The after marker is matched to the principal's last line, whose baseline includes any
    // downward shift made above. If the marker sits lower, the principal and the before marker are
    // moved down too, so all three stay aligned. A principal with no line boxes gives lastBase 0,
    // and no alignment is done.
    int afterY = -1;
    if (_mAfterBox != null) {
      int afterBase = _mAfterBlock.getBaseLine(0);
      afterY = 0;
      int lbCount = _mPrincipalBlockBox.getLineBoxCount();
      int lastBase = 0;
      if (lbCount > 0) {
        lastBase = _mPrincipalBlockBox.getBaseLine(lbCount - 1);
        if (principalY > 0) {
          lastBase += principalY;
        }
      }
      if (lastBase > 0) {
        if (lastBase > afterBase) {
          afterY = (lastBase - afterBase);
        }
        else if (lastBase < afterBase) {
          if (principalY > 0) {
            principalY += (afterBase - lastBase);
          }
          else {
            principalY = (afterBase - lastBase);
          }
          if (beforeY != -1) {
            beforeY += (afterBase - lastBase);
          }
        }
        else { // lastBase == afterBase
          afterY = 0;
        }
      }
    }

    // The top border is added here because these y values replace the y set before the principal's
    // layout.
    if (beforeY != -1) {
      _mBeforeBlock._mY = (beforeY + tborder);
    }
    if (afterY != -1) {
      _mAfterBlock._mY = (afterY + tborder);
    }
    if (principalY != -1) {
      _mPrincipalBlockBox._mY = (principalY + tborder);
    }
    
    // Height is the lowest bottom edge among the laid-out parts, measured from the wrapper's top.
    int ht = 0;
    if (_mBeforeBox != null) {
      ht = Math.max(ht, _mBeforeBlock.getY() + _mBeforeBlock.getHeight());
    }
    if (_mAfterBox != null) {
      ht = Math.max(ht, _mAfterBlock.getY() + _mAfterBlock.getHeight());
    }
    ht = Math.max(ht, _mPrincipalBlockBox.getY() + _mPrincipalBlockBox.getHeight());

    //also include right border if any to visible width
    int widthSoFar = x + rborder;
    _mVisibleWidth = Math.max(pAW, widthSoFar);
    int extraSpace = _mVisibleWidth - widthSoFar;
    // Do text-alignment if width greater after layout than as minimal
    // width
    if (extraSpace > 0 && _mBeforeBox != null && _mBeforeBox.isListItemMarker()) {
      //if text-alignment is not right or center 
      //we keep markers for list items
      //"flush up against the text" at all times
      KeywordValue textAlign = BoxAttrHelper.getTextAlign(getBoxAttributes());
      // Right: the principal and after block go to x = extraSpace, and the before block is placed
      // its former distance |bx| to the left of the principal.
      if (textAlign == KeywordConstants.V_RIGHT) {
        if (_mAfterBlock != null) {
          _mAfterBlock._mX = extraSpace;
        }
        if (_mPrincipalBlockBox != null) {
          _mPrincipalBlockBox._mX = extraSpace;
          extraSpace = _mPrincipalBlockBox._mX;
        }
        if (_mBeforeBlock != null) {
          int bx = _mBeforeBlock._mX;

          if (bx < 0) {
            bx = -bx;
          }
          _mBeforeBlock._mX = extraSpace - bx;
        }
      } else if (textAlign == KeywordConstants.V_CENTER) {
        // Center: the boxes shift by half the spare width. Example: extraSpace 30 moves the
        // principal 15 to the right, and the before block ends up |bx| to the left of the
        // principal's new x.
        int extra = extraSpace / 2;

        if (_mAfterBlock != null) {
          _mAfterBlock._mX += extra;
        }
        if (_mPrincipalBlockBox != null) {
          _mPrincipalBlockBox._mX += extra;
          extra = _mPrincipalBlockBox._mX;
        }
        if (_mBeforeBlock != null) {
          int bx = _mBeforeBlock._mX;

          if (bx < 0) {
            bx = -bx;
          }
          _mBeforeBlock._mX = extra - bx;
        }
      }
    }
    // Without a bottom border the principal box's bottom margin, collapsed with its last child's,
    // is this wrapper's, as a block passes it on (CSS 2 8.3.1).
    if (bborder == 0) {
      _mBottomMargin = _mPrincipalBlockBox._mBottomMargin;
    }
    // The bottom border, zero unless moved from the principal, sits below all the parts; the space
    // keeper advances by the whole height so later blocks start below it.
    _mVisibleHeight = ht + bborder;
    pLContext.getCurrentSpaceKeeper().advanceBy(_mVisibleHeight);
    setDirty(false);
    clearDoLayout();
  }

  /**
   * Returns null when the point is outside the wrapper. A hit on either marker box returns this
   * wrapper, not the marker. Otherwise the marker blocks and then the principal are searched with
   * their offsets added, and the wrapper is the fallback.
   */
  public Box findEnclosingBox(Point pBoxPos, Rectangle pPoint) {
    Rectangle boxBounds =
      new Rectangle(pBoxPos.x, pBoxPos.y, getWidth(), getHeight());
    if (!boxBounds.contains(pPoint))
      return null;
    if (_mBeforeBox != null) {
      Rectangle beforeBoxBounds =
        new Rectangle(pBoxPos.x + _mBeforeBox.getX(),
                      pBoxPos.y + _mBeforeBox.getY(), _mBeforeBox.getWidth(),
                      _mBeforeBox.getHeight());
      if (beforeBoxBounds.intersects(pPoint)) {
        return this;
      }
    }
    if (_mAfterBox != null) {
      Rectangle afterBoxBounds =
        new Rectangle(pBoxPos.x + _mAfterBox.getX(),
                      pBoxPos.y + _mAfterBox.getY(), _mAfterBox.getWidth(),
                      _mAfterBox.getHeight());
      if (afterBoxBounds.intersects(pPoint)) {
        return this;
      }
    }
    Point childPos = new Point();
    if (_mBeforeBlock != null) {
      childPos.x = _mBeforeBlock.getX();
      childPos.y = _mBeforeBlock.getY();
      childPos.x += pBoxPos.x;
      childPos.y += pBoxPos.y;
      Box rv = _mBeforeBlock.findEnclosingBox(childPos, pPoint);
      if (rv != null) {
        return rv;
      }
    }
    if (_mAfterBlock != null) {
      childPos.x = _mAfterBlock.getX();
      childPos.y = _mAfterBlock.getY();
      childPos.x += pBoxPos.x;
      childPos.y += pBoxPos.y;
      Box rv = _mAfterBlock.findEnclosingBox(childPos, pPoint);
      if (rv != null) {
        return rv;
      }
    }
    childPos.x = _mPrincipalBlockBox.getX();
    childPos.y = _mPrincipalBlockBox.getY();
    childPos.x += pBoxPos.x;
    childPos.y += pBoxPos.y;
    Box rv = _mPrincipalBlockBox.findEnclosingBox(childPos, pPoint);
    if (rv != null) {
      return rv;
    }
    return this;
  }

  /**
   * Coordinates are relative to the wrapper. Points outside it return null. Points left or right
   * of the principal map to the position before or after its content at that height. When the
   * principal gives nothing, the position on this box is used.
   */
  public EditPosition getHitInfo(int pX, int pY) {
    if ((pX >= 0) && (pY >= 0) && (pX < getWidth()) && (pY < getHeight())) {
      EditPosition rv = null;
      int relX = pX - _mPrincipalBlockBox.getX();

      if (relX > _mPrincipalBlockBox.getWidth()) {
        // pX outside, to the right of _mPrincipalBlockBox
        rv =
            _mPrincipalBlockBox.getAfterHitInfo(pY - _mPrincipalBlockBox.getY());
      }
      else if (relX < 0) {
        // pX outside, to the left of _mPrincipalBlockBox
        rv =
            _mPrincipalBlockBox.getBeforeHitInfo(pY - _mPrincipalBlockBox.getY());
      }
      else {
        rv =
            _mPrincipalBlockBox.getHitInfo(relX, pY - _mPrincipalBlockBox.getY());
      }
      if (rv != null) {
        return rv;
      }
      return BoxHelper.getPositionOn(this);
    }
    return null;
  }

  /**
   * Marker areas hold no edit positions, so before and after lookups go straight to the principal.
   */
  public EditPosition getBeforeHitInfo(int pYPos, boolean pCheckViewOnly) {
    return _mPrincipalBlockBox.getBeforeHitInfo(pYPos, pCheckViewOnly);
  }

  public EditPosition getAfterHitInfo(int pYPos, boolean pCheckViewOnly) {
    return _mPrincipalBlockBox.getAfterHitInfo(pYPos, pCheckViewOnly);
  }

  /**
   * The wrapper paints no background or outline of its own; the parts paint their own.
   */
  protected void paintBackground(Graphics pGr, int pX, int pY, int pW, int pH) {
  }

  /**
   * Borders are still painted, including those moved off the principal for list items.
   */
  protected void paintBorder(Graphics pGr, int pX, int pY, int pW, int pH) {
    super.paintBorder(pGr, pX, pY, pW, pH);
  }

  protected void paintOutline(Graphics pGr, int pX, int pY, int pW, int pH) {
  }

  /**
   * Painting order is before marker, principal, after marker, each at the wrapper origin plus its
   * laid-out position.
   */
  public void paintContentInner(Graphics pGr, int pX, int pY,
                                boolean pDiffCompleted) {
    if (_mBeforeBox != null) {
      _mBeforeBlock.paint(pGr, pX + _mBeforeBlock.getX(),
                          pY + _mBeforeBlock.getY(), pDiffCompleted);
    }
    _mPrincipalBlockBox.paint(pGr, pX + _mPrincipalBlockBox.getX(),
                              pY + _mPrincipalBlockBox.getY(), pDiffCompleted);
    if (_mAfterBox != null) {
      _mAfterBlock.paint(pGr, pX + _mAfterBlock.getX(), pY + _mAfterBlock.getY(),
                         pDiffCompleted);
    }
  }

  public int getWrapperType() {
    return WRAPPER_MARKERENCLOSING;
  }

  public Box getWrappedBox() {
    return getPrincipalBox();
  }

  /**
   * Only pre-layout is forwarded here; the prepare and layout hooks below do nothing.
   */
  public void inPreLayout(LayoutContext lContext) {
    preLayout(lContext);
  }

  public void inPrepareForLayout(LayoutContext lContext) {
  }

  public void inLayout(LayoutContext lContext, int pAW, int pAH) {
  }

  /**
   * Indent room for a list item marker: inside a list, the parent's margin-left plus padding-left,
   * then the list item's own margin-left in every case. Each sum is narrowed to short.
   */
  private void _calcBeforeBoxWidth() 
  {
    _mBeforeBoxWidth = 0;
    if (_mInsideUlOl) {
      Box ulolBox = getParent();
      _mBeforeBoxWidth =
          (short)((BoxAttrHelper.getMarginLeft((BoxAttributes)ulolBox.getBoxAttributes()) +
                   BoxAttrHelper.getPaddingLeft((BoxAttributes)ulolBox.getBoxAttributes())));
    }
    _mBeforeBoxWidth +=
        (short)BoxAttrHelper.getMarginLeft((BoxAttributes)_mPrincipalBlockBox.getBoxAttributes());
  }

  /**
   * Adopted in the constructor; it is the only box reported as a child.
   */
  private BlockBox _mPrincipalBlockBox;

  /**
   * Marker laid out before the principal; null when there is none.
   */
  private MarkerBox _mBeforeBox;

  /**
   * Marker laid out after the principal; null when there is none.
   */
  private MarkerBox _mAfterBox;

  /**
   * Block holding _mBeforeBox, built by setBeforeBox; null exactly when that marker is.
   */
  private BlockBox _mBeforeBlock;

  /**
   * Block holding _mAfterBox, built by setAfterBox; null exactly when that marker is.
   */
  private BlockBox _mAfterBlock;

  /**
   * Reset in preLayout and set by _calcBeforeBoxWidth during layout of a list item marker.
   */
  private short _mBeforeBoxWidth;

  /**
   * Fixed at construction; decides whether a list marker hangs left and whether the moved borders
   * inset the principal.
   */
  private boolean _mInsideUlOl;
}
