package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentCondition;

import org.w3c.css.sac.CSSException;
import org.w3c.dom.Node;

/**
 * Condition that matches nodes whose source DOM node has a given local name and namespace
 */
class SourceNodeCondition extends ContentCondition
{

   /**
    * constructs a condition that matches nodes whose source node has the given qualified name
    * @param qualifiedName [localName, namespaceURI]
    * @throws CSSException in case of failure
    */
   SourceNodeCondition(String[] qualifiedName) throws CSSException
   {
      // Both slots must be present; a one- or three-element array is rejected the same way as
      // null, before any element is read.
      if (qualifiedName == null || qualifiedName.length != 2)
         throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
      
      // save tag name
      m_LocalName = qualifiedName[0];
      m_Namespace = qualifiedName[1];
      // Null parts are refused here so that match, getHashCode and toString can use the fields
      // without null checks.
      if (m_LocalName == null || m_Namespace == null)
         throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
   }


   @Override
   public boolean match(Node sourceNode, CSSValues currentlyMatchedValues, CascadingContext<Node> context)
   {
      // W3C DOM path: the node itself is tested, and the cascade values and context play no part.
      return match(sourceNode);
   }

   
   @Override
   public boolean match(ONode content, CSSValues currentlyMatchedValues, CascadingContext<ONode> context)
   {
      // ONode path: the test runs against the foreign source DOM node, which may be null; null
      // simply fails the match.
      return match(content.getForeignSourceDomNode());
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
      // Fixed specificity, the same value UndefinedPropertyCondition returns, so these conditions
      // weigh alike in the cascade.
      return 40000;
   }


   @Override
   public final short getConditionType()
   {
      // Not one of the SAC condition type constants; callers switching on the type must treat -1
      // as a custom condition.
      return -1;
   }

   
   /**
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      return ":source(" + m_LocalName + ", " + m_Namespace + ")";
   }
   
   
   /**
    * Determines if the given source node matches the condition
    */
   private final boolean match(Node sourceNode)
   {
      // Only elements can match; text, comment and attribute nodes are rejected before any name is
      // compared.
      if (sourceNode == null || sourceNode.getNodeType() != Node.ELEMENT_NODE)
         return false;
      
      // The local name compares exactly and case-sensitively; nodes built without namespace
      // support return a null local name and never match.
      if (!m_LocalName.equals(sourceNode.getLocalName()))
         return false;
      
      // A namespace of "*" accepts any namespace, including none; otherwise a node with a null
      // namespace URI never matches.
      return "*".equals(m_Namespace) || m_Namespace.equals(sourceNode.getNamespaceURI());
   }
   

   @Override
   protected int getHashCode()
   {
      // The hash comes from the names, but equalsImpl uses identity, so two equal-looking
      // conditions stay distinct while sharing a bucket.
      return m_LocalName.hashCode() + m_Namespace.hashCode();
   }
   
   @Override
   protected final boolean equalsImpl(ContentCondition condition)
   {
      // Identity comparison: two conditions built from the same name pair are not equal.
      return (condition == this);
   }

   
   /// <summary>
   /// Name of the node we need to match
   /// </summary>
   private final String m_LocalName;
   private final String m_Namespace;
}
