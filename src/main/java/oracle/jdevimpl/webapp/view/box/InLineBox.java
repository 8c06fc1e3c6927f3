/*
 * Models a CSS inline box in a page view. It holds inline children in one horizontal run, can be
 * split across lines at recorded break offsets, aligns its children on a shared baseline, and
 * paints its background, border, outline and text decoration. Layout runs in order: preLayout
 * resets cached metrics and sums child widths, prepareForLayout fixes margins and border-padding
 * and fills the break arrays through calculateBreaks, and layout places children left to right and
 * sets baseline distances. calculateBaseToTopBottom and handleVerticalAlign then derive baseline
 * extents and child offsets, the latter reporting to a RootInLineBox. Adding a block-level child
 * in normal flow replaces this box with a BlockBox that holds all its children.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;

import oracle.ide.util.TriStateBoolean;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.ActiveProperties;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * Other boxes read the baseline measures through getIntProperty codes 5 to 11 rather than through
 * the fields, so those codes must stay in step with the switch there.
 */
public class InLineBox extends SplittableBox {
    /**
     * Bit for the 'none' text-decoration keyword, looked up per instance from the used CSS
     * properties; paintTextDecoration masks the box's decoration byte with it to decide whether to
     * skip drawing.
     */
    private final byte TEXT_NONE;

    /** the total number of breaks within the inLineBox */
    protected int _mBreaksTotal = -1;
    /** a list of up to _mBreaksTotal breaks offsets, measured from the start
     * of the inline box */
    protected int[] _mBreaks;
    /** flags telling which of the breaks in _mBreaks are forced */
    protected boolean[] _mForcedBreaks;
    /**
     * Returned by containForcedBreak only when the box has no children; the constructor starts it
     * at false.
     */
    protected boolean _mContainForcedBreak;

    /**
     * Distances from the baseline up to the top and down to the bottom of this box once
     * vertical-align is applied, set by calculateBaseToTopBottomInner and read as property codes 5
     * and 6.
     */
    protected short _mBaseToTop;
    protected short _mBaseToBot;
    /**
     * Largest baseline-to-top and baseline-to-bottom over this box and its in-flow inline children
     * that are not aligned top or bottom (codes 9 and 10); _mFullHeight is their sum (code 11) and
     * feeds getAbsHeight and getHitInfo.
     */
    protected short _mBaseToFullTop;
    protected short _mBaseToFullBot;
    protected short _mFullHeight;

    /**
     * The box's own baseline distances, taken from its line height and font, set in layout and
     * calculateBaseToTopBottomInner; handleVerticalAlignInner uses _mBoxBaseToTop (code 7) as the
     * baseline that children are aligned to.
     */
    protected short _mBoxBaseToTop;
    protected short _mBoxBaseToBot;

    /**
     * Cache for hasBaseLine, UNDEF until first asked; it is private and nothing here sets it back
     * to UNDEF, so the first answer holds for the life of the box.
     */
    private TriStateBoolean _mHasBaseLine = TriStateBoolean.UNDEF;

    public InLineBox(BoxAttributes boxAttributes, ONode n) {
        super(boxAttributes, n);
        ActiveProperties activeProperties = boxAttributes.getUsedCssProperties();
        TEXT_NONE = activeProperties.TEXT_DECORATION_PROPERTY.getByte(KeywordConstants.V_NONE);
        _mContainForcedBreak = false;
    }

    /**
     * Maps codes 5 to 11 onto the baseline fields, each widened from short to int; any other code
     * goes to the superclass, so a code added here hides the superclass meaning of that code.
     */
    @Override
    public int getIntProperty(int property) {
        switch (property) {
            case 5: return _mBaseToTop;
            case 6: return _mBaseToBot;
            case 7: return _mBoxBaseToTop;
            case 8: return _mBoxBaseToBot;
            case 9: return _mBaseToFullTop;
            case 10: return _mBaseToFullBot;
            case 11: return _mFullHeight;
            default: return super.getIntProperty(property);
        }
    }

    /**
     * For a non-replaced inline box the reported height is getAbsHeight, which adds the vertical
     * border-padding and any taller child, instead of the plain layout height; replaced boxes and
     * other types keep the superclass size.
     */
    @Override
    public Dimension getDimension(Dimension dim) {
        dim = super.getDimension(dim);
        if (getType() == BOX_INLINE && !isReplaced())
            dim.height = getAbsHeight();
        return dim;
    }

    /**
     * For a non-replaced inline box, starts from the full baseline height plus top and bottom
     * border-padding and raises it to the absolute height of any taller visual child: full height
     * 16 with 2 and 2 of border-padding gives 20, and a child of absolute height 24 makes it 24.
     * Other boxes use the superclass height.
     */
    @Override
    protected int getAbsHeight() {
        int height = super.getAbsHeight();
        if (getType() == BOX_INLINE && !isReplaced()) {
            int h = getIntProperty(11) + _mTopBP + _mBottomBP;
            for (Box child = firstChild(); child != null; child = child.visualNextBox()) {
                h = Math.max(h, child.getAbsHeight());
            }
            height = h;
        }
        return height;
    }

    @Override
    public Point getAbsOrigin(Point p) {
        Point rv = super.getAbsOrigin(p);
        // moves the origin up by the top border/padding and by the
        // children boxes that stick out above the inline box
        if (getType() == BOX_INLINE && !isReplaced()) {
            rv.y -= _mTopBP;
            // Tallest is how far, as a positive number, the highest descendant rises above this
            // box's top; a child placed at y -4 moves the origin up by 4 more pixels.
            int tallest = getTallestChildrenY(this);
            rv.y -= tallest;
        }
        return rv;
    }

    /**
     * Block boxes that are neither inline-block nor inline-table, and table parts, cannot stay
     * inside an inline box when they are in normal flow, so such a child turns this box into a
     * block box and ends up appended last in it. Out-of-flow children, and any child when this box
     * is not of inline type, take the plain append.
     */
    @Override
    public Box appendBox(Box childBox) {
        if (getType() == BOX_INLINE) {
            BoxConstants.Type childType = childBox.getType();
            if (childBox.inNormalFlow() &&
                    ((childType == BOX_BLOCK && !BoxHelper.isInlineBlock(childBox) && !BoxHelper.isInlineTable(childBox))
                    || childType == BOX_TABLE_CELL
                    || childType == BOX_TABLE_ROW
                    || childType == BOX_TABLE_ROW_GROUP
                    || childType == BOX_TABLE_HEADER_GROUP
                    || childType == BOX_TABLE_FOOTER_GROUP
                    || childType == BOX_TABLE_COLUMN_GROUP
                    || childType == BOX_TABLE_COLUMN
                    || childType == BOX_TABLE_CAPTION)) {
                // should convert to a block ..
                return _convertToBlock(childBox, null, -1); // append the box
            }
        }
        return super.appendBox(childBox); // accept the box as a child of the inLineBox
    }

    final Box appendBoxInternal(Box childBox) {
        // directly append the child, bypassing the conversion to a block box
        return super.appendBox(childBox);
    }

