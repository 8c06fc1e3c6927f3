package oracle.jdevimpl.webapp.editor;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import oracle.ide.ceditor.CodeEditorController;
import oracle.ide.model.Observer;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;
import oracle.javatools.util.NamedTimer;
import oracle.jdevimpl.webapp.IdeHelper;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.html.LinkedStyleSheet;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;

//-------------------------------------------------------------------------
//  StyleSheetChangeObserver
//-------------------------------------------------------------------------
/**
 * This class observes changes in the style sheet documents referenced by the
 * document's <code>DocumentStylesManager</code>, calling the appropriate
 * methods in the <code>DocumentStylesManager</code> when changes occur. That
 * is, this observes changes made in the IDE editors, updating the
 * <code>DocumentStylesManager</code> when the changes are detected, in order
 * to reflect those changes in Reef's editors.
 */
class StyleSheetChangeObserver
{
    //---------------------------------------------------------------------
    //  constructors
    //---------------------------------------------------------------------
    /**
     * Constructs a style sheet change observer. The observer is responsible
     * for updating the Reef controller's document styles manager when the
     * observed style sheet documents are changed, after a specific timeout
     * period.
     *
     * @param editor the "owner" of this css observer
     * @param timerTimeout The timeout for the timer which updates style sheets
     *                     maintained by the associated document styles
     *                     manager.
     */
    StyleSheetChangeObserver(Editor editor, long timerTimeout)
    {
        // Timer delay in milliseconds. Each style change restarts the delay, so a burst of edits
        // causes a single reset.
        m_Editor = editor;
        m_Delay = timerTimeout;
        m_ObserversMap = new HashMap<LinkedStyleSheet, StyleNodeObserver>();
    }


    //---------------------------------------------------------------------
    //  activation / deactivation
    //---------------------------------------------------------------------
    /**
     * Deactivates observation. This means stopping listeners on the parent
     * document styles manager and stopping textnode listeners attached to all
     * associated style sheet documents.
     */
    void deactivate()
    {
        // The manager is read before the lock is taken; stopListening runs only if a manager was
        // being observed.
        DocumentStylesManager observedManager = m_ObservedManager;

        synchronized (getLockObject())
        {
            m_ObservedManager = null;

            if (observedManager != null)
                stopListening(observedManager);
        }
    }

    /**
     * Activates observation. This means starting style listeners on the parent
     * document styles manager passed in through <code>viewDoc</code>, and
     * adding textnode listeners on all style sheet documents contained by
     * <code>viewDoc</code>'s <code>DocumentStylesManager</code>.
     *
     * @param viewDoc the view document which contains the document styles
     *                manager which is to be observed for style sheet changes.
     */
    void activate(OViewDocument viewDoc)
    {
        activate(viewDoc.getStylesManager());
    }

    /**
     * Closes observation and releases the editor and the observers map.
     */
    void close()
    {
        // After close() the observers map is null, so calling activate or a styles callback
        // afterwards throws NullPointerException.
        m_Editor = null;
        m_ObserversMap.clear();
        m_ObserversMap = null;
    }

    /**
     * Activates observation. Style listeners will be added to the
     * specified document styles manager, and style nodes will also be added
     * to the style sheet documents that it contains.
     *
     * @param observedManager the document styles manager whose associated
     *                        style sheets should be observed for changes.
     */
    private void activate(DocumentStylesManager observedManager)
    {
        // Deactivating first means observers for an earlier manager are never left attached.
        deactivate();

        boolean resourcesChangedWhileInactive = false;

        synchronized (getLockObject())
        {
            if (observedManager != null)
                resourcesChangedWhileInactive = startListening(observedManager);

            m_ObservedManager = observedManager;

            // Expired sheets are reset at once rather than after the delay, and any pending timer
            // reset is cancelled.
            if (resourcesChangedWhileInactive)
            {
                stopTimer();
                resetStyles();
            }
        }
    }


    //---------------------------------------------------------------------
    //  observation
    //---------------------------------------------------------------------
    /**
     * Starts the listening for changes in the documents associated with the
     * parent document styles manager.
     *
     * @param observedManager a documents styles manager whose ocssstylesheets
     *                        need observation for changes.
     * @return <code>true</code> If any of the associated documents was changed
     *                           or was not in sync with the associated style
     *                           sheet.
     */
    private boolean startListening(DocumentStylesManager observedManager)
    {
        // Listen for any changes to our parent document styles manager such as
        // adding / removing style sheets.
        observedManager.addStylesListener(m_StylesListener);

        // Attach listeners for all associated style sheet documents in a
        // document styles manager.
        return addStyleNodeObservers(observedManager.getAllStyles());
    }

    /**
     * Stops the listening for changes in the style sheet documents associated
     * with the parent document styles manager.
     *
     * @param observedManager the document styles manager whose ocssstylesheets
     *                        need observation for changes.
     */
    private void stopListening(DocumentStylesManager observedManager)
    {
        stopTimer();
        removeStyleNodeObservers();

        observedManager.removeStylesListener(m_StylesListener);
    }

