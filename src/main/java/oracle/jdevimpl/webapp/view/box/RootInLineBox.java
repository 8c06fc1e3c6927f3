/*
 * Serves as the anonymous inline root of a line box: its children are linked only through the
 * visual chain (_mVisualNext/_mVisualPrevious/visual parent), and destroy puts each child back
 * onto its logical parent and siblings. No layout pass runs for the root itself; children are
 * positioned vertically by repositionVA, which calls calculateBaseToTopBottom and then
 * handleVerticalAlign. handleVerticalAlign uses the boxes registered through
 * addBoxWithVATopBottom, a list that preLayout empties. repositionHA stores a horizontal offset
 * from the text alignment. Hit testing walks the visual children to turn a point into an
 * EditPosition.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * Root inline box of a line box. It has no related ONode, so the ONode passed to the super constructor is null.
 */

public class RootInLineBox extends InLineBox {

    /**
     * Boxes registered for top/bottom vertical alignment; created lazily, emptied in preLayout and
     * destroy, and read by handleVerticalAlignInner.
     */
    private List<Box>        _mBoxesWithVA;

    /**
     * The line box becomes the visual parent directly, so getVisualParent().getVisualParent()
     * below reaches the line box's container, for example a TableCellBox.
     */
    public RootInLineBox(BoxAttributes boxAttributes, LineBox lineBox) {
        super(boxAttributes, null);
        _mVisualParent = lineBox;
    }

    @Override
    public Box appendBox(Box childBox) {
        // Links the child into the visual chain only; its logical _mNext/_mPrevious links and
        // logical parent are left as they were.
        if (_mFirstChild == null)
            _mFirstChild = childBox;
        if (_mLastChild != null)
            _mLastChild._mVisualNext = childBox;
        childBox._mVisualPrevious = _mLastChild;
        // modify previous tree structure to avoid 2 tree structures collizion
        childBox._mVisualNext = null;
        _mLastChild = childBox;
        childBox.setVisualParent((Box) this);

        return childBox;
    }

    @Override
    public void destroy() {
        Box previous = null;
        Box child = this.firstChild();
        // Walks the visual chain and restores each child's logical parent and siblings; the next
        // box is read before _mVisualNext is overwritten, otherwise the walk would continue along
        // the logical chain instead.
        while (child != null) {
            child._mVisualParent = child.getParent();
            previous = child;
            child = child.visualNextBox();
            previous._mVisualNext = previous._mNext;
            previous._mVisualPrevious = previous._mPrevious;
        }
        _mFirstChild = null;
        _mLastChild = null;
        // Destroying one root also destroys the box linked through _mNext, so the call cascades
        // along that chain.
        if (_mNext != null) {
            _mNext.destroy();
        }
        _mNext = null;
        _mPrevious = null;
        _mVisualNext = null;
        _mVisualPrevious = null;
        this.setVisualParent(null);
        this.setDisplayManager(null);
        _mBoxAttributes = null;
        if (_mBoxesWithVA != null)
            this._mBoxesWithVA.clear();
    }

    @Override
    public int getHeight() {
        // Height is read from property 11 rather than from the inherited computation.
        return (int)getIntProperty(11);
    }

    @Override
    public int getWidth() {
        // Width is the right edge of the last visual child, for example x 40 plus width 25 gives
        // 65, so space before the first child is included; the superclass width is used only when
        // there are no children.
        Box lastChild = lastChild();
        if(lastChild!=null) {
            return lastChild.getX()+lastChild.getWidth();
        }

        return super.getWidth();
    }

    @Override
    public void preLayout(LayoutContext layoutContext) {
        super.preLayout(layoutContext);
        if (_mBoxesWithVA != null)
            _mBoxesWithVA.clear();
    }

    /**
     * Does nothing; child positions of the root change only through the vertical-align methods and
     * repositionHA.
     */
    @Override
    public void layout(LayoutContext layoutContext, int parentWidth, int parentHeight) {

    }

    /**
     * The clip rectangle and coordinates are ignored; only the box's own visibility decides.
     */
    @Override
    protected boolean isVisible( Rectangle r,
                                 int x,
                                 int y,
                                 int w,
                                 int h) {
        return isVisible();
    }


    /**
     * Duplicates are not checked, so a box added twice is positioned twice in
     * handleVerticalAlignInner.
     */
    public void addBoxWithVATopBottom(Box box) {
        // the root box itself is only taken into account inside a table cell
        if ( ( (box == this &&
            ! (this.getVisualParent().getVisualParent() instanceof TableCellBox))))
            return;

        if (_mBoxesWithVA == null)
            _mBoxesWithVA = new LinkedList<Box> ();
        _mBoxesWithVA.add(box);
    }

