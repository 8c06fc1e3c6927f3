/*
 * Represents an inline box that can be broken across lines into a chain of SplittedBoxPart
 * objects, which starts at _mNextSplittedPart and continues through getNextSplitted. When the box
 * is split, its width is the sum of its parts, caret shapes are measured from its first or last
 * part, and hit testing goes into the parts' children. preLayout and destroy discard the chain and
 * recurse into inline children, so the parts must be rebuilt after each preLayout. The abstract
 * break methods let subclasses say where their content may or must break.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * Inline box whose content can be split into a chain of SplittedBoxPart parts.
 */
public abstract class SplittableBox extends Box {

    /**
     * Starts true and is changed only through setSplittable.
     */
    private boolean          _mSplittable = true;
    /**
     * Head of the part chain; a non-null value is what makes isSplittedBox true.
     */
    private SplittedBoxPart  _mNextSplittedPart;


    public SplittableBox(BoxAttributes boxAttributes, ONode oNode) {
        super(boxAttributes, oNode);
    }

    @Override
    public Type getType() {
        return BoxConstants.BOX_INLINE;
    }

    /**
     * Returns width of <code>SplittableBox</code>.
     * If width has not determined yet, it calculates the width as sum of all width of splitted part.
     *
     * @return width
     */
    @Override
    public int getWidth() {
        if (isSplittedBox()) {
            // -1 marks an uncomputed width; the sum of the parts, for example 40+35+12 = 87, is
            // cached, and later calls return it until _mVisibleWidth is set back to -1.
            if (_mVisibleWidth == -1) {
                int w = 0;
                SplittedBoxPart splitPart = getNextSplitted();
                while (splitPart != null) {
                    w+=splitPart.getWidth();
                    splitPart = splitPart.getNextSplitted();
                }
                _mVisibleWidth = w;
            }

            return _mVisibleWidth;
        }

        return super.getWidth();
    }


    public abstract int getWidth(int startSplitPosition, int endSplitPosition);


    public void setSplittable(boolean splittable) {
        this._mSplittable = splittable;
    }

    @Override
    public boolean isSplittable() {
        return _mSplittable;
    }

    /**
     * Returns <code>true</code> if BoxParts are constructed.
     *
     * @return <code>true</code> if BoxParts are constructed
     */
    public boolean isSplittedBox() {
        return getNextSplitted() != null;
    }

    /**
     * Sets the first split part of this box.
     */
    public void setSplittedNext(SplittedBoxPart nextBox) {
        this._mNextSplittedPart = nextBox;
    }


    /**
     * @return the first split part, or <code>null</code> if the box is not split
     */
    public SplittedBoxPart getNextSplitted() {
        return _mNextSplittedPart;
    }

    /**
     * Returns the total number of breaks; none by default.
     *
     * @return number of breaks
     */
    protected int getBreaksTotal() {
        // Subclasses with breaks override this; the base reports none.
        return 0;
    }

    protected abstract int[] getBreaks();

    protected abstract boolean containForcedBreak();

    protected abstract boolean[] getForcedBreaks();

    protected abstract boolean canBreakBefore();

    protected abstract boolean canBreakAfter();

    /**
     * Returning <code>true</code> indicates that all content must be broken before it.
     *
     * @return <code>true</code> if should break before. <code>false</code> otherwise.
     */
    protected abstract boolean mustBreakBefore();

    /**
     * Returning <code>true</code> indicates that all content must be broken after it.
     *
     * @return <code>true</code> if should break after. <code>false</code> otherwise.
     */
    protected abstract boolean mustBreakAfter();


