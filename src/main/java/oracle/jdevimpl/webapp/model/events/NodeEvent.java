package oracle.jdevimpl.webapp.model.events;

import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class NodeEvent extends ONodeEvent
{

   /**
    * Construct an empty NodeEvent
    * @param source EventObject source
    */
   public NodeEvent(Object source)
   {
      super(source);
   }


   /**
    * Construct a new NodeEvent with given type, parent, child and index
    * @param type Type of the event: INSERTED, REPLACED, REMOVED, CONTENT_CHANGED, FLAG_CHANGED
    * @param source EventObject source
    * @param parent Parent of the node that changed
    * @param child Node that changed
    * @param index Index of the child in the whole list of children of the parent 
    */
   public NodeEvent(short type, Object source, OElement parent, ONode child, int index)
   {
      // Without a replaced child, which fits INSERTED and REMOVED events.
      this(type, source, parent, child, null, index);
   }


   /**
    * Construct a new NodeEvent with given type, parent, child, replaced child and index
    * @param type Type of the event: INSERTED, REPLACED, REMOVED, CONTENT_CHANGED, FLAG_CHANGED
    * @param source EventObject source
    * @param parent Parent of the node that changed
    * @param child Node that changed
    * @param oldchild Node that was replaced, if any
    * @param index Index of the child in the whole list of children of the parent 
    */
   public NodeEvent(short type, Object source, OElement parent, ONode child, ONode oldchild, int index)
   {
      super(source);
      setTargetContent(child);
      initNodeEvent(type, index, oldchild, parent);
   }


   /**
    * Construct a new NodeEvent with given type for a node
    * @param type Type of the event: INSERTED, REPLACED, REMOVED, CONTENT_CHANGED, FLAG_CHANGED
    * @param source EventObject source
    * @param node Content that changed
    */
   public NodeEvent(short type, Object source, ONode node)
   {
      super(source);
      setTargetContent(node);
      // The node is both target and related content, and index -1 marks no known position in a
      // parent.
      initNodeEvent(type, -1, null, node);
   }


   /**
    * Init the ONode event members
    * @param type Type of the event: INSERTED, REPLACED, REMOVED, CONTENT_CHANGED
    * @param index Position of the node that changed in its parent
    * @param oldchild Node that was replaced/inserted/removed
    * @param parent Parent of the node that changed in its parent
    */
   public void initNodeEvent(short type, int index, ONode oldchild, ONode parent)
   {
      _mType = type;
      _mIndex = index;
      _mOldChild = oldchild;
      // The type indexes CONTENT_EVENT_TYPES, so it must be 0 to 4 or an
      // ArrayIndexOutOfBoundsException is thrown. Here the related content is the parent.
      initOMutationEvent(CONTENT_EVENT_TYPES[type], true, false, true, parent);
   }


   /**
    * Getter for the type of the event
    */
   public short getEventType()
   {
      return _mType;
   }


   /**
    * Getter for the replaced child
    */
   public ONode getReplacedChild()
   {
      return _mOldChild;
   }

   
   /**
    * Getter for the index of the node in its parent
    */
   public int getIndex()
   {
      return _mIndex;
   }

   
   /**
    * The type of state change that has occurred
    */
   private short _mType;
   /**
    * Child that was replaced
    */
   private ONode _mOldChild;
   /**
    * Index of the node in its parent
    */
   private int _mIndex;
}