    @Override
    protected void calculateBaseToTopBottomInner(Box parentBox) {
        super.calculateBaseToTopBottomInner(parentBox);

        // Two maxima are tracked: cur* over every child, curBox* only over children whose
        // vertical-align is not top or bottom. For example, children with property 9 values 12, 20
        // (top) and 15 give _mBaseToTop 20 and _mBoxBaseToTop 15; if every child is top/bottom
        // aligned, the box values stay 0.
        int curBoxBaseToTop = 0;
        int curBoxBaseToBot = 0;
        boolean boxBaseValid = false;

        int curBaseToTop = 0;
        int curBaseToBot = 0;
        boolean baseValid = false;

        for (Box child = firstChild(); child != null; child = child.visualNextBox()) {

            int baseToTop = (int)child.getIntProperty(9);
            int baseToBot = (int)child.getIntProperty(10);

            if (!baseValid) {
                baseValid = true;
                curBaseToTop = baseToTop;
                curBaseToBot = baseToBot;
            } else {
                if (baseToTop > curBaseToTop)
                    curBaseToTop = baseToTop;
                if (baseToBot > curBaseToBot)
                    curBaseToBot = baseToBot;
            }
            KeywordValue vertAlign = BoxAttrHelper.getVerticalAlign(child);
            // this child is not take into account because of Vertical Align attribute top or bottom
            if ((vertAlign != null) &&
                (vertAlign == KeywordConstants.V_TOP || vertAlign == KeywordConstants.V_BOTTOM))
                continue;
            if (!boxBaseValid) {
                boxBaseValid = true;
                curBoxBaseToTop = baseToTop;
                curBoxBaseToBot = baseToBot;
            } else {
                if (baseToTop > curBoxBaseToTop)
                    curBoxBaseToTop = baseToTop;
                if (baseToBot > curBoxBaseToBot)
                    curBoxBaseToBot = baseToBot;
            }
        }

        this._mBoxBaseToTop = (short)curBoxBaseToTop;
        this._mBoxBaseToBot = (short)curBoxBaseToBot;
        this._mBaseToTop = (short)curBaseToTop;
        this._mBaseToBot = (short)curBaseToBot;

    }

