/*
 * Lays out a block's inline children into stacked line rows, and answers hit tests against those
 * rows. preLayout measures the children to get the block's minimum and maximum content widths.
 * layout places the floats first, then flows each inline child into the current RootInLineBox.
 * Depending on the white-space mode and the available width from the shared SpaceKeeper, a child
 * is either placed whole or split at its break positions into a chain of SplittedBoxPart pieces.
 * Each finished row is aligned, positioned at the running Y offset and appended as a child. Hit
 * testing only works after layout, because it walks those appended rows.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.util.ObjectArray;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;
import oracle.jdevimpl.webapp.view.layout.SpaceKeeper;

/**
 * Represents a line of text or a BlockBox's other inline content
 */
public class LineBox
  extends Box
{

  /**
   * The line box takes over its block's attributes and content and registers the block as its
   * visual parent, which getBlockBox later relies on when it casts. Text alignment defaults to
   * left until layout reads the real value.
   */
  public LineBox(BlockBox blockBox)
  {
    super(blockBox.getBoxAttributes(), blockBox.getContent());
    setVisualParent(blockBox);
    _mTextAlign = KeywordConstants.V_LEFT;
  }

  @Override
  public Type getType()
  {
    return BOX_BLOCK;
  }

  /**
   * Children are kept in a doubly linked list through _mVisualPrevious and _mVisualNext. The new
   * box always goes to the tail, and its next link is cleared so that the list ends there. In
   * practice the children are the finished rows handed over by finishLine.
   */
  @Override
  public Box appendBox(Box childBox)
  {
    if (_mFirstChild == null)
      _mFirstChild = childBox;
    if (_mLastChild != null)
      _mLastChild._mVisualNext = childBox;
    childBox._mVisualPrevious = _mLastChild;
    childBox._mVisualNext = null;
    _mLastChild = childBox;

    childBox.setVisualParent(this);
    return childBox;
  }

  @Override
  public void destroy()
  {

    // The cached alignment and any row still being built are released after the base cleanup, so
    // no half-built RootInLineBox stays reachable.
    super.destroy();
    _mTextAlign = null;
    _mCurrentLine = null;
  }


  //----------------------------------------------------------------------
  //  Painting
  //----------------------------------------------------------------------

  @Override
  protected void   paintOutline(Graphics g, int xOffset, int yOffset, int width, int height)
  {
    //no outline
  }

  /**
   * The cast holds only while the visual parent is the BlockBox set in the constructor.
   */
  public BlockBox getBlockBox()
  {
    return (BlockBox)getVisualParent();
  }

  //----------------------------------------------------------------------
  //  Navigation
  //----------------------------------------------------------------------

  @Override
  public Box nextBox()
  {
    // The line box reports no logical or visual neighbours, so navigation does not step from it
    // into sibling boxes.
    return null;
  }

  @Override
  public Box previousBox()
  {
    return null;
  }

  @Override
  public Box visualPreviousBox()
  {
    return null;
  }

  @Override
  public Box visualNextBox()
  {
    return null;
  }

  //----------------------------------------------------------------------
  //  Helper functions
  //----------------------------------------------------------------------

  public int getBaseLine(int lineBoxIndex)
  {
    // Walks the rows in visual order to the zero-based index and returns integer property 5 of
    // that row. An index past the last row, or a box with no rows, yields 0. For example, with
    // three rows, index 2 reads the third row and index 3 returns 0.
    Box   currentBox;

    if ((currentBox  = firstChild()) == null)
         return 0;
    int   currentNr  = 0;
    while (currentBox != null)
    {
      if (currentNr == lineBoxIndex)
        return ((RootInLineBox)currentBox).getIntProperty(5);
      currentBox = currentBox._mVisualNext;
      currentNr++;
    }
    return 0;
  }

  public int getX(int lineBoxIndex)
  {
    Box   currentBox;

    // Same walk as getBaseLine, returning the chosen row's x instead. A missing row gives 0.
    if ((currentBox  = firstChild()) == null)
         return 0;
    int   currentNr  = 0;
    while (currentBox != null)
    {
      if (currentNr == lineBoxIndex)
        return currentBox.getX();
      currentBox = currentBox._mVisualNext;
      currentNr++;
    }
    return 0;
  }

  //----------------------------------------------------------------------
  //  Hit info
  //----------------------------------------------------------------------

  @Override
  public EditPosition getHitInfo(int x, int y)
  {
    Box   line;

    // Rows are only valid after layout, so no position is reported while the block still needs it.
    if (getBlockBox().needsLayout())
      return null;
    // A y at or above the top, within getY() of it, is clamped to the top row of the first line.
    // The x is made relative to that row.
    if ((y <= 0) && ((line = firstChild()) != null) && (-y <= getY()))
      return line.getHitInfo(x - line.getX(), 0);
    // Otherwise the coordinates are translated into the row's own space before delegating.
    if ((line = getLineAt(y)) != null)
      return line.getHitInfo(x - line.getX(), y - line.getY());
    return null;
  }

  @Override
  public EditPosition getBeforeHitInfo(int y, boolean checkViewOnly)
  {
    Box   line;

    // Same routing as getHitInfo, but only the vertical position matters here. A y at or above
    // zero maps to the first row's start.
    if (getBlockBox().needsLayout())
      return null;
    if ((y <= 0) && (firstChild() != null))
      return firstChild().getBeforeHitInfo(0, checkViewOnly);
    if ((line = getLineAt(y)) != null)
      return line.getBeforeHitInfo(y - line.getY(), checkViewOnly);
    return null;
  }

  @Override
  public EditPosition getAfterHitInfo(int y, boolean checkViewOnly)
  {
    Box   line;

    // The counterpart of getBeforeHitInfo, asking the matched row for the position after the hit.
    if (getBlockBox().needsLayout())
      return null;
    if ((y <= 0) && (firstChild() != null))
      return firstChild().getAfterHitInfo(0, checkViewOnly);
    if ((line = getLineAt(y)) != null)
      return line.getAfterHitInfo(y - line.getY(), checkViewOnly);
    return null;
  }

  /**
   * Finds the row whose vertical span contains y, with both bounds inclusive. A y on the boundary
   * between two rows therefore goes to the earlier row: with row one at 0 and height 20, and row
   * two at 20, a y of 20 returns row one. A y of zero or less returns null, which is why callers
   * treat that case separately.
   */
  private Box getLineAt(int y)
  {
    int          lineOffset;

    if (y <= 0)
      return null;
    RootInLineBox   line = (RootInLineBox) firstChild();
    while (line != null)
    {
      lineOffset        = line.getY();
      if ((lineOffset <= y) && (y <= lineOffset + line.getAbsHeight()))
         return line;
      line              = (RootInLineBox)line.visualNextBox();
    }
    return null;
  }


  //----------------------------------------------------------------------
  //  Prepare for layout
  //----------------------------------------------------------------------

  @Override
  public void preLayout(LayoutContext layoutContext)
  {
    if (layoutContext.isLayoutStopRequested())
      return;

    // All measurements are reset and old rows destroyed, so repeated preLayout calls do not add to
    // stale values.
    _mVisibleHeight         = 0;
    _mVisibleWidth          = 0;
    _mOverAllHeight         = 0;
    _mCurrentLineHeight     = 0;
    _mAdvancingY            = 0;
    _mMaxVisibleWidth       = 0;
    _mMinVisibleWidth       = 0;
    _mRightMargin           = 0;
    _mLeftMargin            = 0;
    _mLeftBP                = 0;
    destroyChildren();
    _mTextAlign = KeywordConstants.V_LEFT;

    // The white-space mode is cached here, because every run-width helper below branches on it.
    _mWhiteSpace = BoxAttrHelper.getWhiteSpace(getVisualParent().getBoxAttributes());

    // First pass: measure every child. Width is summed and height maximised. Wrapper boxes are
    // measured through their own preLayout hook, and a float wrapper adds its wrapped box's width
    // only when the context counts floats.
    Box childBox = getVisualParent().firstChild();
    while (childBox != null)
    {
      //wrapper boxes can not be preLayouted directly.
      //they are handled as NormalFlow or as Floated
      if (childBox instanceof WrapperBox)
      {
        WrapperBox wBox = (WrapperBox)childBox;
        wBox.inPreLayout(layoutContext);
        // get the width of the float boxes
        if (layoutContext.isFloatIncludedInMinMaxCalc() && wBox.getWrapperType() == WrapperBox.WRAPPER_FLOAT)
          _mVisibleWidth += wBox.getWrappedBox().getWidth();
        childBox = childBox.nextBox();
        continue;
      }

      childBox.preLayout(layoutContext);
      _mVisibleWidth   += childBox.getWidth();
      _mVisibleHeight   = Math.max(_mVisibleHeight, childBox.getHeight());
      childBox          = childBox.nextBox();
    }

    //get minimal and maximal text lines width without breaks
    childBox = getVisualParent().firstChild();
    while (childBox != null)
    {
      if (!childBox.inNormalFlow())
      {
        childBox = childBox.nextBox();
        continue;
      }

      int   minFullWidth  = _getRunWidth(childBox);
      _mMaxVisibleWidth   = Math.max(minFullWidth, _mMaxVisibleWidth);

      int minPartWidth    = _getMinTextRun(childBox);
      _mMinVisibleWidth   = Math.max(minPartWidth, _mMinVisibleWidth);

      childBox            = childBox.nextBox();
    }

    //the width of floating objects is counted for
    //auto layout of tables (_mMinWidth & _mMaxWidth is determined by this boxes)
    if (layoutContext.isFloatIncludedInMinMaxCalc())
    {
      for (childBox = getVisualParent().firstChild(); childBox != null; childBox = childBox.nextBox())
      {
        if (!(childBox instanceof WrapperBox) ||
             ((WrapperBox)childBox).getWrapperType() != WrapperBox.WRAPPER_FLOAT)
          continue;
        Box realChildBox = ((WrapperBox)childBox).getWrappedBox();
        _mMaxVisibleWidth += realChildBox.getMaxWidth();
        _mMinVisibleWidth += realChildBox.getMinWidth();
      }
    }
  }

  @Override
  public void prepareForLayout(LayoutContext layoutContext, int containingBlockWidth, int containingBlockHeight)
  {
    layoutContext.getCurrentSpaceKeeper();

    // Wrapper boxes get their own prepare hook first. Only those still in normal flow then go on
    // to the regular prepare step.
    Box child = getVisualParent().firstChild();
    while (child != null)
    {
      //wrapper boxes can not be prelayouted directly.
      //they are handled as NormalFlow or as Float
      if (child instanceof WrapperBox)
      {
        WrapperBox wBox = (WrapperBox)child;
        wBox.inPrepareForLayout(layoutContext);
        if (!child.inNormalFlow())
        {
          child = child.nextBox();
          continue;
        }
      }

      child.prepareForLayout(layoutContext, containingBlockWidth, containingBlockHeight);
      child = child.nextBox();
    }
  }

  //----------------------------------------------------------------------
  //  Layout
  //----------------------------------------------------------------------

  @Override
  public void layout(LayoutContext layoutContext,
                     int parentWidth,
                     int parentHeight)
  {
    if (layoutContext.isLayoutStopRequested())
      return;

    // Old rows are discarded and children prepared before any placement, so each layout builds its
    // rows from scratch.
    destroyChildren();
    prepareForLayout(layoutContext, parentWidth, parentHeight);
    //set the containig block size to boxAttributes, because this BlockBox is
    //responsible for all children (no BP need to be calculate)
    BoxAttributes bAttributes = getBoxAttributes();

    BoxAttributes cpbAttributes = getVisualParent().getBoxAttributes();
    // Justify has no special handling here and is treated as left, and so is a missing value. That
    // keeps repositionBoxesInCurrentLine to the alignments it handles.
    _mTextAlign                 = BoxAttrHelper.getTextAlign(cpbAttributes);
    if ((_mTextAlign == null) || (_mTextAlign == KeywordConstants.V_JUSTIFY))
         _mTextAlign = KeywordConstants.V_LEFT;
    // the block's own paddings are read before its attributes, shared, take its content width
    int topY    = BoxAttrHelper.getBorderTopWidth(cpbAttributes) +
                  BoxAttrHelper.getPaddingTop(cpbAttributes);
    // The left border plus padding becomes this box's x, so rows are positioned inside the block's
    // content edge.
    _mLeftBP    = BoxAttrHelper.getBorderLeftWidth(cpbAttributes) +
                  BoxAttrHelper.getPaddingLeft(cpbAttributes);
    _mX         = _mLeftBP;
    BoxAttrHelper.setContainingBlockSize(bAttributes, parentWidth, parentHeight,
            getDisplayManager());

    _mY = topY;
    SpaceKeeper space  = layoutContext.getCurrentSpaceKeeper();

    //handle floater first!
    if (space.checkAccumulatedFloatedBoxes())
    {
      _handleFloaters(layoutContext, space.getAccumulatedFloatedBoxes(), parentWidth, parentHeight);
      space.clearAccumulatedFloatedBoxes();
    }

    // A non-zero text indent shifts the start of the first row by moving the space keeper's
    // position before any child is placed.
    short textIndent = BoxAttrHelper.getTextIndent(bAttributes);
    if (textIndent != 0)
      space.translate(textIndent, 0);

    _mOverAllHeight    = 0;
    _mAdvancingY       = 0;
    int                    ascent;
    int                    descent;
    // Whether a break may occur before the next child is decided by the previous child, so this
    // starts false for the first child.
    boolean                lineBreakAllowed = false;
    _mVisibleWidth = 0;

    Box childBox = getVisualParent().firstChild();

    while (childBox != null)
    {
      //normal flow boxes must be layouted at parent's level!
      if (childBox instanceof WrapperBox)
      {
        WrapperBox wBox = (WrapperBox)childBox;
        wBox.inLayout(layoutContext, parentWidth, parentHeight);
        if (!childBox.inNormalFlow())
        {
          childBox = childBox.nextBox();
          continue;
        }
      }
      // Any child that is not a wrapper, or is a wrapper left in normal flow, is assumed to be an
      // InLineBox here.
      InLineBox inLineChild = (InLineBox)childBox;

      // The left margin is consumed before the child is placed and the right margin after it, so
      // margins take up row space without being part of the box width.
      space.translate(inLineChild._mLeftMargin, 0);
      // The containing block height is passed as the parent height to the inline child.
      inLineChild.layout(layoutContext, parentWidth, parentHeight);

      // Children containing forced breaks are split according to white-space. pre splits at every
      // break, nowrap splits only at forced ones, and any other mode also splits where the width
      // runs out.
      if (inLineChild.containForcedBreak())
      {
        int boxWidth = inLineChild.getWidth();
        if (_mWhiteSpace == KeywordConstants.V_PRE)
          breakOnEveryPosition(space, inLineChild, lineBreakAllowed);
        else if (_mWhiteSpace == KeywordConstants.V_NOWRAP)
          breakOnForcedPosition(space, inLineChild, lineBreakAllowed);
        else
          recognizeForcedBoxSplit(space, inLineChild, lineBreakAllowed);
      }
      else
        layoutNotForcedBoxSplit(space, inLineChild, lineBreakAllowed);

      space.translate(inLineChild._mRightMargin, 0);

      // Under normal white-space the next child may start a new row wherever this one allows a
      // break after it. Other modes only allow it where a break after is required.
      if (_mWhiteSpace == KeywordConstants.V_NORMAL)
        lineBreakAllowed = inLineChild.canBreakAfter();
      else
        lineBreakAllowed = inLineChild.mustBreakAfter();

      childBox = childBox.nextBox();
    }

    //close the line:
    int advancingX = space.getAvailableAdvancingX();
    int decreasingX = space.getAvailableDecreasingX();
    space.translate(-advancingX, decreasingX);
    int usedWidth = advancingX + decreasingX;

    repositionBoxesInCurrentLine(space.getRemainingWidth(), usedWidth);

    int horizontalOff = 0;
    //_mCurrentLine could be null if there are absolute positioned children only
    if (_mCurrentLine != null)
      horizontalOff = _mCurrentLine._mHorizontalOffset;

    // Unlike _moveToNextLine, the final row's height goes only into the overall height and the
    // space keeper, not into _mAdvancingY, because no further row follows.
    finishLine();
    _mVisibleWidth = Math.max(_mVisibleWidth, usedWidth + horizontalOff);
    _mOverAllHeight += _mCurrentLineHeight;
    space.advance(_mCurrentLineHeight);

    _mVisibleHeight = _mOverAllHeight;

    // Undoes the containing block size set near the start, so the shared attributes do not keep
    // this layout's parent size.
    BoxAttrHelper.resetParentSize(bAttributes);
  }

  /**
   * Lays out each pending float against the block, clears its dirty flag and registers it with the
   * space keeper. Only after all of them are added does handleFloaters place them, and that moves
   * the current y below them.
   */
  private void _handleFloaters(LayoutContext layoutContext,
                               ObjectArray floatedBoxes,
                               int parentWidth,
                               int parentHeight)
  {
    BlockBox bBox = getBlockBox();
    SpaceKeeper space           = layoutContext.getCurrentSpaceKeeper();

    int                             size = floatedBoxes.size();
    //layout and add float boxes to space keeper.
    //this will change currentY!!
    for (int i = 0; i < size; i++)
    {
      FloatedBox floatedBox  = (FloatedBox)floatedBoxes.elementAt(i);
      Box realFloatedBox     = floatedBox.getWrappedBox();
      bBox.layoutFloatedBox(layoutContext, realFloatedBox, parentWidth, parentHeight);
      floatedBox.setDirty(false);
      space.addFloatedBox(realFloatedBox);
    }

    //will place floats and changes currentY to the position under all floats.
    space.handleFloaters();
  }

  //NOT Forced-Box splits:

  protected void       layoutNotForcedBoxSplit(SpaceKeeper space, InLineBox childBox,
          boolean lineBreakAllowed)
  {
    // The child plus any boxes glued to its end must fit. If they do not, and white-space allows
    // wrapping, the code either splits the child at its break positions or moves it to a fresh
    // row. It moves only when a break is allowed at the child's start. Example: with 80 pixels
    // remaining and 120 needed, a child with breaks whose first run is 90 wide moves to a new row
    // and is then split there.
    int minimumWidthInLine = _getMinNoBreakedRunWidth(childBox);
    int childBoxWidth      = childBox.getWidth();
    int remainingWidth = space.getRemainingWidth();

    boolean isBreakPosition = lineBreakAllowed || childBox.canBreakBefore();
    if (_mWhiteSpace != KeywordConstants.V_NOWRAP && minimumWidthInLine > remainingWidth)
    {
      if (childBox.getBreaksTotal() > 0)
      {
        int firstRangeWidth = _getStartRunWidth(childBox);
        if (firstRangeWidth > remainingWidth && isBreakPosition)
          _moveToNextLine(space);
        childBox._mX = space.getAvailableAdvancingX();
        childBox._mY = 0;
        recognizeBoxSplit(childBox, space);
        return;
      }
      if (isBreakPosition)
        _moveToNextLine(space);
    }

    // The child fits, or cannot move: place it at the current x on the row and advance by its
    // width.
    childBox._mX = space.getAvailableAdvancingX();
    childBox._mY = 0;
    addToCurrentLine(childBox);
    space.translate(childBoxWidth, 0);
    _mVisibleWidth = Math.max(_mVisibleWidth, space.getAvailableAdvancingX());
  }


  protected void recognizeForcedBoxSplit(SpaceKeeper space, InLineBox childBox,
          boolean lineBreakAllowed)
  {
    // Walks the break positions. A forced break splits unconditionally, except a forced break at
    // the last index when the box must break after anyway; the row change at the end handles that
    // case. An unforced break splits only when the text since the previous split, plus the
    // shortest run that must follow, no longer fits. For example, a 60-pixel range plus a 50-pixel
    // run against 100 remaining splits.
    int breaks                  = childBox.getBreaksTotal();
    boolean  [] forcedBreaks        = childBox.getForcedBreaks();
    int  [] breaksPos            = childBox.getBreaks();
    int currBreak               = 0;
    int startBreak              = -1;


    while (currBreak < breaks)
    {
      // Consecutive unforced breaks at the same offset would produce an empty piece, so only the
      // last of them is considered.
      if (!forcedBreaks[currBreak] && ((currBreak + 1 < breaks) && (breaksPos[currBreak] == breaksPos[currBreak + 1])))
      {
        currBreak++;
        // avoid an empty split (two different breaks at the same position)
        continue;
      }
      boolean needBreak = false;
      if (forcedBreaks[currBreak])
      {
        if (currBreak == breaks - 1)
          needBreak = !childBox.mustBreakAfter();
        else
          needBreak = true;
      }
      else
      {
        //TODO: take into account a noBreak after the Br Element..
        int shortendRangeWidth =
              childBox.getWidth(startBreak, currBreak);
        int minLastPartWidth = _getRunWidthFrom(childBox, currBreak);
        int rangeWidth = shortendRangeWidth + minLastPartWidth;
        int remainingWidth = space.getRemainingWidth();
        needBreak          = rangeWidth > remainingWidth;
      }

      if (needBreak)
      {
        splitBoxAt(getCurrentLine(), childBox, currBreak, space);
        startBreak = currBreak;
      }
      currBreak++;
    }

    // No break was needed, but the box together with its glued run is wider than the space left.
    // It is split at its last break, and breaks is used as a marker meaning no trailing piece
    // needs appending.
    if (startBreak == -1)
    {
      int runWidth = _getRunWidth(childBox);
      if ((runWidth > 0) && (runWidth > space.getRemainingWidth()))
      {
        splitBoxAt(getCurrentLine(), childBox, breaks - 1, space);
        startBreak = breaks;
      }
    }

    // A start break of -1 means the box is placed whole. Otherwise the trailing piece after the
    // last split goes onto the new current row.
    if (startBreak == -1)
    {
      childBox._mX = space.getAvailableAdvancingX();
      childBox._mY = 0;
      space.translate(childBox.getWidth(), 0);
      addToCurrentLine(childBox);
    }
    else if (startBreak != breaks)
    {
      SplittedBoxPart lastSplit = childBox.getNextSplitted();
      while(lastSplit.getNextSplitted() != null)
        lastSplit = lastSplit.getNextSplitted();  //find last split
      positionSplit(getCurrentLine(), lastSplit, space);

      space.translate(lastSplit.getWidth(), 0);
      addToCurrentLine(lastSplit);
    }

    if (BoxHelper.mustBreakAfter(childBox))
      _moveToNextLine(space);
  }

  private void breakOnForcedPosition(SpaceKeeper     space, InLineBox childBox,
          boolean lineBreakAllowed)
  {
    // Only forced breaks split the box. Unforced breaks are ignored because nowrap never wraps. It
    // reads forcedBreaks[breaks - 1], so it expects at least one break.
    int breaks                  = childBox.getBreaksTotal();
    boolean[] forcedBreaks        = childBox.getForcedBreaks();
    int startBreak              = -1;

    //break off all forced breaks except last element
    for (int currBreak = 0; currBreak < breaks - 1; currBreak++)
      if (forcedBreaks[currBreak])
      {
        splitBoxAt(getCurrentLine(), childBox, currBreak, space);
        startBreak = currBreak;
      }

    // A forced break at the end is split off only when the box does not already require a break
    // after it. In that other case the box is placed whole and the row is ended explicitly below.
    boolean lastForcedBreak = forcedBreaks[breaks - 1];
    boolean breakAtEnd = childBox.mustBreakAfter();
    //even if no break Pos exist but BR element forces a new line then break off the BR
    if (lastForcedBreak && !breakAtEnd)
    {
      splitBoxAt(getCurrentLine(), childBox, breaks - 1, space);
      startBreak = breaks - 1;
    }

    //go to last splite created for the childBox
    SplittedBoxPart lastSplit = childBox.getNextSplitted();
    if (lastSplit != null)
    {
      while(lastSplit.getNextSplitted() != null)
        lastSplit = lastSplit.getNextSplitted();  //find last split
      positionSplit(getCurrentLine(), lastSplit, space);

      space.translate(lastSplit.getWidth(), 0);
      addToCurrentLine(lastSplit);
    }
    //if no breaks at all are present.
    else
    {
      childBox._mX = space.getAvailableAdvancingX();
      childBox._mY = 0;
      space.translate(childBox.getWidth(), 0);
      addToCurrentLine(childBox);
      if (lastForcedBreak && breakAtEnd)
        _moveToNextLine(space);
    }
  }

  private void breakOnEveryPosition(SpaceKeeper space,
          InLineBox box, boolean lineBreakAllowed)
  {
    // Under pre, every break before the last one becomes a row change. The last break is split off
    // only when the box does not itself require a break after. If it does, the whole box is placed
    // and the row ended directly, so the same row end is not applied twice.
    int breaks                  = box.getBreaksTotal();
    int startBreak              = -1;
    //break off also last elemnt if a BR element duplicated the break.

    for (int currBreak = 0; currBreak < breaks-1; currBreak++)
      splitBoxAt(getCurrentLine(), box, currBreak, space);

    boolean hasBreaks = breaks > 0;
    boolean breakAtEnd = box.mustBreakAfter();
    if (hasBreaks && !breakAtEnd)
      splitBoxAt(getCurrentLine(), box, breaks - 1, space);

    SplittedBoxPart lastSplit = box.getNextSplitted();
    if (lastSplit != null)
    {
      while(lastSplit.getNextSplitted() != null)
        lastSplit = lastSplit.getNextSplitted();  //find last split

      positionSplit(getCurrentLine(), lastSplit, space);
      space.translate(lastSplit.getWidth(), 0);
      addToCurrentLine(lastSplit);
    }
    else
    {
      box._mX = space.getAvailableAdvancingX();
      box._mY = 0;
      space.translate(box.getWidth(), 0);
      addToCurrentLine(box);
      if (hasBreaks && breakAtEnd)
        _moveToNextLine(space);
    }
  }

  //----------------------------------------------------------------------
  //  Box splitting
  //----------------------------------------------------------------------
    public void  recognizeBoxSplit(InLineBox childBox, SpaceKeeper space)
    {
      // Splits a box that does not fit, at each break where the text since the previous split plus
      // the shortest run that must follow exceeds the remaining width. Every split ends the
      // current row, so the remaining width is larger again for the breaks that follow. avoidBreak
      // is true when a split is made.
      int       breaks      = childBox.getBreaksTotal();
      int       startBreak  = -1;
      boolean   avoidBreak;

      for (int currBreak = 0; currBreak < breaks; currBreak++)
      {
        int shortenedRangeWidth = childBox.getWidth(startBreak, currBreak);
        int minimumLastRangeWidth = _getRunWidthFrom(childBox, currBreak);
        int rangeWidth = shortenedRangeWidth + minimumLastRangeWidth;
        int remainingSpace = space.getRemainingWidth();
        avoidBreak = rangeWidth > remainingSpace;
        if (avoidBreak)
        {
          splitBoxAt(getCurrentLine(), childBox, currBreak, space);
          startBreak = currBreak;
        }
      }

      // With no split so far, the box stays whole only if it fits and can end the row there. It
      // needs a break allowed after itself or before the next box. Otherwise, if its glued run is
      // too wide, it is cut at its last break.
      if (startBreak == -1)
      {
        //the box fits only if it is at a boundary where a break is possible
        //after this box or before the next box
        boolean canFit = childBox.getWidth() <= space.getRemainingWidth() &&
            (BoxHelper.canBreakAfter(childBox) ||
             childBox.nextBox() != null && BoxHelper.canBreakBefore(childBox.nextBox()));
        int runWidth    = _getRunWidth(childBox);
        if (!canFit && (runWidth > space.getRemainingWidth()))
        {
          splitBoxAt(getCurrentLine(), childBox, breaks - 1, space);
          startBreak = breaks;
        }
      }

      if (startBreak == -1)
      {
        // Here the caller has already set the box's x and y, so only the advance and the row
        // append remain.
        space.translate(childBox.getWidth(), 0);
        addToCurrentLine(childBox);
      }
      else if (startBreak != breaks)
      {
        SplittedBoxPart lastSplit = childBox.getNextSplitted();
        while(lastSplit.getNextSplitted() != null)
          lastSplit = lastSplit.getNextSplitted();  //find last split
        positionSplit(getCurrentLine(), lastSplit, space);

        space.translate(lastSplit.getWidth(), 0);
        addToCurrentLine(lastSplit);
      }
    }

    /**
     * Each break splits the box's chain of SplittedBoxPart pieces. The first split creates a piece
     * covering from the start (-1) to the break. Later splits shorten the last piece to end at the
     * new break. A new trailing piece then runs from the break to the total break count. Example:
     * with four breaks, a split at 1 gives (-1,1) and (1,4). A split at 3 then turns (1,4) into
     * (1,3) and adds (3,4). Returns the piece that was just closed.
     */
    private SplittableBox  splitBoxAt(SplittableBox containingBoxParent, 
                             InLineBox splittedBox,
                                int breakPosIndex,
                                SpaceKeeper space)
    {
      SplittedBoxPart lastSplit  = null;
      SplittedBoxPart firstSplit = null;
      if (splittedBox.getNextSplitted() == null)  //not splitted before!!!
      {
        firstSplit = new SplittedBoxPart(splittedBox.getBoxAttributes(),
                                                    splittedBox);
        splittedBox.setSplittedNext(firstSplit);
        firstSplit.setStartEndBreak(-1, breakPosIndex);
        lastSplit = firstSplit;
      }
      else
      {
        lastSplit = splittedBox.getNextSplitted();

        while(lastSplit.getNextSplitted() != null)
          lastSplit = lastSplit.getNextSplitted();
        lastSplit.setStartEndBreak(lastSplit.getStartBreak(), breakPosIndex);
      }

      // When the break falls inside an inline child, that child is split recursively, with the
      // break index made local to the child by subtracting its first break index plus one.
      SplitChildInfo info = findChildAt(splittedBox, breakPosIndex);
      if (info != null)
       splitBoxAt(lastSplit, info.child, breakPosIndex - info.absStartBreak - 1, space);
      SplittedBoxPart newSplit = new SplittedBoxPart(splittedBox.getBoxAttributes(), splittedBox);
      newSplit.setStartEndBreak(breakPosIndex, splittedBox.getBreaksTotal());
      lastSplit.setSplittedNext(newSplit);
      newSplit.setVisualParent(containingBoxParent);

      if (lastSplit != null)
      {
       positionSplit(containingBoxParent, lastSplit, space);
      }
      

      // Only pieces at row level are placed on the current row and end it. Nested pieces are
      // positioned inside their parent piece instead.
      if (containingBoxParent == getCurrentLine())
      {
        if (firstSplit == null)
          positionSplit(containingBoxParent, lastSplit, space);
        space.translate(lastSplit.getWidth(), 0);
        addToCurrentLine(lastSplit);
        _moveToNextLine(space);
      }

      return lastSplit;
    }

    /**
     * A piece at row level starts at the space keeper's current x; a nested piece starts at 0
     * within its parent. Its y always copies the top box of the split chain. The piece's
     * normal-flow children are then laid out left to right, including margins. Example: children
     * 30 and 20 wide, each with a left margin of 2 and a right margin of 3, get x 2 and 37.
     */
    private void positionSplit(SplittableBox containingParent, SplittedBoxPart splittedPart, 
            SpaceKeeper space)
    {
      if (containingParent == getCurrentLine())
        splittedPart._mX = space.getAvailableAdvancingX();
      else
        splittedPart._mX = 0;
      splittedPart._mY = splittedPart.getTopSplittedBox().getY();
      splittedPart.setVisualParent(containingParent);
      boolean skip;

      Box child = splittedPart.firstChild();
      // An empty piece, or one whose first child is out of flow, needs no child positions.
      if (child == null || (skip = !child.inNormalFlow()))
        return;
      Box firstContainedBox = child;
      // A leading nested piece is positioned first, so its own children get their offsets before
      // the sibling loop sets its x.
      if (firstContainedBox instanceof SplittedBoxPart)
      {
        SplittedBoxPart firstSplittableBox = (SplittedBoxPart) firstContainedBox;
        positionSplit(splittedPart, firstSplittableBox, space);
      }
      int splitWidth = 0;
      Box childBox = child;
      while (childBox != null)
      {
        skip = !childBox.inNormalFlow();
        if (!skip)
        {
          splitWidth += childBox._mLeftMargin;
          childBox._mX = splitWidth;
          splitWidth += childBox.getWidth() + childBox._mRightMargin;
        }
        childBox = childBox.visualNextBox();
      }
    }

    /**
     * Ends the current row. The row is aligned against the used width and appended as a child, and
     * the space keeper moves down. An empty row with height zero instead jumps below all floats,
     * so the next row can use the full width. The height actually advanced, which the space keeper
     * may make larger, goes into both the running y and the overall height.
     */
    private void    _moveToNextLine(SpaceKeeper space)
    {
      int advancingX = space.getAvailableAdvancingX();
      int decreasingX = space.getAvailableDecreasingX();
      space.translate(-advancingX, decreasingX);
      int usedWidth = advancingX + decreasingX;

      repositionBoxesInCurrentLine(space.getRemainingWidth(), usedWidth);

      int horizontalOff = 0;
      //_mCurrentLine could be null if there are absolute positioned children only
      if (_mCurrentLine != null)
        horizontalOff = _mCurrentLine._mHorizontalOffset;

      finishLine();

      _mVisibleWidth = Math.max(_mVisibleWidth, usedWidth + horizontalOff);

      int ctHeight = _mCurrentLineHeight;
      if (_mCurrentLineHeight == 0)
        ctHeight = space.advanceBeyondAllFloaters(0);
      else
      {
        ctHeight = space.advance(ctHeight);
      }
      _mAdvancingY    += ctHeight;
      _mOverAllHeight += ctHeight;

      _mCurrentLineHeight = 0;
    }

    /**
     * Sets a row's final geometry. The alignment offset is applied only when the alignment is not
     * left and there is slack. The slack is narrowed to short before the row uses it. The row then
     * takes the running y, and its height becomes the current row height.
     */
    private void repositionBoxesInCurrentLine(int availableWidth, int usedWidth)
    {
      if (_mCurrentLine == null)
        return;
      if (_mTextAlign != KeywordConstants.V_LEFT)
      {
        short diff = (short) (availableWidth - usedWidth);
        if (diff > 0)
          _mCurrentLine.repositionHA(_mTextAlign, diff);
      }
      _mCurrentLine.repositionVA();
      _mCurrentLine._mX = 0;
      _mCurrentLine.setY(_mAdvancingY);
      _mCurrentLineHeight = _mCurrentLine.getHeight();
    }

    /**
     * Appending the row makes it a child, and therefore visible to hit testing. Clearing the field
     * makes the next getCurrentLine start a fresh row.
     */
    private void   finishLine()
    {
      if (_mCurrentLine == null)
        return;

      appendBox(_mCurrentLine);
      _mCurrentLine       = null;
    }

    private void addToCurrentLine(Box box)
    {
      getCurrentLine().appendBox(box);
    }

    /**
     * Rows are created lazily, so a block with only out-of-flow children produces none. Each row
     * gets its own copy of the block's attributes. Its vertical alignment is set to baseline and
     * its overflow to visible.
     */
    private RootInLineBox getCurrentLine()
    {
      if (_mCurrentLine == null)
      {
        //TODO: inherit the align
        _mCurrentLine                 = new RootInLineBox(BoxAttributes.copy(getVisualParent().getBoxAttributes()), this);
        _mCurrentLine.getBoxAttributes()._mVerticalAlign = getBoxAttributes().getUsedCssProperties().VERTICAL_ALIGN_PROPERTY.
                       getByte(KeywordConstants.V_BASELINE);
        BoxAttrHelper.setOverflowVisible(_mCurrentLine.getBoxAttributes());
      }
      return _mCurrentLine;
    }


    /**
     * Returns the widest single run in the box. That is the narrowest the box can shrink without
     * overflow, so min is really a running maximum. Under nowrap only runs that start at the
     * beginning or right after a forced break count, because other breaks cannot wrap. A
     * non-inline box counts with its full width.
     */
    protected int _getMinTextRun(Box box)
    {
      if (box.getType() != BOX_INLINE)
        return box.getWidth();
      InLineBox inLineBox   = (InLineBox)box;
      int  breaks      = inLineBox.getBreaksTotal();
      int         min         = -1;

      if (_mWhiteSpace == KeywordConstants.V_NOWRAP)
      {
        boolean [] forcedBreaks = inLineBox.getForcedBreaks();
        for (int startBreak = -1; startBreak < breaks; startBreak++)
        {
          //the boxWidth == 0 means that a forced break is placed at start
          //of the box there for keep the result (start run width) ...
          if ((startBreak == -1) || (forcedBreaks[startBreak]))
          {
            int run = _getRunWidthFrom(inLineBox, startBreak);
            if (min == -1 || min < run)
              min = run;
          }
        }
      }
      else
      {
        for (int startBreak = -1; startBreak < breaks; startBreak++)
        {
            //the boxWidth == 0 means that a forced break is placed at start
            //of the box there for keep the result (start run width) ...
            int run = _getRunWidthFrom(inLineBox, startBreak);
            if (min == -1 || min < run)
              min = run;
        }
      }

      return min;
    }

    /**
     * Returns the width of runs (units of text without any break opportunities in it).
     * The result is the maximum of widthes of all runs (= intrinsic box width maximum).
     * Top level boxes inside LineBox must be LineInBoxes.
     * A break position at start of the first inLineChild (at 0) means width = 0!
     * It takes of the whiteSpace property into account.
     */
    protected int _getRunWidth(Box theBox)
    {
      if (theBox.getType() != BOX_INLINE)
        return theBox.getWidth();

      InLineBox box = (InLineBox) theBox;
      // Under nowrap the widest stretch between forced breaks wins. The stretch after the last
      // unforced break is extended by the run that starts the next box, since nothing can wrap
      // there.
      if (_mWhiteSpace == KeywordConstants.V_NOWRAP)
      {
        int     width       = 0;
        int  breakCount  = box.getBreaksTotal();

        if (breakCount > 0)
        {
          boolean [] forcedBreaks = box.getForcedBreaks();
          int       prevBreak     = -1;
          //the sum of widthes maximum must fount between all breaks

          for (int currBreak = 0 ; currBreak < breakCount; currBreak++)
          {
            if (forcedBreaks[currBreak])
            {
              int partWidth = box.getWidth(prevBreak, currBreak);
              width         = Math.max(width, partWidth);
              prevBreak     = currBreak;
            }
            else
            {
              // in case the last break position has already been handled
              // and it's the last break in the list:
              // add 0-put length till end of the text + the width of the elements
              // glued after this element
              if (currBreak == breakCount - 1)
              {
                int partWidth = box.getWidth(prevBreak, breakCount);
                Box nextBox = box.nextBox();
                if (nextBox != null)
                  partWidth += _getStartRunWidth(nextBox);

                width         = Math.max(width, partWidth);
              }
            }
          }
        }
        else
        {
          width = box.getWidth();
          Box nextBox = box.nextBox();
          if (nextBox != null)
            width += _getStartRunWidth(nextBox);
        }

        return width;
      }
      else if (_mWhiteSpace == KeywordConstants.V_PRE)
      {
        int     width       = 0;
        int  breakCount  = box.getBreaksTotal();

        for (int currBreak = -1 ; currBreak < breakCount; currBreak++)
        {
          int partWidth = box.getWidth(currBreak, currBreak+1);
          //in case the last break position has allready been handled
          //and it's the last break in the list:
          //add 0-put length till end of the text + the width of the elements
          //glued after this element
          if (currBreak == breakCount - 1)
          {
            if (!box.canBreakAfter())
            {
              Box nextBox = box.nextBox();
              if (nextBox != null && !BoxHelper.canBreakBefore(nextBox))
                partWidth += _getStartRunWidth(nextBox);
            }
          }
          width         = Math.max(width, partWidth);
        }

        return width;
      }

      // Without forced breaks the box is measured whole, with margins, and the run continues
      // recursively through following boxes until one must break after. This yields the unbroken
      // width of the whole chain, which is used as the maximum width.
      if (!box.containForcedBreak())
      {
        int     width       = box._mLeftMargin + box.getWidth();
        Box  nextBox = box.nextBox();
        if (nextBox != null && !box.mustBreakAfter())
          width  += _getRunWidth(nextBox);
        width   += box._mRightMargin;

        return width;
      }

      int  breakCount  = box.getBreaksTotal();
      boolean [] forcedBreaks = box.getForcedBreaks();
      int       prevBreak     = -1;
      //the sum of widthes maximum must fount between all breaks
      int     width       = 0;

      //TODO: is this correct? use > comparison
      for (int currBreak = 0 ; currBreak <= breakCount; currBreak++)
      {
        // The closing segment after the last forced break is extended by the following chain,
        // unless it is empty or the box must break after.
        if (currBreak == breakCount)
        {
          boolean mustBreakAfter = BoxHelper.mustBreakAfter(box);
          int run = box.getWidth(prevBreak, currBreak);
          if (run != 0 && !mustBreakAfter)
          {
            Box nextBox = box.nextBox();
            if (nextBox != null)
                run      += _getRunWidth(nextBox);
          }
          width         = Math.max(width, run);
        }
        else if (forcedBreaks[currBreak])
        {
          int run = box.getWidth(prevBreak, currBreak);
          prevBreak     = currBreak;
          width         = Math.max(width, run);
        }
      }

      return width;
    }

    /**
     * Needed if fitting of a layoutBox not needed -> either the length is big enough
     * or a break is forced to the next line, this method returns the width of the layoutBox
     * plus the width of all glued boxes to this layoutBox (only inlineBoxes)
     */
    protected int _getMinNoBreakedRunWidth(Box box)
    {
      // Adds the start run of the next box when neither side permits a break between them.
      // Example: a 40-pixel box glued to a box whose first run is 15 needs 55 pixels on one row.
      int w = box.getWidth();
      Box nextBox = box.nextBox();
      //the next layoutBox is gleud and must be add for minimal breaked text width
      if (!BoxHelper.canBreakAfter(box) &&
              (nextBox != null && !BoxHelper.canBreakBefore(nextBox)))
        w += _getStartRunWidth(nextBox);

      return w;
    }

    protected int _getStartRunWidth(Box box)
    {
      // Only inline boxes have break positions. Any other box contributes 0 as a glued start run.
      if (box.getType() == BOX_INLINE)
        return _getRunWidthFrom((InLineBox)box, -1);
      return 0;
    }

    /**
     * Measures from startBreak to the next break, with -1 meaning the start of the box. For the
     * last segment, the run carries into the next box when they are glued, and always under
     * nowrap. Under nowrap an earlier segment also keeps extending through unforced breaks.
     * Example: forced flags [false, true, false] starting at -1 add segment (-1,0) and segment
     * (0,1), then stop at the forced break.
     */
    protected int  _getRunWidthFrom(InLineBox box, int startBreak)
    {
      int breakCount   = box.getBreaksTotal();
      int startWidth  = box.getWidth(startBreak, startBreak+1);

      if (breakCount == startBreak + 1)
      {
        if (_mWhiteSpace == KeywordConstants.V_NOWRAP)
        {
          Box nextBox = box.nextBox();
          if (nextBox != null)
            startWidth += _getStartRunWidth(nextBox);
        }
        else
        {
          if (!BoxHelper.mustBreakAfter(box) && !box.canBreakAfter())
          {
            Box nextBox = box.nextBox();
            if (nextBox != null && !BoxHelper.canBreakBefore(nextBox))
              startWidth += _getStartRunWidth(nextBox);
          }
        }
      }
      else if (_mWhiteSpace == KeywordConstants.V_NOWRAP)
      {
        boolean[] forcedBreaks = box.getForcedBreaks();
        if (forcedBreaks != null && !forcedBreaks[startBreak + 1])
          startWidth += _getRunWidthFrom(box, startBreak + 1);
      }

      return startWidth;
    }

    /**
     * Carries the child that a break position falls into, along with the break index just before
     * the child's first break, so the caller can make the index local.
     */
    private static class SplitChildInfo
    {
      InLineBox child;
      int           absStartBreak;
    }

    /**
     * Converts a break index of the split box into the child that holds it. Breaks are counted
     * across normal-flow children: an inline child counts its own breaks, any other child counts
     * 2, and one more is added where a break is needed after a child. Example: a child with 2
     * breaks, then one with 3, starting from -1: break 3 lands in the second child, with
     * absStartBreak 1.
     */
    protected static SplitChildInfo findChildAt(SplittableBox splittedBox, int breakPosIndex)
    {
      int absStartBreak = -1;
      Box   childBox       = splittedBox.firstChild();
      while (childBox != null)
      {
        if (!childBox.inNormalFlow())
        {
          childBox = childBox.nextBox();
          continue;
        }
        int  breakCount  = 0;
        InLineBox            inLineChild = null;

        if (childBox.getType() == BOX_INLINE)
        {
          inLineChild = (InLineBox)childBox;
          breakCount = inLineChild.getBreaksTotal();
        }
        else //object Break 2 are defined for a <object> tag - one before and one after
          breakCount = 2;

        // The index lies before this child's range, so no later child can contain it.
        if (absStartBreak >= breakPosIndex)
          return null;

        int absEndBreak = absStartBreak + breakCount; //not included in the box!
        //break Position goes across this inline box
        if (breakPosIndex <= absEndBreak)
        {
          // A break on a child's hard edge, where it must break after or before, or a break that
          // falls on a non-inline child, needs no recursive split.
          if ((breakPosIndex == absEndBreak && breakCount > 0 &&
               (inLineChild == null || inLineChild.mustBreakAfter())) ||
              (breakPosIndex == absStartBreak && breakCount > 0 &&
               (inLineChild == null || inLineChild.mustBreakBefore())))
            return null;
          else if (inLineChild != null)
          {
            SplitChildInfo info = new SplitChildInfo();
            info.child         = inLineChild;
            info.absStartBreak = absStartBreak;
            return info;
          }
          else
            return null;
        }

        absStartBreak += breakCount;
        //inLineChild.getBreaks() not valid from here!
        //it is possible that currentBox.mustBreakAfter() return true but this
        //visual next box is not the same as this current box can contain other.
        // elements as textual children == not handled as 1 container. -> Weired!
        if (BoxHelper.needsBreakAfter(childBox))
          absStartBreak++;

        childBox = childBox.nextBox();
      }

      return null;
    }

  //----------------------------------------------------------------------
  //  Instance data
  //----------------------------------------------------------------------

  private  int                    _mAdvancingY;      // Y coordinate of the lastly layouted line
  /**
   * Height of the row being built, set once the row is repositioned. It is reset to 0 after each
   * row change.
   */
  private  int                    _mCurrentLineHeight;
  /**
   * Sum of all finished row heights. It becomes the visible height at the end of layout.
   */
  private  int                    _mOverAllHeight;
  /**
   * The row being filled. It is null between finishLine and the next getCurrentLine call.
   */
  private RootInLineBox          _mCurrentLine;


  //cached values
  private int                     _mLeftBP;
  /**
   * Block's white-space mode, read in preLayout. All run-width helpers branch on it.
   */
  private KeywordValue            _mWhiteSpace;
  /**
   * Effective alignment. It is left outside layout, and justify or a missing value is also turned
   * into left.
   */
  private KeywordValue            _mTextAlign;
}