    /**
     * Adds textnode listeners for the specified style sheets.
     *
     * @param styles the ocssstylesheets whose associated style sheet documents
     *               TextNodes needs observation for changes.
     * @return <code>true</code> If any of the associated documents was changed
     *                           or was not in sync with the associated style
     *                           sheet.
     */
    private boolean addStyleNodeObservers(Iterable<OCSSStyleSheet> styles)
    {
        boolean resourcesChangedWhileInactive = false;

        for (OCSSStyleSheet style : styles)
        {
            ResourceProducer producer = style.getResourceProducer();

            // Only add those that reference linked style sheets.
            if (producer != null)
            {
                // Only linked sheets whose resource can expire and has a URL get an observer.
                // Inline or non-expiring sheets are never watched.
                if (producer.canExpire() && (style instanceof LinkedStyleSheet))
                {
                    URL url = producer.getResourceURL();

                    if (url != null)
                    {
                        attachObserver((LinkedStyleSheet) style, url);
                        // |= keeps true once any sheet is expired. For example, states false,
                        // true, false give true.
                        resourcesChangedWhileInactive |= producer.isExpired();
                    }
                }
            }
        }

        return resourcesChangedWhileInactive;
    }

    private void attachObserver(LinkedStyleSheet style, URL url)
    {
        TextNode textNode = IdeHelper.findOrCreateTextNode(url);

        // If no text node exists for the URL, the sheet simply goes unobserved.
        if (textNode != null)
            m_ObserversMap.put(style, new StyleNodeObserver(textNode));
    }

    /**
     * Removes textnode listeners from the specified style sheets.
     *
     * @param styles the ocssstylesheets whose associated style sheet documents
     *               TextNodes needs to stop observation for changes.
     */
    private void removeStyleNodeObservers(Iterable<OCSSStyleSheet> styles)
    {
        for (OCSSStyleSheet style : styles)
        {
            StyleNodeObserver observer = m_ObserversMap.remove(style);

            if (observer != null)
                observer.release();
        }
    }

    /**
     * Removes textnode listeners from all associated ocssstylesheets of the
     * parent document styles manager.
     */
    private void removeStyleNodeObservers()
    {
        Collection<StyleNodeObserver> observersCopy;

        synchronized (getLockObject())
        {
            // The observers are copied under the lock and released outside it, so detach calls do
            // not run while the lock is held.
            observersCopy = new ArrayList<StyleNodeObserver>(m_ObserversMap.values());
            m_ObserversMap.clear();
        }

        for (StyleNodeObserver observer : observersCopy)
            observer.release();
    }


    //---------------------------------------------------------------------
    //  timer
    //---------------------------------------------------------------------
    /**
     * Cancels reset timer and any pending styles reset operations.
     */
    private void stopTimer()
    {
        synchronized (getLockObject())
        {
            if (m_TimerTask != null)
            {
                // Cancelling alone is not enough; clearing the field also makes a task that is
                // already running skip its tick.
                m_TimerTask.cancel();
                m_TimerTask = null;
            }
        }
    }

    /**
     * Resets timer to tick after delay period. Cancels any pending timer task.
     */
    private void resetTimer()
    {
        synchronized (getLockObject())
        {
            if (m_TimerTask != null)
            {
                m_TimerTask.cancel();
                m_TimerTask = null;
            }

            // The task checks m_TimerTask under the lock, so a task cancelled or replaced after it
            // started does nothing.
            m_TimerTask = new TimerTask()
            {
                public void run()
                {
                    synchronized (getLockObject())
                    {
                        if (m_TimerTask != null)
                        {
                            timerTicked();
                            m_TimerTask = null;
                        }
                    }
                }
            };

            // The timer is shared by all observers and held through a weak reference; getTimer
            // re-creates it once it has been collected.
            getTimer().schedule(m_TimerTask, m_Delay);
        }
    }


