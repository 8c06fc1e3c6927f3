package oracle.jdevimpl.webapp.model.events;

import java.util.EventObject;

import oracle.jdevimpl.webapp.model.content.dom.OContent;

/**
 * <P>
 * Base class for events sent by the OMutationEvents
 */
public abstract class OEvent extends EventObject
{
  /**
   * Construct a new OEvent with given type
   * @param source EventObject source
   * @param eventType String identifying the event type
   */
  protected OEvent(Object source, String eventType)
  {
    // The type first set here is normally replaced by initOEvent when a subclass initializes the
    // event.
    super(source);
    _mEventType = eventType;
  }


  /**
   * Getter for the target content of the event
   * @return The content that was target of the change
   */
  public OContent getTargetContent()
  {
    return _mTarget;
  }


  /**
   * Returns the event's type.
   * @return the event's type
   */
  public String getType()
  {
    return _mEventType;
  }


  /**
   * Returns whether the event is a bubbling event. If the event can bubble then this value is true else this value is false.
   * @return true if this is a bubbling event; else false.
   */
  public boolean getBubbles()
  {
    return _mBubbles;
  }


  /**
   * Returns whether the event is cancelable. If the event can be canceled then this value is true else this value is false.
   * @return true if this event can be cancelled; else false.
   */
  public boolean getCancelable()
  {
    return _mCancelable;
  }


  /**
   * True if the event can be undone and contains descriptions of the state changes that can be used for that purpose
   * @return true if the event can be undone and contains descriptions of the state changes that can be used for that purpose
   */
  public boolean isUndoable()
  {
    return _mUndoable;
  }


  /**
   * If an event is cancelable the preventDefault method is used to signify that the event is to be canceled meaning any default action normally taken by an implementation as a result of
   * the event should not occur. If an event's default action occurs an attempt to cancel the event has no
   * effect because the event has completed its dispatch although no additional default actions will occur.
   * An event can be prevented from occurring by calling preventDefault.
   */
  public void preventDefault()
  {
    // Sets a flag only; it has no effect unless the dispatching code checks isDefaultPrevented,
    // and getCancelable is not consulted.
    _mPreventDefault = true;
  }


  /**
   * When called during the dispatch of the event, this method prevents the event from being dispatched to any further nodes in the chain. The method can be called from one or more
   * targets or any additional EventListeners on the same target. However, the event is delivered to all
   * listeners at the target being processed during this pass before propagation is stopped.
   * Once propagation is stopped, however, the event is not delivered to additional targets in the
   * capture/bubbling chain.
   */
  public void stopPropagation()
  {
    // Sets a flag only; the dispatcher must read isPropagationStopped to stop the event.
    _mPropagationStopped = true;
  }


  protected boolean isDefaultPrevented()
  {
    return _mPreventDefault;
  }


  protected boolean isPropagationStopped()
  {
    return _mPropagationStopped;
  }


  protected void setTargetContent(OContent target)
  {
    _mTarget = target;
  }


  /**
   * Resets the prevent and stop flags, so a reused event starts clean; the target is left
   * untouched.
   */
  protected void initOEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg, boolean undoableArg)
  {
    _mPreventDefault = false;
    _mPropagationStopped = false;
    _mEventType = eventTypeArg;
    _mBubbles = canBubbleArg;
    _mCancelable = cancelableArg;
    _mUndoable = undoableArg;
  }


  private OContent _mTarget;
  private String _mEventType;
  private boolean _mCancelable;
  private boolean _mUndoable;
  private boolean _mBubbles;
  private boolean _mPreventDefault;
  private boolean _mPropagationStopped;
}