    @Override
    public Shape getPositionShape(EditPosition hit) {
        // A position inside this box's own content draws a vertical caret. An empty box gets one
        // centered at the font size, for example a height of 20 and font size 12 start it 4 below
        // the top. Otherwise the caret goes right of the last part or of the box, pushed by the
        // right margin but at least 1 pixel, with a height two less than the box.
        if (hit.isIn()) {
            if (hit.getNode() == BoxHelper.getRelatedContent(this)) {
                Point pos = null;
                int height = 0;
                if (lastChild() == null) {
                    pos = BoxHelper.getOffset(this);
                    pos.x+=(getWidth() / 2);
                    int fontSize = BoxAttrHelper.getFontSize(this.getBoxAttributes());
                    height = fontSize;
                    pos.y+=((getHeight() - height) / 2);
                } else {
                    if (isSplittedBox()) {
                        // get the last split
                        SplittableBox part = getNextSplitted();
                        while (part.getNextSplitted() != null) {
                            part = part.getNextSplitted();
                        }

                        pos = BoxHelper.getOffset(part);
                        pos.x+=part.getWidth();
                        int rightMargin = BoxAttrHelper.getMarginRight(this.getBoxAttributes());
                        pos.x+=Math.max(1, rightMargin);
                    } else {
                        pos = BoxHelper.getOffset(this);
                        pos.x+=getWidth();
                        int rightMargin = BoxAttrHelper.getMarginRight(this.getBoxAttributes());
                        pos.x+=Math.max(1, rightMargin);
                    }

                    height = getHeight() - 2;
                    pos.y+=1;
                }

                {
                    return new Line2D.Float(pos.x, pos.y, pos.x, pos.y+height);
                }
            } else {
                Point pos = null;
                int height = 0;

                if (isSplittedBox()) {
                    SplittableBox part = getNextSplitted();
                    int myOffset = BoxHelper.getRelatedContentOffset(this);
                    // The hit counts as before this box when its offset is lower than this box's
                    // offset in its content, or equal and marked as before.
                    boolean before =
                        (hit.isBefore() && hit.getOffset() == myOffset) ||
                        hit.getOffset() < myOffset;
                    if (before) {
                        pos = BoxHelper.getOffset(part);
                        // The caret sits halfway into the gap. For example, a left margin of 6
                        // with a previous right margin of 4 in the same visual parent gives
                        // (6+4)/2 = 5 pixels to the left, and 6/2 = 3 without such a neighbour; it
                        // is always at least 1.
                        int leftOffset = _mLeftMargin == 0 ? 0 : _mLeftMargin / 2;
                        if (_mVisualPrevious != null &&
                            _mVisualPrevious.getVisualParent() ==
                            getVisualParent()) {
                            leftOffset = _mLeftMargin + _mVisualPrevious._mRightMargin;
                            leftOffset = leftOffset == 0 ? 0 : leftOffset / 2;
                        }
                        pos.x-=Math.max(1, leftOffset);
                    } else {
                        // get the last split
                        while (part.getNextSplitted() != null) {
                            part = part.getNextSplitted();
                        }

                        pos = BoxHelper.getOffset(part);
                        pos.x+=part.getWidth();
                        // Same halving as on the left, using this right margin and the next box's
                        // left margin.
                        int rightOffset = _mRightMargin == 0 ? 0 : _mRightMargin / 2;
                        if (_mVisualNext != null &&
                            _mVisualNext.getVisualParent() ==
                            getVisualParent()) {
                            rightOffset =
                                    _mRightMargin + _mVisualNext._mLeftMargin;
                            rightOffset = rightOffset == 0 ? 0 : rightOffset / 2;
                        }
                        pos.x+=Math.max(1, rightOffset);
                    }
                    height = part.getHeight();
                } else {

                    pos = BoxHelper.getOffset(this);
                    if (hit.isBefore()) {
                        // This unsplit branch follows the same margin rules as the split branch,
                        // measured from the box itself; its height comes from the box, while the
                        // split branch uses the last part's height.
                        int leftOffset = _mLeftMargin == 0 ? 0 : _mLeftMargin / 2;

                        if (_mVisualPrevious != null &&
                            _mVisualPrevious.getVisualParent() ==
                            getVisualParent()) {
                            leftOffset = _mLeftMargin + _mVisualPrevious._mRightMargin;
                            leftOffset = leftOffset == 0 ? 0 : leftOffset / 2;
                        }
                        pos.x-=Math.max(1, leftOffset);
                    } else {
                        pos.x+=getWidth();
                        int rightOffset = _mRightMargin == 0 ? 0 : _mRightMargin / 2;
                        if (_mVisualNext != null &&
                            _mVisualNext.getVisualParent() ==
                            getVisualParent()) {
                            rightOffset =
                                    _mRightMargin + _mVisualNext._mLeftMargin;
                            rightOffset = rightOffset == 0 ? 0 : rightOffset / 2;
                        }
                        pos.x+=Math.max(1, rightOffset);

                    }
                    height = getHeight();
                }
                {
                    return new Line2D.Float(pos.x, pos.y+1, pos.x,
                                            pos.y+height-2);
                }
            }
        } else if (hit.isOn()) {

            // The shapes of all parts are merged into the union of their bounding rectangles, so a
            // split selection becomes one rectangle.
            if (isSplittedBox()) {
                SplittableBox part = getNextSplitted();
                Shape theShape = null;
                while (part != null) {
                    Shape shape = part.getPositionShape(hit);
                    if (theShape != null)
                        theShape =
                                theShape.getBounds().union(shape.getBounds());
                    else
                        theShape = shape;

                    part = part.getNextSplitted();
                }
                return theShape;
            } else {
                return super.getPositionShape(hit);
            }
        }
        return super.getPositionShape(hit);
    }

