/*
 * Tracks the free horizontal band for layout at a vertical position: it lies between a left and a
 * right anchor and is narrowed by floated boxes placed on either side. Floated boxes go into a
 * lazily created FloatedBoxHolder through addFloatedBox, and handleFloaters then places each one,
 * moving down for 'clear' or for lack of width, and records its rectangle in the left or right
 * active list. accountForFloaters recomputes both band edges from the rectangles that span
 * _mAdvancingY, and advance moves down and drops rectangles that end above. A separate ObjectArray
 * only collects boxes for the caller to read and clear.
 */
package oracle.jdevimpl.webapp.view.layout;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.util.ObjectArray;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.box.BoxConstants;
import oracle.jdevimpl.webapp.view.box.BoxHelper;
import oracle.jdevimpl.webapp.view.box.FloatedBoxHolder;

public class SpaceKeeper
{

    /**
     * Left edge of the free band in absolute x; it starts at the left anchor and is pushed right
     * by left floaters that span the current y.
     */
    private int _mAdvancingX;
    /**
     * Right edge of the free band; it starts at the right anchor and is pulled left by right
     * floaters.
     */
    private int _mDecreasingX;
    /**
     * handleFloaters and moveBeyondFloaters move this down while they work, then put back the
     * value they started from.
     */
    private int _mAdvancingY;
    private int _mLeftAnchorX;
    private int _mRightAnchorX;
    private FloatedBoxHolder _mFBoxHolder;
    /**
     * Rectangles of placed floaters in absolute coordinates, in placement order; an entry is
     * removed only when a caller asks for non-active floaters to be dropped.
     */
    private ArrayList _mLeftActiveFloaterRects = new ArrayList(2);
    private ArrayList _mRightActiveFloaterRects = new ArrayList(2);
    /**
     * Stays null until accumulateFloatedBox first runs.
     */
    private ObjectArray _mFloatBoxes;
    
    
    /**
     * The reset runs first, so no floater rectangles or queued boxes carry over into the new band.
     */
    public void init(int leftX, int rightX)
    {
        _init();
        _mLeftAnchorX = leftX;
        _mAdvancingX = leftX;
        _mRightAnchorX = rightX;
        _mDecreasingX = rightX;
    }


    public void destroy()
    {
        _init();
    }


    /**
     * The list and array objects are kept and only emptied, and the holder is dropped, so the next
     * addFloatedBox creates a fresh one.
     */
    public void _init()
    {
        _mLeftAnchorX = 0;
        _mAdvancingX = 0;
        _mRightAnchorX = 0;
        _mDecreasingX = 0;
        _mAdvancingY = 0;
        _mFBoxHolder = null;
        _mLeftActiveFloaterRects.clear();
        _mRightActiveFloaterRects.clear();
        if (_mFloatBoxes != null)
        {
            _mFloatBoxes.clear();
        }    
    }
    
    
    public void accumulateFloatedBox(Box floatedBox)
    {
        if (_mFloatBoxes == null)
            _mFloatBoxes = new ObjectArray(5);
        _mFloatBoxes.addElement(floatedBox);    
    }
    
    
    public boolean checkAccumulatedFloatedBoxes()
    {
        return (_mFloatBoxes != null && _mFloatBoxes.size() > 0);    
    }
    
    
    public ObjectArray getAccumulatedFloatedBoxes()
    {
        return _mFloatBoxes;
    }

    
    /**
     * Precondition: accumulateFloatedBox has run at least once, because the array is created
     * lazily.
     */
    public void clearAccumulatedFloatedBoxes()
    {
        _mFloatBoxes.clear();
    }
    
    
    /**
     * handleFloaters later reads the holder's recent list to place these boxes.
     */
    public void addFloatedBox(Box floatedBox)
    {
        getFBoxHolder().addFloatedBox(floatedBox);    
    }

    
    /**
     * A negative first argument widens the band on the left and a positive second one widens it on
     * the right; with anchors 0..500, advancing 120 and decreasing 400, translate(-120, 100) gives
     * back 0 and 500.
     */
    public void translate(int xlateAdvancingX, int xlateDecreasingX)
    {
        _mAdvancingX += xlateAdvancingX;
        _mDecreasingX += xlateDecreasingX;
    }


    /**
     * The zeroed edges are overwritten at once: accountForFloaters rebuilds them from the moved
     * anchors plus the floaters spanning y, and drops the floaters that have ended.
     */
    public void translateSnap(int xlateAdvancingX, int xlateDecreasingX)
    {
        _mLeftAnchorX += xlateAdvancingX;
        _mRightAnchorX += xlateDecreasingX;
        _mDecreasingX = 0;
        _mAdvancingX = 0;
        accountForFloaters(true);
    }


