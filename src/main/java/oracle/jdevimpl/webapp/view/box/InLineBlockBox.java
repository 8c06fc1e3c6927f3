/*
 * Wraps one block-level box so that it sits on a line as a single unsplittable item, the way a CSS
 * inline-block does. The constructor builds block attributes from the wrapped box and attaches it
 * through the superclass. After that, the overridden appendBox and insertBox ignore any further
 * children. Widths are settled in two stages: preLayout and prepareForLayout add the child's
 * horizontal margins to this wrapper's visible width, then layout sizes the child in its own space
 * keeper and takes the wrapper's width and height from the child's box. Baseline metrics, most
 * caret shapes and painting are taken from or forwarded to the wrapped child.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * An inline-block box wrapping a single block box.
 */
public class InLineBlockBox extends InLineBox
{
    public InLineBlockBox(Box blockBox)
    {
        // A BlockLevelBox contributes a copy of its block attributes; any other box gets new
        // BlockBoxAttributes built from its CSS values. No content node is passed.
        super(blockBox instanceof BlockLevelBox ? BlockBoxAttributes.copy(((BlockLevelBox)blockBox).getBlockBoxAttributes()) : new BlockBoxAttributes(blockBox.getBoxAttributes()._mCSSValues), null);
        // Goes to the superclass directly because this class's appendBox discards its argument, so
        // this is how the wrapped box becomes the first child.
        super.appendBox(blockBox);
    }
    
    /**
     * Override so that inline content is not inserted.
     */
    public Box appendBox(Box childBox)
    {
    	// Returning the argument lets callers carry on as if the box were added, while the tree
    	// keeps only the wrapped block box.
    	return childBox;
    }

    /**
     * Override so that inline content is not inserted.
     */
    public Box insertBox(Box childBox, int index)
    {
    	// The index is ignored for the same reason.
    	return childBox;
    }

    public Box removeBox(Box childBox)
    {
    	// Removal still goes through the superclass, so the wrapped box can be detached even
    	// though nothing can be added back afterwards.
    	return super.removeBox(childBox);
    }

    public Box getInLineBlockBox()
    {
        // The wrapped block box is held as the first child.
        return firstChild();
    }

    /**
     * Override so that we don't get break calculation.
     */
    protected int calculateBreaks(int leftBP, int rightBP)
    {
        // Reports zero break opportunities with empty arrays so line breaking has nowhere to split
        // this box. The returned width is the child's current width, or 0 with no child.
        _mBreaksTotal = 0;
        _mBreaks = new int[0];
        _mForcedBreaks = new boolean[0];
        _mContainForcedBreak = false;

        int width = firstChild() == null ? 0 : firstChild().getWidth();
        return width;
    }

	public boolean hasBaseLine() { return true; } 
	protected boolean isPlaceHolder() { return true; }

    /**
     * Consistent with the empty break arrays set in calculateBreaks.
     */
    public boolean isSplittable() { return false; }

	public void preLayout(LayoutContext layoutContext)
	{
        // zero out the margin and border of this wrapper box; the wrapped
        // block box carries its own.
        BoxAttributes ba = getBoxAttributes();
        ba._mMarginTop = 0;
        ba._mMarginBottom = 0;
        ba._mMarginRight = 0;
        ba._mMarginLeft  = 0;   
        ba._mBorderTopWidth = 0;
        ba._mBorderRightWidth = 0;
        ba._mBorderLeftWidth = 0;
        ba._mBorderBottomWidth = 0;
        
        // Runs after the zeroing, so whatever the superclass computes from these attributes sees
        // no wrapper margins or borders.
        super.preLayout(layoutContext);
        
        if (firstChild() != null)
        {
            BoxAttributes bb = firstChild().getBoxAttributes();
            // Auto and percentage margins count as 0 here. For example, a child with margin-left
            // 10 and margin-right auto adds 10 to each of the visible, minimum and maximum widths.
            short lm = BoxAttrHelper.getMarginLeft(bb);
            lm = (lm == BoxAttributesConstants.AUTO || 
            	  lm == BoxAttributesConstants.PCT_VALUE) ? 0 : lm;
            short rm = BoxAttrHelper.getMarginRight(bb);            
            rm = (rm == BoxAttributesConstants.AUTO || 
              	  rm == BoxAttributesConstants.PCT_VALUE) ? 0 : rm;
 
            _mVisibleWidth += lm + rm;
            _mMinVisibleWidth += lm + rm;
            _mMaxVisibleWidth += lm + rm;
        }
        
        // The visible width is still raised to at least the minimum, in case the superclass left
        // it smaller.
        if (_mMinVisibleWidth > _mVisibleWidth)
        {
            _mVisibleWidth = _mMinVisibleWidth;
        }
	}

