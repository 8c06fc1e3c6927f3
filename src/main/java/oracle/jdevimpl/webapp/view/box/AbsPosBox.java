package oracle.jdevimpl.webapp.view.box;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.ONodeProxy;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * Absolute positionned boxes, generates a wrapper around the box generated
 * from the content.
 */

public class AbsPosBox extends BlockBox implements WrapperBox
{
    public AbsPosBox(Box absBox)
    {
        super(new BlockBoxAttributes(absBox.getBoxAttributes()._mCSSValues),
            null);
        _init(absBox);
    }

    private void _init(Box absBox)
    {
        // The box that appendBox returns is stored rather than the argument, because it may be a
        // different box.
        Box appendedBox = super.appendBox(absBox);
        absBox = appendedBox;

        _mAbsBox = absBox;
        _mAbsBox.setParent(this);

        // Inline content is given INLINE_DONT_PAINT_BG and INLINE_DONT_PAINT_BDR, and the wrapper
        // is marked non-replaced.
        // _preLayout repeats this.
        if(_mAbsBox.getType() == BoxConstants.BOX_INLINE)
        {
            _mAbsBox.setFlag(INLINE_DONT_PAINT_BG);
            _mAbsBox.setFlag(INLINE_DONT_PAINT_BDR);
            _mBoxAttributes.setElementState(KeywordConstants.V_NONREPLACED);
        }
    }

    private Box _getAbsPosBox()
    {
        return _mAbsBox;
    }

    @Override
    public Box firstChild()
    {
        return _getAbsPosBox();
    }

    @Override
    public Box appendBox(Box childBox)
    {
        // Before _init has stored the wrapped box, the child is returned without being appended.
        if (_getAbsPosBox() == null)
            return childBox;

        return _getAbsPosBox().appendBox(childBox);
    }

    @Override
    public Box lastChild()
    {
        return _getAbsPosBox();
    }

    @Override
    public Box insertBox(Box childBox, int index)
    {
        return _getAbsPosBox().insertBox(childBox, index);
    }

    @Override
    public Box removeBox(Box childBox)
    {
        // Removing the wrapped box itself clears it, after which the child operations that go
        // through it fail until replaceBox or _init sets a new one.
        if(childBox == _getAbsPosBox())
        {
            _mAbsBox = null;
            return super.removeBox(childBox);
        }

        return _getAbsPosBox().removeBox(childBox);
    }

    @Override
    public Box replaceBox(Box oldBox, Box newBox)
    {
        if(oldBox == _getAbsPosBox())
        {
            // Replacing the wrapped box clears all children and runs _init again, so the new box
            // is appended and flagged just as in the constructor.
            super.removeAll();
            _init(newBox);
            return newBox;
        }
        else
            return _getAbsPosBox().replaceBox(oldBox, newBox);
    }

    @Override
    public int indexOf(Box childBox)
    {
        return _getAbsPosBox().indexOf(childBox);
    }

    @Override
    public void destroy()
    {
        super.destroy();

        if(_mAbsBox != null)
            _mAbsBox.destroy();

        _mAbsBox = null;
        _mContainingBox = null;

    }

    /**
     * Prelayout of the wrapper, it is used to pass the correct attributes to
     * the abspos box and defaulting the values the wrapper.
     */
    @Override
    public void preLayout(LayoutContext layoutContext)
    {
        if(_getAbsPosBox() == null)
            return;

        if(Debug.ENABLE_PREDRAGs_CHANGES)
        {
            _preLayout(layoutContext);
            return;
        }

        super.preLayout(layoutContext);
    }

    public void _preLayout(LayoutContext layoutContext)
    {
        // here the wrapper's attributes are defaulted and the box attributes of
        // the main abspos box are reset.
        BoxAttributes boxAttr = getBoxAttributes();
        // Border widths are cleared only for non-inline content, so an inline box keeps its border
        // painted by this wrapper.
        if(_getAbsPosBox().getType() != BOX_INLINE)
        {
            BoxAttrHelper.setBorderWidths(boxAttr, (short)0);
        }
        else
        {
            _mAbsBox.setFlag(INLINE_DONT_PAINT_BG);
            _mAbsBox.setFlag(INLINE_DONT_PAINT_BDR);
            _mBoxAttributes.setElementState(KeywordConstants.V_NONREPLACED);
        }
        BoxAttrHelper.setPaddings(boxAttr, (short)0);

        BoxAttributes absBoxAttr = _getAbsPosBox().getBoxAttributes();
        BoxAttrHelper.setMargins(absBoxAttr, (short)0);
        // A non-replaced wrapped box gets an auto width, so the wrapper's layout decides the
        // width.
        if(!_getAbsPosBox().isReplaced())
            BoxAttrHelper.setWidth(absBoxAttr, BoxAttributesConstants.AUTO);

        super.preLayout(layoutContext);
    }


