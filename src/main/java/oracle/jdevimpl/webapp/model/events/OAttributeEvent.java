package oracle.jdevimpl.webapp.model.events;

import oracle.jdevimpl.webapp.model.content.dom.OAttribute;

public abstract class OAttributeEvent extends OMutationEvent
{
  /**
   * Event type associated with the OAttributeEvent
   */
  public static final String ATTRIBUTE_EVENT_TYPE = "DOMAttrModified";


  /**
   * An attribute was set.
   */
  public static final short ATTRSET = 0;
  /**
   * An attribute was unset, i.e. removed.
   */
  public static final short ATTRUNSET = ATTRSET + 1;
  /**
   * An attribute was modified.
   */
  public static final short ATTRMODIFIED = ATTRUNSET + 1;


  /**
   * Subclasses supply storage for the change type, name and values.
   */
  protected OAttributeEvent(Object source)
  {
    super(source);
  }

  /**
   * Returns the kind of action being taken, based on the type constants.
   */
  public abstract short getAttrChangeType();
  /**
   * Returns the attribute that was changed.
   */
  public abstract OAttribute getAttribute();
  /**
   * Returns the name of the attribute.
   * @return the name of the attribute
   */
  public abstract String getAttrName();



  /**
   * Returns the attribute's new value.
   * @return the attribute's new value
   */
  public abstract Object getNewOValue();

  /**
   * Returns the attribute's old value.
   * @return the attribute's old value
   */
  public abstract Object getPrevOValue();
}
