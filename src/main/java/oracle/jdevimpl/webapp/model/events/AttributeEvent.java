package oracle.jdevimpl.webapp.model.events;

import oracle.jdevimpl.webapp.model.content.dom.OAttribute;

/**
 * Concrete attribute mutation event; the related content is the owner of the target attribute.
 */
public class AttributeEvent extends OAttributeEvent
{

   /**
    * Construct an empty AttributeEvent
    * @param source EventObject source
    */
   public AttributeEvent(Object source)
   {
      super(source);
   }


   /**
    * Construct a new AttributeEvent with given type, container content, value and new value
    * @param type Type of the event: ATTRSET, ATTRUNSET, ATTRMODIFIED
    * @param source EventObject source
    * @param content Container content for the attribute
    * @param attributeName Name of the attribute
    * @param prevValue Old value of the attribute
    * @param newValue New value of the change in the content
    */
   public AttributeEvent(short type, Object source, OAttribute content, String attributeName, Object prevValue, Object newValue)
   {
      super(source);
      setTargetContent(content);
      // The target must be set before this call, because initAttributeEvent reads it to find the
      // owner used as related content.
      initAttributeEvent(type, attributeName, prevValue, newValue);
   }


   public AttributeEvent(Object source, AttributeEvent attributeEvent, OAttribute content)
   {
      super(source);
      setTargetContent(content);
      // Copies the fields of another event while retargeting it to a different attribute and
      // source, so the owner is worked out again for the new target.
      initAttributeEvent(attributeEvent._mType, attributeEvent._mAttributeName, attributeEvent._mPrevValue, attributeEvent._mNewValue);
   }


   /**
    * Init the attribute event members
    * @param type Type of the event: ATTRSET, ATTRUNSET, ATTRMODIFIED,
    * @param attributeName Name of the attribute 
    * @param prevValue Old value of the attribute
    * @param newValue New value of the change in the content
    */
   public void initAttributeEvent(short type, String attributeName, Object prevValue, Object newValue)
   {
      _mType = type;
      _mPrevValue = prevValue;
      _mNewValue = newValue;
      _mAttributeName = attributeName;
      // Fixed flags: bubbles, not cancelable, undoable. With no target the related content is
      // null.
      initOMutationEvent(ATTRIBUTE_EVENT_TYPE, true, false, true, (getTargetContent() == null) ?
            null : ((OAttribute) getTargetContent()).getOwner());
   }


   /**
    * @see oracle.jdevimpl.webapp.model.events.OAttributeEvent#getAttribute()
    */
   public OAttribute getAttribute()
   {
      return (OAttribute) getTargetContent();
   }


   /**
    * @see oracle.jdevimpl.webapp.model.events.OAttributeEvent#getAttrChangeType()
    */
   public short getAttrChangeType()
   {
      return _mType;
   }


   /**
    * @see oracle.jdevimpl.webapp.model.events.OAttributeEvent#getAttrName()
    */
   public String getAttrName()
   {
      return _mAttributeName;
   }



   /**
    * @see oracle.jdevimpl.webapp.model.events.OAttributeEvent#getNewOValue()
    */
   public Object getNewOValue()
   {
      return _mNewValue;
   }

   public Object getPrevOValue()
   {
      return _mPrevValue;
   }


   public String getNewValue()
   {
      // A null value reads as "" here; getNewOValue keeps the raw null.
      return (_mNewValue == null) ? "" : _mNewValue.toString();
   }

   public String getPrevValue()
   {
      return (_mPrevValue == null) ? "" : _mPrevValue.toString();
   }
   
   
   /**
    * The type of state change that has occurred
    */
   private short _mType;
   /**
    * Name of the attribute
    */
   private String _mAttributeName;
   /**
    * Previous value of the attribute
    */
   private Object _mPrevValue;
   /**
    * New value of the attribute
    */
   private Object _mNewValue;
}