    public void prepareForLayout(LayoutContext layoutContext, int containingBlockWidth, int containingBlockHeight)
    {
        super.prepareForLayout(layoutContext, containingBlockWidth, containingBlockHeight);

        Box ch = firstChild();
        int w = 0;
        if (ch != null)
        {
            BoxAttributes ba = ch.getBoxAttributes();       
                   
            // Replaces, rather than adds to, the value from preLayout: child width plus margins.
            // Unlike preLayout, only auto margins count as 0 here.
            w = firstChild().getWidth();
            short lm = BoxAttrHelper.getMarginLeft(ba);
            lm = (lm == BoxAttributesConstants.AUTO) ? 0 : lm;
            short rm = BoxAttrHelper.getMarginRight(ba);
            rm = (rm == BoxAttributesConstants.AUTO) ? 0 : rm;
            
            _mVisibleWidth = w + lm + rm;
        }
    }

	public void layout(LayoutContext layoutContext, int width, int height)
	{
        // The child's attributes are read at once without a check, so a wrapped box must be
        // present before layout is called.
        Box child = firstChild();

        int calWidth = 0;
        boolean addBPM = false;
        boolean cBoxSizing = BoxAttrHelper.isContentBoxSizing(child._mBoxAttributes);
        
        int specifiedWidth = BoxAttrHelper.getWidth(child._mBoxAttributes);

        if (specifiedWidth == BoxAttributesConstants.AUTO)
        {
            int aw = layoutContext.getCurrentSpaceKeeper().getAvailableWidth();
            
            // shrink-to-fit width
            int minw = getMinWidth();
            int maxw = getMaxWidth();
            // For example, with min 50 and max 200: available 120 gives 120, available 30 gives
            // 50, and available 300 gives 200.
            int shrinkToFitWidth = Math.max(minw, aw);
            calWidth = Math.min(shrinkToFitWidth, maxw);
        }
        else if (specifiedWidth == BoxAttributesConstants.PCT_VALUE) // 100%
        {
            // A percentage width is taken as the full available width.
            calWidth = layoutContext.getCurrentSpaceKeeper().getAvailableWidth();
            if (cBoxSizing)
            {
            	addBPM = true;
            }
        }
        else                                        // actual width
        {
            calWidth = specifiedWidth;
            if (cBoxSizing)
            {
            	addBPM = true;
            }
        }
       
        if (addBPM)
        {
            // With content-box sizing, the computed width covers content only, so the child's
            // border, padding and non-auto margins are added. For example, width 100, borders 1
            // and 1, padding 5 and 5, and margins 10 and auto give 122. The containing block size
            // is set before these reads and reset afterwards.
            BoxAttrHelper.setContainingBlockSize(child._mBoxAttributes, layoutContext.getCurrentSpaceKeeper().getAvailableWidth(), height, getDisplayManager());
            
            int bpm = BoxAttrHelper.getBorderLeftWidth(child._mBoxAttributes) + BoxAttrHelper.getPaddingLeft(child._mBoxAttributes);
            bpm += BoxAttrHelper.getBorderRightWidth(child._mBoxAttributes) + BoxAttrHelper.getPaddingRight(child._mBoxAttributes);
            int m = BoxAttrHelper.getMarginLeft(child._mBoxAttributes);
            if (m != BoxAttributesConstants.AUTO)
            {
            	bpm += m;
            }
            m = BoxAttrHelper.getMarginRight(child._mBoxAttributes);
            if (m != BoxAttributesConstants.AUTO)
            {
            	bpm += m;
            }
            BoxAttrHelper.resetParentSize(child._mBoxAttributes);

            calWidth += bpm;
        }
        
        // The child is laid out at x 0 in a fresh space keeper of calWidth. That keeper is
        // discarded right after, so the surrounding keeper is current again; the create and
        // discard calls must stay paired.
        layoutContext.createAndUseSpaceKeeper(0, calWidth);
        child._mX = 0;

        child.layout(layoutContext, calWidth, height);
        layoutContext.discardCurrentSpaceKeeper();
        
        // Inside the wrapper, the child starts at its own top margin.
        child._mY = child._mTopMargin;
        
        // A child without content but with a background image takes its
        // height from the image, at least the font size plus vertical padding.
        if (child.firstChild() == null &&
            BoxAttrHelper.getBackgroundImage(child._mBoxAttributes) != null)
        {
            Image img = BoxAttrHelper.getBackgroundImageDirect(child);
            if (img != null)
            {
                // Image.getHeight(null) returns -1 while the height is unknown; the font-size
                // check below then raises the value.
                child._mVisibleHeight = img.getHeight(null);
            }
            
            // For example, font size 12 with top padding 2 and bottom padding 3 gives a height of
            // at least 17.
            int fs = BoxAttrHelper.getFontSize(child._mBoxAttributes);
            fs += BoxAttrHelper.getPaddingTop(child._mBoxAttributes) + BoxAttrHelper.getPaddingBottom(child._mBoxAttributes);
            if (fs > child._mVisibleHeight)
            {
                child._mVisibleHeight = fs;
            }            
        }
        
        // The final size comes from the child's box after layout, replacing the estimates from
        // preLayout and prepareForLayout.
        this._mVisibleWidth  = firstChild().getBoxWidth();
        this._mVisibleHeight = firstChild().getBoxHeight();
        
        // Marks layout as done, so it is not repeated until the box is made dirty again.
        setDirty(false);
        clearDoLayout();
	}
	
