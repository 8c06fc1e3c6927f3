/*
 * Wraps a floated box so it stays out of normal flow while still taking part in layout, hit
 * testing and painting. The convenience constructor makes the float this wrapper's first child,
 * first placing a non-block box inside a generated BlockBox; hit testing, position shapes and
 * getWrappedBox all delegate to that first child. The wrapper paints nothing in the normal pass.
 * FloatedBoxHolder.paint records offsets through setPaintOffsets, and postPaint later paints the
 * wrapped child, using those offsets only for certain kinds of visual parent. In layout it only
 * pre-lays the child and registers itself with the current space keeper.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

public class FloatedBox extends Box 
                    implements WrapperBox 
{
    /**
     * The box passed to the constructor; when a BlockBox was generated around it, this differs
     * from getWrappedBox, and getFloatedBoxType reports this original's type.
     */
    private Box _mFloatedBox;

    /**
     * Set by setPaintOffsets during the holder's paint pass and reset to 0 by inPreLayout.
     */
    private int _mPaintXOffset = 0;
    
    private int _mPaintYOffset = 0;

    public FloatedBox(Box box) {
        // The wrapper shares the floated box's attributes and has no content node of its own.
        this(box.getBoxAttributes(), null);
        _mFloatedBox = box;

        Box childBox = null;

        // A non-block float is placed in a generated block with zero borders, margins and paddings
        // and auto size, so that block adds no space of its own around the float.
        if (box.getType() != Box.BOX_BLOCK) {
            childBox = new BlockBox(BlockBoxAttributes.copy(box.getBoxAttributes()), null);
            
            BoxAttributes bAttributes = childBox.getBoxAttributes();
            BoxAttrHelper.setBorderWidths(bAttributes, (short) 0);
            BoxAttrHelper.setMargins(bAttributes, (short) 0);
            BoxAttrHelper.setPaddings(bAttributes, (short) 0);
            
            bAttributes.setElementState( KeywordConstants.V_NONREPLACED );
            
            // Width and height are set to the special value AUTO, which the attribute code
            // handles in its own way.
            BoxAttrHelper.setWidth(bAttributes, BoxAttributesConstants.AUTO);
            BoxAttrHelper.setHeight(bAttributes, BoxAttributesConstants.AUTO);
            
            // Builds the chain wrapper, then generated block, then original box; for a block box
            // the wrapper holds the box directly.
            childBox.appendBox(box);
        } else
            childBox = box;
        
        appendBox(childBox);
    }

    public FloatedBox(BoxAttributes attributes, ONode content) {
        super(attributes, content);
    }
    
    public BoxConstants.Type getType() {
        return BOX_FLOATED;
    }
    
    /**
     * The two-argument constructor leaves no child, so a child must be appended before the
     * delegating methods are used.
     */
    private Box _getRealFloatedBox() {
        return firstChild();
    }
    
    public BoxConstants.Type getFloatedBoxType() {
        return _mFloatedBox.getType();
    }
    
    public EditPosition getHitInfo(int x, int y) {
        return _getRealFloatedBox().getHitInfo(x, y);
    }
    
    // a shape in view coordinate
    public Shape getPositionShape(EditPosition hit) {
        return _getRealFloatedBox().getPositionShape(hit);
    }
    
    /**
     * Starts from 0,0, lets the wrapped box of the nearest float ancestor write its origin into
     * rv, then adds this box's own position; a given point is reused and overwritten.
     */
    public Point getAbsOrigin(Point p) {
        Point rv = p;
        
        if (rv == null) {
            rv = new Point();
        }   
        rv.y = 0;
        rv.x = 0;
        
        Box floatAncestor = BoxHelper.getFloatAncestor(this);
        
        if (floatAncestor != null && floatAncestor instanceof WrapperBox) {
            ((WrapperBox)floatAncestor).getWrappedBox().getAbsOrigin( rv);
        }
            
        rv.x += getX();
        rv.y += getY();
        
        return rv;
    }
    
    protected void setPaintOffsets(int xOffset, int yOffset) {
        _mPaintXOffset = xOffset;
        _mPaintYOffset = yOffset;
    }

    /**
     * These hooks and paint methods are empty, so the normal pass draws nothing for the wrapper;
     * the float is drawn in postPaint.
     */
    protected void beforePaintContentInner(Graphics g, int xOffset, int yOffset) {
    }

    protected void afterPaintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted) {
    }

    protected void paintBackground(Graphics g, int xOffset, int yOffset, int width, int height) {
    }
    
    protected void paintBorder(Graphics g, int xOffset, int yOffset, int width, int height) {
    }

    protected void paintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted) {
    }
    
    protected void paintOutline(Graphics g, int xOffset, int yOffset, int width, int height) {
    }
    
    //Don't render float box's outerBox's(child of FloatedBox) selection;
    //Only render self
    protected boolean checkIfSelectionRendered() //ignore the outer box
    {
        // Returning false keeps the wrapper's outer child from drawing selection; only the float
        // itself renders it.
        return false;
    }
    public void postPaint(Graphics g, int xOffset, int yOffset, boolean selectionPainted) {
        if (getWrappedBox() != null) {
            Box wrapped = getWrappedBox();
            Box visualParent = wrapped.getVisualParent();

            int xoff = _mPaintXOffset;
            int yoff = _mPaintYOffset;
            
            // Stored paint offsets are used only when the visual parent is a float, a table cell,
            // absolutely positioned or a list item's principal box. Otherwise painting starts from
            // 0,0 plus the wrapped box's position.
            boolean usexyOffset = BoxHelper.isFloatedBox(visualParent);

            if (!usexyOffset) {
                usexyOffset = (visualParent.getType() == BoxConstants.BOX_TABLE_CELL);
            }
            
            if (!usexyOffset) {
                usexyOffset =  (BoxHelper.isAbsolutePositioned(visualParent, null));
            }
            
            if (!usexyOffset) {
                usexyOffset = (visualParent.getParent() instanceof MarkerEnclosingBox);
            }
            
            if(!usexyOffset) {
                yoff = 0;
                xoff = 0;
            }
            
            // With stored offsets 30,40 and the wrapped box at 5,6, painting happens at 35,46;
            // without stored offsets it happens at 5,6.
            int xo = xoff + wrapped.getX();
            int yo = yoff + wrapped.getY();
            
            Rectangle rect = g.getClipBounds();
            
            // Boxes outside the clip are not painted, and BOX_RENDERED is cleared.
            // FloatedBoxHolder.getHitInfo tests the same flag, so unpainted floats are skipped in
            // hit tests.
            if (this.isVisible(rect, xo, yo, wrapped.getWidth(), wrapped.getHeight())) {
                xoff = xo;
                yoff = yo;
                
                // Removing the wrapped box's position again hands super.postPaint the base offset
                // alone.
                xoff -= wrapped.getX();
                yoff -= wrapped.getY();
                
                wrapped.paint(g, xo, yo, selectionPainted);
                
                super.postPaint(g, xoff, yoff, selectionPainted);
            } else {
                // Clearing BOX_RENDERED makes FloatedBoxHolder.getHitInfo skip this float until it
                // is painted again.
                wrapped.resetFlag(BOX_RENDERED);
            }
        }
    }
    
    public int getWrapperType() {
        return WRAPPER_FLOAT;
    }
    
    public Box getWrappedBox() {
        return _getRealFloatedBox();
    }
    
    public boolean inNormalFlow() {
        return false;
    }
    
    public void inPreLayout(LayoutContext lContext ) {
        Box realFloatedBox = getWrappedBox();
        // Offsets are reset so a new layout pass does not paint with positions left from an
        // earlier paint.
        _mPaintYOffset = 0;
        _mPaintXOffset = 0;
        
        realFloatedBox.preLayout(lContext);
    }
    
    public void inPrepareForLayout(LayoutContext lContext ) {
        // The wrapper, not its child, is registered, so the space keeper works with the wrapper's
        // position and size.
        lContext.getCurrentSpaceKeeper().accumulateFloatedBox(this);
    }
    
    public void inLayout(LayoutContext lContext, int parentWidth, int parentHeight) {
    }
    
}