    /**
     * The current edges become the new anchors before the floaters are recomputed;
     * accountForFloaters never changes y, so the return equals deltaY.
     */
    public int advance(int deltaY)
    {
        int currentY = _mAdvancingY;
        _mAdvancingY += deltaY;
        _mLeftAnchorX = _mAdvancingX;
        _mRightAnchorX = _mDecreasingX;
        accountForFloaters(true);
        return _mAdvancingY - currentY;
    }


    /**
     * Moves y only; the anchors, edges and floater lists stay as they are until the next
     * accountForFloaters.
     */
    public void advanceBy(int deltaY)
    {
        _mAdvancingY += deltaY;
    }
        
        
    // Positions the floated boxes added since the last call, honouring their
    // 'clear' property, and records the space they occupy.
    public void handleFloaters()
    {
        // Each floater is placed at a y that may have moved down; the start is restored at the end
        // so that the band reflects only the original y.
        int currentY = _mAdvancingY;

        // With no holder yet there is nothing to place, and the holder is not created here.
        List recentList = null;
        if (_mFBoxHolder != null)
            recentList = getFBoxHolder().getRecentList();

        if (recentList != null)
        {
            int size = recentList.size();
            for (int i = 0; i < size; i++)
            {
                Box floatedBox = (Box)recentList.get(i);
                // Starts at the origin with the box's size; x and y are set once the float side is
                // known.
                Rectangle dim = new Rectangle(0, 0, floatedBox.getBoxWidth(), floatedBox.getBoxHeight());

                int advancedBy = 0;
                // Clearing jumps below the bottom of every floater on that side and removes those
                // rectangles; for 'both' the larger of the two drops is used.
                KeywordValue clear = BoxAttrHelper.getClear(floatedBox.getBoxAttributes());
                if (clear == KeywordConstants.V_LEFT)
                    advancedBy = advanceBeyondLeftFloaters(true);
                else if (clear == KeywordConstants.V_RIGHT)
                    advancedBy = advanceBeyondRightFloaters(true);
                else if (clear == KeywordConstants.V_BOTH)
                {
                    advancedBy = advanceBeyondLeftFloaters(true);
                    int advancedBy1 = advanceBeyondRightFloaters(true);
                    advancedBy = Math.max(advancedBy, advancedBy1);
                }
                if (advancedBy != 0)
                {
                    // Resets both edges to the anchors before moving down, so accountForFloaters
                    // rebuilds them at the new y.
                    translate(-getAvailableAdvancingX(), getAvailableDecreasingX());
                    _mAdvancingY += advancedBy;
                    accountForFloaters(false);
                }

                // If the band is too narrow, move down past floaters until it fits; with anchors
                // 0..500 and a 200-wide left floater, rw is 300, so a 350-wide box must move down.
                int rw = getRemainingWidth();
                if (dim.width > rw)
                {
                    translate(-getAvailableAdvancingX(), getAvailableDecreasingX());
                    advancedBy = moveBeyondFloaters(dim.width, rw, false);
                    _mAdvancingY += advancedBy;
                    accountForFloaters(false);
                }

                // For an anonymous block wrapper, the float side is read from its first child.
                Box boxToCheck = floatedBox;
                if (boxToCheck.isAnnonymous() && boxToCheck.getType() == BoxConstants.BOX_BLOCK)
                    boxToCheck = boxToCheck.firstChild();
                if (BoxHelper.isLeftFloatedBox(boxToCheck))
                {
                    // This equals _mAdvancingX; the box's own x adds its left margin, and the edge
                    // moves past the rectangle so that the next left floater sits to its right.
                    dim.x = _mLeftAnchorX + getAvailableAdvancingX();
                    floatedBox.setX(dim.x + floatedBox.getMarginLeft());
                    _mAdvancingX = dim.x + dim.width;
                    dim.y = _mAdvancingY;
                    floatedBox.setY( _mAdvancingY + floatedBox.getMarginTop());
                    _mLeftActiveFloaterRects.add(dim);
                }
                else if (BoxHelper.isRightFloatedBox(boxToCheck))
                {
                    // Works out to _mDecreasingX minus the width, clamped at 0; with decreasing
                    // 500 and width 150, dim.x is 350.
                    dim.x = _mRightAnchorX - (getAvailableDecreasingX() + dim.width);
                    if (dim.x < 0)
                        dim.x = 0;
                    floatedBox.setX(dim.x + floatedBox.getMarginLeft());
                    _mDecreasingX = dim.x;
                    dim.y = _mAdvancingY;
                    floatedBox.setY( _mAdvancingY + floatedBox.getMarginTop());
                    _mRightActiveFloaterRects.add(dim);
                }
            }

            // Clearing the recent list after the loop keeps these boxes from being placed again on
            // the next call.
            getFBoxHolder().resetRecentList();
        }

        // y is not restored between iterations, so a later floater in the batch starts from the y
        // the previous one ended at.
        _mAdvancingY = currentY;
        accountForFloaters(false);
   }