    /**
     * Reset style sheets after timer tick
     */
    private void timerTicked()
    {
        // The reset runs on the Swing event thread, outside the timer thread.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    resetStyles();
                }
            });
    }


    /**
     * This method is called when the associated document styles manager should
     * reset associated style sheets to reflect changes made in IDE editors.
     */
    private void resetStyles()
    {
        synchronized (getLockObject())
        {
            if (m_ObservedManager != null)
            {
                // Stop / start listeners around the styles manager reset so
                // its events are not handled by this observer.
                m_Editor.getViewManager().getCSSManager().reset(true);
                m_ObservedManager.removeStylesListener(m_StylesListener);
                m_ObservedManager.reset();
                m_ObservedManager.addStylesListener(m_StylesListener);
            }
        }
    }


    /**
     * This method is called when an observed document textNode changes in the
     * IDE opened editors.
     *
     * @param observed The (observed) textnode which changed.
     * @param change The change notification message.
     */
    private void nodeChanged(Object observed, UpdateMessage change)
    {
        int id = change.getMessageID();

        // Only structural changes, reloads and undo wrappers schedule a reset; other messages are
        // ignored.
        if ((id == UpdateMessage.STRUCTURE_CHANGED) ||
            (id == UpdateMessage.OBJECT_RELOADED) ||
            (id == CodeEditorController.UNDO_WRAPPER_MSG))
        {
            resetTimer();
        }
    }

    /**
     * This method is called when the style sheets used by the
     * <code>DocumentStylesManager</code> change.
     *
     * @param changeType The type of change (add, remove, update etc)
     * @param affectedStyles The style sheets which have changed usage.
     *
     */
    private void stylesChanged(final int changeType,
                               final Iterable<OCSSStyleSheet> affectedStyles)
    {
        switch (changeType)
        {
            // Change types 0 and 1 rebuild every observer through deactivate and activate.
            // observedManager is saved first because deactivate clears the field.
            case 0:
            case 1:

                // Reactivate in order to refresh style node listeners attached.
                final DocumentStylesManager observedManager = m_ObservedManager;

                try
                {
                    deactivate();
                }
                finally
                {
                    // Reactivation runs in finally, so observation resumes even if deactivate
                    // throws.
                    activate(observedManager);
                }

                break;

            case 4:

                resetTimer();
                break;

            // Type 5 rebuilds the observers only for the affected sheets and then schedules a
            // reset.
            case 5:

                removeStyleNodeObservers(affectedStyles);
                addStyleNodeObservers(affectedStyles);
                resetTimer();
                break;

            default:

                break;
        }
    }

    /**
     * Synchronization lock object.
     *
     * @return returns the reference to the lock object.
     */
    private Object getLockObject()
    {
        // The observer itself is the lock, so every synchronized block in this class shares one
        // monitor.
        return this;
    }


    //---------------------------------------------------------------------
    //  members
    //---------------------------------------------------------------------
    private final DocumentStylesManager.StylesListener m_StylesListener  =
        new DocumentStylesManager.StylesListener()
        {
            public void stylesChanged(int changeType,
                                      Iterable<OCSSStyleSheet> styles)
            {
                StyleSheetChangeObserver.this.stylesChanged(changeType, styles);
            }
        };

    private Editor                  m_Editor;
    private final long              m_Delay;
    private DocumentStylesManager   m_ObservedManager;
    private Map<LinkedStyleSheet, StyleNodeObserver> m_ObserversMap;
    private TimerTask               m_TimerTask;


    //---------------------------------------------------------------------
    //  internal classes
    //---------------------------------------------------------------------
    private class StyleNodeObserver implements Observer
    {
        //-----------------------------------------------------------------
        //  constructors
        //-----------------------------------------------------------------
        StyleNodeObserver(TextNode styleNode)
        {
            m_StyleNode = styleNode;
            // The initial change ID is the baseline; later updates schedule a reset only when the
            // buffer's ID has moved on from it.
            m_LastChangeId =
                    m_StyleNode.acquireTextBuffer().getChangeId();
            m_StyleNode.releaseTextBuffer();

            styleNode.attach(this);
        }


        //-----------------------------------------------------------------
        //  Observer
        //-----------------------------------------------------------------
        public void update(Object observed, UpdateMessage change)
        {
            if (observed == m_StyleNode)
            {
                // Closing cancels any pending reset. The observer stays attached until release()
                // is called.
                if (change.getMessageID() == UpdateMessage.OBJECT_CLOSING ||
                    change.getMessageID() == UpdateMessage.OBJECT_CLOSED)
                {
                    // Cancel any pending reset when the file is closed.
                    stopTimer();
                    return;
                }

                int changeID = m_StyleNode.acquireTextBuffer().getChangeId();
                m_StyleNode.releaseTextBuffer();

                if (m_LastChangeId != changeID)
                {
                    m_LastChangeId = changeID;

                    // OBJECT_OPENED messages just synchronizes the file buffer so changes
                    // should be ignored
                    if (change.getMessageID() != UpdateMessage.OBJECT_OPENED)
                    {
                        resetTimer();
                    }
                }
            }
        }


        //-----------------------------------------------------------------
        //  other methods
        //-----------------------------------------------------------------
        public void release()
        {
            m_StyleNode.detach(this);
        }


        //-----------------------------------------------------------------
        //  members
        //-----------------------------------------------------------------
        private final TextNode m_StyleNode;
        private int            m_LastChangeId;
    }


    //---------------------------------------------------------------------
    //  statics
    //---------------------------------------------------------------------
    private static final Object          TIMER_LOCK = new Object();
    private static WeakReference<Timer>  TIMER_REF;

    /**
     * Gets the static timer used by all instances
     * of <code>StyleSheetChangeObserver</code>.
     *
     * @return the static timer used by all instances of
     *         <code>StyleSheetChangeObserver</code>.
     */
    private static Timer getTimer()
    {
        Timer timer = null;

        synchronized (TIMER_LOCK)
        {
            if (TIMER_REF != null)
                timer = TIMER_REF.get();

            if (timer == null)
            {
                // The third argument is passed as true to NamedTimer.
                timer = new NamedTimer("CssObserverTimer",Thread.NORM_PRIORITY,true);
                TIMER_REF = new WeakReference<Timer>(timer);
            }
        }

        return timer;
    }
}
