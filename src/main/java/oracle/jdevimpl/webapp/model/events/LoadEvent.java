package oracle.jdevimpl.webapp.model.events;

import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;

/**
 * Event firing when a load in the document occurs
 */
public class LoadEvent extends OMutationEvent
{
   public static final String LOAD_EVENT_TYPE = "DOMLoadPerformed";
   
   public static final short BEGIN = 0;
   public static final short END = BEGIN + 1;
   public static final short CANCEL = END + 1;
   /**
    * Mirrors the EditEvent codes 0 to 3; ENDING has no is-method here either.
    */
   public static final short ENDING = CANCEL + 1;
   
   
   /**
    * Construct a load event
    * @param loadType One of BEGIN, END, CANCEL, ENDING 
    * @param document Document that is in the load process
    */
   public LoadEvent(short loadType, ODocument document)
   {
      super(document);
      _mLoadType = loadType;
      // Unlike EditEvent, the document is also set as the target content.
      setTargetContent(document);
      initOMutationEvent(LOAD_EVENT_TYPE, true, false, true,(OContent) null);
   }


   /**
    * Getter for the load type being done
    */
   public short getLoadType()
   {
      return _mLoadType;
   }


   /**
    * Returns true if the load type being done is beginning a load
    */
   public boolean isBeginLoad()
   {
      return _mLoadType == BEGIN;
   }


   /**
    * Returns true if the load type being done is ending a load
    */
   public boolean isEndLoad()
   {
      return _mLoadType == END;
   }


   /**
    * Returns true if the load type being done is cancelling a load
    */
   public boolean isCancelLoad()
   {
      return _mLoadType == CANCEL;
   }
   
   
   /**
    * The load type
    */
   private short _mLoadType;
}