    /**
      * Calculate values necessary to (vertically) position inline elements correctly within their parent.
      */
	 protected void calculateBaseToTopBottom(Box parentBox)
     {
		 // The whole child height lies above the baseline and none below it, so the wrapper's
		 // bottom edge rests on the baseline. The height is narrowed to short.
		 short ht = (short) firstChild().getHeight();
		 _mFullHeight   = ht;
		 _mBaseToFullTop = ht;
		 _mBoxBaseToTop = ht;
		 _mBaseToTop    = ht;
		    
		 _mBaseToFullBot = 0;
		 _mBoxBaseToBot  = 0;
		 _mBaseToBot     = 0;
     }

    /**
     * Hook for moving across to RootInLineBox for text-top, bottom etc.
     */
    protected void handleVerticalAlign(RootInLineBox rootInlineBox)
    {
        // Only top and bottom alignment are handed to the root inline box. For every alignment,
        // the child's y is reset to the top margin.
        KeywordValue vertAlign = BoxAttrHelper.getVerticalAlign(this);

        if(vertAlign != null && 
           (vertAlign == KeywordConstants.V_TOP || vertAlign == KeywordConstants.V_BOTTOM))
        {
            rootInlineBox.addBoxWithVATopBottom(this);
        }
        firstChild().setY(_mTopMargin);
    }

