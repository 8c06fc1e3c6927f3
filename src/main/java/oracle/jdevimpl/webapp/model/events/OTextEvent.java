package oracle.jdevimpl.webapp.model.events;

import oracle.jdevimpl.webapp.model.content.dom.OTextContent;

public abstract class OTextEvent extends OMutationEvent
{
  /**
   * Event type associated with the OTextEvent
   */
  public static final String TEXT_EVENT_TYPE = "DOMCharacterDataModified";
  /**
   * An OTextContent was inserted to a content.
   */
  public static final short INSERTED = 0;
  /**
   * An OTextContent has been replaced.
   */
  public static final short REPLACED = INSERTED + 1;
  /**
   * An OTextContent has been removed.
   */
  public static final short DELETED = REPLACED + 1;


  protected OTextEvent(Object source)
  {
    super(source);
  }


  /**
   * Returns the target textual representation ONode affected by the event. Note that the first listener on a ONode 
   * may have a different OTextContent returned by this method than later listeners. This might happen if 
   * the OTextContent and its content information were modified by earlier listeners due to new ONode creations that
   * cause invalidation and changes in the OTextContent structures altering the original OTextContent on which the event occured.
   */
  public abstract OTextContent getTextTarget();
  /**
   * Returns the kind of action being taken, based on the type constants.
   */
  public abstract short getEventType();


  /**
   * Returns the ONode's new value.
   */
  public abstract String getNewValue();

  /**
   * Whether whitespace in the new value is preserved.
   */
  public abstract boolean isNewPreformatted();
  /**
   * Returns the ONode's old value.
   */
  public abstract String getPrevValue();

  /**
   * Whether whitespace in the old value is preserved.
   */
  public abstract boolean isPrevPreformatted();
  /**
   * Returns the value of the ONode that was removed from its parent. This may be
   * null in the case of a pure insert operation.
   */
  public abstract String getDeletedPart();
  /**
   * Returns the inserted value into the textual representation of an ONode.
   */
  public abstract String getInsertedPart();
  /**
   * Returns the offset in the target textual representation that was affected by this change
   */
  public abstract int getOffset();
}
