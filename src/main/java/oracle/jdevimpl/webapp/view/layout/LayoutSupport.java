package oracle.jdevimpl.webapp.view.layout;

import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.feedback.FeedbackManager;

/**
 * Layout support - this class provides support for dispatching layout listener
 * events
 */
public class LayoutSupport
{

    /**
     * Create a new LayoutSupport instance
     */
    public LayoutSupport()
    {
    }

    /**
     * Add layout listener
     * 
     * @param layoutListener layout listener
     */
    synchronized public void addLayoutListener(LayoutListener layoutListener)
    {
        // Null listeners are ignored instead of being stored, so dispatch never meets a null.
        if (layoutListener == null)
            return;

        _mListeners.add(layoutListener);
    }

    /**
     * Remove layout listener
     * 
     * @param layoutListener layout listener
     */
    synchronized public void removeLayoutListener(LayoutListener layoutListener)
    {
        if (layoutListener == null)
            return;

        // Removes one occurrence; a listener added twice stays registered once.
        _mListeners.remove(layoutListener);
    }

    /**
     * Signal layout is starting
     */
    public void startLayout()
    {
        // The copy-on-write list lets a listener add or remove listeners during dispatch.
        // Iteration uses a snapshot, so the change applies from the next event.
        for (LayoutListener listener : _mListeners)
        {
            try
            {
                listener.layoutStarted();
            }
            catch (Exception e)
            {
                // One failing listener is reported and does not keep the others from being
                // notified.
                FeedbackManager.reportException(e);
            }
        }
    }

    /**
     * Signal layout is finished
     * 
     * @param interrupted true if layout was interrupted
     */
    public void endLayout(boolean interrupted)
    {
        for (LayoutListener listener : _mListeners)
        {
            try
            {
                // The same isolation applies here, so every listener still gets layoutFinished
                // even if an earlier one throws.
                listener.layoutFinished(interrupted);
            }
            catch (Exception e)
            {
                FeedbackManager.reportException(e);
            }
        }
    }

    private CopyOnWriteArrayList<LayoutListener> _mListeners = 
      new CopyOnWriteArrayList<LayoutListener>();
}
