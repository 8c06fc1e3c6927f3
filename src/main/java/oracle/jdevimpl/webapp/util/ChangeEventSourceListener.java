package oracle.jdevimpl.webapp.util;

import java.awt.EventQueue;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.ide.config.ChangeEventSource;

/**
 * Listens to the changes of preference sources (ChangeEventSource) and hands each change to
 * sourceChanged. Attach it to a source with attach, take it off with dettach.
 */
public abstract class ChangeEventSourceListener implements ChangeListener
{
  private final boolean _mOnEventThread;

  public ChangeEventSourceListener()
  {
    this(false);
  }

  /**
   * @param onEventThread true to have sourceChanged called on the event dispatch thread
   */
  public ChangeEventSourceListener(boolean onEventThread)
  {
    _mOnEventThread = onEventThread;
  }

  /**
   * A null source is ignored here and in dettach.
   */
  public void attach(ChangeEventSource source)
  {
    if (source != null)
      source.addChangeListener(this);
  }

  public void dettach(ChangeEventSource source)
  {
    if (source != null)
      source.removeChangeListener(this);
  }

  public void stateChanged(ChangeEvent event)
  {
    Object source = event.getSource();
    // Events whose source is not a ChangeEventSource are dropped.
    if (!(source instanceof ChangeEventSource))
      return;
    final ChangeEventSource changed = (ChangeEventSource)source;
    // On the dispatch thread the call runs at once, before stateChanged returns. From any other
    // thread it is queued and runs later, so the source may have changed again by then.
    if (_mOnEventThread && !EventQueue.isDispatchThread())
    {
      EventQueue.invokeLater(new Runnable()
      {
        public void run()
        {
          sourceChanged(changed);
        }
      });
    }
    else
    {
      sourceChanged(changed);
    }
  }

  /**
   * Called with the source that changed.
   */
  protected abstract void sourceChanged(ChangeEventSource source);
}
