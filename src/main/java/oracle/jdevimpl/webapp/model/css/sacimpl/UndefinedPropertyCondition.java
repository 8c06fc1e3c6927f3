package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentCondition;

import org.w3c.dom.Node;

/**
 * Condition that matches when none of the given properties is specified in the currently matched values
 */
class UndefinedPropertyCondition extends ContentCondition
{

   /**
    * The array is stored as given, not copied, so later changes by the caller alter what the
    * condition checks; a null array fails on first use.
    */
   UndefinedPropertyCondition(String[] properties)
   {
      m_PropertyNames = properties;
   }


   @Override
   public boolean match(Node sourceNode, CSSValues currentlyMatchedValues, CascadingContext<Node> context)
   {
      // Only the values matched so far decide the result; the node and the context are ignored.
      return match(currentlyMatchedValues);
   }

   
   @Override
   public boolean match(ONode content, CSSValues currentlyMatchedValues, CascadingContext<ONode> context)
   {
      return match(currentlyMatchedValues);
   }

   
   /**
    * @see oracle.jdevimpl.webapp.model.css.ContentCondition#getDynamicPseudoClasses()
    */
   @Override
   public int getDynamicPseudoClasses()
   {
      return 0;
   }
   
   
   /**
    * @see oracle.jdevimpl.webapp.model.css.ContentCondition#getConditionSpecificity()
    */
   @Override
   public int getConditionSpecificity()
   {
      return 40000;
   }


   @Override
   public final short getConditionType()
   {
      // Not one of the SAC condition type constants; callers must treat -1 as a custom condition.
      return -1;
   }

   
   /**
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      // Builds for example ":undefined-property(color, font-size)", or ":undefined-property()"
      // when the array is empty.
      StringBuffer str = new StringBuffer(":undefined-property(");
      for (int i = 0; i < m_PropertyNames.length; i++)
      {
         str.append(m_PropertyNames[i]);
         if (i < (m_PropertyNames.length-1)) str.append(", ");
      }
      
      str.append(")");
      return str.toString();
   }
   
   
   /**
    * Determines if the property is undefined and thus if the condition matches
    */
   private final boolean match(CSSValues currentlyMatchedValues)
   {
      // For all values specified, let's look up the matched values and see whether the property is defined or not
      if (currentlyMatchedValues == null) return false;
      // The check stops at the first specified property; with an empty array the loop never runs
      // and the condition always matches.
      for (int i = 0; i < m_PropertyNames.length; i++)
      {
         // There is no way as to now to see if the value already comes from the UA defaults or not... 
         // This should only be used with properties that are inherited
         if (currentlyMatchedValues.isSpecified(m_PropertyNames[i])) return false;
      }

      // Reached only when no listed property is specified, that is, when every one is still
      // undefined.
      return true;
   }

   @Override
   protected int getHashCode()
   {
      // Array identity hash, not a hash of its contents, which stays consistent with the identity
      // test in equalsImpl.
      return m_PropertyNames.hashCode();
   }
   
   @Override
   protected final boolean equalsImpl(ContentCondition condition)
   {
      return (condition == this);
   }

   private final String[] m_PropertyNames;
}