    /**
     * A block-level or table-part child in normal flow turns this box into a block box, where the
     * child is placed at position index among the moved children, or last if index is past them.
     */
    @Override
    public Box insertBox(Box childBox, int index) {
        if (getType() == BOX_INLINE) {
            BoxConstants.Type childType = childBox.getType();
            if (childBox.inNormalFlow() &&
                    ((childType == BOX_BLOCK && !BoxHelper.isInlineBlock(childBox)) ||
                    childType == BOX_TABLE_CELL ||
                    childType == BOX_TABLE_ROW ||
                    childType == BOX_TABLE_ROW_GROUP ||
                    childType == BOX_TABLE_HEADER_GROUP ||
                    childType == BOX_TABLE_FOOTER_GROUP ||
                    childType == BOX_TABLE_COLUMN_GROUP ||
                    childType == BOX_TABLE_COLUMN ||
                    childType == BOX_TABLE_CAPTION)) {
                // should convert to a block ..
                return _convertToBlock(childBox, null, index); // insert the box
            }
        }
        // accept the box as a child of the inLineBox
        return super.insertBox(childBox, index);
    }

    /**
     * A block-level or table-part replacement in normal flow turns this box into a block box,
     * where the new child takes oldBox's place; if oldBox is not a child, the new child is
     * appended last.
     */
    @Override
    public Box replaceBox(Box oldBox, Box newBox) {
        if (getType() == BOX_INLINE) {
            BoxConstants.Type childType = newBox.getType();
            if (newBox.inNormalFlow() &&
                    ((childType == BOX_BLOCK && !BoxHelper.isInlineBlock(newBox)) ||
                    childType == BOX_TABLE_CELL ||
                    childType == BOX_TABLE_ROW ||
                    childType == BOX_TABLE_ROW_GROUP ||
                    childType == BOX_TABLE_HEADER_GROUP ||
                    childType == BOX_TABLE_FOOTER_GROUP ||
                    childType == BOX_TABLE_COLUMN_GROUP ||
                    childType == BOX_TABLE_COLUMN ||
                    childType == BOX_TABLE_CAPTION)) {
                // should convert to a block ..
                return _convertToBlock(newBox, oldBox, -1); // replace the box
            }
        }
        // accept the box as a child of the inLineBox
        return super.replaceBox(oldBox, newBox);
    }

    /**
     * Builds a BlockBox with copied attributes over the same content, moves every existing child
     * into it in order, and puts the new child at position index, in place of oldBox, or at the
     * end when neither matches. With children A, B, C and index 1 the block gets A, new, B, C. The
     * block then replaces this box under the parent and, for a box that is not anonymous, is
     * passed to the display manager's replaceBox for the content. The added child, not the block,
     * is returned.
     */
    private Box _convertToBlock(Box childBlockBox, Box oldBox, int index) {
        BlockBox newBlockBox = new BlockBox(BlockBoxAttributes.copy(getBoxAttributes()), getContent());
        boolean inserted = false;
        Box firstChild = firstChild();
        if (firstChild != null) {
            // Children are detached first so that each can be appended again under the new block;
            // the walk then follows the _mNext links from the saved first child.
            removeAll();
            int idx = 0;
            for (Box child = firstChild, next = child._mNext; child != null; child = next, next = next == null? null : next._mNext, idx++) {
                if (index == idx) {
                    newBlockBox.appendBox(childBlockBox);
                    inserted = true;
                }
                if (child == oldBox) {
                    newBlockBox.appendBox(childBlockBox);
                    inserted = true; // inserted on replace
                } else {
                    newBlockBox.appendBox(child);
                }
            }
        }
        // Reached for a plain append (index -1 and no oldBox), for an index at or past the child
        // count, or for an oldBox that is not a child.
        if (!inserted)
            newBlockBox.appendBox(childBlockBox); // append the box
        if (getParent() != null) {
            getParent().replaceBox(this, newBlockBox);
        }
        if (!isAnnonymous()) {
            getDisplayManager().replaceBox(getContent(), newBlockBox);
        }
        // Marks the new block's parent and its ancestors dirty so that the changed structure gets
        // laid out again.
        BoxHelper.setAscendantsDirty(newBlockBox.getParent());
        return childBlockBox;
    }

    /**
     * A replaced wrapper that has a child passes attribute changes to that first child and returns
     * its result; otherwise the superclass handles them.
     */
    @Override
    public int updateAttribute(java.lang.String attrName) {
        if (isReplacedWrapper() && firstChild() != null)
            return firstChild().updateAttribute(attrName);
        return super.updateAttribute(attrName);
    }

    /**
     * Same forwarding as updateAttribute, for changes to the child nodes.
     */
    @Override
    public int updateChildren(ONode childNode) {
        if (isReplacedWrapper() && firstChild() != null)
            return firstChild().updateChildren(childNode);
        return super.updateChildren(childNode);
    }

    /**
     * Gets the width between two breaks.
     *
     * @param startBreak the start break.
     * @param endBreak the end break (not included).
     * @return the width.
     */
    @Override
    public int getWidth(int startBreak, int endBreak) {
        // Reads the break fields directly, so breaks must already be computed, by prepareForLayout
        // or ensureBreaks. A startBreak of -1 means the box start, a start past the last break
        // falls back to the last break, and an end at or past the total means the full width. With
        // breaks 30 and 70 and width 100, (-1,0) gives 30, (0,1) gives 40 and (1,2) gives 30.
        int start = 0;
        int end = 0;
        if (startBreak == -1)
            start = 0;
        else if (startBreak < _mBreaksTotal)
            start = _mBreaks[startBreak];
        else
            start = _mBreaks[startBreak - 1];
        if (endBreak < _mBreaksTotal)
            end = _mBreaks[endBreak];
        else
            end = getWidth();
        int width = end - start;
        return width;
    }

    /**
     * Checks whether this node has a base line.
     *
     * @return <code>true</code> if so.
     */
    @Override
    public boolean hasBaseLine() {
        // A box whose children are all InLineBlockBox, or all replaced, has no baseline; an
        // anonymous box is judged by its first child's type, and an empty anonymous box has none.
        if (_mHasBaseLine != TriStateBoolean.UNDEF)
            return _mHasBaseLine.isTrue();
        // Preset to FALSE so every early return below leaves FALSE cached; the plain-inline path
        // and the superclass check store their own result.
        _mHasBaseLine = TriStateBoolean.FALSE;
        Box boxToCheck = this;
        if (isAnnonymous()) {
            boxToCheck = firstChild();
            if (boxToCheck == null)
                return false;
        }
        if (boxToCheck.getType() == BOX_INLINE) {
            if (_allInlineBlockBox())
                return false; // all inline-block children - no base line!
            if (containsOnlyReplaced())
                return false; // all replaced children - no baseline
            if (!isReplaced()) {
                // Children are asked in order and the first one with a baseline settles it; an
                // empty non-replaced inline still gets TRUE.
                boolean hasbase = false;
                for(Box ch = firstChild(); ch != null; ch = ch.nextBox()) {
                    if (ch.hasBaseLine()) {
                        hasbase = true;
                        break;
                    }
                }
                if (!hasbase && firstChild() != null)
                    return false;
                _mHasBaseLine = TriStateBoolean.TRUE;
                return true;
            }
        }
        // The super result is cached too, so later calls return the same value.
        boolean superHasBaseLine = super.hasBaseLine();
        _mHasBaseLine = superHasBaseLine ? TriStateBoolean.TRUE : TriStateBoolean.FALSE;
        return superHasBaseLine;
    }

    /**
     * Checks whether this node represents a replaced content box.
     *
     * @return <code>true</code> if so.
     */
    @Override
    public boolean isReplaced() {
        // An anonymous box also counts as replaced when it has children and all of them are
        // replaced; an empty anonymous box does not, since containsOnlyReplaced gives false for no
        // children.
        if (super.isReplaced())
            return true;
        return isAnnonymous() && containsOnlyReplaced();
    }

