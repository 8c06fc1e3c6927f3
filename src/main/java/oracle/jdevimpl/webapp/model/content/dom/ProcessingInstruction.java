package oracle.jdevimpl.webapp.model.content.dom;

import java.util.Iterator;

/**
 *  Represents a processing instruction.
 */
public class ProcessingInstruction extends GenericNode 
                                   implements OProcessingInstruction
{
   private String _mTarget;
   /**
    * Starts empty so getPIData never returns null before setPIData is called.
    */
   private String _mData = "";
   
   /**
    * Returns the PI's data.
    * 
    * @return data
    */
   public String getPIData() 
   {
      return _mData;
   }
   
   /**
    * Sets the PI's data.
    */
   public void setPIData(String data) 
   {
      this._mData = data;
   }
   
   
   
   /**
    * Returns the PI's target.
    * 
    * @return target
    */
   public String getTarget() 
   {
      return _mTarget;
   }
   
   public void setTarget(String target) 
   {
      this._mTarget = target;
      
      // the node name follows the target
      this._mName = _mTarget;
   }
   
   /**
    * @return children's iterator
    */
   public Iterator getChildren()
   {
     // A processing instruction has no children, which matches mayHaveChildren returning false.
     return null;
   }

   /**
    * @return true if the children are fully known, false if they must be resolved
    */
   public boolean mayHaveChildren()
   {
     return false;
   }

   public int getLastOffset()
   {
     // No child characters, so the last offset is always zero.
     return 0;
   }

   public void preAccept(ContentVisitor visitor)
   {
     visitor.preVisit(this);
   }

   public void postAccept(ContentVisitor visitor)
   {
     visitor.postVisit(this);
   }
   
    public short getOContentType()
    {
        return 5;
    }
}