    /**
     * Returns the hit position inside the given split part.
     *
     * @param x
     * @param y
     * @return the hit position, or <code>null</code> if nothing was hit
     */
    protected EditPosition getRangeHitInfo(SplittedBoxPart box, int x, int y) {
        // Points outside the part's width return null; children are tried in visual order with the
        // point converted into their coordinates.
        if (x < 0 || x >= box.getWidth())
            return null;
        Box containedBox = box.firstChild();
        if (containedBox != null) {
            while (containedBox != null) {
                int containedX = x - containedBox.getX();
                int containedY = y - containedBox.getY();

                EditPosition rv = containedBox.getHitInfo(containedX, containedY);
                if (rv != null) {
                    return rv;
                }
                containedBox = containedBox.visualNextBox();
            }
        } else {
            // empty split: delegate to the top splitted box
            if (box.getTopSplittedBox() != null && box.getTopSplittedBox() != this) {
                EditPosition hit =
                    box.getTopSplittedBox().getRangeHitInfo(box, x, y);
                return hit;
            }
        }
        return null;
    }

    @Override
    public void preLayout(LayoutContext layoutContext) {
        // When a stop is requested, returning before super and before destroying parts leaves the
        // existing chain in place.
        if (layoutContext.isLayoutStopRequested()) {
            return ;
        }
        super.preLayout(layoutContext);
        destroySplittedParts();
    }

    /**
     * Destroys the first part, then recurses into inline children over the logical chain; the head
     * is cleared even when the box was not split.
     */
    protected void destroySplittedParts() {
        if (isSplittedBox()) {
            if (this.getNextSplitted() != null) {
                this.getNextSplitted().destroy();
            }
            // recursively destroy splitted Boxes
            for (Box b = this.firstChild(); b != null; b = b.nextBox()) {
                if (b.getType() == BoxConstants.BOX_INLINE) {
                    ((SplittableBox)b).destroySplittedParts();
                }
            }
        }
        _mNextSplittedPart = null;
    }

    protected void paintRangeContent(Graphics g,
                                     int start,
                                     int end,
                                     int x,
                                     int y,
                                     boolean isSelected) {
        // start and end are ignored: the whole content is painted through paintContent.
        super.paintContent(g, x, y, isSelected);
    }


    /**
     * Draws nothing in this base class.
     */
    protected void paintTextDecoration(byte textDecoration, Graphics g, int startindex, int endindex, int x,
                                       int y) {
        // do nothing
    }

    @Override
    public void destroy() {
        // Parts are destroyed before the box itself, while the head and children can still be
        // reached.
        destroySplittedParts();
        super.destroy();
    }

}
