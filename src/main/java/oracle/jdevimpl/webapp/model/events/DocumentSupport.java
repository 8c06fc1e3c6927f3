package oracle.jdevimpl.webapp.model.events;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <P>
 * Used to deliver events to registered listeners when there are changes in the models
 */
public class DocumentSupport
{

  /**
   * Construct an empty DocumentSupport
   */
  public DocumentSupport()
  {
  }


  /**
   * Adds an update listener that will be notified of changes in the Model
   * @param listener Listener that will be notified of the Model changes
   */
    public synchronized void addDocumentListener(DocumentListener listener)
  {
  	// Synchronization only orders registration changes; the list class already lets firing go on
  	// without holding this lock.
  	_mListeners.add(listener);
   }


  /**
   * Removes an update listener from the content
   * @param listener Listener that will be removed from the list of update listeners
   */
    public synchronized void removeDocumentListener(DocumentListener listener)
  {
  	_mListeners.remove(listener);
  }
    

  /**
   * Fires an event that notifies listeners the content has been updated
   * @param cEvent Event encapsulating the change
   */
  public void fireNodeEvent(ONodeEvent cEvent)
  {
    // The depth counts nested deliveries, such as a listener firing another event; it is
    // unsynchronized, so it assumes firing happens on one thread.
    _mEventDeliveryDepth++;
    
    // Iterates over a snapshot of the list, so listeners added or removed during delivery do not
    // disturb this pass.
    for (DocumentListener target : _mListeners)
    {
      try
      {
        // A listener's Exception is swallowed so that the remaining listeners still receive the
        // event; Errors still propagate.
        target.contentChanged(cEvent);
      }
      catch (Exception exc)
      {
        // Ignore the failure and continue sending the other events
      }
    }
    // Not in a finally block: an Error thrown by a listener skips this decrement and leaves
    // isDeliveringEvents true.
    _mEventDeliveryDepth--;
  }
  /**
   * Fires an event that notifies listeners the attribute has been updated
   * @param aEvent Event encapsulating the change
   */
  public void fireAttributeEvent(OAttributeEvent aEvent)
  {
    _mEventDeliveryDepth++;
    
    for (DocumentListener target : _mListeners)
    {

      try
      {
    	target.attributeChanged(aEvent);
      }
      catch (Exception exc)
      {
        // Ignore the failure and continue sending the other events
      }
    }
    _mEventDeliveryDepth--;
  }

  /**
   * Fires an event that notifies listeners the textual content has been updated
   * @param tEvent Event encapsulating the change
   */
  public void fireTextEvent(OTextEvent tEvent)
  {
    _mEventDeliveryDepth++;
    
    for (DocumentListener target : _mListeners)
    {
      try
      {
        target.textChanged(tEvent);
      }
      catch (Exception exc)
      {
        // Ignore the failure and continue sending the other events
      }
    }
    _mEventDeliveryDepth--;
  }

  /**
   * Fires an event that notifies listeners the document has been loaded or is about to be loaded
   * @param loadEvent Encapsulates the load
   */
  public void fireLoadEvent(LoadEvent loadEvent)
  {
    _mEventDeliveryDepth++;
    
    for (DocumentListener target : _mListeners)
    {
      try
      {
        target.loadPerformed(loadEvent);
      }
      catch (Exception exc)
      {
        // Ignore the failure and continue sending the other events
      }
    }
    
    _mEventDeliveryDepth--;
  }
  
  /**
   * Fires an event that encapsulates a change in the edit state of the document
   * @param editEvent Encapsulates the edit
   */
  public void fireEditEvent(EditEvent editEvent)
  {
    _mEventDeliveryDepth++;
    
    for (DocumentListener target : _mListeners)
    {
      try
      {
        target.editPerformed(editEvent);
      }
      catch (Exception exc)
      {
        // Ignore the failure and continue sending the other events
      }
    }
    
    _mEventDeliveryDepth--;
  }


  public boolean isDeliveringEvents()
  {
    // True while any fire method is running, including nested deliveries.
    return _mEventDeliveryDepth > 0;
  }
  /**
   * List of DocumentListeners currently registered for events (includes those that are currently being delivered)
   */
  private CopyOnWriteArrayList<DocumentListener> _mListeners = new CopyOnWriteArrayList<DocumentListener>();
  
  private int _mEventDeliveryDepth;
}