    // Recomputes the advancing and decreasing x positions from the floaters
    // that overlap the current y position.
    private void accountForFloaters(boolean removeNonActiveFloaters)
    {
        // Each edge restarts at its anchor and is moved only by rectangles that span _mAdvancingY.
        _mAdvancingX = _mLeftAnchorX;
        if (hasActiveLeftFloaters())
        {
            ListIterator iterator = _mLeftActiveFloaterRects.listIterator();
            _accountForFloaters(iterator, removeNonActiveFloaters, true);
        }
        _mDecreasingX = _mRightAnchorX;
        if (hasActiveRightFloaters())
        {
            ListIterator iterator = _mRightActiveFloaterRects.listIterator();
            _accountForFloaters(iterator, removeNonActiveFloaters, false);
        }
    }


    /**
     * Rectangles that start below y are kept but ignored; those that end at or above y are skipped
     * and removed if asked.
     */
    private void _accountForFloaters(ListIterator iterator, boolean removeNonActiveFloaters,
                                   boolean leftFloaters)
    {
        while (iterator.hasNext())
        {
            Rectangle rect = (Rectangle) iterator.next();
            if (rect.y + rect.height <= _mAdvancingY)
            {
                if (removeNonActiveFloaters)
                    iterator.remove();
                continue;
            }
            if (_mAdvancingY >= rect.y && _mAdvancingY < rect.y + rect.height)
            {
                if (leftFloaters)
                {
                    if (rect.x + rect.width > _mAdvancingX)
                    {
                        // A rectangle that starts left of the anchor adds the overhang; with
                        // anchor 100 and a rectangle at x 80 and width 50, diff is -20, so the
                        // edge goes to 150.
                        int diff = rect.x - _mLeftAnchorX;
                        if (diff >= 0)
                            _mAdvancingX = rect.x + rect.width;
                        else
                            _mAdvancingX = (rect.x + rect.width) - diff;
                    }
                }
                else
                {
                    if (rect.x < _mDecreasingX)
                    {
                        // A rectangle past the right anchor moves the edge by the overhang; with
                        // anchor 400 and a rectangle at x 350 and width 70, diff is 20, so the
                        // edge goes to 370.
                        int diff = rect.x + rect.width - _mRightAnchorX;
                        if (diff >= 0)
                            _mDecreasingX = rect.x + diff;
                        else
                            _mDecreasingX = rect.x;
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns how far the lowest left bottom lies below y, or 0; y is not changed. With y 40 and
     * bottoms 60 and 90 it returns 50, and when asked it removes every left rectangle, not only
     * those that have ended.
     */
    public int advanceBeyondLeftFloaters(boolean removeNonActiveFloaters)
    {
        if (!hasActiveLeftFloaters())
            return 0;       
        int currentY  = _mAdvancingY;
        ListIterator iterator = _mLeftActiveFloaterRects.listIterator();
        while (iterator.hasNext())
        {
            Rectangle rect = (Rectangle) iterator.next();
            if (rect.y + rect.height > currentY)
                currentY = rect.y + rect.height;
            if (removeNonActiveFloaters)
                iterator.remove();
        }
        int diff = currentY - _mAdvancingY;
        return diff;
    }


    public int advanceBeyondRightFloaters(boolean removeNonActiveFloaters)
    {
        if (!hasActiveRightFloaters())
            return 0;
        int currentY = _mAdvancingY;
        ListIterator iterator = _mRightActiveFloaterRects.listIterator();
        while (iterator.hasNext())
        {
            Rectangle rect = (Rectangle) iterator.next();
            if (rect.y + rect.height > currentY)
                currentY = rect.y + rect.height;
            if (removeNonActiveFloaters)
                iterator.remove();
        }
        int diff = currentY - _mAdvancingY;
        return diff;
    }

    
    /**
     * Uses an initial width of 0, then commits the drop to y, unlike moveBeyondFloaters, which
     * restores y.
     */
    public int advanceBeyondAllFloaters(int width)
    {
        int movedBy = moveBeyondFloaters(width, 0, true);
        _mAdvancingY += movedBy;
        return movedBy;
    }

  
    /**
     * Walks the rectangles in list order, not sorted by bottom, jumping y to each bottom below it
     * and stopping once the band fits. With y 0 and left rectangles [0,0,200,100] and
     * [200,0,150,60], a 300-wide box jumps to 100 at the first one and gets 100 back. The right
     * list is tried only if no fit was found, and the rectangle where the fit is found is never
     * removed.
     */
    private int moveBeyondFloaters(int floaterWidth, int availableWidth, 
                                   boolean removeNonActiveFloaters)
    {
        int currentY  = _mAdvancingY;
        int rw = availableWidth;
        Rectangle previous = null;
        boolean widthFound = false;
        if (hasActiveLeftFloaters())
        {
            ListIterator iterator = _mLeftActiveFloaterRects.listIterator();
            while (iterator.hasNext())
            {
                Rectangle rect = (Rectangle) iterator.next();
                if (rect.y + rect.height > _mAdvancingY)
                {
                    _mAdvancingY = rect.y + rect.height;
                    translate(-getAvailableAdvancingX(), getAvailableDecreasingX());
                    accountForFloaters(false);
                    rw = getRemainingWidth();
                    if (rw >= floaterWidth)
                    {
                        widthFound = true;
                        break;
                    }
                }
                if (removeNonActiveFloaters)
                    iterator.remove();
            }
        }
        if (widthFound)
        {
            int diff = _mAdvancingY - currentY;
            _mAdvancingY = currentY; 
            return diff;   
        }
    
        previous = null;
        if (hasActiveRightFloaters())
        {
            ListIterator iterator = _mRightActiveFloaterRects.listIterator();
            while (iterator.hasNext())
            {
                Rectangle rect = (Rectangle) iterator.next();
                if (rect.y + rect.height > _mAdvancingY)
                {
                    _mAdvancingY = rect.y + rect.height;
                    translate(-getAvailableAdvancingX(), getAvailableDecreasingX());
                    accountForFloaters(false);
                    rw = getRemainingWidth();
                    if (rw >= floaterWidth)
                    {
                        widthFound = true;
                        break;
                    }
                }
                if (removeNonActiveFloaters)
                    iterator.remove();
            }
        }
        
        int diff = _mAdvancingY - currentY;
        _mAdvancingY = currentY;
        return diff;
    }
    
    
    public boolean hasActiveFloaters()
    {
        return hasActiveLeftFloaters() || hasActiveRightFloaters();
    }
    public boolean hasActiveLeftFloaters()
    {
        return _mLeftActiveFloaterRects.size() > 0;
    }
    public boolean hasActiveRightFloaters()
    {
        return _mRightActiveFloaterRects.size() > 0;
    }
    
    
    /**
     * Adds up every stored width, whether or not that rectangle spans the current y.
     */
    public int getActiveLeftFloatersWidth()
    {
        int width = 0;
        if (hasActiveLeftFloaters()) 
        {
            ListIterator iterator = _mLeftActiveFloaterRects.listIterator();
            while (iterator.hasNext())
            {
                Rectangle rect = (Rectangle) iterator.next();
                width += rect.width;
            }
        }
        return width;
    }
    
    
    public int getActiveRightFloatersWidth()
    {
        int width = 0;
        if (hasActiveRightFloaters())
        {
            ListIterator iterator = _mRightActiveFloaterRects.listIterator();
            while (iterator.hasNext())
            {
                Rectangle rect = (Rectangle) iterator.next();
                width += rect.width;
            }
        }
        return width;
    }
    
    
    public int getAdvancingX()
    {
        return _mAdvancingX;
    }
    
    
    /**
     * Width taken on the left, measured from the left anchor.
     */
    public int getAvailableAdvancingX()
    {
        return _mAdvancingX - _mLeftAnchorX;
    }
    
    
    public int getAvailableDecreasingX()
    {
        return _mRightAnchorX - _mDecreasingX;
    }
    
    
    public int getAdvancingY()
    {
        return _mAdvancingY;
    }
    
    
    public int getAvailableWidth()
    {
        return _mRightAnchorX - _mLeftAnchorX;
    }
    
    
    /**
     * Equals _mDecreasingX minus _mAdvancingX; with anchors 0..500, advancing 200 and decreasing
     * 350, it is 500 - (200 + 150) = 150.
     */
    public int getRemainingWidth()
    {
        return getAvailableWidth() - (getAvailableAdvancingX() + getAvailableDecreasingX());
    }


    private FloatedBoxHolder getFBoxHolder()
    {
        if (_mFBoxHolder == null)
        {
            _mFBoxHolder = new FloatedBoxHolder();
            _mFBoxHolder.init();
        }
        return _mFBoxHolder;    
    }

    
    /**
     * Returns null until addFloatedBox has created the holder.
     */
    public FloatedBoxHolder getFloatedBoxHolder()
    {
        return _mFBoxHolder;    
    }
    
}