    @Override
    public void layout(LayoutContext layoutContext, int pWidth, int pHeight)
    {
        if(_getAbsPosBox() == null)
            return;

        if(Debug.ENABLE_PREDRAGs_CHANGES)
        {
            _layout(layoutContext, pWidth, pHeight);
            return;

        }
        Box         absbox = _getAbsPosBox();
        BoxAttributes bAttributes = absbox.getBoxAttributes();

        //- Calculate the parent width and height. It is the containing block
        // size  decremented by the attributes left, right, top and bottom
        int parentWidth = pWidth, parentHeight = pHeight;
        {
            int subtract = 0;
            int val;
            val = BoxAttrHelper.getLeft(bAttributes);
            // Both AUTO and PCT_VALUE count as zero here, so an auto or unresolved offset does not
            // shrink the parent size. With pWidth 600, left 20 and right AUTO the parent width
            // is 580.
            if(val == BoxAttributesConstants.AUTO || val == BoxAttributesConstants.PCT_VALUE)
                val = 0;
            subtract += val;

            val = BoxAttrHelper.getRight(bAttributes);
            if(val == BoxAttributesConstants.AUTO || val == BoxAttributesConstants.PCT_VALUE)
                val = 0;
            subtract += val;

            parentWidth -= subtract;

            subtract = 0;
            val = BoxAttrHelper.getTop(bAttributes);
            if(val == BoxAttributesConstants.AUTO || val == BoxAttributesConstants.PCT_VALUE)
                val = 0;
            subtract += val;

            val = BoxAttrHelper.getBottom(bAttributes);
            if(val == BoxAttributesConstants.AUTO || val == BoxAttributesConstants.PCT_VALUE)
                val = 0;
            subtract += val;

            parentHeight -= subtract;
        }

        _mParentWidth = parentWidth;
        _mParentHeight = parentHeight;

        // set the parent's dimension into abspos box attributes
        // This sets the following attributes.
        // ContainingWidth
        // ContainingHeight
        // ViewWidth
        // ViewHeight
        BoxAttrHelper.setContainingBlockSize(bAttributes, parentWidth, parentHeight, getDisplayManager());

        //- Calculate the abspos box's width and height. its specified width or
        // auto_width
        int absposwd = BoxAttrHelper.getWidth(bAttributes);;
        // For an auto width, replaced content takes its max visible width, narrow parents
        // and inline boxes take the min visible width, and everything else fills the parent width.
        if (absposwd == BoxAttributesConstants.AUTO)
        {
            // 'width' set to 'auto'.
            if (absbox.isReplaced())
            {
                // 'A'. replaced element's width is its intrinsic width
                absposwd = _mMaxVisibleWidth;
            }
            else if(parentWidth <= 0 || parentWidth <= _mMinVisibleWidth || absbox.getType() == BOX_INLINE)
            {
                // - min width if nothing else matches

                // Optimization: in case of inline box, use the min visible width
                // which will then calculate the wrapping too, so the inline box
                // at that point can return us the width
                absposwd = _mMinVisibleWidth;
            }
            else
                // otherwise take the remaining width of the parent
                absposwd = parentWidth;
        }

        BoxAttrHelper.resetParentSize(bAttributes);
        int absposht = _getAbsPosBoxHeight(bAttributes, parentHeight);

        //-- (pos.y) top = if auto --> 0

        Dimension viewportDim = getDisplayManager().getViewDimension();
        int       top;
        boolean   topGiven = true;
        top = BoxAttrHelper.getTop(bAttributes);
        if (top == BoxAttributesConstants.AUTO)
        {
            top = 0;
            topGiven = false;
        }
        else if (top == BoxAttributesConstants.PCT_VALUE)
        {
            // A PCT_VALUE top is read again only after the containing block height is set, and the
            // parent size is reset at once so the next read is not resolved against it.
            BoxAttrHelper.setContainingBlockHeight(bAttributes, _mContainingBox.getHeight(), viewportDim.height);
            top = BoxAttrHelper.getTop(bAttributes);
            BoxAttrHelper.resetParentSize(bAttributes);
        }

        // bottom = if auto --> 0
        int     bottom;
        boolean botGiven = true;
        bottom = BoxAttrHelper.getBottom(bAttributes);
        if (bottom == BoxAttributesConstants.AUTO)
        {
            bottom = 0;
            botGiven = false;
        }
        else if (bottom == BoxAttributesConstants.PCT_VALUE)
        {
            // This resolves bottom against the containing block height, as top does.
            BoxAttrHelper.setContainingBlockHeight(bAttributes, _mContainingBox.getHeight(), viewportDim.height);
            bottom = BoxAttrHelper.getBottom(bAttributes);
            BoxAttrHelper.resetParentSize(bAttributes);
        }

        // If the containing block's block dimension is auto (parentHeight == -1)
        // and abstract box's height is auto taking parentHeight for calculating
        // definite size in case of percentage will be wrong. But given that above dimension
        // is unspecified and the height of the box will depend on the box itself, percentage
        // resolves to 1.00.

        if(absposht == BoxAttributesConstants.AUTO &&
            parentHeight != -1 &&
            absbox.firstChild() != null)
        {
            int t = (top >= 0)? top : 0;
            // When top is negative only zero is used in the subtraction, so a box pushed above its
            // container is not also made taller. With parentHeight 500, top 20 and bottom 30 the
            // box gets 450.
            absposht = parentHeight - (t + bottom);

            setFlag(STRETCH_TO_PARENT_HEIGHT);
            absbox.setFlag(STRETCH_TO_PARENT_HEIGHT);
        }
        else
        {
            resetFlag(STRETCH_TO_PARENT_HEIGHT);
            absbox.resetFlag(STRETCH_TO_PARENT_HEIGHT);
        }

        // top not given but bottom given, so place the box from the bottom
        if (!topGiven && botGiven)
        {
            // With top auto and bottom given, the top edge is parentHeight minus the box height.
            // An auto height counts as 0, which places the box's top at the bottom edge.
            top = (absposht == BoxAttributesConstants.AUTO)? 0 : absposht;
            top = parentHeight - top;
        }

        //- Do layout of abspos box with the shrink width.
        BoxAttributes bA = getBoxAttributes();
        BoxAttrHelper.setBorderWidths(bA, (short)0);
        BoxAttrHelper.setMargins(bA, (short)0);
        BoxAttrHelper.setPaddings(bA, (short)0);
        setFlag(DONT_COLLAPSE_TOPBOT_MARGINS);

        // The space keeper sized to the shrink width must be created before the layout and
        // discarded only after its floated box holder is handed to the abspos box, or the floats
        // are lost.
        layoutContext.createAndUseSpaceKeeper(0, absposwd);
        // A height of -1 is passed on as AUTO, so an unknown containing height reaches the block
        // layout as auto.
        super.layout(layoutContext, absposwd, (absposht == -1)? BoxAttributesConstants.AUTO : absposht);

        absbox.setFloatedBoxHolder(layoutContext.getCurrentSpaceKeeper().getFloatedBoxHolder());
        layoutContext.discardCurrentSpaceKeeper();

        //-- (pos.x)
        // left = if auto --> 0
       boolean leftGiven = true;
        {
            int val = BoxAttrHelper.getLeft(bAttributes);
            if(val == BoxAttributesConstants.AUTO)
            {
                _mLeft = 0;
                leftGiven = false;
            }
            else if(val == BoxAttributesConstants.PCT_VALUE)
            {
                BoxAttrHelper.setContainingBlockWidth(bAttributes, _mContainingBox.getWidth(), viewportDim.width);
                // here left and right are either pixel values or auto.
                // and if auto the value is 0.
                _mLeft = BoxAttrHelper.getLeft(bAttributes);
                BoxAttrHelper.resetParentSize(bAttributes);
            }
            else
                _mLeft = val;
        }

        // right = if auto --> 0
        boolean rightGiven = true;
        int     right;
        {
            right = BoxAttrHelper.getRight(bAttributes);
            if(right == BoxAttributesConstants.AUTO)
            {
                right = 0;
                rightGiven = false;
            }
            else if(right == BoxAttributesConstants.PCT_VALUE)
            {
                BoxAttrHelper.setContainingBlockWidth(bAttributes, _mContainingBox.getWidth(), viewportDim.width);
                // here left and right are either pixel values or auto.
                // and if auto the value is 0.
                right = BoxAttrHelper.getRight(bAttributes);
                BoxAttrHelper.resetParentSize(bAttributes);
            }
        }

        // If left not given but bottom and/or right given then right justified.
        if(!leftGiven)
        {
            if(botGiven || rightGiven)
            {
                // then get the width of the container box's padding box, in which it is placed
                int cwid = _mContainingBox.getWidth() - BoxAttrHelper.getBorderLeftWidth(_mContainingBox._mBoxAttributes) -
                    BoxAttrHelper.getBorderRightWidth(_mContainingBox._mBoxAttributes);
                // decrement that width with the required right value
                // and that should be the left for this box.
                _mLeft = cwid - getWidth() - right;
            }
        }

        //- Calulate the absolute position with respec to the parent.
        _mX += _mLeft;
        _mY += top;
        // Given offsets are from the containing block, not from the boxes between it and this one,
        // whose offsets the painting adds.
        if (leftGiven || rightGiven)
            _mX -= BoxHelper.getXOfsset(this, _mContainingBox) - getX();
        if (topGiven || botGiven)
            _mY -= BoxHelper.getYOfsset(this, _mContainingBox) - getY();



        // now update the parent's dimension.
        if(getParent() != null)
            getParent().updateDimension(getBoxDimension(null));

        setDirty(false);
        clearDoLayout();
    }

