package oracle.jdevimpl.webapp.model.events;

import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;

/**
 * Event firing when change in the edit state of the document occurs
 */
public class EditEvent extends OMutationEvent
{
   public static final String EDIT_EVENT_TYPE = "DOMEditPerformed";
   
   public static final short BEGIN = 0;
   /**
    * The values run 0 to 3 in declaration order, so reordering these lines changes the numeric
    * codes.
    */
   public static final short END = BEGIN + 1;
   public static final short CANCEL = END + 1;
   /**
    * ENDING has no is-method; callers must compare getEditType directly.
    */
   public static final short ENDING = CANCEL + 1;
   
   
   /**
    * Construct an edit event
    * @param editType One of BEGIN, END, CANCEL, ENDING 
    * @param document Document that is being edited
    */
   public EditEvent(short editType, ODocument document)
   {
      // The description defaults to "", never null.
      this(editType, "", document);
   }
   
   
   /**
    * Construct an edit event
    * @param editType One of BEGIN, END, CANCEL, ENDING 
    * @param editDescription Description of the edit
    * @param document Document that is being edited
    */
   public EditEvent(short editType, String editDescription, ODocument document)
   {
      super(document);
      _mEditType = editType;
      _mEditDescription = editDescription;
      // An edit event has no related content and no target content; only the source identifies the
      // document.
      initOMutationEvent(EDIT_EVENT_TYPE, true, false, true,(OContent) null);
   }


   /**
    * Getter for the edit type being done
    */
   public short getEditType()
   {
      return _mEditType;
   }


   /**
    * Getter for the description of the edit being done
    */
   public String getEditDescription()
   {
      return _mEditDescription;
   }


   /**
    * Returns true if the edit type being done is beginning an edit
    */
   public boolean isBeginEdit()
   {
      return _mEditType == BEGIN;
   }


   /**
    * Returns true if the edit type being done is ending an edit
    */
   public boolean isEndEdit()
   {
      return _mEditType == END;
   }


   /**
    * Returns true if the edit type being done is cancelling an edit
    */
   public boolean isCancelEdit()
   {
      return _mEditType == CANCEL;
   }
   
   
   /**
    * The edit type
    */
   private short _mEditType;
   /**
    * Description of the edit
    */
   private String _mEditDescription;
}
