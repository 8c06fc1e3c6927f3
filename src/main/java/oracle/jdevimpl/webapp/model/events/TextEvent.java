package oracle.jdevimpl.webapp.model.events;

import oracle.jdevimpl.webapp.model.content.dom.OTextContent;

/**
 * Concrete text mutation event; its related content is always null.
 */
public class TextEvent extends OTextEvent
{
  /**
   * Construct an empty TextEvent
   * @param source EventObject source
   */
  public TextEvent(Object source)
  {

    super(source);
  }


  /**
   * Construct a new TextEvent with given type, container content, value and new value
   * @param type Type of the event: INSERTED, REPLACED, DELETED
   * @param target OTextContent target
   * @param prevOffset Offset at which the change occured in the old value
   * @param prevValue Old value of the modified content
   * @param prevPreformatted Whether the old value is preformatted (white spaces preserved)
   * @param deletedValue Deleted part of the old value
   * @param insertedValue Inserted content value after the replaced value
   * @param newValue New value of the change in the content
   * @param newPreformatted Whether the new value is preformatted (white spaces kept)
   */
  public TextEvent(short type, Object source, OTextContent target, int prevOffset, String prevValue, boolean prevPreformatted,
                    String deletedValue, String insertedValue,
                    String newValue, boolean newPreformatted)
  {
  	super(source);
    initTextEvent(type, prevOffset, prevValue, prevPreformatted, deletedValue, insertedValue, newValue, newPreformatted);
    // Setting the target after init is fine, because initTextEvent does not touch the target.
    setTargetContent(target);
  }


  /**
   * Construct a new TextEvent with given type, container content, value and new value
   * @param type Type of the event: INSERTED, REPLACED, DELETED
   * @param target OTextContent target
   * @param prevOffset Offset at which the change occured in the old value
   * @param prevValue Old value of the modified content
   * @param prevPreformatted Whether the old value is preformatted (white spaces preserved)
   * @param theValue Inserted part for INSERTED events, deleted part otherwise
   * @param newValue New value of the change in the content
   * @param newPreformatted Whether the new value is preformatted (white spaces kept)
   */
  public TextEvent(short type, Object source, OTextContent target, int prevOffset,
                    String prevValue, boolean prevPreformatted, 
                    String theValue, String newValue, boolean newPreformatted)
  {
    super(source);
  	// For INSERTED the single value is the inserted part and the deleted part is null; for
  	// REPLACED and DELETED it is the deleted part and the inserted part is null.
  	if (type == INSERTED)
      initTextEvent(type, prevOffset, prevValue, prevPreformatted, null, theValue, newValue, newPreformatted);
    else
      initTextEvent(type, prevOffset, prevValue, prevPreformatted, theValue, null, newValue, newPreformatted);
    setTargetContent(target);
  }


  public TextEvent(Object source, TextEvent textEvent, OTextContent target)
  {
    super(source);
    setTargetContent(target);
    // Copies every field from the other event and retargets it; the new event starts with the
    // prevent and stop flags cleared.
    _mType = textEvent._mType;
    _mOffset = textEvent._mOffset;
    _mPrevValue = textEvent._mPrevValue;
    _mPrevValuePreformatted = textEvent._mPrevValuePreformatted;
    _mNewValue = textEvent._mNewValue;
    _mNewValuePreformatted = textEvent._mNewValuePreformatted;
    _mDeletedPart = textEvent._mDeletedPart;
    _mInsertedPart = textEvent._mInsertedPart;
    initOMutationEvent(TEXT_EVENT_TYPE, true, false, true, (OTextContent) null);
  }


  /**
   * @see oracle.jdevimpl.webapp.model.events.OTextEvent#getTextTarget()
   */
  public OTextContent getTextTarget()
  {
    return (OTextContent) getTargetContent();
  }


  /**
   * @see oracle.jdevimpl.webapp.model.events.OTextEvent#getEventType()
   */
  public short getEventType()
  {
    return _mType;
  }
  

  /**
   * @see oracle.jdevimpl.webapp.model.events.OTextEvent#getNewValue()
   */
  public String getNewValue()
  {
    return _mNewValue;
  }
  
  
  public boolean isNewPreformatted()
  {
    return _mNewValuePreformatted;
  }


  /**
   * @see oracle.jdevimpl.webapp.model.events.OTextEvent#getPrevValue()
   */
  public String getPrevValue()
  {
    return _mPrevValue;
  }


  public boolean isPrevPreformatted()
  {
    return _mPrevValuePreformatted;
  }


  /**
   * @see oracle.jdevimpl.webapp.model.events.OTextEvent#getDeletedPart()
   */
  public String getDeletedPart()
  {
    return _mDeletedPart;
  }


  /**
   * @see oracle.jdevimpl.webapp.model.events.OTextEvent#getInsertedPart()
   */
  public String getInsertedPart()
  {
    return _mInsertedPart;
  }


  /**
   * @see oracle.jdevimpl.webapp.model.events.OTextEvent#getOffset()
   */
  public int getOffset()
  {
    return _mOffset;
  }


  /**
   * Init the text event members
   * @param type Type of the event: INSERTED, REPLACED, DELETED
   * @param prevOffset Offset at which the change occured in the old value
   * @param prevValue Old value of the modified content
   * @param prevPreformatted Whether the old value is preformatted (white spaces preserved)
   * @param deletedValue Deleted part of the old value
   * @param insertedValue Inserted part of the new value
   * @param newValue New value of the change in the content
   * @param newPreformatted Whether the new value is preformatted (white spaces preserved)
   */
  public void initTextEvent(short type, int prevOffset, String prevValue, boolean prevPreformatted, 
                             String deletedValue, String insertedValue,
                             String newValue, boolean newPreformatted)
  {
    _mType = type;
    _mOffset = prevOffset;
    _mPrevValue = prevValue;
    _mPrevValuePreformatted = prevPreformatted;
    _mDeletedPart = deletedValue;
    _mInsertedPart = insertedValue;
    _mNewValue = newValue;
    _mNewValuePreformatted = newPreformatted;
    // Fixed flags: bubbles, not cancelable, undoable, with null related content as is usual for
    // character data changes.
    initOMutationEvent(TEXT_EVENT_TYPE, true, false, true, null);
  }


  /**
   * The type of state change that has occured
   */
  private short _mType;
  /**
   * Offset at which the change occured in the old value
   */
  private int _mOffset;
  /**
   * Old value of the modified value
   */
  private String _mPrevValue;
  /**
   * Preformatted status of the old value
   */
  private boolean _mPrevValuePreformatted;
  /**
   * New value of the modified value
   */
  private String _mNewValue;
  /**
   * Preformatted status of the new value
   */
  private boolean _mNewValuePreformatted;
  /**
   * Deleted part of the old value, if any
   */
   private String _mDeletedPart;
  /**
   * Inserted part due to a replacement or insertion
   */
  private String _mInsertedPart;
}