    public void _layout(LayoutContext layoutContext, int parentWidth, int parentHeight)
    {
        Box absBox = _getAbsPosBox();
        BoxAttributes   absBoxAttr = absBox.getBoxAttributes();
        BoxAttributes   boxAttr = getBoxAttributes();

        // set the containing block's size
        BoxAttrHelper.setContainingBlockSize(absBoxAttr, parentWidth, parentHeight, getDisplayManager());

        BoxAttrHelper.setContainingBlockSize(boxAttr, parentWidth, parentHeight, getDisplayManager());

        _mLeftMargin = BoxAttrHelper.getMarginLeft(boxAttr);
        if(_mLeftMargin == BoxAttributesConstants.AUTO)
            _mLeftMargin = 0;

        _mRightMargin = BoxAttrHelper.getMarginRight(boxAttr);
        if(_mRightMargin == BoxAttributesConstants.AUTO)
            _mRightMargin = 0;

        _mTopMargin = BoxAttrHelper.getMarginTop(boxAttr);
        if(_mTopMargin == BoxAttributesConstants.AUTO)
            _mTopMargin = 0;

        _mBottomMargin = BoxAttrHelper.getMarginBottom(boxAttr);
        if(_mBottomMargin == BoxAttributesConstants.AUTO)
            _mBottomMargin = 0;

        int		left, right, top, bottom;
        boolean	leftGiven = true, rightGiven = true, topGiven = true, bottomGiven = true;

        left = BoxAttrHelper.getLeft(boxAttr);
        if(left == BoxAttributesConstants.AUTO)
        {
            assert(left != BoxAttributesConstants.PCT_VALUE);
            left = 0;
            leftGiven = false;
        }

        right = BoxAttrHelper.getRight(boxAttr);
        if (right == BoxAttributesConstants.AUTO)
        {
            assert(right != BoxAttributesConstants.PCT_VALUE);
            right = 0;
            rightGiven = false;
        }

        top = BoxAttrHelper.getTop(boxAttr);
        if (top == BoxAttributesConstants.AUTO)
        {
            assert(top != BoxAttributesConstants.PCT_VALUE);
            top = 0;
            topGiven = false;
        }

        bottom = BoxAttrHelper.getBottom(boxAttr);
        if (bottom == BoxAttributesConstants.AUTO)
        {
            assert(bottom != BoxAttributesConstants.PCT_VALUE);
            bottom = 0;
            bottomGiven = false;
        }

        boolean    marginBoxSizing = (boxAttr._mCSSValues.getCSSProperty("box-sizing") == KeywordConstants.V_MARGIN_BOX);

        if(marginBoxSizing)
        {
            left += _mLeftMargin;
            right += _mRightMargin;
            top += _mTopMargin;
            bottom += _mBottomMargin;
        }

        // If one of left and right is specified and the other is auto, then the
        // other is recalculated using the remaining width. This applies only
        // to replaced content.
        if(absBox.isReplaced() || _containReplaced(absBox))
        {
            int w = absBox.getBoxWidth();
            if(leftGiven == false && rightGiven == true)
            {
                // For replaced content with only right given, left takes up the rest and never
                // goes below 0. With parentWidth 400, right 50 and box width 100, left is 250.
                left = parentWidth - (right + w);
                if(left < 0)
                    left = 0;
            }
            else if(leftGiven == true && rightGiven == false)
            {
                right = parentWidth - (left + w);
                if(right < 0)
                    right = 0;
            }
        }

        // Without margin-box sizing the margins are taken out of the available size as well. Both
        // results never go below 0.
        int availableWidth = Math.max(0, parentWidth - (left + right));
        int availableHeight = Math.max(0, parentHeight - (top + bottom));
        if(!marginBoxSizing)
        {
            availableWidth = Math.max(0, parentWidth - (left + right + _mLeftMargin + _mRightMargin));
            availableHeight = Math.max(0, parentHeight - (top + bottom + _mTopMargin + _mBottomMargin));
        }

        //- Get the width and height of abspos box's attributes
        int calculatedWidth = BoxAttrHelper.getWidth(boxAttr);
        boolean widthGiven = true;
        if(calculatedWidth == BoxAttributesConstants.AUTO)
        {
            widthGiven = false;
            // An auto width fills the available width when both left and right are given, or when
            // the box is inline.
            if((rightGiven && leftGiven) || absBox.getType() == BOX_INLINE)
            {
                calculatedWidth = availableWidth;
            }
            else if (absBox.isReplaced())
            {
                // 'A'. replaced element's width is its intrinsic width
                calculatedWidth = _mMaxVisibleWidth;
            }
            else if(availableWidth <= 0 || availableWidth <= _mMinVisibleWidth || absBox.getType() == BOX_INLINE)
            {
                // For optimization use the min visible width
                calculatedWidth = _mMinVisibleWidth;
            }
            else
                calculatedWidth = Math.min(_mMaxVisibleWidth, availableWidth);
        }

        int calculatedHeight = BoxAttrHelper.getHeight(boxAttr);
        boolean heightGiven = true;
        if(calculatedHeight == BoxAttributesConstants.AUTO)
        {
            heightGiven = false;
            if (absBox.isReplaced())
                calculatedHeight = absBox.getHeight();
        }

        // Reset so as to avoid conflicts

        BoxAttrHelper.resetParentSize(boxAttr);
        BoxAttrHelper.resetParentSize(absBoxAttr);

        // If the height is auto and both top and bottom are given,
        // the box takes the available height of the containing block.
        if(heightGiven == false &&
            topGiven &&
            bottomGiven &&
            parentHeight != BoxAttributesConstants.AUTO)
        {
            // The result of this call is discarded, so top itself is not clamped.
            Math.max(0, top);
            calculatedHeight = availableHeight;
            setFlag(STRETCH_TO_PARENT_HEIGHT);
            absBox.setFlag(STRETCH_TO_PARENT_HEIGHT);
        }
        else
        {
            resetFlag(STRETCH_TO_PARENT_HEIGHT);
            absBox.resetFlag(STRETCH_TO_PARENT_HEIGHT);
        }

        setFlag(DONT_COLLAPSE_TOPBOT_MARGINS);

        layoutContext.createAndUseSpaceKeeper(0, calculatedWidth);
        // hack for optimization of wraping an inline element
        if(absBox.getType() == BoxConstants.BOX_INLINE)
        {
            // An inline abspos box is laid out through this wrapper instead of directly, and the
            // visible width is taken from the wrapped box afterwards.
            super.layout(layoutContext, calculatedWidth, calculatedHeight);
            _mVisibleWidth = absBox.getWidth();
        }
        else
            absBox.layout(layoutContext, calculatedWidth, calculatedHeight);

        absBox.setFloatedBoxHolder(layoutContext.getCurrentSpaceKeeper().getFloatedBoxHolder());
        layoutContext.discardCurrentSpaceKeeper();

        if(calculatedWidth != BoxAttributesConstants.AUTO)
        {
            _mVisibleWidth = calculatedWidth;

            // An overflowing box grows the wrapper only when it is the shown content, the sub-node
            // being edited, or when it or its containing box is body. Otherwise the wrapped box's
            // visible width is clipped to the width minus its margins.
            if(absBox.getBoxWidth() > calculatedWidth)
            {
                int margins = absBox.getBoxWidth() - absBox.getWidth();
                ONode relContent = BoxHelper.getRelatedContent(this);

                boolean grow = false;
                if (getDisplayManager().getShownContent() == BoxHelper.getRelatedContent(this) ||
                    (getDisplayManager().isInSubNodeEditingMode() && relContent != null && relContent.getSourceNode() == getDisplayManager().getShownContent().getSourceNode())||

                    (_mContainingBox.getContent() != null &&
                    "body".equals(_mContainingBox.getContent().getContentInfo().getName())) ||

                    (absBox.getContent() != null &&
                    "body".equals(
                        absBox.getContent().getContentInfo().getName())))
                    grow = true;
                if (grow)
                {
                    _mVisibleWidth = absBox.getBoxWidth();
                }
                else
                    absBox._mVisibleWidth = calculatedWidth - margins;
            }
        }
        else
            _mVisibleWidth = absBox.getBoxWidth();


        if(calculatedHeight != BoxAttributesConstants.AUTO)
        {
            _mVisibleHeight = calculatedHeight;

            if(absBox.getBoxHeight() > calculatedHeight)
            {
                int margins = absBox.getBoxHeight() - absBox.getHeight();
                ONode relContent = BoxHelper.getRelatedContent(this);

                // Unlike width, a given height always lets the wrapper grow to the wrapped box
                // height.
                boolean grow = heightGiven;
                if (getDisplayManager().getShownContent() == BoxHelper.getRelatedContent(this) ||
                    (getDisplayManager().isInSubNodeEditingMode() && relContent != null && relContent.getSourceNode() == getDisplayManager().getShownContent().getSourceNode())||

                    (_mContainingBox.getContent() != null &&
                    "body".equals(_mContainingBox.getContent().getContentInfo().getName())) ||

                    (absBox.getContent() != null &&
                    "body".equals(
                        absBox.getContent().getContentInfo().getName())))
                    grow = true;
                if (grow)
                    _mVisibleHeight = absBox.getBoxHeight();
                else
                    absBox._mVisibleHeight = calculatedHeight - margins;
            }
        }
        else
            _mVisibleHeight = absBox.getBoxHeight();

        // The margins are taken back out of the offsets so the placement below can add them
        // explicitly, and the margin-box case does not count them twice.
        if(marginBoxSizing)
        {
            left -= _mLeftMargin;
            right -= _mRightMargin;
            top -= _mTopMargin;
            bottom -= _mBottomMargin;
        }


        // now determine the top only if top is not given and bottom specified
        if(topGiven == false &&
            bottomGiven == true)
        {
            int normalizedHeight = calculatedHeight == BoxAttributesConstants.AUTO ? absBox.getBoxHeight() : calculatedHeight;
            // With top auto and bottom given, the box sits against the bottom. With parentHeight
            // 500, height 100, bottom 20 and no margins, top is 380.
            top = parentHeight - (_mTopMargin +
                normalizedHeight +
                bottom + _mBottomMargin);
        }

        // If left not given but right given then right justified.
        if(leftGiven == false)
        {
            if(rightGiven == true)
            {
                int normalizedWidth = calculatedWidth == BoxAttributesConstants.AUTO ? getBoxWidth() : calculatedWidth;
                left = parentWidth - (_mLeftMargin +
                    normalizedWidth +
                    right + _mRightMargin);
            }
        }

        // The left margin is not added for an inline box, since the inline layout already handles
        // it.
        if(absBox.getType() == BoxConstants.BOX_INLINE)
            _mX += left;
        else
            _mX += left + _mLeftMargin;
        _mY += top + _mTopMargin;
        // The parent's dimension is not updated for proxy content or for a top of -999 or less.
        // Otherwise the dimension passed up includes the left, right, top and bottom offsets.
        if(getParent() != null && !(absBox.getContent() instanceof ONodeProxy) && top > -999)
        {
            // Include the offsets in the dimension passed to the parent.
            Dimension dim = getBoxDimension(null);
            dim.width += left + right;
            dim.height += top + bottom;
            getParent().updateDimension(dim);
        }

        setDirty(false);
        clearDoLayout();
    }


