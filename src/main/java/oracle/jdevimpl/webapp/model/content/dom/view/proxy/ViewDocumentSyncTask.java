package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import oracle.bali.xml.model.XmlModelEvent;

/**
 * View document sync task.
 * @see ViewDocumentSyncTasksManager
 */

public abstract class ViewDocumentSyncTask {

    /**
     * Tasks run from highest rank down, so HIGH_RANK tasks get the event before NORMAL and LOW
     * ones.
     */
    public static final float LOW_RANK = 10f;
    public static final float NORMAL_RANK = 100f;
    public static final float HIGH_RANK = 1000f;

    /**
     * This method allows for update of the
     * mutable event before it goes to
     * other sync tasks.
     * The default implementation does nothing.
     *
     * @param mutableEvent
     * @param viewDocument  viewDocument
     * @return true if able to update ( completely handler), otherwise false
     */

    public boolean updateModelEvent( XmlModelEvent mutableEvent,
                                     DomProxyViewDocument viewDocument ) {
        // Returning false leaves the event unchanged; the manager ignores this result anyway.
        return false;
    };

    /**
     * syncViewDocument
     *
     * @param event  original event
     * @param viewDocument  viewDocument
     * @return true if able to handler ( completely handler), otherwise false
     */

    public abstract boolean syncViewDocument( XmlModelEvent event,
                                              DomProxyViewDocument viewDocument );

    /**
     * @return suitibility rank of this task.  Normal rank is
     *         100.  These are sorted and done hightest rank first.
     * @see #NORMAL_RANK
     * @see #HIGH_RANK
     * @see #LOW_RANK
     */
    public float getSuitibilityRank() {
        // Override to run ahead of or behind other tasks; equal ranks are then ordered by hash
        // code.
        return NORMAL_RANK;
    }
}
