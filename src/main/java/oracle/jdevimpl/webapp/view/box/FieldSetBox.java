/*
 * Lays out and paints a fieldset-like block. A child whose content carries the LEGEND_EL metadata
 * key is held apart as the legend, and every other child goes to an inner principal block box.
 * Child-list calls are routed by that key, and indexes count the legend as position 0, so
 * principal indexes shift by one while a legend is present. preLayout builds min, max and
 * preferred widths from both boxes plus the side borders. layout puts the legend at the top, inset
 * from the left edge, and stacks the principal box below it. paintContentInner draws a gray frame
 * whose top line breaks around the legend, then paints the legend and then the principal box.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Color;
import java.awt.Graphics;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

public class FieldSetBox extends BlockBox 
{
    /**
     * Holds at most one legend; a later legend child replaces this reference, and it is never part
     * of the principal box's child list.
     */
    private Box             _mLegendBox;
    /**
     * Receives every non-legend child; when the constructor is given a non-block box it is a fresh
     * BlockBox built on this box's own attributes.
     */
    private BlockBox        _mPrincipalBox;
    
    /**
     * Vertical position of the frame's top line, measured from this box's top; layout sets it to
     * half the legend height so the line runs through the legend's middle, or to BORDER_OFFSET / 2
     * = 2 when no legend is laid out.
     */
    private int             _mLegendFirstBase = 0;
    
    /**
     * Serves both as the legend's horizontal inset from the left edge and as the height of the top
     * area when there is no laid-out legend.
     */
    private static final int BORDER_OFFSET = 5;
    private static final int BORDER_WIDTH = 1;
    private static final int BORDER_GAP = 1;

    public FieldSetBox(Box principalBox) {
        // Takes a BlockBoxAttributes.copy of the given box's attributes and shares its content
        // node.
        super(BlockBoxAttributes.copy(principalBox.getBoxAttributes()), principalBox.getContent());

        // A non-block box cannot act as the principal, so an empty BlockBox is created instead and
        // the given box is not kept as a child.
        if (principalBox.getType() != Box.BOX_BLOCK) {                
            _mPrincipalBox = new BlockBox((BlockBoxAttributes) getBoxAttributes(), null);            
        } else {
            _mPrincipalBox = (BlockBox) principalBox;
        }
        // Setting both the logical and the visual parent makes the principal's X and Y relative to
        // this box, which hit testing and painting rely on.
        _mPrincipalBox.setParent(this);
        _mPrincipalBox.setVisualParent(this);
    }

    public Box appendBox(Box childBox) {
        // A wrapper box, such as a float, is classified by the content of the box it wraps, so a
        // floated legend is still taken as the legend.
        OContent content = (childBox instanceof WrapperBox) ? ((WrapperBox) childBox).getWrappedBox().getContent() :
                                                              childBox.getContent();
        // The null check comes first because getContentMetadataKey is called on the content; a
        // child with no content always goes to the principal box.
        if ((content != null) && MetadataUtils.getContentMetadataKey(content).equals(HtmlMetadataKeys.LEGEND_EL)) {
            _mLegendBox = childBox;
            _mLegendBox.setParent(this);
            _mLegendBox.setVisualParent(this);
            return childBox;
        } else {
            // The principal box does the insertion, and its return value is passed back to the
            // caller.
            return _mPrincipalBox.appendBox(childBox);               
        }
    }
    
    public Box insertBox(Box childBox, int index) {
        OContent content = (childBox instanceof WrapperBox) ? ((WrapperBox) childBox).getWrappedBox().getContent() :
                                                              childBox.getContent();

        if ((content != null) && MetadataUtils.getContentMetadataKey(content).equals(HtmlMetadataKeys.LEGEND_EL)) {
            _mLegendBox = childBox;
            _mLegendBox.setParent(this);
            _mLegendBox.setVisualParent(this);
            return childBox;
        } else {
            // Callers count the legend as index 0. With a legend, index 3 becomes principal index
            // 2, and index 0 is clamped so the child goes to the principal's start.
            if (_mLegendBox != null) {
                index--;
                if (index < 0) {
                    index = 0;
                }
            }
          
            return _mPrincipalBox.insertBox(childBox, index);               
        }
    }
    
    public Box replaceBox(Box oldBox, Box newBox) {
        // Unlike appendBox, each box is classified here by its own content, without unwrapping.
        boolean oldBoxLegend = MetadataUtils.getContentMetadataKey(oldBox.getContent()).equals(HtmlMetadataKeys.LEGEND_EL);
        boolean newBoxLegend = MetadataUtils.getContentMetadataKey(newBox.getContent()).equals(HtmlMetadataKeys.LEGEND_EL);

        // Four cases: neither box is a legend, both are, a legend is replaced by an ordinary box,
        // or an ordinary box is replaced by a legend.
        if (!oldBoxLegend && !newBoxLegend) {
            _mPrincipalBox.replaceBox(oldBox, newBox);
        } else if (oldBoxLegend && newBoxLegend) {
            _mLegendBox = newBox;
            _mLegendBox.setParent(this);
            _mLegendBox.setVisualParent(this);
        } else if (oldBoxLegend) {
            _mLegendBox = null;
            // The ordinary box that takes the legend's place goes first in the principal, matching
            // the legend's combined index of 0.
            _mPrincipalBox.insertBox(newBox, 0);
        } else {
            _mLegendBox = newBox;
            _mLegendBox.setParent(this);
            _mLegendBox.setVisualParent(this);
            // The new legend moves out of the flow, so the old box is taken out of the principal
            // box's children.
            _mPrincipalBox.removeBox(oldBox);
        }
        
        return newBox;
    }

    public Box removeBox(Box childBox) {
        OContent content = (childBox instanceof WrapperBox) ? ((WrapperBox) childBox).getWrappedBox().getContent() :
                                                              childBox.getContent();
        if ((content != null) && MetadataUtils.getContentMetadataKey(content).equals(HtmlMetadataKeys.LEGEND_EL)) {
            // Removing the legend only clears the reference; the box is returned but not
            // destroyed.
            _mLegendBox = null;
            return childBox;
        } else
            return _mPrincipalBox.removeBox(childBox);               
    }
    /**
     * Keeps the emptied principal box, so children can be appended to it again.
     */
    public int removeAll() {
        _mLegendBox = null;
        // The principal box itself is kept and only emptied; the method returns 0 whatever was
        // removed.
        _mPrincipalBox.removeAll();
        return 0;
    }
    public void destroy() {
        // Both child references end up null, so the box must not be used after destroy, since most
        // methods dereference _mPrincipalBox.
        super.destroy();
        if (_mLegendBox != null)
            _mLegendBox.destroy();
        _mLegendBox = null;
        if (_mPrincipalBox != null)
            _mPrincipalBox.destroy();
        _mPrincipalBox = null;
    }
    public int indexOf(Box childBox) {
        // A legend box that is not the current legend reports -1 instead of being searched for in
        // the principal.
        if (MetadataUtils.getContentMetadataKey(childBox.getContent()).equals(HtmlMetadataKeys.LEGEND_EL)) {            
            if (childBox == _mLegendBox) {
                return 0;
            } else {
                return -1;
            }
        } else {
            int idx = _mPrincipalBox.indexOf(childBox);
            if (idx != -1 && _mLegendBox != null) {
                idx++; // the legend occupies index 0
            }
            return idx;
        }    
    }

    public BlockBox getPrincipalBox() {
        return _mPrincipalBox;
    }
  
    public int getBaseLine(int lineBoxIndex) {
        return _mPrincipalBox.getBaseLine(lineBoxIndex);
    }
    
    public int getLineBoxCount() {
        return _mPrincipalBox.getLineBoxCount();
    }
    
    public int getX(int lineBoxCount) {
        return _mPrincipalBox.getX(lineBoxCount);
    }
    
    public EditPosition getHitInfo(int x, int y) {
        if ((x < 0) || (y < 0) ||
            (x >= getWidth()) || (y >= getHeight()))
            return null;

        // Bits mark the border or padding zone that was hit: 0x20 left, 0x40 right, 8 top, 0x10
        // bottom; a corner sets two bits, so a top-left hit gives 0x28.
        int flag = 0;

        //check the padding area and border area
        if (x < (BoxAttrHelper.getBorderLeftWidth(getBoxAttributes()) + BoxAttrHelper.getPaddingLeft(getBoxAttributes())))
            flag |= 0x20; // left
        else if (x >= (getWidth() - BoxAttrHelper.getBorderRightWidth(getBoxAttributes()) - BoxAttrHelper.getPaddingRight(getBoxAttributes())))
            flag |= 0x40; // right
        if (y < (BoxAttrHelper.getBorderTopWidth(getBoxAttributes()) + BoxAttrHelper.getPaddingTop(getBoxAttributes())))
            flag |= 8; // top
        else if (y >= (getHeight() - BoxAttrHelper.getBorderBottomWidth(getBoxAttributes()) - BoxAttrHelper.getPaddingBottom(getBoxAttributes())))
            flag |= 0x10; // bottom

        //according to flag, get corresponding content        
        if (flag != 0) {
            // Mask 0x28 covers top and left, which ask for related content before this box; bottom
            // and right ask for content after it.
            boolean before = ((flag & 0x28) != 0); // top or left
            ONode content = BoxHelper.getRelatedContent(this, before);
            return content.getDocument().createPosition(content, flag);
        } else {
            //if not, get from inner boxes
            EditPosition rv = null;
            
            // The legend is tested before the principal box, so it wins where they overlap; each
            // test converts the point into the child's own coordinates.
            if (_mLegendBox != null) {
                rv = _mLegendBox.getHitInfo(x - _mLegendBox.getX(), y - _mLegendBox.getY());
                if (rv != null) {
                    return rv;
                }
            }
            
            rv = _mPrincipalBox.getHitInfo(x - _mPrincipalBox.getX(), y - _mPrincipalBox.getY());
            if (rv == null) {
                // When no child claims the point, the position falls back to one on the fieldset
                // itself.
                rv = BoxHelper.getPositionOn(this);
            }

            return rv;              
        }        
    }
    
    public EditPosition getBeforeHitInfo(int y, boolean checkViewOnly) {
        // Row-based before and after lookups consult only the principal box; the legend is never
        // returned.
        return _mPrincipalBox.getBeforeHitInfo(y - _mPrincipalBox.getY(), checkViewOnly);
    }
    
    public EditPosition getAfterHitInfo(int y, boolean checkViewOnly) {
        return _mPrincipalBox.getAfterHitInfo(y - _mPrincipalBox.getY(), checkViewOnly);
    }
  
    public void preLayout(LayoutContext layoutContext) {
        // An early return leaves every width from the previous pass unchanged.
        if(layoutContext.isLayoutStopRequested())
            return;

        checkDoLayout(layoutContext);        
        if(!shouldDoLayout())
            return;
            
        _mY = _mX = 0;
        _mVisibleWidth = 0;
        _mMaxVisibleWidth = _mMinVisibleWidth = 0;
        
        _mLegendFirstBase = 0;
        
        if (_mLegendBox != null) {
            _mLegendBox.preLayout(layoutContext);
            
            // Legend widths seed the measures, and the principal's widths are then merged in by
            // taking the larger value.
            _mMinVisibleWidth = _mLegendBox.getMinWidth();
            _mMaxVisibleWidth = _mLegendBox.getMaxWidth();
            _mVisibleWidth = _mLegendBox.getWidth();
        }
        
        _mPrincipalBox.preLayout(layoutContext);
        
        _mMinVisibleWidth = Math.max(_mMinVisibleWidth, _mPrincipalBox.getMinWidth());
        _mMaxVisibleWidth = Math.max(_mMaxVisibleWidth, _mPrincipalBox.getMaxWidth());
        _mVisibleWidth = Math.max(_mMaxVisibleWidth, _mPrincipalBox.getWidth());
        
        // Adds the two 1-pixel side borders; for example, a legend min of 40 and a principal min
        // of 100 give a min width of 102.
        int bw = BORDER_WIDTH * 2;
        
        _mMinVisibleWidth += bw;
        _mMaxVisibleWidth += bw;
        _mVisibleWidth += bw;
        
        // Keeps the max width from falling below the min width.
        if (_mMinVisibleWidth > _mMaxVisibleWidth) {
            _mMaxVisibleWidth = _mMinVisibleWidth;
        }
    }
    
    public void layout(LayoutContext layoutContext, int parentWidth, int parentHeight) {
        if(layoutContext.isLayoutStopRequested())
            return;

        checkDoLayout(layoutContext);        
        if(!shouldDoLayout())
            return;
        
        int bw = BORDER_WIDTH * 2;
        // bw + bg = 4 is added to width and height for borders and gaps, and is taken from the
        // width given to the principal box.
        int bg = BORDER_GAP * 2;
        int legendHeight = BORDER_OFFSET;
        
        _mVisibleWidth = 0;
        _mVisibleHeight = legendHeight;
        _mLegendFirstBase = legendHeight / 2;
        
        if (_mLegendBox != null) {            
            // The legend is laid out at its max width plus horizontal margins, in its own space
            // keeper, so floats inside it are gathered into the legend's own holder; the keeper is
            // discarded only after that holder is attached.
            BoxAttrHelper.setContainingBlockSize(_mLegendBox.getBoxAttributes(), _mLegendBox.getMaxWidth(), parentHeight, getDisplayManager());

            int leftrightM = BoxAttrHelper.getMarginLeft(_mLegendBox.getBoxAttributes());
            leftrightM += BoxAttrHelper.getMarginRight(_mLegendBox.getBoxAttributes());
           
            layoutContext.createAndUseSpaceKeeper(0, _mLegendBox.getMaxWidth() + leftrightM);
            
            BoxAttrHelper.resetParentSize(_mLegendBox.getBoxAttributes());    
               
                       
            _mLegendBox.layout(layoutContext, _mLegendBox.getMaxWidth() + leftrightM, parentHeight);

            // compile floated box 
            _mLegendBox.setFloatedBoxHolder(layoutContext.getCurrentSpaceKeeper().getFloatedBoxHolder());

            layoutContext.discardCurrentSpaceKeeper();

            // Only a legend with a non-negative Y adds to the size; paintContentInner applies the
            // same test. A legend 20 high with margins 2 and 3 gives a top area of 25 and a first
            // base of 10.
            if (_mLegendBox.getY() >= 0) {
                _mVisibleWidth = _mLegendBox.getBoxWidth();

                _mVisibleHeight = legendHeight = _mLegendBox._mTopMargin + _mLegendBox.getHeight() + _mLegendBox._mBottomMargin;
                
                _mLegendFirstBase = _mLegendBox.getHeight() / 2;
            }           
            
            // The X inset is applied whether or not the legend counted toward the size.
            _mLegendBox.setX(BORDER_OFFSET + _mLegendBox._mLeftMargin);
        }
        
        // The principal box runs its own layout check, so it may keep its previous layout while
        // this box is laid out again.
        _mPrincipalBox.checkDoLayout(layoutContext);
        if(_mPrincipalBox.shouldDoLayout())
            _mPrincipalBox.layout(layoutContext, parentWidth - (bw + bg), parentHeight);
        
        // For example, a legend 80 wide and a principal 200 wide with height 50, under a 25-pixel
        // top area, give a box of 204 by 79.
        _mVisibleWidth = Math.max(_mVisibleWidth, _mPrincipalBox.getBoxWidth());
        _mVisibleHeight += _mPrincipalBox.getHeight();
                
        _mVisibleWidth += bw + bg;
        _mVisibleHeight += bw + bg;
        
        // content goes below the legend
        _mPrincipalBox.setY(legendHeight);
        
        // Keeps the principal's content clear of the left border line.
        if(_mPrincipalBox.getX() < bw)
            _mPrincipalBox.setX(bw);
            
        // Clears the dirty flag and the pending-layout state that checkDoLayout set for this pass.
        setDirty(false);
        clearDoLayout();
    }

    /**
     * Background, border and outline painting are suppressed; the frame is drawn in
     * paintContentInner instead.
     */
    protected void paintBackground(Graphics g, int xOffset, int yOffset, int width, int height) {
        ; // nothing for the bg here
    }

    protected void paintBorder(Graphics g, int xOffset, int yOffset, int width, int height) {
        ; // override method so no border for THE entire element is painted
    }

    protected void paintOutline(Graphics g, int xOffset, int yOffset, int width, int height) {
        ; // override method so no outline for THE entire element is painted
    }

    protected void paintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted) {
        // The caller's color is restored before the children paint, so they do not inherit the
        // frame's gray.
        Color oldColor = g.getColor();
        
        g.setColor(Color.gray);
        
        if (Debug.DEBUG_VIEWER && Debug.TRACE_RENDERING)
            System.out.println("Paint content: " + this);        
            
        // With a placed legend, the left, right and bottom lines start at the first base, and the
        // top line is split into two pieces that leave a gap for the legend.
        if (_mLegendBox != null && _mLegendBox.getY() >= 0) {
            g.drawLine(xOffset, yOffset + _mLegendFirstBase, xOffset, yOffset + getHeight());
            
            g.drawLine(xOffset + getWidth(), yOffset + _mLegendFirstBase, 
                                xOffset + getWidth(), yOffset + getHeight());

            g.drawLine(xOffset, yOffset + getHeight(), 
                                xOffset + getWidth(), yOffset + getHeight());
                                
            g.drawLine(xOffset, yOffset + _mLegendFirstBase, 
                                xOffset + BORDER_OFFSET, yOffset + _mLegendFirstBase);
            
            // top border resumes after the legend
            int dx = _mLegendBox._mLeftMargin + _mLegendBox._mRightMargin +
                     _mLegendBox.getWidth() + BORDER_OFFSET;
                                 
            // The gap ends at BORDER_OFFSET plus the legend's width and side margins; a legend 60
            // wide with margins of 2 and 2 makes the top line resume at x = 69.
            g.drawLine(xOffset + dx, yOffset + _mLegendFirstBase, 
                                 xOffset + getWidth(), yOffset + _mLegendFirstBase);
        } else {
            // Without a placed legend, a full rectangle starting at the first base is drawn only
            // when the top border width is positive.
            if(BoxAttrHelper.getBorderTopWidth(getBoxAttributes()) > 0) 
                g.drawRect(xOffset, yOffset + _mLegendFirstBase,
                       _mVisibleWidth, (_mVisibleHeight - _mLegendFirstBase));
        }
        
        g.setColor(oldColor);
                           
        // The legend is painted before the principal box, so the principal paints over any
        // overlap.
        if (_mLegendBox != null && _mLegendBox.getY() >= 0) {
            _mLegendBox.paint(g, xOffset + _mLegendBox.getX(), yOffset + _mLegendBox.getY(), selectionPainted);
        }            
        _mPrincipalBox.paint(g, xOffset + _mPrincipalBox.getX(), yOffset + _mPrincipalBox.getY(), selectionPainted);
    }
    
    Box getLegendBox() {
        return _mLegendBox;
    }
}