    /**
     * postLayout invoked on layout trem to do operations after the layout.
     */

    @Override
    public void postLayout(LayoutContext layoutContext, int parentWidth, int parentHeight)
    {
        if(Debug.ENABLE_PREDRAGs_CHANGES)
        {
            super.postLayout(layoutContext, getWidth(), getHeight());
            return;
        }

        // The parent size saved by layout is used when it is positive, and the caller's size
        // otherwise.
        super.postLayout(layoutContext,
            (_mParentWidth > 0)? _mParentWidth: parentWidth,
            (_mParentHeight > 0)? _mParentHeight : parentHeight);
    }


    @Override
    protected Dimension getBoxDimension(Dimension dimension)
    {
        if(Debug.ENABLE_PREDRAGs_CHANGES)
        {
            return super.getBoxDimension(dimension);
        }

        // The wrapper's extent is its position plus its box size, measured from the parent's
        // origin.
        if(dimension == null)
            dimension = new Dimension();
        dimension.width = getX() + getBoxWidth();
        dimension.height = getY() + getBoxHeight();
        return dimension;
    }


    @Override
    protected int getSpecifiedWidth()
    {
        int width = BoxAttrHelper.getWidth(_getAbsPosBox().getBoxAttributes());
        width = super.getSpecifiedWidth();

        return width;
    }