    @Override
    protected boolean doVerticalAlignInner() {
        // The fallback runs only when the superclass reports no alignment. It takes the tallest
        // child including top and bottom BP, for example 18+2+2=22 against 14+1+1=16 gives 22, and
        // places each child at its own top BP; with no children ht stays -1 and _mFullHeight is
        // left unchanged.
        if (!super.doVerticalAlignInner()) {

            // find lineheight
            int ht= -1;

            for (Box ch = this.firstChild(); ch != null; ch = ch.visualNextBox()) {
                int htt =
                    ch.getHeight() + (int)ch._mTopBP + (int)ch._mBottomBP;
                if ( htt > ht )
                    ht = htt;
                ch._mY = ch._mTopBP;
            }
            if ( ht != - 1)
                _mFullHeight = (short)ht;
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void handleVerticalAlignInner(RootInLineBox rootInlineBox) {

        //check top, bottom Vertical align on vertical Align = top cell
        if ( (this.getVisualParent().firstChild() == null) &&
             (this.getVisualParent().getVisualParent() instanceof TableCellBox) ) {
            // than local rotIB is empty and
            // vertical parent is row cell with vertical align = top - that means
            // that we don't have to count width props of this rotIB
            Box vpBox = this.getVisualParent().getVisualParent();
            KeywordValue vertAlign = BoxAttrHelper.getVerticalAlign(vpBox);
            if (vertAlign != null) {
                if (vertAlign == KeywordConstants.V_TOP) {
                    // set child of lineBox on y = 0
                    for (Box child = firstChild(); child != null; child = child.visualNextBox()) {
                        child.setY(0);
                    }
                    return;
                }
            }
        }

        super.handleVerticalAlignInner(rootInlineBox);

        int size = 0;
        if (this._mBoxesWithVA != null) {
            size = _mBoxesWithVA.size();
        }
        if (size == 0)
            return;

        // look for FH of all line box then for others
        int fullHeight = getIntProperty(11);

        // calculate height of all line box
        for (int i = 0; i < size; i++) {
            Box boxVA = _mBoxesWithVA.get(i);
            int fH = boxVA.getIntProperty(11);
            if (fH > fullHeight)
                fullHeight = fH;
        }

        if (this._mFullHeight != fullHeight)
            this._mFullHeight = (short)fullHeight;

        for (Box boxVA : _mBoxesWithVA) {
            // Mirrors the guard in addBoxWithVATopBottom: the root is positioned only inside a
            // table cell.
            if (boxVA == this && !(this.getVisualParent().getVisualParent() instanceof TableCellBox))
                continue;

            Box parent = boxVA.getVisualParent();
            // The summed y of the inline ancestors is subtracted so the box lands relative to the
            // line rather than to its parent. Any value other than V_TOP, including null, takes
            // the bottom branch: with fullHeight 30, box value 10 and parentDistance 4, newY is
            // 30-10-4 = 16.
            int parentDistance = yFromTop(parent);
            int newY = 0;

            KeywordValue vertAlign = BoxAttrHelper.getVerticalAlign(boxVA);

            if (vertAlign == KeywordConstants.V_TOP)
                newY = -parentDistance;
            else {
                int fH = boxVA.getIntProperty(11);
                int fhdiff = fullHeight - fH;
                newY = fhdiff;

                newY -= parentDistance;
            }

            // Replaced wrappers are shifted by newY instead of being placed at it.
            if (boxVA.isReplacedWrapper()) {
                int oldY = boxVA.getY();
                boxVA.setY(oldY + newY);
            } else
                boxVA.setY(newY);
        }
    }

    /**
     * Sums the y of the box and its inline ancestors, stopping before the first non-inline
     * ancestor. For example, an inline box at y 3 inside an inline at y 2 inside a block gives 5;
     * a non-inline box gives 0.
     */
    private static int yFromTop(Box box) {
        Box parent = box;

        int yFromTop = 0;

        if (((Box)box).getType() != BoxConstants.BOX_INLINE)
            return yFromTop;

        while (parent != null) {
            yFromTop+=parent.getY();
            parent = parent.getVisualParent();
            if (parent != null) {
                if (parent.getType() != BoxConstants.BOX_INLINE)
                    parent = null;
            }
        }
        return yFromTop;
    }

    /**
     * Empty roots and roots whose first child is a block are skipped; any exception leaves
     * positions as far as they were updated.
     */
    public void repositionVA() {
        if (this.firstChild() == null) {
            return;
        }
        if (this.firstChild().getType() == BOX_BLOCK)
            // should not be here
            return;

        try {
            this.calculateBaseToTopBottom(this);
            this.handleVerticalAlign(this);
        } catch (Exception e) {
            // errors while repositioning are ignored
        }
    }


    /**
     * Right alignment shifts by the whole difference and center by half with integer division, so
     * a difference of 15 gives 7; any other value, including null, gives 0.
     */
    public void repositionHA(KeywordValue textAlign, short availableDiff) {
        short offset = 0;
        if (textAlign == KeywordConstants.V_RIGHT) {
            offset = availableDiff;
        } else if (textAlign == KeywordConstants.V_CENTER) {
            offset = (short)(availableDiff / 2);
        }
        _mHorizontalOffset = offset;
    }

    @Override
    public EditPosition getHitInfo(int px, int py) {
        int x = px;
        int y = py;
        // Points above or below the box return null; points left of the first child resolve to the
        // position before it.
        if (y < 0 || y > getAbsHeight())
            return null;
        if (firstChild() == null)
            return null;

        if (x < firstChild().getX()) {
            return getBeforeHitInfo(y);
        } else {
            EditPosition rv = getInnerHitInfo(x, y);
            if (rv == null) {

                // If nothing is hit at y, the point is retried at half of property 9, so points in
                // the vertical gaps still resolve; otherwise the result falls back to the position
                // after the last child.
                int baseLine = getIntProperty(9);
                if (baseLine > 1)
                    baseLine = baseLine / 2;

                rv = getInnerHitInfo(x, baseLine);
                if (rv != null)
                    return rv;
                return getAfterHitInfo(y);
            }
            return rv;
        }
    }

    /**
     * Converts the point into each child's coordinates in visual order; a point in the horizontal
     * gap between the previous child's right edge and this child's x gives the position after the
     * previous child.
     */
    private EditPosition getInnerHitInfo(int x, int y) {
        Box containedBox = this.firstChild();

        while (containedBox != null) {
            EditPosition rv =
                containedBox.getHitInfo(x - containedBox.getX(),
                                        y - containedBox.getY());
            if (rv != null)
                return rv;
            else { // check if point between two boxes and return end of previous box
                if (x < containedBox.getX()) {
                    Box prevBox = containedBox.visualPreviousBox();
                    if (prevBox != null &&
                        x >= (prevBox.getX() + prevBox.getWidth())) {
                        EditPosition ep = BoxHelper.getPositionAfter(prevBox);
                        return ep;
                    }
                }
            }
            containedBox = containedBox.visualNextBox();
        }
        return null;
    }

    @Override
    public EditPosition getBeforeHitInfo(final int y, boolean checkViewOnly) {
        // Assumes at least one child; getHitInfo returns early for an empty root before reaching
        // this path.
        Box first = this.firstChild();
        EditPosition ep =
            first.getBeforeHitInfo(y - first.getY(), checkViewOnly);
        return ep;
    }

    @Override
    public EditPosition getAfterHitInfo(final int y, boolean checkViewOnly) {
        // Like getBeforeHitInfo, this needs a last child and converts y into its coordinates.
        Box last = this.lastChild();
        EditPosition ep =
            last.getAfterHitInfo(y - last.getY(), checkViewOnly);
        return ep;
    }

    @Override
    public boolean hasBaseLine() {
        // A lone block child means no baseline; otherwise any visual child with a baseline is
        // enough.
        Box child = firstChild();
        if (child != null &&
              child.visualNextBox() == null &&
              child.getType() == BOX_BLOCK)
            return false;
        while (child != null) {
            if (child.hasBaseLine())
                return true;
            child = child.visualNextBox();
        }
        return false;
    }

}
