package oracle.jdevimpl.webapp.view.layout;

import java.util.LinkedList;

/**
 * Layout context which is passed to the boxes during layout walk
 *
 */
public class LayoutContext
{
    /**
     * Reason for reflow or layout
     */
    public enum Reason
    {
        REFLOW_ALL,
        REFLOW_DIRTY,
        REFLOW_RESIZE,
        REFLOW_ALL_DESCENDANTS,
        REFLOW_NONTEXT_DESCENDANTS;
        
        /**
         * Two equal reasons stay as they are. Any two different reasons widen to REFLOW_ALL; for
         * example, DIRTY merged with RESIZE gives ALL.
         */
        public Reason merge(Reason reason)
        {
            if (reason == this)
                return this;
            return REFLOW_ALL;
        }
    }
    
    //
    // Constructor
    //
    public LayoutContext(Layout layout)
    {
        _mLayout = layout;
        _mLayoutReason = Reason.REFLOW_ALL;
        _mIncludeFloatInMinMaxWidthCalc = false;
    }

    /**
     * Set whether or not to include floats in min/max calculations
     * 
     * @param include true to include floats in min/max calculations, 
     *                false otherwise
     * @return previous value
     */
    public boolean includeFloatInMinMaxCalc(boolean include)
    {
        // Returns the old value so callers can put it back after a nested calculation.
        boolean oldValue = _mIncludeFloatInMinMaxWidthCalc;
        _mIncludeFloatInMinMaxWidthCalc = include;
        return oldValue;
    }
    
    /**
     * Is float to be included in min/max calculation 
     * 
     * @return boolean true float included in min/max calculation, false otherwise
     */
    public boolean isFloatIncludedInMinMaxCalc()
    {
        return _mIncludeFloatInMinMaxWidthCalc;
    }

    public void reloadResource(boolean reloadResource)
    {
        _mReloadResources = reloadResource;
    }

    public boolean isReloadResources()
    {
        return _mReloadResources;
    }

    /**
     * Set layout reason
     * @param layoutReason reason
     */
    public void setLayoutReason(Reason layoutReason)
    {
        _mLayoutReason = layoutReason;
    }

    /**
     * @return current layout reason
     */
    public Reason getLayoutReason()
    {
        return _mLayoutReason;
    }

    /**
     * After this the list is null. createAndUseSpaceKeeper makes a new one, but
     * discardCurrentSpaceKeeper would throw until then.
     */
    public void destroy()
    {
        _mCurrentSpaceKeeper = null;
        if (_mSpaceKeepers != null)
            _mSpaceKeepers.clear();
        _mSpaceKeepers = null;
    }

    /**
     * Create a new space keeper
     * @param xLeft x coordinate of the left of the new space keeper
     * @param xRight x coordinate of the right of the new space keeper
     */
    public void createAndUseSpaceKeeper(int xLeft, int xRight)
    {
        SpaceKeeper spaceKeeper = new SpaceKeeper();
        spaceKeeper.init(xLeft, xRight);
        if (_mSpaceKeepers == null)
            _mSpaceKeepers = new LinkedList<SpaceKeeper>();

        // The list is a stack with the newest first; the current keeper is always the head.
        _mSpaceKeepers.addFirst(spaceKeeper);
        _mCurrentSpaceKeeper = spaceKeeper;
    }
 
    public boolean isLayoutStopRequested()
    {
        return _mLayout.isStopRequested();
    }

    public boolean isLayoutOnDirty()
    {
        return _mLayoutReason == Reason.REFLOW_DIRTY;
    }

    public boolean isLayoutOnAll()
    {
        return _mLayoutReason == Reason.REFLOW_ALL;
    }

    public boolean isLayoutOnResize()
    {
        return _mLayoutReason == Reason.REFLOW_RESIZE;
    }

    /**
     * Only REFLOW_ALL_DESCENDANTS counts here, while isLayoutOnNonTextChildren accepts both
     * descendant reasons.
     */
    public boolean isLayoutOnAllChildren()
    {
        return (_mLayoutReason == Reason.REFLOW_ALL_DESCENDANTS);
    }

    public boolean isLayoutOnNonTextChildren()
    {
        return (_mLayoutReason == Reason.REFLOW_ALL_DESCENDANTS) ||
                (_mLayoutReason == Reason.REFLOW_NONTEXT_DESCENDANTS);
    }
    
    /**
     * @return current space keeper
     */
    public SpaceKeeper getCurrentSpaceKeeper()
    {
        return _mCurrentSpaceKeeper;
    }

    /**
     * Discard current space keeper
     */
    public void discardCurrentSpaceKeeper()
    {
        // If the removed keeper was the last one, the current keeper still points to it.
        if (!_mSpaceKeepers.isEmpty())
        {
            _mSpaceKeepers.removeFirst();
            if (!_mSpaceKeepers.isEmpty())
                _mCurrentSpaceKeeper = _mSpaceKeepers.get(0);
        }
    }

    private SpaceKeeper _mCurrentSpaceKeeper;
    private LinkedList<SpaceKeeper> _mSpaceKeepers;

    private Reason _mLayoutReason;

    private Layout _mLayout;

    private boolean _mIncludeFloatInMinMaxWidthCalc;

    private boolean _mReloadResources;

}
