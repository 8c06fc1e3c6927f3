package oracle.jdevimpl.webapp.view.layout;

import oracle.jdevimpl.webapp.view.box.Box;

/**
 * Layout interface
 */
public interface Layout
{

    /**
     * Initialize for layout
     * 
     * @param parentBox parent box to layout
     * @param reloadResources true to reload resources
     */
    public void init(Box parentBox,  boolean reloadResources);
    
    /**
     * Notify it is time to cleanup
     */
    public void destroy();

    /**
     * Add layout listener
     * 
     * @param layoutListener layout listener
     */
    public void addLayoutListener(LayoutListener layoutListener);

    /**
     * Remove layout listener
     * 
     * @param layoutListener layout listener
     */
    public void removeLayoutListener(LayoutListener layoutListener);
    
    /**
     * Perform layout for layoutReason
     * 
     * @param layoutReason layout reason
     * @param containerWidth the width of the container
     * @param containerHeight the height of the container
     * @return boolean true if layout completed, false otherwise
     */
    public boolean layout(LayoutContext.Reason layoutReason, int containerWidth, int containerHeight);
    
    /** 
     * Is performing layout
     * 
     * @return boolean true if performing layout, false otherwise
     */
    public boolean isPerformingLayout();

    /** 
     * Get current layout reason
     * 
     * @return current layout reason, null if not performing layout
     */
    public LayoutContext.Reason getCurrentLayoutReason();

    /**
     * Notify layout is done externally
     */
    public void layoutDoneExternally();

    /** 
     * Is layout stop requested 
     * 
     * @return boolean true if stop requested, false otherwise
     */
    public boolean isStopRequested();

    /**
     * Stop the layout from continuing
     */ 
    public void stop();
}
