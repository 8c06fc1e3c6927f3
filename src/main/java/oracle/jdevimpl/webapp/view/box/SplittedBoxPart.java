package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Shape;
import java.util.Iterator;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * <b>Not for production use. This interface is experimental and very likely to
 * change or be removed.</b> A split of a SplittableBox.
 */
public class SplittedBoxPart extends InLineBox {
  /**
   * Creates a SplittedBoxPart.
   * 
   * @param attributes
   * @param splittedBox
   */
  public SplittedBoxPart(BoxAttributes attributes, InLineBox splittedBox) {
    // Margins, border and padding are not copied here; setStartEndBreak derives the margins from
    // the top-splitted box once the part's position is known.
    super(attributes, null);
    _mTopSplittedBox = splittedBox;
    // Top and bottom border-plus-padding are shared by every part, since each part spans the full
    // height of the top-splitted box.
    _mTopBP = splittedBox._mTopBP;
    _mBottomBP = splittedBox._mBottomBP;
  }

  /**
   * @return content attached to this box
   */
  @Override
  public ONode getContent() {
    // A part owns no content of its own; content always comes from the top-splitted box.
    return getTopSplittedBox().getContent();
  }

  /**
   * @return the associated display manager
   */
  @Override
  public DisplayManager getDisplayManager() {
    // The display manager is borrowed lazily from the top-splitted box and cached, so a part
    // created before its top box was attached still finds one later.
    if (super.getDisplayManager() == null) {
      setDisplayManager(getTopSplittedBox().getDisplayManager());
    }
    return super.getDisplayManager();
  }

  /**
   * <p>Append a new box after the last box, and return it.</p>
   * 
   * <p>This functio allways returns non-null</p>
   * 
   * @param childBox
   * @return appended box
   */
  @Override
  public Box appendBox(Box childBox) {
    // This rewires only the visual links (_mVisualNext, _mVisualPrevious, visual parent); the
    // child's logical parent and _mNext/_mPrevious are untouched, which is what lets
    // resetVisualTree restore them.
    if (_mFirstChild == null) {
      _mFirstChild = childBox;
    }
    if (_mLastChild != null) {
      _mLastChild._mVisualNext = childBox;
    }
    childBox._mVisualPrevious = _mLastChild;
    childBox._mVisualNext = null;
    _mLastChild = childBox;
    childBox.setVisualParent(this);
    return childBox;
  }

  /**
   * @return first box in the visual list
   */
  @Override
  public Box firstChild() {
    // The visual child list is rebuilt on demand after setStartEndBreak, setSplittedNext or
    // destroy has cleared it.
    ensureSplittedParts();
    return super.firstChild();
  }

  /**
   * @return last box in the visual list
   */
  @Override
  public Box lastChild() {
    ensureSplittedParts();
    return super.lastChild();
  }

  /**
   * @return width
   */
  @Override
  public int getWidth() {
    // -1 marks a stale width; it is recomputed from the break range and reset whenever the breaks
    // or the next part change.
    if (_mVisibleWidth == -1) {
      _mVisibleWidth =
          getTopSplittedBox().getWidth(getStartBreak(), getEndBreak());
    }
    return _mVisibleWidth;
  }

  /**
   * @return height
   */
  @Override
  public int getHeight() {
    // Every part takes the full height of the top-splitted box, whatever its break range.
    return getTopSplittedBox().getHeight();
  }

  @Override
  public boolean isSplittedBox() {
    return true;
  }

  /**
   * Sets the top-splitted box associated
   * 
   * @param splittedBox
   */
  public void setTopSplittedBox(InLineBox splittedBox) {
    _mTopSplittedBox = splittedBox;
    _mTopBP = splittedBox._mTopBP;
    _mBottomBP = splittedBox._mBottomBP;
  }

  /**
   * @return associated top-splitted box
   */
  public InLineBox getTopSplittedBox() {
    return _mTopSplittedBox;
  }

