/*
 * Collects the floats gathered for one container in insertion order, and tracks the index range of
 * those added since the last reset as a "recent" sublist. Each added box gets the container as its
 * visual parent, and setFloatContainer applies that again to every stored box. The holder answers
 * hit tests for floats marked rendered and reports the union of their bounds. Its paint method
 * draws nothing; it only passes offsets to each float's FloatedBox parent so that parent's
 * postPaint can draw the float.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.jdevimpl.webapp.model.content.EditPosition;

public class FloatedBoxHolder
{
    private ArrayList _mFloatedBoxes = new ArrayList(2);
    
    /**
     * Both are -1 when nothing has been added since the last reset; otherwise they bound the
     * recent range, inclusive.
     */
    private int       _mFirstFloatedBoxIndex = -1;
    private int       _mLastFloatedBoxIndex  = -1;

    private Box       _mContainer;
    
    public FloatedBoxHolder()
    {
    }
    
    public void init()
    {
        // Unlike resetRecentList, init also drops the stored boxes themselves.
        _mFloatedBoxes.clear();
        _mFirstFloatedBoxIndex = -1;
        _mLastFloatedBoxIndex = -1;
    }
  
    public void addFloatedBox(Box floatedBox)    
    {
        if (floatedBox != null) {            
            _mFloatedBoxes.add(floatedBox);
            
            floatedBox.setVisualParent(_mContainer);
            
            // add to newly added list
            int index = _mFloatedBoxes.indexOf(floatedBox);
            if (_mFirstFloatedBoxIndex == -1) {
                _mLastFloatedBoxIndex = _mFirstFloatedBoxIndex = index;
            } 
            else {
                _mLastFloatedBoxIndex = index;
            }
        }
    }
    
    // call this before start doing layout
    public void resetRecentList()
    {
        _mFirstFloatedBoxIndex = -1;
        _mLastFloatedBoxIndex = -1;
    }
    
    public List getRecentList()
    {
        if (_mFirstFloatedBoxIndex != -1) {
            try {
                // The sublist is a view backed by the stored list; any exception from subList
                // gives null, just as when there are no recent boxes.
                return _mFloatedBoxes.subList(_mFirstFloatedBoxIndex, _mLastFloatedBoxIndex+1);
            } catch (Exception e) {
                return null;
            }
        }
        return null;    
    }
    
    /**
     * Only floats with BOX_RENDERED, set when they were last painted, are hit tested. The first hit
     * in insertion order wins.
     */
    public EditPosition getHitInfo(int x, int y)
    {
        // Points are converted into each float's coordinates by subtracting its X and Y.
        int size = _mFloatedBoxes.size();
        
        for (int i=0; i<size; i++) {
            Box floatedBox = (Box) _mFloatedBoxes.get(i);
            if (floatedBox.testFlag(BoxConstants.BOX_RENDERED)) {
                EditPosition rv = floatedBox.getHitInfo(x - floatedBox.getX(), y - floatedBox.getY());
                if (rv != null) {
                    return rv;
                }
            }
        }
        return null;
    }
    
    public Rectangle getSize()
    {        
        Rectangle rtn = new Rectangle();
        // Because the union starts from an empty rectangle at the origin, the result always
        // includes 0,0: one float at 10,10 sized 20 by 20 gives 0,0,30,30.
        rtn.setBounds(0, 0, 0, 0);

        int size = _mFloatedBoxes.size();
        for (int i = 0; i < size; i++) {
            Box floatedBox = (Box) _mFloatedBoxes.get(i);
            rtn = rtn.union(new Rectangle(floatedBox.getX(), floatedBox.getY(), floatedBox.getWidth(), floatedBox.getHeight()));
        }
        
        return rtn;
    }
    
    public void paint(Graphics g, Box box, int xOffset, int yOffset, boolean selectionPainted)
    {
        int size = _mFloatedBoxes.size();
        
        for(int i = 0; i < size; i++) {
            Box floatedBox = (Box) _mFloatedBoxes.get(i);
            
            Box parent = floatedBox.getParent();
            
            // Only floats whose parent is a FloatedBox receive offsets; other floats are skipped.
            if (parent instanceof FloatedBox) {
                ((FloatedBox) parent).setPaintOffsets(xOffset, yOffset);
            }
        }
    }
    
    public boolean containFloats() {
        return _mFloatedBoxes.size() > 0;
    }
    
    public ListIterator getListIterator()
    {
        // The iterator works on the live list, so removing or adding through it changes the
        // holder.
        return _mFloatedBoxes.listIterator();
    }
    
    public void setFloatContainer( Box container)
    {
        // Floats added later also receive this container as their visual parent when addFloatedBox
        // is called.
        _mContainer = container;
        int size = _mFloatedBoxes.size();
        
        for (int i = 0; i < size; i++) {
            Box floatedBox = (Box) _mFloatedBoxes.get(i);
            if (floatedBox != null) {
                floatedBox.setVisualParent( _mContainer);
            }
        }
    }
}
