package oracle.jdevimpl.webapp.view.layout;

import oracle.ide.feedback.FeedbackManager;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.ImageHelper;
import oracle.jdevimpl.webapp.view.box.Box;

/**
 * Default behavior - layout as fast and as completely as possible
 */
public class ContinousLayout
    implements Layout
{

    /**
     * Create a new ContinousLayout instance
     * 
     * @param displayManager display manager
     */
    public ContinousLayout(DisplayManager displayManager)
    {
        _mDisplayManager = displayManager;
    }

    /**
     * Initialize for layout
     * 
     * @param topBox top level box 
     * @param reloadResources true to reload resources
     */
    @Override
    public void init(Box topBox, boolean reloadResources)
    {
        _mTopBox = topBox;
        getLayoutContext().reloadResource(reloadResources);
    }

    /**
     * Notify it is time to cleanup
     */
    @Override
    public void destroy()
    {
        _mTopBox = null;
        _mDisplayManager = null;
        _mLayoutSupport = null;
    }

    /**
     * Add layout listener
     * 
     * @param layoutListener layout listener
     */
    @Override
    public void addLayoutListener(LayoutListener layoutListener)
    {
        _mLayoutSupport.addLayoutListener(layoutListener);
    }

    /**
     * Remove layout listener
     * 
     * @param layoutListener layout listener
     */
    @Override
    public void removeLayoutListener(LayoutListener layoutListener)
    {
        _mLayoutSupport.removeLayoutListener(layoutListener);
    }

    /** 
     * Manager notifies that layout was done externally
     */
    @Override
    public void layoutDoneExternally()
    {
        try
        {
            // Marked as inside layout so that a layout() call made while listeners or the display
            // manager run is rejected.
            _mInsideLayout = true;
            getLayoutContext().setLayoutReason(LayoutContext.Reason.REFLOW_DIRTY);
            _mLayoutSupport.startLayout();
        }
        finally
        {
            try
            {
                // Inner try makes sure the flag is cleared even if layoutFinished or a listener
                // throws. Listeners are told that nothing was interrupted.
                _mDisplayManager.layoutFinished();
                _mLayoutSupport.endLayout(false);
            }
            finally
            {
                _mInsideLayout = false;
            }
        }
    }

    /**
     * Is performing layout
     * 
     * @return boolean true if performing layout, false otherwise
     */
    @Override
    public boolean isPerformingLayout()
    {
        return _mInsideLayout;
    }

    /**
     * Get current layout reason 
     * 
     * @return current layout reason, null if not in layout
     */
    @Override
    public LayoutContext.Reason getCurrentLayoutReason()
    {
        // The reason is shown only during layout; between layouts the context keeps the last
        // reason, but null is returned.
        return isPerformingLayout() ? getLayoutContext().getLayoutReason():null;
    }

    /** 
     * Perform generic layout
     * 
     * @param layoutReason how much to layout
     * @param width width of the top level box
     * @param height height of the top level box
     * @return boolean false if layout was skipped because another layout is
     *         running or the display manager is destroyed, or if it was stopped
     */
    @Override
    public boolean layout(LayoutContext.Reason layoutReason, int width, int height)
    {
        // Re-entrant call, for example from a listener or a box during layout: refuse it rather
        // than nest layouts on shared state.
        if (_mInsideLayout)
            return false;
        
        // Nothing to lay out before init() or after destroy(); this counts as success.
        if (_mTopBox == null)
            return true;

        // A zero-sized container is treated as done, so callers do not retry.
        if ((width == 0) || (height == 0))
            return true;

        if (_mDisplayManager != null)
        {
            // The display manager's isDestroyed() here means false; when it is null, the later
            // calls to it will throw.
            if (_mDisplayManager.isDestroyed())
            {
                return false;
            }
        }

        // Reset a stop request left over from a previous layout
        _mStopRequested = false;

        try
        {
            _mInsideLayout = true;

            _mLayoutSupport.startLayout();
            
            LayoutContext context = getLayoutContext();
            context.setLayoutReason(layoutReason);
            _mTopBox.preLayout(context);
            
            // Wait for image dimension before actual layout
            if (_mDisplayManager.waitForImages())
            {
                ImageHelper imageHelper = _mDisplayManager.getImageHelper();
         
                // While images are loading, layout is postponed. The first time, ask the helper to
                // report when loading is done. After that, stop only if the helper has not started
                // a refresh.
                if (!imageHelper.allImagesLoaded())
                {
                    if (!imageHelper.checkingForImagesDone())
                    {
                        imageHelper.informOnImagesDone();
                        stop();
                    }
                    else
                    {
                        if (!imageHelper.didStartRefresh())
                        {
                            stop();
                        }
                    }
                }
            }
         
            if (isStopRequested())
            {
                return false;
            }
                    
            // Root space keeper spans the full width, for example 0 to 800. It must be discarded
            // afterwards so later layouts do not find it still on the stack.
            context.createAndUseSpaceKeeper(0, width);
            try
            {
         
            _mTopBox.layout(
                context,
                width,
                height);
        
            _mTopBox.postLayout(context, width, height);
                    
            // Hand the floats gathered during layout to the top box before its keeper is
            // discarded.
            _mTopBox.setFloatedBoxHolder(context.getCurrentSpaceKeeper().getFloatedBoxHolder());
            }
            finally
            {
                context.discardCurrentSpaceKeeper();
            }
            
            if (isStopRequested())
            {
                return false;
            }
            
            return true;
        }
        catch(Exception e)
        {
            // A box failure is reported but returns true, so the caller does not retry the same
            // failing layout.
            FeedbackManager.reportException(e);
            return true;
        }
        finally
        {
            _mDisplayManager.layoutFinished();
            // Capture the flag before notifying, so a stop() called by a listener inside
            // endLayout() shows up as a change.
            boolean oldStopRequested = _mStopRequested;
            _mLayoutSupport.endLayout(oldStopRequested);
            boolean newStopRequested = _mStopRequested;
            _mInsideLayout = false;
            // Clear the flag so the next layout does not start stopped, whatever happened in this
            // run.
            _mStopRequested = false;

            // stop() was requested by a listener inside endLayout()
            if (oldStopRequested != newStopRequested)
            {
                // Returning from finally overrides any return from the try or catch block, so a
                // stop from a listener always yields false, even after an exception.
                return false;
            }
        }
    }

    /** 
     * Is layout stop requested 
     * 
     * @return boolean true if stop requested, false otherwise
     */
    @Override
    public boolean isStopRequested()
    {
        return _mStopRequested;
    }

    /**
     * Stop the layout from continuing
     */
    @Override
    public void stop()
    {
        _mStopRequested = true;
    }

    /**
     * Created lazily and kept for the life of this layout, so it survives across layouts,
     * including after destroy().
     */
    private LayoutContext getLayoutContext()
    {
        if (_mLayoutContext == null)
            _mLayoutContext = new LayoutContext(this);

        return _mLayoutContext;
    }

    private Box _mTopBox;

    private LayoutSupport _mLayoutSupport = new LayoutSupport();

    private boolean _mStopRequested;

    private DisplayManager _mDisplayManager;

    private LayoutContext _mLayoutContext;

    private boolean _mInsideLayout;
}