  /**
   * Sets the next splitted.
   * 
   * @param nextBox
   */
  @Override
  public void setSplittedNext(SplittedBoxPart nextBox) {
    super.setSplittedNext(nextBox);
    // Changing the chain can move which children belong to this part, so the cached width and
    // visual children are both invalidated.
    _mVisibleWidth = -1;
    resetVisualTree();
  }

  /**
   * Sets the start/end breaks of this split, and clears the child list.
   * 
   * @param start
   * @param end
   */
  public void setStartEndBreak(int start, int end) {
    // An inverted range collapses to an empty one at the end break, so start never exceeds end.
    if (start > end) {
      start = end;
    }
    _mStartBreak = start;
    _mEndBreak = end;
    // A start of -1 means the part begins at the box's start, so it keeps the left margin; ending
    // at getBreaksTotal() means it keeps the right margin; any other part has neither.
    if (start == -1) {
      setPosition(3);
    } else if (end == getTopSplittedBox().getBreaksTotal()) {
      setPosition(1);
    } else {
      setPosition(2);
    }
    _mVisibleWidth = -1;
    resetVisualTree();
  }

  /**
   * @return start break
   */
  public int getStartBreak() {
    return _mStartBreak;
  }

  /**
   * @return end break
   */
  public int getEndBreak() {
    return _mEndBreak;
  }

  /**
   * Position 1 takes the right margin, 3 the left, and 2 clears both; cases 1 and 3 leave the
   * other margin as it was, and other values change only _mPosition.
   */
  private void setPosition(int position) {
    _mPosition = position;
    switch (position) {
    case 1:
      _mRightMargin = getTopSplittedBox()._mRightMargin;
      break;
    case 2:
      _mRightMargin = 0;
      _mLeftMargin = 0;
      break;
    case 3:
      _mLeftMargin = getTopSplittedBox()._mLeftMargin;
      break;
    }

  }

  /**
   * @return the position of this part within the split (1, 2 or 3)
   */
  public int getPosition() {
    return _mPosition;
  }

  /**
   * Searches a hit info in the Box.
   * 
   * @param x x coordinate relative to this Box origin
   * @param y y coordinate relative to this Box origin
   * @return the EditPosition information
   */
  @Override
  public EditPosition getHitInfo(int x, int y) {
    return getRangeHitInfo(this, x, y);
  }

  /**
   * Returns the position shape for a given EditPosition.
   * 
   * @param hit The EditPosition information
   * @return The corresponding Shape
   */
  @Override
  public Shape getPositionShape(EditPosition hit) {
    // An "on" hit marks the whole part, so its shape is the part's absolute bounds.
    if (hit.isOn()) {
      return getAbsSize(null);
    }
    return super.getPositionShape(hit);
  }

  /**
   * Returns the hit info EditPosition for the position just before this
   * box.
   * 
   * @param y the y offset in absolute coords.
   * @param checkViewOnly
   * @return the EditPosition information
   */
  @Override
  public EditPosition getBeforeHitInfo(int y, boolean checkViewOnly) {
    EditPosition rv =
        BoxHelper.getGeneralPositionBefore(this, checkViewOnly);
    if (rv != null) {
      return rv;
    }
    // With no general position before the part, the hit is taken at its left edge.
    return getHitInfo(0, y);
  }

  /**
   * Returns the hit info EditPosition for the position just after this
   * box. The default (oracle.jdevimpl.webapp.view.Box) implementation
   * give DIsplayManager null after this box. Most boxes will override
   * it to do geometric borrowing of caret, but that could be innapropiate
   * for some boxes (e.g. InputBox)
   * @param y the y offset in absolute coords.
   * @param checkViewOnly
   */
  @Override
  public EditPosition getAfterHitInfo(int y, boolean checkViewOnly) {
    EditPosition rv =
        BoxHelper.getGeneralPositionAfter(this, checkViewOnly);
    if (rv != null) {
      return rv;
    }
    // With no general position after the part, the hit is taken at its last pixel column, x =
    // getWidth() - 1.
    return getHitInfo(getWidth() - 1, y);
  }