    /**
      * Position shape for the coordinate in the box.
      */
    public Shape getPositionShape(EditPosition hit)
    { 
        // Positions on a node defer to the superclass. Otherwise, a position on this box's own
        // content gets a vertical caret line built from offsets inside the box.
        if (hit.isOn())
        {
            return super.getPositionShape(hit);
        }
        else
        {
            int dx = 0, dy = 0;
            // Caret height defaults to the font height.
            int height = BoxAttrHelper.getFontHeight(_mBoxAttributes);
            
            if(hit.getNode() == BoxHelper.getRelatedContent(this))
            {
                if(firstChild() == null)
                {
                    Object textAlign = BoxAttrHelper.getTextAlign(_mBoxAttributes);

                    // With no child, the caret follows text-align inside the border and padding.
                    // For example, width 100 with right border 1 and right padding 4 puts a
                    // right-aligned caret at 95.
                    if(textAlign == KeywordConstants.V_RIGHT)
                    {
                        dx = getWidth() - BoxAttrHelper.getBorderRightWidth(_mBoxAttributes) - BoxAttrHelper.getPaddingRight(_mBoxAttributes);
                    }
                    else if(textAlign == KeywordConstants.V_CENTER)
                    {
                        dx = getWidth() / 2;
                    }
                    else
                    {
                        dx = BoxAttrHelper.getBorderLeftWidth(_mBoxAttributes) + BoxAttrHelper.getPaddingLeft(_mBoxAttributes);
                    }

                    Object vAlign = BoxAttrHelper.getVerticalAlign(this);
                    if(vAlign == KeywordConstants.V_BOTTOM)
                    {
                        dy = getHeight() - height - BoxAttrHelper.getBorderBottomWidth(_mBoxAttributes) - BoxAttrHelper.getPaddingBottom(_mBoxAttributes);
                    }
                    else if (vAlign == KeywordConstants.V_MIDDLE)
                    {
                        // For example, height 40, font height 16, and top and bottom borders of 1
                        // with padding of 2 give (40 - 16 - 3 - 3) / 2 = 9.
                        dy = (getHeight() - height - BoxAttrHelper.getBorderBottomWidth(_mBoxAttributes) - BoxAttrHelper.getPaddingBottom(_mBoxAttributes) - BoxAttrHelper.getBorderTopWidth(_mBoxAttributes) - BoxAttrHelper.getPaddingTop(_mBoxAttributes)) / 2;
                    }
                    else
                    {
                        dy = BoxAttrHelper.getBorderTopWidth(_mBoxAttributes) + BoxAttrHelper.getPaddingTop(_mBoxAttributes);
                    }
                }
                else
                {
                    // With a child, the caret goes just right of the last child, past half its
                    // right margin rounded up (a margin of 5 adds 3), and spans that child's
                    // height.
                    int x = BoxHelper.getXOfsset(lastChild(), this);
                    int y = BoxHelper.getYOfsset(lastChild(), this);

                    int halfMargin = (lastChild()._mRightMargin + 1) / 2;
                    dx = x + lastChild().getWidth() + halfMargin;
                    height = lastChild().getHeight();
                    dy = y;
                }

                // translate the offsets relative to this box into
                // absolute coordinates for the caret line
                Point absPos = getAbsOrigin(null);
                Shape caretShape;
                
                // The line starts 1 pixel below dy and ends 2 pixels above dy + height, so it is
                // height minus 3 tall.
                caretShape = new Line2D.Float(absPos.x + dx, absPos.y + dy + 1, absPos.x + dx, absPos.y + dy + height - 2);

                return caretShape;
            }        
            else
            {
                return super.getPositionShape(hit);
            }
        }
    }

    /*
     * Override to pass painting down
     */
    protected void beforePaintContentInner(Graphics g, int xOffset, int yOffset) 
    {
        // Each paint stage is forwarded to the wrapped child, offset by the child's position
        // within this box.
        firstChild().beforePaintContent(g, xOffset + firstChild().getX(), yOffset + firstChild().getY());
    }

    /*
     * Override to pass painting down
     */
    protected void afterPaintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted) 
    {
        firstChild().afterPaintContent(g, xOffset + firstChild().getX(), yOffset + firstChild().getY(), selectionPainted);
    }
    
    /**
     * Override to pass painting down
     */
    protected void paintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted)
    {
        firstChild().paintContent(g, xOffset + firstChild().getX(), yOffset + firstChild().getY(), selectionPainted);
    }
}