    // returns true if the InLineBox has children
    // and all of them are of type InLineBlockBox
    //
    private boolean _allInlineBlockBox() {
        // Uses instanceof, so subclasses of InLineBlockBox count too.
        Box ch;
        boolean rep = false;
        ch = firstChild();
        if (ch != null) {
            rep = true;
            for (; ch != null; ch = ch.nextBox()) {
                if (!(ch instanceof InLineBlockBox)) {
                    rep = false;
                    break;
                }
            }
        }
        return rep;
    }

    // returns true if the box has children
    // and all of them are replaced
    //
    private boolean containsOnlyReplaced() {
        Box ch;
        ch = firstChild();
        if (ch == null)
            return false;
        for (; ch != null; ch = ch.nextBox()) {
            if (!ch.isReplaced())
                return false;
        }
        return true;
    }

    /**
     * Checks whether the split element has a forced break.
     *
     * @return <code>true</code> if so.
     */
    @Override
    protected boolean containForcedBreak() {
        // Only in-flow children of inline type are asked, and the first that reports a forced
        // break settles it; other children never count. A childless box answers from
        // _mContainForcedBreak.
        Box firstChild = firstChild();
        if (firstChild == null)
            return _mContainForcedBreak;
        for (Box child = firstChild; child != null; child = child.nextBox()) {
            boolean skip = false;
            if (!child.inNormalFlow()) {
                skip = true;
            }
            if (!skip &&
                    (child.getType() == BOX_INLINE &&
                    ((SplittableBox)child).containForcedBreak())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets a list of breaks.
     *
     * @return the array of breaks.
     */
    @Override
    protected int[] getBreaks() {
        // Computes the breaks on first use through ensureBreaks; the returned array is the cached
        // field itself, so a caller that changes it changes this box's breaks.
        ensureBreaks();
        return _mBreaks;
    }

    /**
     * Flags that run parallel to getBreaks, filled in the same pass.
     */
    @Override
    protected boolean[] getForcedBreaks() {
        ensureBreaks();
        return _mForcedBreaks;
    }

    /**
     * Gets the number of breaks.
     *
     * @return the number of breaks.
     */
    @Override
    protected int getBreaksTotal() {
        // A parent's calculateBreaks calls this on its inline children to size its own arrays,
        // which triggers the same lazy calculation.
        ensureBreaks();
        return _mBreaksTotal;
    }

    /**
     * Checks whether this box can break before.
     *
     * @return true if so.
     */
    @Override
    protected boolean canBreakBefore() {
        // An empty box may break before unless inline-white-space is nowrap. With children, the
        // CAN_BREAK_BEFORE flag allows it outright; otherwise an inline first child decides, and
        // any other first child allows it.
        if (firstChild() == null)
            return getInlineWhiteSpace() != KeywordConstants.V_NOWRAP;
        if (testFlag(CAN_BREAK_BEFORE))
            return true;
        Box firstBox = firstChild();
        if (firstBox.getType() == BOX_INLINE)
            return ((SplittableBox)firstBox).canBreakBefore();
        return true;
    }

    /**
     * Checks whether this box can break after.
     *
     * @return true if so.
     */
    @Override
    protected boolean canBreakAfter() {
        // Mirror of canBreakBefore using the CAN_BREAK_AFTER flag and the last child.
        if (firstChild() == null)
            return getInlineWhiteSpace() != KeywordConstants.V_NOWRAP;
        if (testFlag(CAN_BREAK_AFTER))
            return true;
        Box lastBox = lastChild();
        if (lastBox.getType() == BOX_INLINE)
            return ((SplittableBox)lastBox).canBreakAfter();
        return true;
    }

    /**
     * Checks whether this box must break before.
     *
     * @return true if so.
     */
    @Override
    protected boolean mustBreakBefore() {
        // Forwarded to an inline first child; an empty box, or one whose first child is of another
        // type, never forces a break before.
        Box firstChild = firstChild();
        if (firstChild == null)
            return false;
        if (firstChild.getType() == BOX_INLINE) {
            return ((SplittableBox)firstChild).mustBreakBefore();
        }
        return false;
    }

    /**
     * Checks whether this box must break after.
     *
     * @return <code>true</code> if so.
     */
    @Override
    protected boolean mustBreakAfter() {
        // Forwarded to an inline last child; an empty box, or one whose last child is of another
        // type, never forces a break after.
        if (firstChild() == null)
            return false;
        Box lastBox = lastChild();
        if (lastBox.getType() == BOX_INLINE)
            return ((SplittableBox)lastBox).mustBreakAfter();
        return false;
    }

    /**
     * Looks through visual ancestors but stops at the first block ancestor, so an inline box with
     * no RootInLineBox between it and its block triggers no repositioning.
     */
    @Override
    protected boolean updateDimension(java.awt.Dimension dimension) {
        boolean updated = super.updateDimension(dimension);
        RootInLineBox riBox = null;
        // used to notify the line box if the height of
        // an inline box has changed during layouting
        for (Box parent = getVisualParent();
                parent != null && parent.getType() != BoxConstants.BOX_BLOCK; parent = parent.getVisualParent()) {
            if (parent instanceof RootInLineBox) {
                riBox = (RootInLineBox)parent;
                break;
            }
        }
        if (riBox != null) {
            riBox.repositionVA();
        }
        return updated;
    }

    /**
     * Accepts y from negativeOffset, which reaches above the top when the full baseline height
     * exceeds the box height: height 16 and full height 20 give -4, so hits up to 4 pixels above
     * still count. Inside, a general position wins first. Then each visual child is tried at its
     * offset, with a wrapper replaced by its wrapped box, and a point left of a child and above
     * its bottom resolves to the position before that child. Points outside give null.
     */
    @Override
    public EditPosition getHitInfo(int x, int y) {
        int negativeOffset = Math.min((getHeight() - getIntProperty(11)), 0);
        if (x >= 0 && y >= negativeOffset && x < getWidth() &&
                y < getHeight()) {
            EditPosition on;
            on = BoxHelper.getGeneralPositionOn(x, y, this);
            if (on != null) {
                return on;
            }
            for (Box child = firstChild(); child != null;
                    child = child.visualNextBox()) {
                if (child instanceof WrapperBox)
                    child = ((WrapperBox)child).getWrappedBox();
                int xOffset = BoxHelper.getXOfsset(child, this);
                int yOffset = BoxHelper.getYOfsset(child, this);
                EditPosition rv = child.getHitInfo(x - xOffset, y - yOffset);
                if (rv != null) {
                    return rv;
                }
                if (x < xOffset) {
                    if (y < yOffset + child.getHeight()) {
                        return child.getBeforeHitInfo(y - yOffset);
                    }
                }
            }
            // Nothing hit a child: an empty box puts the caret at offset 0 inside its node when
            // that node may hold children, or else at the node itself, and a filled box gives the
            // position after its last child.
            if (firstChild() == null) {
                ONode relatedContent = BoxHelper.getRelatedContent(this);
                if (relatedContent.mayHaveChildren())
                    return relatedContent.getDocument().createPosition(0, relatedContent);
                    else
                    return relatedContent.getDocument().createPosition(relatedContent);
            } else
                return BoxHelper.getPositionAfter(lastChild());
        }
        return null;
    }

    /**
     * Tries in order the general position before this box, then the first child's before position
     * at its y offset, then offset 0 inside the related content when it may have children or has
     * content type 2, and finally the superclass.
     */
    @Override
    public EditPosition getBeforeHitInfo(int y, boolean checkViewOnly) {
        EditPosition on = BoxHelper.getGeneralPositionBefore(this, checkViewOnly);
        if (on != null) {
            return on;
        }
        if (firstChild() != null) {
            int yOffset = BoxHelper.getYOfsset(firstChild(), this);
            EditPosition rv = firstChild().getBeforeHitInfo(y - yOffset, checkViewOnly);
            if (rv != null) {
                return rv;
            }
        }
        ONode relatedNode;
        if ((relatedNode = BoxHelper.getRelatedContent(this, true)) != null &&
                (relatedNode.mayHaveChildren() || relatedNode.getOContentType() == 2)) {
            return relatedNode.getDocument().createPosition(0, relatedNode);
        }
        return super.getBeforeHitInfo(y, checkViewOnly);
    }

    /**
     * Mirror of getBeforeHitInfo: the last child is tried, and the fallback is the related
     * content's last offset.
     */
    @Override
    public EditPosition getAfterHitInfo(int y, boolean checkViewOnly) {
        EditPosition after = BoxHelper.getGeneralPositionAfter(this, checkViewOnly);
        if (after != null) {
            return after;
        }
        if (lastChild() != null) {
            int yOffset = BoxHelper.getYOfsset(lastChild(), this);
            EditPosition rv = lastChild().getAfterHitInfo(y - yOffset, checkViewOnly);
            if (rv != null) {
                return rv;
            }
        }
        ONode relatedNode;
        if ((relatedNode = BoxHelper.getRelatedContent(this, false)) != null &&
                (relatedNode.mayHaveChildren() || relatedNode.getOContentType() == 2)) {
            return relatedNode.getDocument().createPosition(relatedNode.getLastOffset(), relatedNode);
        }
        return super.getAfterHitInfo(y, checkViewOnly);
    }

    /**
     * For a caret inside this box's own node when generated content is flagged, returns a vertical
     * line from one pixel below the top to two above the bottom. With GENERATED_BEFORE it sits
     * right of the box by half the right margin rounded up, at least 1: margin 6 gives 3, and
     * margin 0 gives 1. With GENERATED_AFTER it sits that far left of the origin, using the left
     * margin. Other hits get the superclass shape.
     */
    @Override
    public Shape getPositionShape(EditPosition hit) {
        if (hit.isIn()) {
            if (hit.getNode() == BoxHelper.getRelatedContent(this)) {
                if (testFlag(GENERATED_BEFORE) || testFlag(GENERATED_AFTER)) {
                    Point pos = getAbsOrigin(null);
                    if (testFlag(GENERATED_BEFORE)) {
                        pos.x += getWidth();
                        int rightMargin = BoxAttrHelper.getMarginRight(getBoxAttributes());
                        pos.x += Math.max(1, (rightMargin + 1) / 2);
                    } else if (testFlag(GENERATED_AFTER)) {
                        int leftMargin = BoxAttrHelper.getMarginLeft(getBoxAttributes());
                        pos.x -= Math.max(1, (leftMargin + 1) / 2);
                    }
                    int height = getHeight();
                    Shape caretShape =
                            new Line2D.Float(pos.x, pos.y + 1,
                                    pos.x, pos.y + height -
                                    2);
                    return caretShape;
                }
            }
        }
        return super.getPositionShape(hit);
    }

    /**
     * Does pre-layout tasks.
     *
     * @param layoutContext the layout context.
     */
    @Override
    public void preLayout(LayoutContext layoutContext) {
        // Nothing happens once a stop is requested, and a box that need not be laid out drops its
        // split parts and resets its visual state instead. Otherwise it clears the break cache and
        // baseline fields, lets each in-flow child pre-lay out, adds each child's width to the
        // visible width and keeps the largest child maximum and minimum widths, all on top of what
        // super.preLayout set.
        if (layoutContext.isLayoutStopRequested())
            return;
        checkDoLayout(layoutContext);
        if (!shouldDoLayout()) {
            destroySplittedParts();
            resetVisual(true);
            return;
        }
        super.preLayout(layoutContext);
        _mBreaksTotal = -1; // no breaks calculated yet
        _mBaseToTop = _mBaseToBot = _mBoxBaseToTop = _mBoxBaseToBot = 0;
        _mBaseToFullTop = _mBaseToFullBot = _mFullHeight = 0;
        _mTopBP = 0;
        _mBottomBP = 0;
        for (Box b = firstChild(); b != null; b = b.nextBox()) {
            // A wrapper child is told first even when it is out of flow; only in-flow children are
            // measured.
            if (b instanceof WrapperBox) {
                WrapperBox wBox = (WrapperBox)b;
                wBox.inPreLayout(layoutContext);
                if (!b.inNormalFlow())
                    continue;
            }
            b.preLayout(layoutContext);
            _mVisibleWidth += b.getWidth();
            _mMaxVisibleWidth = Math.max(b.getMaxWidth(), _mMaxVisibleWidth);
            _mMinVisibleWidth = Math.max(b.getMinWidth(), _mMinVisibleWidth);
        }
        BoxAttributes bAttributes = getBoxAttributes();
        int leftBP = 0, rightBP = 0, margins = 0;
        // A placeholder, whose first child is a form control, adds no border or padding, but its
        // margins still count.
        if (!isPlaceHolder()) {
            int border = BoxAttrHelper.getBorderLeftWidth(bAttributes);
            int padding = BoxAttrHelper.getPaddingLeft(bAttributes);
            // PCT_VALUE is treated as no value and counts as 0; margins also treat AUTO that way.
            if (padding == BoxAttributesConstants.PCT_VALUE)
                padding = 0;
            leftBP = border + padding;
            border = BoxAttrHelper.getBorderRightWidth(bAttributes);
            padding = BoxAttrHelper.getPaddingRight(bAttributes);
            if (padding == BoxAttributesConstants.PCT_VALUE)
                padding = 0;
            rightBP = border + padding;
        }
        int leftm = BoxAttrHelper.getMarginLeft(bAttributes);
        if (leftm == BoxAttributesConstants.PCT_VALUE || leftm == BoxAttributesConstants.AUTO)
            leftm = 0;
        int rightm = BoxAttrHelper.getMarginRight(bAttributes);
        if (rightm == BoxAttributesConstants.PCT_VALUE || rightm == BoxAttributesConstants.AUTO)
            rightm = 0;
        margins = leftm + rightm;

        // Border, padding and margins widen all three measures alike. If super.preLayout left them
        // at 0, children 40 and 60 wide with minimum widths 10 and 25, plus 3 and 3 of
        // border-padding and 4 and 4 of margin, give a visible width of 114 and a minimum of 39.
        int horizBPM = leftBP + rightBP + margins;
        _mVisibleWidth += horizBPM;
        _mMinVisibleWidth += horizBPM;
        _mMaxVisibleWidth += horizBPM;
    }

    /**
     * Will sets the box to the minimum width and layouts its children.
     * <p>
     * Will also calculate the number of breaks (line-breaks).
     *
     * @param layoutContext the layout context.
     * @param containingBlockWidth the width of the containing block.
     * @param containingBlockHeight the height of the containing block.
     */
    @Override
    public void prepareForLayout(LayoutContext layoutContext,
            int containingBlockWidth,
            int containingBlockHeight) {
        // Returns at once when no layout is needed; otherwise drops split parts and forces the
        // breaks to be recomputed.
        checkDoLayout(layoutContext);
        if (!shouldDoLayout())
            return;
        destroySplittedParts();
        // Reset here because calculateBreaks returns the cached width without recomputing whenever
        // the count is not -1.
        _mBreaksTotal = -1; // no breaks calculated yet
        BoxAttributes attr = getBoxAttributes();
        BoxAttrHelper.setContainingBlockSize(attr, containingBlockWidth, containingBlockHeight, getDisplayManager());
        int leftBP =
                BoxAttrHelper.getBorderLeftWidth(attr) + BoxAttrHelper.getPaddingLeft(attr);
        int rightBP =
                BoxAttrHelper.getBorderRightWidth(attr) + BoxAttrHelper.getPaddingRight(attr);
        // A box without a parent gets no horizontal margins, and AUTO margins count as 0.
        _mLeftMargin = getParent() == null? 0 : BoxAttrHelper.getMarginLeft(attr);
        if (_mLeftMargin == BoxAttributesConstants.AUTO)
            _mLeftMargin = 0;
        _mRightMargin = getParent() == null? 0 : BoxAttrHelper.getMarginRight(attr);
        if (_mRightMargin == BoxAttributesConstants.AUTO)
            _mRightMargin = 0;
        // Vertical border-padding is only set for non-placeholders; a placeholder keeps the zeros
        // that preLayout stored.
        if (!isPlaceHolder()) {
            _mTopBP =
                    BoxAttrHelper.getBorderTopWidth(attr) + BoxAttrHelper.getPaddingTop(attr);
            _mBottomBP =
                    BoxAttrHelper.getBorderBottomWidth(attr) + BoxAttrHelper.getPaddingBottom(attr);
        }
        int height = 0;
        // A replaced box, or one whose children are all InLineBlockBox, is sized from its
        // children: its width is border-padding plus the child widths, and its height is its
        // vertical border-padding plus the sum of the child heights. Other boxes get their width
        // from calculateBreaks, and only they fill the break arrays here.
        boolean replaced = isReplaced() || _allInlineBlockBox();
        if (replaced) {
            _mTopMargin = getParent() == null? 0 : BoxAttrHelper.getMarginTop(attr);
            if (_mTopMargin == BoxAttributesConstants.AUTO)
                _mTopMargin = 0;
            _mBottomMargin = getParent() == null? 0 : BoxAttrHelper.getMarginBottom(attr);
            if (_mBottomMargin == BoxAttributesConstants.AUTO)
                _mBottomMargin = 0;
            height = _mTopBP + _mBottomBP;
        }
        BoxAttrHelper.resetParentSize(getBoxAttributes());
        int width = 0;
        if (!isPlaceHolder()) {
            width += leftBP;
        }
        for (Box b = firstChild(); b != null; b = b.nextBox()) {
            if (b instanceof WrapperBox) {
                WrapperBox wBox = (WrapperBox)b;
                wBox.inPrepareForLayout(layoutContext);
                if (!b.inNormalFlow())
                    continue;
            }
            b.prepareForLayout(layoutContext, containingBlockWidth, containingBlockHeight);
            if (replaced) {
                height += b.getHeight();
                width += b.getWidth();
            }
        }
        if (!isPlaceHolder()) {
            width += rightBP;
        }
        if (replaced) {
            _mVisibleHeight = height;
            _mVisibleWidth = width;
        } else {
            // Also fills the break arrays with offsets that include leftBP; a replaced box leaves
            // the count at -1, so a later getBreaks computes them from offset 0.
            _mVisibleWidth =
                    calculateBreaks(leftBP, rightBP);
        }
    }

    /**
     * Layouts the box in normal flow.
     *
     * @param layoutContext the layout context.
     * @param inlineWidth the known width of the inlining block_box.
     * @param inlineHeight the known height of the inlining block_box.
     */
    @Override
    public void layout(LayoutContext layoutContext, int inlineWidth,
            int inlineHeight) {
        // Places in-flow children left to right after the left border-padding, each shifted by its
        // own left margin. With left border-padding 2, a child with margins 1 and 1 and width 10
        // gets x 3; the next child, with no margins, gets x 14; after that child's width of 20 and
        // right border-padding 2 the run ends at 36. Replaced boxes set each child's y below the
        // top border-padding and the child's top margin; other boxes leave y at 0 for
        // handleVerticalAlignInner.
        if (layoutContext.isLayoutStopRequested())
            return;
        if (!shouldDoLayout())
            return;
        BoxAttrHelper.setContainingBlockSize(getBoxAttributes(), inlineWidth, inlineHeight, getDisplayManager());
        int leftBP =
                BoxAttrHelper.getBorderLeftWidth(getBoxAttributes()) +
                BoxAttrHelper.getPaddingLeft(getBoxAttributes());
        int rightBP =
                BoxAttrHelper.getBorderRightWidth(getBoxAttributes()) +
                BoxAttrHelper.getPaddingRight(getBoxAttributes());
        boolean replaced = isReplaced() || _allInlineBlockBox();
        int bw = 0;
        if (!isPlaceHolder()) {
            bw += leftBP;
        }
        boolean updateWidth = false;
        for (Box childBox = firstChild(); childBox != null;
                childBox = childBox.nextBox()) {
            if (childBox instanceof WrapperBox) {
                WrapperBox wBox = (WrapperBox)childBox;
                wBox.inLayout(layoutContext, inlineWidth, inlineHeight);
                if (!childBox.inNormalFlow())
                    continue;
            }
            int bwidth = childBox.getWidth();
            // Each child is laid out with its own current width as the available width.
            childBox.layout(layoutContext, bwidth, inlineHeight);
            bw += childBox._mLeftMargin;
            childBox._mX = bw;
            if (replaced)
                childBox._mY = _mTopBP + childBox._mTopMargin;
            else
                childBox._mY = 0;
            // When all children are inline-block, a child that grew during its layout advances the
            // run by its new width and marks the box width for update; in other boxes the width
            // measured before layout is used.
            if (_allInlineBlockBox()) {
                int w = childBox.getWidth();
                if (w > bwidth) {
                    bwidth = w;
                    updateWidth = true;
                }
            }
            bw +=  bwidth + childBox._mRightMargin;
            if (_mVisibleHeight < childBox.getHeight())
                _mVisibleHeight = childBox.getHeight();
        }
        if (!isPlaceHolder()) {
            bw += rightBP;
        }
        // Only the all-inline-block case updates the width here; otherwise the width from
        // prepareForLayout stands.
        if (updateWidth)
            _mVisibleWidth = bw;
        boolean useBaseLine = hasBaseLine();

        // With a baseline, the height becomes the line height and the baseline sits half the
        // leading plus the ascent below the top: line height 20, font height 14 and ascent 11 give
        // 14 above and 6 below. Without one, the baseline is the bottom edge.
        if (useBaseLine) {
            _mVisibleHeight = getLineHeight();
            int fontHeight = BoxAttrHelper.getFontHeight(getBoxAttributes());
            int fontAscent = BoxAttrHelper.getFontAscent(getBoxAttributes());
            _mBoxBaseToTop = (short)((_mVisibleHeight - fontHeight) / 2 + fontAscent);
            _mBoxBaseToBot = (short)(_mVisibleHeight - _mBoxBaseToTop);
        } else {
            _mBoxBaseToTop = (short)_mVisibleHeight;
            _mBoxBaseToBot = 0;
        }
        BoxAttrHelper.resetParentSize(getBoxAttributes());
        setDirty(false);
        clearDoLayout();
    }

    /**
     * Checks if this is a placeholder for a form-element.
     *
     * @return <code>true</code> if so.
     */
    protected boolean isPlaceHolder() {
        // A box is a placeholder when its first child is a FormControlBox; other children are not
        // looked at.
        Box ch = firstChild();
        if (ch != null) {
            if (ch instanceof FormControlBox) {
                return true;
            }
        }
        return false;
    }

    /**
     * First sets the box's own baseline distances from the line height when it has a baseline, or
     * from its actual height otherwise, then sets the aligned distances by vertical-align. A
     * replaced wrapper set to baseline, bottom or top sits wholly above the baseline, margins
     * included; middle splits its height about the baseline; any other value puts only its bottom
     * margin below. For other boxes, baseline, top, bottom, sub, super and a length keep the box's
     * own distances.
     */
    protected void calculateBaseToTopBottomInner(Box parentBox) {
        BoxAttributes bAttributes = getBoxAttributes();
        boolean useBaseLine = hasBaseLine();
        int ascent = BoxAttrHelper.getFontAscent(bAttributes);
        int height = useBaseLine ? (int)getLineHeight() : getHeight();
        int fontHeight;
        int leading;
        fontHeight = BoxAttrHelper.getFontHeight(bAttributes);
        leading = height - fontHeight;
        if (useBaseLine) {
            _mBoxBaseToTop = (short)(ascent + leading / 2);
            _mBoxBaseToBot = (short)(height - _mBoxBaseToTop);
        } else {
            _mBoxBaseToTop = (short)height;
            _mBoxBaseToBot = 0;
        }
        // special cases - replaced, etc.

        KeywordValue vertAlign = BoxAttrHelper.getVerticalAlign(this);
        // NONE marks that no vertical-align length is set
        int vertAlignValue = BoxAttributesConstants.NONE;
        // The length is only read when no keyword is set, so a keyword always wins over a length.
        if (vertAlign == null) {
            vertAlignValue = BoxAttrHelper.getVerticalAlignValue(bAttributes);
        }
        // Outside replaced wrappers, a keyword that matches none of the branches below leaves
        // _mBaseToTop and _mBaseToBot as they were.
        if (isReplacedWrapper()) {
            _mY = _mTopMargin;
            if (vertAlign == KeywordConstants.V_BOTTOM || vertAlign == KeywordConstants.V_BASELINE) {
                _mBaseToTop = (short)(_mBottomMargin + height + _mTopMargin);
                _mBaseToBot = 0;
            } else if (vertAlign == KeywordConstants.V_TOP) {
                _mBaseToTop = (short)(_mBottomMargin + height + _mTopMargin);
                _mBaseToBot = 0;
            } else if (vertAlign == KeywordConstants.V_MIDDLE) {
                // With height 20, no margins and a parent x-height of 8, each side first gets 10,
                // then 14 above and 6 below after the shift.
                _mBaseToBot = (short)(_mBottomMargin + height / 2);
                _mBaseToTop = (short)(_mTopMargin + height / 2);
                // Unless VERTICAL_ALIGN_ABSMIDDLE is set, middle alignment shifts the box up by half
                // the parent's x-height, per CSS vertical-align middle.
                if (!testFlag(VERTICAL_ALIGN_ABSMIDDLE)) {
                    int xHeightHalf =
                            (int)BoxHelper.getXHeight(parentBox, BoxAttrHelper.getFont(parentBox.getBoxAttributes())) /
                            2;
                    _mBaseToTop += xHeightHalf;
                    _mBoxBaseToTop += xHeightHalf;
                    _mBaseToBot -= xHeightHalf;
                    _mBoxBaseToBot -= xHeightHalf;
                }
            } else { // SUB, SUPER, LENGTH, or other
                _mBaseToBot = _mBottomMargin;
                _mBaseToTop = (short)(height + _mTopMargin);
            }
        } else if (vertAlign == KeywordConstants.V_BASELINE || vertAlignValue != BoxAttributesConstants.NONE ||
                vertAlign == KeywordConstants.V_TOP ||
                vertAlign == KeywordConstants.V_BOTTOM ||
                vertAlign == KeywordConstants.V_SUB ||
                vertAlign == KeywordConstants.V_SUPER) {
            if (useBaseLine) {
                _mBaseToTop = (short)(ascent + leading / 2);
                _mBaseToBot = (short)(height - _mBaseToTop);
            } else {
                _mBaseToTop = (short)height;
                _mBaseToBot = 0;
            }
        } else if (vertAlign == KeywordConstants.V_MIDDLE) {
            _mBaseToTop = _mBaseToBot = (short)(height / 2);
            if (!testFlag(VERTICAL_ALIGN_ABSMIDDLE)) {
                int xHeightHalf =
                        (int)BoxHelper.getXHeight(parentBox, BoxAttrHelper.getFont(parentBox.getBoxAttributes())) /
                        2;
                _mBaseToTop += xHeightHalf;
                _mBaseToBot -= xHeightHalf;
            }
        } else if (vertAlign == KeywordConstants.V_TEXT_TOP || vertAlign == KeywordConstants.V_TEXT_BOTTOM ) {
            int pAscent = 0;
            int pDescent = 0;
            BoxAttributes pbAttributes = parentBox.getBoxAttributes();
            pAscent = BoxAttrHelper.getFontAscent(pbAttributes);
            pDescent = BoxAttrHelper.getFontDescent(pbAttributes);
            if (vertAlign == KeywordConstants.V_TEXT_TOP) {
                _mBaseToTop = (short)pAscent;
                _mBaseToBot = (short)(height - _mBaseToTop);
            } else {
                _mBaseToBot = (short)pDescent;
                _mBaseToTop = (short)(height - _mBaseToBot);
            }
        }
        // A length raises the box: 5 turns 14 above and 6 below into 19 and 1.
        if (vertAlignValue != BoxAttributesConstants.NONE) { // 	length
            _mBaseToTop += vertAlignValue;
            _mBaseToBot -= vertAlignValue;
        }
    }

    /**
     * Works depth first: each in-flow inline child computes its own extents with this box as
     * parent, then the largest full top and bottom over those children not aligned top or bottom
     * are merged with this box's own aligned distances. Own distances of 14 and 6 with a child at
     * 18 and 4 give 18 and 6, and a full height of 24. Non-inline and out-of-flow children add
     * nothing, and a box without qualifying children takes its own distances.
     */
    protected void calculateBaseToTopBottom(Box parentBox) {
        int curBaseToFullTop = 0;
        int curBaseToFullBot = 0;
        boolean curBaseToFullValid = false;
        for (Box child = firstChild(); child != null; ) {
            if (child.inNormalFlow() && child.getType() == BOX_INLINE) {
                if (child.getType() == BOX_INLINE) {
                    ((InLineBox)child).calculateBaseToTopBottom(this);
                }
                KeywordValue vertAlign = BoxAttrHelper.getVerticalAlign(child);
                // Top- and bottom-aligned children are handed to the root inline box by
                // handleVerticalAlign, so they do not widen this box's extents.
                if (vertAlign != null &&
                        (vertAlign == KeywordConstants.V_TOP || vertAlign == KeywordConstants.V_BOTTOM)) {
                    // skip
                    child = child.visualNextBox();
                    continue;
                }
                int baseToFullTop = child.getIntProperty(9);
                int baseToFullBot = child.getIntProperty(10);
                if (!curBaseToFullValid) {
                    curBaseToFullValid = true;
                    curBaseToFullTop = baseToFullTop;
                    curBaseToFullBot = baseToFullBot;
                } else {
                    if (baseToFullTop > curBaseToFullTop) {
                        curBaseToFullTop = baseToFullTop;
                    }
                    if (baseToFullBot > curBaseToFullBot) {
                        curBaseToFullBot = baseToFullBot;
                    }
                }
                child = child.visualNextBox();
            } else {
                child = child.visualNextBox();
            }
        }
        calculateBaseToTopBottomInner(parentBox);
        int baseToTop = getIntProperty(5);
        int baseToBot = getIntProperty(6);
        if (!curBaseToFullValid) {
            curBaseToFullValid = true;
            curBaseToFullTop = baseToTop;
            curBaseToFullBot = baseToBot;
        } else {
            if (baseToTop > curBaseToFullTop) {
                curBaseToFullTop = baseToTop;
            }
            if (baseToBot > curBaseToFullBot) {
                curBaseToFullBot = baseToBot;
            }
        }
        _mBaseToFullTop = (short)curBaseToFullTop;
        _mBaseToFullBot = (short)curBaseToFullBot;
        _mFullHeight = (short)(_mBaseToFullTop + _mBaseToFullBot);
    }

    /**
     * Unless doVerticalAlignInner declines, recurses into in-flow inline children before
     * positioning its own direct children, so the tree is handled depth first.
     */
    protected void handleVerticalAlign(RootInLineBox rootInlineBox) {
        // boxes aligned top/bottom are collected by the root inline box
        KeywordValue vertAlign = BoxAttrHelper.getVerticalAlign(this);
        if (vertAlign != null &&
                (vertAlign == KeywordConstants.V_TOP || vertAlign == KeywordConstants.V_BOTTOM)) {
            rootInlineBox.addBoxWithVATopBottom(this);
        }
        if (!doVerticalAlignInner()) {
            return;
        }
        Box child = firstChild();
        while (child != null) {
            if (!child.inNormalFlow()) {
                child = child.visualNextBox();
                continue;
            }
            if (child.getType() == BOX_INLINE) {
                ((InLineBox)child).handleVerticalAlign(rootInlineBox);
            }
            child = child.visualNextBox();
        }
        // this has a child
        handleVerticalAlignInner(rootInlineBox);
    }

    protected boolean doVerticalAlignInner() {
        Box firstChild = firstChild();
        if (firstChild == null) {
            return false; // has no children
        }
        if (!hasBaseLine() && firstChild.nextBox() == null) {
            return false; // has no base line and has one kid - will handle it from the kid
        }
        return true;
    }

    /**
     * Sets each in-flow child's y so that the child's aligned baseline meets this box's own
     * baseline: a baseline-to-top of 14 here and 10 in the child give y 4, while 18 in the child
     * gives y -4, above the top, which getAbsOrigin and getTallestChildrenY account for. Replaced
     * wrappers add the y they already hold, which calculateBaseToTopBottomInner sets to their top
     * margin. An exception for any child ends the loop silently, leaving later children where they
     * were.
     */
    protected void handleVerticalAlignInner(RootInLineBox rootInlineBox) {
        try {
            int pbbtt = getIntProperty(7);
            Box child = firstChild();
            while (child != null) {
                if (!child.inNormalFlow()) {
                    child = child.visualNextBox();
                    continue;
                }
                KeywordValue vertAlign = BoxAttrHelper.getVerticalAlign(child);
                // children aligned top/bottom are positioned by the root inline box
                if (vertAlign != null &&
                        (vertAlign == KeywordConstants.V_TOP || vertAlign == KeywordConstants.V_BOTTOM)) {
                    child = child.visualNextBox();
                    continue;
                }
                int btt = child.getIntProperty(5);
                child.getIntProperty(2);
                int newY = pbbtt - btt;
                if (child.isReplacedWrapper()) {
                    newY += child.getY();
                }
                child.setY(newY);
                child = child.visualNextBox();
            }
        } catch (Exception e) {
        }
    }

    /**
     *  Checks if the box is visible in painting area. True for any inline box not hidden by
     * its visibility, as they can be drawn from their parents.
     *
     * @param r the painting area.
     * @param x the X absolute coordinate.
     * @param y the Y absolute coordinate.
     * @param w the width.
     * @param h the height.
     * @return true if visible.
     */
    @Override
    protected boolean isVisible(Rectangle r, int x, int y, int w, int h) {
        // Inline children can draw outside this box's bounds, so clipping is left to the parents.
        // A button's placeholder is hidden by its form control box only to keep its own
        // decoration off: the button inside still paints.
        return isVisible() || isPlaceHolder();
    }

    /**
     * Will paint the state of the node.
     *
     * @param g the graphic context to paint on.
     * @param xOffset the X absolute displacement of the painted area.
     * @param yOffset the Y absolute displacement of the painted area.
     * @param selectionPainted <code>true</code> we are painting a selection.
     */
    @Override
    protected void paintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted) {
        // Decoration is drawn after the content, so it lies over the text.
        super.paintContentInner(g, xOffset, yOffset, selectionPainted);
        paintTextDecoration(g, xOffset, yOffset);
    }

    /**
     * Anonymous boxes paint no background. For a non-replaced inline the area grows upward by the
     * top border-padding and downward by the bottom one, so y 100 and height 16 with 3 and 3
     * become y 97 and height 22.
     */
    @Override
    protected void paintBackground(Graphics g, int xOffset, int yOffset, int width, int height) {
        if (isAnnonymous()) {
            return;
        }
        if (getType() == BOX_INLINE && !isReplaced()) {
            yOffset -= _mTopBP;
            height += _mTopBP + _mBottomBP;
        }
        // INLINE_DONT_PAINT_BG and INLINE_DONT_PAINT_BDR suppress background and border painting
        // for inline boxes.
        if (getType() == BOX_INLINE && testFlag(INLINE_DONT_PAINT_BG)) {
            return;
        }

        super.paintBackground(g, xOffset, yOffset, width, height);
    }

    /**
     * Same area rules as paintBackground, with INLINE_DONT_PAINT_BDR as the suppressing flag.
     */
    @Override
    protected void paintBorder(Graphics g, int xOffset, int yOffset, int width, int height) {
        if (isAnnonymous()) {
            return;
        }
        if (getType() == BOX_INLINE && !isReplaced()) {
            yOffset -= _mTopBP;
            height += _mTopBP + _mBottomBP;
        }
        if (getType() == BOX_INLINE && testFlag(INLINE_DONT_PAINT_BDR)) {
            return;
        }

        super.paintBorder(g, xOffset, yOffset, width, height);
    }

    /**
     * The outline uses the same enlarged area but has no suppressing flag.
     */
    @Override
    protected void paintOutline(Graphics g, int xOffset, int yOffset, int width, int height) {
        if (isAnnonymous()) {
            return;
        }
        if (getType() == BOX_INLINE && !isReplaced()) {
            yOffset -= _mTopBP;
            height += _mTopBP + _mBottomBP;
        }
        super.paintOutline(g, xOffset, yOffset, width, height);
    }

    /**
     * Skips when the decoration bits include the 'none' bit; otherwise sets the text colour once
     * and hands the bits down the inline tree.
     */
    protected void paintTextDecoration(Graphics g, int xOffset, int yOffset) {
        byte textDecoration = BoxAttrHelper.getTextDecoration(this);
        if ((textDecoration & TEXT_NONE) != 0) {
            return;
        }
        g.setColor(BoxAttrHelper.getColor(getBoxAttributes()));
        paintTextDecoration(textDecoration, g, xOffset, yOffset);
    }

    /**
     * Draws nothing itself: it passes the decoration, and the offsets summed along the way, to
     * each visual child that is an InLineBox; other children are not visited.
     */
    protected void paintTextDecoration(byte textDecoration, Graphics g, int xOffset, int yOffset) {
        for (Box childBox = firstChild(); childBox != null; childBox = childBox.visualNextBox()) {
            if (childBox instanceof InLineBox) {
                ((InLineBox)childBox).paintTextDecoration(textDecoration,
                        g,
                        xOffset + childBox.getX(),
                        yOffset + childBox.getY());
            }
        }
    }

    /**
     * Returns the cached width when the breaks are already known. Otherwise a first pass counts:
     * an in-flow inline child adds its own breaks, any other in-flow child adds one, and a child
     * needing a break after adds one before the next in-flow child. A second pass fills the
     * offsets, starting from leftBP, and the forced flags; nowrap trimming then runs, and the full
     * width including rightBP is returned. The two passes must skip and count children the same
     * way, since the first pass sizes the arrays.
     */
    protected int calculateBreaks(int leftBP, int rightBP) {
        if (_mBreaksTotal != -1)
            return getWidth();
        // count the breaks, cache their offsets, and the width of
        // the last part

        // set breaks calculated flag so we won't calculate them afterwards
        _mBreaksTotal = 0;
        boolean prevBreakAfter = false;
        for (Box childBox = firstChild(); childBox != null; ) {
            if (!childBox.inNormalFlow()) {
                childBox = childBox.nextBox();
                continue;
            }
            if (prevBreakAfter)
                _mBreaksTotal++;
            int currBreaks = 0;
            if (childBox.getType() == BOX_INLINE) {
                currBreaks = ((SplittableBox)childBox).getBreaksTotal();
            } else {
                currBreaks = 1;
            }
            prevBreakAfter = BoxHelper.needsBreakAfter(childBox);
            _mBreaksTotal += currBreaks;
            childBox = childBox.nextBox();
        }
        _mBreaks = new int[_mBreaksTotal];
        _mForcedBreaks = new boolean[_mBreaksTotal];
        int advanceBreaks = leftBP; // running offset from the start of the element
        int fromIndex = 0;
        prevBreakAfter = false;
        boolean forceBreakAfter = false;
        // Example with leftBP 2: an inline child 30 wide with breaks 10 and 20 yields 12 and 22; a
        // following image 15 wide yields 32 at its start; if the image needs a break after, the
        // next child gets a break at 47 flagged forced, four breaks in all.
        for (Box childBox = firstChild(); childBox != null; ) {
            if (!childBox.inNormalFlow()) {
                childBox = childBox.nextBox();
                continue;
            }
            // The break owed to the previous child sits at the current offset, before this child's
            // margin, and is forced only when that previous child was not inline.
            if (prevBreakAfter) {
                _mBreaks[fromIndex] = advanceBreaks;
                _mForcedBreaks[fromIndex] = forceBreakAfter;
                fromIndex++;
            }
            prevBreakAfter = BoxHelper.needsBreakAfter(childBox);
            forceBreakAfter = false;
            if (childBox.getType() == BOX_INLINE) {
                advanceBreaks += childBox._mLeftMargin;
                SplittableBox inLineChild = (SplittableBox)childBox;
                int currBreaks = inLineChild.getBreaksTotal();
                if (currBreaks > 0) {
                    int[] childBreaks = inLineChild.getBreaks();
                    // Child offsets are relative to the child's start, so they are copied and then
                    // shifted by the running offset, which already includes the child's left
                    // margin.
                    System.arraycopy(childBreaks, 0, _mBreaks, fromIndex, currBreaks);
                    boolean[] forcedChildBreaks = inLineChild.getForcedBreaks();
                    System.arraycopy(forcedChildBreaks, 0, _mForcedBreaks, fromIndex, currBreaks);
                    // override relative positions
                    for (int j = 0; j < currBreaks; j++) {
                        _mBreaks[fromIndex + j] += advanceBreaks;
                    }
                    fromIndex += currBreaks;
                }
            } else {
                // A non-inline child's own break is at its start, before its left margin, and is
                // left unforced.
                _mBreaks[fromIndex] = advanceBreaks;
                advanceBreaks += childBox._mLeftMargin;
                forceBreakAfter = true;
                fromIndex++;
            }
            advanceBreaks += childBox.getWidth() + childBox._mRightMargin;
            childBox = childBox.nextBox();
        }
        updateOnInlineWhiteSpace();
        return advanceBreaks + rightBP;
    }

    /**
     * Under nowrap only forced breaks survive, compacted in order into new arrays of exact size:
     * offsets 12, 22, 32 and 47 with only the last one forced leave a single break at 47. Other
     * white-space values keep every break.
     */
    protected void updateOnInlineWhiteSpace() {
        if (getInlineWhiteSpace() == KeywordConstants.V_NOWRAP) {
            int forceBreakCount = 0;
            for (int i = 0; i < _mBreaks.length; i++) {
                if (_mForcedBreaks[i]) {
                    _mBreaks[forceBreakCount] = _mBreaks[i];
                    _mForcedBreaks[forceBreakCount] = true;
                    forceBreakCount++;
                }
            }
            int[] breaks = new int[forceBreakCount];
            System.arraycopy(_mBreaks, 0, breaks, 0, forceBreakCount);
            _mBreaks = breaks;
            boolean[] forcedBreaks = new boolean[forceBreakCount];
            System.arraycopy(_mForcedBreaks, 0, forcedBreaks, 0, forceBreakCount);
            _mForcedBreaks = forcedBreaks;
            _mBreaksTotal = forceBreakCount;
        }
    }

    /**
     * Gets the 'inline-white-space' CSS property of this box.
     *
     * @return the 'inline-white-space' property.
     */
    protected KeywordValue getInlineWhiteSpace() {
        // Reads the box's 'inline-white-space' CSS value; callers compare it with V_NOWRAP by
        // identity.
        return (KeywordValue)BoxAttrHelper.getCSSValues(getBoxAttributes()).getCSSProperty("inline-white-space");
    }

    /**
     * The line height from the box's attributes, used as the box height whenever the box has a
     * baseline.
     */
    protected short getLineHeight() {
        return BoxAttrHelper.getLineHeight(this);
    }

    /**
     * Lazy path for getBreaks and the related getters: passing 0 and 0 makes the offsets start at
     * the box edge, without the border-padding that prepareForLayout includes, and the returned
     * width is discarded.
     */
    private void ensureBreaks() {
        if (_mBreaksTotal == -1) // calculate breaks information
            calculateBreaks(0, 0);
    }

    /**
     * Returns, as a positive number, how far the highest descendant rises above the top of parent,
     * the box the recursion started from, so every offset is measured against that one box. A
     * child at or below the top still has its descendants checked, and a child above the top
     * counts with the higher of itself and its descendants. A child at y -4 holding one at -6 from
     * parent gives 6.
     */
    private int getTallestChildrenY(Box parent) {
        int y;
        int tallest = 0;

        for (Box c = firstChild(); c != null; c = c.visualNextBox()) {
            y = BoxHelper.getYOfsset(c, parent);
            if (y >= 0) {
                if (c instanceof InLineBox)
                    y = -((InLineBox)c).getTallestChildrenY(parent);
            } else if (y < 0 && c instanceof InLineBox)
                y = Math.min(y, -((InLineBox)c).getTallestChildrenY(parent));
            if (y < 0) {
                if (y < 0)
                    y = -y;
                if (y > tallest)
                    tallest = y;
            }
        }
        return tallest;
    }
}