  /**
   * Do the pre-layout of the child boxes.
   * 
   * @param layoutContext the context for rendering (display manager, etc)
   */
  @Override
  public void preLayout(LayoutContext layoutContext) {
    if (layoutContext.isLayoutStopRequested()) {
      return;
    }
    // The top-splitted link is kept: width, height, content and painting all read it.
    super.preLayout(layoutContext);
  }

  /**
   * Paints the content of this part; without children, the break range
   * is painted by the top-splitted box.
   * 
   * @param g
   * @param xOffset
   * @param yOffset
   * @param selectionPainted
   */
  @Override
  public void paintContentInner(Graphics g, int xOffset, int yOffset,
                                boolean selectionPainted) {
    // firstChild() first rebuilds the visual children; a part with none paints its break range
    // straight from the top-splitted box.
    if (firstChild() == null) {
      getTopSplittedBox().paintRangeContent(g, getStartBreak(), getEndBreak(),
                                            xOffset, yOffset,
                                            selectionPainted);
    } else {
      super.paintContentInner(g, xOffset, yOffset, selectionPainted);
    }
  }

  /**
   * Paint the text decoration coming from parent boxes.
   * 
   * @param textDecoration
   * @param g
   * @param xOffset
   * @param yOffset
   */
  @Override
  protected void paintTextDecoration(byte textDecoration, Graphics g,
                                     int xOffset, int yOffset) {
    Box containedBox = firstChild();

    // Without children the decoration covers only this part's break range of the top-splitted box.
    if (containedBox == null) { // Handle Case when there are no
      // children.
      getTopSplittedBox().paintTextDecoration(textDecoration, g,
                                              getStartBreak(),
                                              getEndBreak(), xOffset,
                                              yOffset);
    } else {
      Iterator<Box> children = BoxHelper.getChildrenInZOrder(this);

      while (children.hasNext()) {

        containedBox = children.next();
        // Only inline children carry text decoration; other children are skipped, and each offset
        // is shifted by the child's position.
        if (containedBox instanceof InLineBox) {
          ((InLineBox)containedBox).paintTextDecoration(textDecoration,
                                                        g,
                                                        xOffset +
                                                        containedBox.getX(),
                                                        yOffset +
                                                        containedBox.getY());
        }
      }
    }
  }

  @Override
  public void destroy() {
  
    // Destroying a part destroys the rest of the chain after it first, so parts must not be shared
    // between chains.
    if (getNextSplitted() != null) {
      getNextSplitted().destroy();
    }
    // This also clears the cached width and restores the children's logical links before the
    // part's own links are cut.
    setSplittedNext(null);
  
    resetVisualTree();

    setDisplayManager(null);
    _mTopSplittedBox = null;
    setParent(null);
    _mVisualParent = null;
    _mVisualNext = null;
    _mNext = null;
    _mVisualPrevious = null;
    _mPrevious = null;
  }

  /**
   * Visual links handed out by appendBox are reset to the child's logical parent and siblings; the
   * next box is read before the links are overwritten, because visualNextBox follows the visual
   * chain.
   */
  private void resetVisualTree() {
    Box child = _mFirstChild;

    while (child != null) {
      child._mVisualParent = child.getParent();
      Box previous = child;
      child = child.visualNextBox();
      previous._mVisualNext = previous._mNext;
      previous._mVisualPrevious = previous._mPrevious;
    }

    _mLastChild = null;
    _mFirstChild = null;
  }

