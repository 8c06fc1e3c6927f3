package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentCondition;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.dom.Node;

/**
 * Common base class for SAC attribute conditions.
 */
abstract class AbstractSacAttributeCondition extends ContentCondition
                                 implements AttributeCondition
{
  /** The Condition java constant.  Should not accept ATTRIBUTE here but the
   * weird internal subclasses 
   */
  private final short   type;
  
  /**
   * Namespace URI val
   */
  private final String  nsURI;
  
  /**
   * Local name val
   */
  private final String  name;
  
  /**
   * specified property of AttributeCondition
   */
  private final boolean specified;
  
  /**
   * Value as defined by AttributeCondition.
   */
  private final String  value;


  /**
   * Create instance of subtype type (ATTR_EQUALS, ATTR_CONTAINS etc.) with 
   * the AttributeCondition specifying name, namespace, the value and if the 
   * attribute needs to exist)
   */
  AbstractSacAttributeCondition(
                                short   type,
                                String  localName,
                                String  namespaceURI,
                                boolean specified,
                                String  value)
  {
    this.type   = type;
    // Name, namespace and value are interned so that equalsImpl can compare them with ==.
    this.name   = (localName == null) ? null : localName.intern();
    this.nsURI  = (namespaceURI == null) ? null : namespaceURI.intern();
    this.specified = specified;
    this.value  = (value == null) ? null : value.intern();
  }

  //  AttributeCondition interface

  @Override
  public final short getConditionType() 
  {
    return this.type;
  }

  public final String getNamespaceURI() 
  {
   return this.nsURI;
  }

  public final String getLocalName() 
  {
   return this.name;
  }

  public final boolean getSpecified() 
  {
   return this.specified;
  }

  @Override
  public final String getValue() 
  {
   return this.value;
  }

  
  //  ContentCondition implementation

  @Override
  public boolean match(
                    ONode              node,
                    CSSValues             currentlyMatchedValues,
                    CascadingContext<ONode> context)
  {
    // ONode content types 0 to 3 are evaluated; type 4 and any other type never match.
    switch (node.getOContentType())
    {
      case 0:
      case 1:
      case 2:
      case 3:
        return match(node, context);
        
      
      case 4:
      default:
        return false;
    }
  }

  @Override
  public boolean match(
                    Node                                   node,
                    CSSValues                                 currentlyMatchedValues,
                    CascadingContext<org.w3c.dom.Node>        context)
  {
    // Only element, text, comment and document nodes are evaluated; attribute nodes and any other
    // kind never match.
    switch (node.getNodeType())
    {
      case Node.ELEMENT_NODE:
      case Node.TEXT_NODE:
      case Node.COMMENT_NODE:
      case Node.DOCUMENT_NODE:
        return matchNode(node, context);
   
      
      case Node.ATTRIBUTE_NODE: // properties etc can't be of type Attribute
      default:
        return false;
    }
  }


  @Override
  public int getDynamicPseudoClasses() 
  {
    return 0;
  }

  @Override
  public int getConditionSpecificity() 
  {
    return AbstractSacSelector.SPECIFICITY_BASE;
  }

  /**
   * Evaluate the condition against an ONode.
   */
  protected abstract boolean match(
                    ONode               node, 
                    CascadingContext<ONode>   context);
  
  
 /**
   * Evaluate the condition against a standard DOM node.
   */
  protected abstract boolean matchNode(
                    Node                                  node, 
                    CascadingContext<org.w3c.dom.Node>    context);
  
  @Override
  protected int getHashCode() 
  {
    // The hash comes from the value when present, otherwise from the name. Class conditions always
    // pass a null name, so a null value with a null name would throw here.
    return (value != null) ? value.hashCode(): name.hashCode();
  }

  @Override
  protected boolean equalsImpl(ContentCondition condition) 
  {
    AbstractSacAttributeCondition otherCond = (AbstractSacAttributeCondition) condition;
    // Identity comparison is valid only because every field was interned in the constructor. The
    // condition type is not compared.
    return (  this.specified == otherCond.specified &&
              this.name     == otherCond.name       && // names are interned
              this.value    == otherCond.value      &&
              this.nsURI    == otherCond.nsURI         );
  }  
}
