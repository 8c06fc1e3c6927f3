package oracle.jdevimpl.webapp.model.events;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

public abstract class ONodeEvent extends OMutationEvent
{
  /**
   * Event type names, indexed by the event type constants below
   */
   static final String[] CONTENT_EVENT_TYPES = { "DOMNodeInserted", "Replaced", 
   "DOMNodeRemoved", "Changed", "FlagChanged" };
  /**
   * A child ONode has been added.
   */
  public static final short INSERTED = 0;
  /**
   * A child ONode has been replaced.
   */
  public static final short REPLACED = INSERTED + 1;
  /**
   * A child ONode has been removed.
   */
  public static final short REMOVED = REPLACED + 1;
  /**
   * An ONode has changed state without losing its identity.
   */
  public static final short CONTENT_CHANGED = REMOVED + 1;
  /**
   * Flag data has been changed for an ONode.
   */
  public static final short FLAG_CHANGED = CONTENT_CHANGED + 1;


  protected ONodeEvent(Object source)
  {
    super(source);
  }


  /**
   * Returns the kind of change, based on the type constants.
   */
  public abstract short getEventType();
  /**
   * <code>child</code> is used in REPLACED, and INSERTED events
   * to indicate the <code>ONode</code> that has been replaced by
   * the inserted <code>ONode</code>. This attribute is <code>null</code>
   * otherwise. If the event is a removed event then getReplacedChild() == null, but 
   * if the event is a replaced event then in this case getReplacedChild() != null.
   */
  public abstract ONode getReplacedChild();
  /**
   * Position of the node that is being changed in its parent.
   * Note: This attribute is always positive (but it could be -1 in case the node that is being changed
   * has no known position in an ONode parent)
   */
  public abstract int getIndex();
}