  /**
   * Children are rebuilt by walking the top box's children and counting break indices; each child
   * covers startIndex to endIndex and is kept, or replaced by the matching split part, by how that
   * span overlaps _mStartBreak to _mEndBreak.
   */
  private void ensureSplittedParts() {
    if (_mFirstChild != null) {
      return;
    }

    int startIndex = -1;
    Box childBox = _mTopSplittedBox.firstChild();
    while (childBox != null) {
      // Boxes out of normal flow, such as floats, use no break index.
      if (!childBox.inNormalFlow()) {
        childBox = childBox.nextBox();
        continue;
      }
      int childBreaks = 0;
      int increment = 1; // break after
      // A block child counts two breaks, one before and one after it.
      if (childBox.getType() == BOX_BLOCK) {
        // need one break before and one after
        childBreaks = 2;
      } else if (childBox.getType() == BOX_INLINE) {
        InLineBox inLineChild = (InLineBox)childBox;
        childBreaks = inLineChild.getBreaksTotal();
        // A child that already forces a break after itself gets no extra trailing break.
        if (childBreaks > 0 && BoxHelper.mustBreakAfter(inLineChild)) {
          // do not break after <br>
          increment = 0;
        }
      }
      // Example: startIndex -1, an inline child with 3 breaks and increment 1 gives endIndex 3.
      int endIndex = startIndex + childBreaks + increment;
  
      boolean completely = (_mStartBreak <= startIndex &&
                            endIndex <= _mEndBreak);
      // middle: the child spans beyond both ends of the range, so only an inner split of it
      // belongs here.
      boolean middle = (_mStartBreak > startIndex && endIndex > _mEndBreak);
      boolean onLeftSide = (startIndex < _mStartBreak &&
                            _mStartBreak < endIndex && endIndex <=
                            _mEndBreak);
      boolean onRightSide = (_mStartBreak <= startIndex &&
                             startIndex < _mEndBreak &&
                             _mEndBreak < endIndex);
  
      SplittedBoxPart splittedPart;
      // A child wholly inside the range is linked in directly, not through a split part.
      if (completely) {
        appendBox(childBox);
      } else if (onLeftSide) {
        SplittableBox splitted = (SplittableBox)childBox;
        // A child cut at the range start contributes its last split part, the one that ends where
        // the child ends.
        splittedPart = splitted.getNextSplitted();
  
        if (splittedPart != null) {
          while (splittedPart.getNextSplitted() != null) {
            splittedPart = splittedPart.getNextSplitted();
          }
          int delta = endIndex - _mStartBreak;
          int childsStartBreak = childBreaks - delta - 1 + increment;
          if (splittedPart.getStartBreak() != childsStartBreak) {
          }
          appendBox(splittedPart);
        }
      } else if (onRightSide) {
        SplittableBox splitted = (SplittableBox)childBox;
        // A child cut at the range end contributes its first split part.
        splittedPart = splitted.getNextSplitted();
        int delta = endIndex - _mEndBreak;
        int childsEndBreak = childBreaks - delta - 1 + increment;
        if (splittedPart != null) {
  
          if (splittedPart.getEndBreak() != childsEndBreak) {
          }
          appendBox(splittedPart);
        }
      } else if (middle) {
        SplittableBox splitted = (SplittableBox)childBox;
        splittedPart = splitted.getNextSplitted();
  
        // Example: endIndex 10, _mStartBreak 4, increment 1 gives delta 6; with childBreaks 8, the
        // wanted part starts at child break 2.
        int delta = endIndex - _mStartBreak - (increment - 1);
        int childsStartBreak = childBreaks - delta;
        // THIS IS A BIT THIN - CHECK OUT.
        if (splittedPart != null) {
          // The chain is walked to the part starting at childsStartBreak, or else to the last part
          // that starts before it.
          while (splittedPart.getStartBreak() != childsStartBreak) {
  
            SplittedBoxPart prevPart = splittedPart;
            splittedPart = splittedPart.getNextSplitted();
            if (splittedPart != null &&
                splittedPart.getStartBreak() > childsStartBreak) {
              splittedPart = prevPart;
              break;
            }
            if (splittedPart == null) {
              break;
            }
          }
          if (splittedPart != null) {
            appendBox(splittedPart);
          }

        }
      } else if (startIndex > _mEndBreak) {
        return;
      }
  
      // The index advances by the child's breaks plus one trailing break only if
      // BoxHelper.needsBreakAfter says so, which may differ from increment above.
      startIndex += childBreaks;
      if (BoxHelper.needsBreakAfter(childBox)) {
        startIndex++;
      }
      childBox = childBox.nextBox();
    }
  }
  
  private InLineBox _mTopSplittedBox;
  /**
   * 2 is the middle position, with no margins of its own.
   */
  protected int _mPosition = 2;
  protected int _mStartBreak;
  protected int _mEndBreak;


}