    @Override
    public Point getAbsOrigin(Point p)
    {
        if(p == null)
            p = new Point();
        Point rv = p;
        rv.y = 0;
        rv.x = 0;

        // The containing box's origin is added only when that mode is on and a containing box is
        // set. Otherwise only this box's own position is used.
        if(Debug.ENABLE_PREDRAGs_CHANGES && _mContainingBox != null)
        {
            _mContainingBox.getAbsOrigin(p);
        }

        rv.x += getX();
        rv.y += getY();

        return rv;
    }


    @Override
    protected void paintBackground(Graphics g, int xOffset, int yOffset, int width, int height)
    {
        if(_getAbsPosBox().getType() == BOX_INLINE && !_getAbsPosBox().isReplaced())
            super.paintBackground(g, xOffset, yOffset, width, height);
    }

    @Override
    protected void paintBorder(Graphics g, int xOffset, int yOffset, int width, int height)
    {
        if(_getAbsPosBox().getType() == BOX_INLINE)
            super.paintBorder(g, xOffset, yOffset, width, height);
    }



    @Override
    protected void paintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPaintedOn)
    {
    }

    @Override
    public int getX()
    {
        return super.getX();
    }

    /**
     * paint the absolutely positioned box here.
     */
    @Override
    protected  void postPaint(Graphics g, int xOffset, int yOffset, boolean selectionPaintedOn)
    {
        // we can do the whole things as proxybox's parent is itself.
        beforePaintContent(g, xOffset, yOffset);
        Box b = _getAbsPosBox();

        if(b.getType() == BOX_INLINE)
        {
            super.beforePaintContentInner(g, xOffset, yOffset);
            super.paintContentInner(g, xOffset, yOffset, selectionPaintedOn);
            super.afterPaintContentInner(g, xOffset, yOffset, selectionPaintedOn);
        }
        else
        {
            BoxAttributes bAttributes = this.getBoxAttributes();
            // When overflow is not visible, the clip is set on a copy of the graphics so the
            // caller's clip is left as it was.
            if (!BoxAttrHelper.isOverflowVisible(bAttributes))
            {
                // Get a clone Graphics so as not to disturb the original graphics's clip area.
                g = g.create();
                Rectangle clipRect = getClippingRectangle(xOffset, yOffset, g.getClipBounds());
                g.clipRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            }
            b.paint(g, xOffset + b.getX(), yOffset + b.getY(), selectionPaintedOn);
        }
        super.postPaint(g, xOffset, yOffset, selectionPaintedOn);
    }

    @Override
    protected void beforePaintContentInner(Graphics g, int xOffset, int yOffset)
    {
        // pass so that it can't paint the abspos box.
    }
    // do the paintings here but in post paint nt in paint.
    @Override
    protected void afterPaintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPaintedOn){}

    @Override
    protected boolean checkIfSelectionRendered()
    {
        return false;
    }

    @Override
    protected void paintSelection(Graphics g, int xOffset, int yOffset)
    {}

    @Override
    protected void paintOutline(Graphics g, int xOffset, int yOffset, int width, int height)
    {}

    @Override
    public EditPosition getHitInfo(int x, int y)
    {
        return super.getHitInfo(x, y);
    }


    @Override
    public Shape getPositionShape(EditPosition hit)
    {
        Box positionedBox = _getAbsPosBox();

        return positionedBox.getPositionShape(hit);
    }


    // returns the container block for this abs positioned box.
    private Box _getContainingBox()
    {
        Box parent = getParent();
        Box cBox = parent;
        // This walks up from the parent to the nearest absolute, relative or fixed ancestor. If
        // there is none, the topmost ancestor is used. It returns null when there is no parent.
        while(parent != null)
        {
            KeywordValue  pos = BoxAttrHelper.getPosition(parent._mBoxAttributes);
            if(pos == KeywordConstants.V_ABSOLUTE || pos == KeywordConstants.V_RELATIVE || pos == KeywordConstants.V_FIXED)
            {
                cBox = parent;
                break;
            }

            cBox = parent;
            parent = parent.getParent();
        }
        return cBox;
    }


    private int _getAbsPosBoxHeight(BoxAttributes   bAttributes, int height)
    {
        int val = 0;
        // if the containing box's height is auto, then this abs pos box's dimension depends
        // on this box's dimension,
        // hence for this box the height becomes 100 percent
        int ch = height == BoxAttributesConstants.AUTO ? _mContainingBox.getHeight() : height;
        BoxAttrHelper.setContainingBlockHeight(bAttributes, ch, getDisplayManager().getViewDimension().height);

        int w = BoxAttrHelper.getHeight(bAttributes);
        if(w == BoxAttributesConstants.AUTO)
        {
            Box absbox = _getAbsPosBox();
            if (absbox.isReplaced())
                val = absbox._mVisibleHeight;
            else
                val = BoxAttributesConstants.AUTO;
        }
        else
            val = w;

        BoxAttrHelper.resetParentSize(bAttributes);
        return val;
    }

    // return our wrapper type
    @Override
    public int getWrapperType()
    {
        return WRAPPERR_ABSPOS;
    }


    // Get the box which is wrapped here.
    @Override
    public Box getWrappedBox()
    {
        return _getAbsPosBox();
    }


    // return false here so that we are not added to the list of floating boxes of the parent block.
    @Override
    public boolean inNormalFlow()
    {
        return false;
    }


    // invoke the pre layout on the semi parent. In which actual box sees to add it in the list of absolute position boxes of container block

    /**
     * Called in the initial pre processing by the parent block box.
     */
    @Override
    public void inPreLayout(LayoutContext lContext)
    {
        _mLeft = 0;
        // The containing box must be found before preLayout runs, because layout reads it. It must
        // not be null, since it is used right after preLayout.
        _mContainingBox = _getContainingBox();

        preLayout(lContext);

        _mContainingBox.addToAbsPosBoxes(this);
    }


    // This is invoked on the proxy's parent, though this behavior is overridden here.
    @Override
    public void inPrepareForLayout(LayoutContext lContext)
    {
    }

    /**
     * Marks this wrapper and its descendants dirty when the wrapped box shares
     * its source node with the parent.
     */
    @Override
    public void inLayout(LayoutContext lContext, int parentWidth, int parentHeight)
    {
        // A clean wrapper whose content shares a source node with the parent is marked dirty
        // together with its descendants, so it is laid out again with the parent.
        if(isDirty() == false &&
            _mAbsBox.getContent() != null &&
            getParent() != null &&
            getParent().getContent() != null &&
            _mAbsBox.getContent().getSourceNode() == getParent().getContent().getSourceNode())
        {
            // here the setting the dirty flag actually does the layout, so it layout more than once
            setDirty(true);

            // later on this should be generalized but okay now, the moment a new child element is added
            // like we type "SPAN" this elemnt in any of the abspos_box, it gets dirtied even if the typing
            // did not happen in the abspos_box but in the parent and that is sufficient to set the children
            // dirty.
            // This would save layout of parent in case of certain situations where we add a new child element.
            BoxHelper.setDescendantsDirty(this, false);
        }

        return;
    }

    private  boolean        _containReplaced(Box absBox)
    {
        Box ch = absBox.firstChild();
        // This is true only when the box has exactly one child and that child is replaced.
        if(ch  != null && ch.nextBox() == null)
            return ch.isReplaced();
        return false;
    }

    /**
     * Use this reference to containing block in layout, paint of abs pos box.
     */
    Box                 _mContainingBox;
    private int         _mLeft;

    private int         _mParentWidth;
    private int         _mParentHeight;

    private Box         _mAbsBox;
}
