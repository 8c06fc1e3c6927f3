package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.javatools.parser.css.TokenizerUtil;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.sacext.Condition2;

import org.w3c.css.sac.Condition;
import org.w3c.dom.Node;

/**
 * Implementation of SAC AttributeCondition for exact, one-of, hyphen,
 * prefix, suffix and substring attribute matches.
 */
class SacAttributeCondition extends AbstractSacAttributeCondition
                                 implements Condition2
{
  /**
   * Create instance of subtype type (ATTR_EQUALS, ATTR_CONTAINS etc.) with 
   * the AttributeCondition specifying name, namespace, the value and if the 
   * attribute needs to exist)
   */
  SacAttributeCondition(short  type,
                        String  localName,
                        String  namespaceURI,
                        boolean specified,
                        String  value)
  {
    super(type, localName, namespaceURI, specified, value);
  }

  
  //  baseclass impl
  
  /**
   * Evaluates the condition on the provided ONode.
   */
  @Override
  protected boolean match(
                    ONode               node, 
                    CascadingContext<ONode>   context)
  {
    String attrValue = null;
 
    // With no local name, attrValue stays null. Every branch below except an unspecified exact
    // match would then throw on it.
    if (this.getLocalName() != null)
    {
      attrValue = context.getAttributeValue(node, this.getLocalName(), this.getSpecified());
      if (attrValue == null)
        return false;
    }
    switch (this.getConditionType())
    {
      case Condition.SAC_ATTRIBUTE_CONDITION:
      {
        // case sensitivity: The treatment of attribute values is a document
        // language issue. [CSS21] The following selector represents an element 
        // "span" whose "class" attribute has the exact value "example" 
        // (assuming the document is HTML or simple XML with a document language 
        // specified.)
        // in an "HTML" document, the style attribute is an HTML attribute 
        // usually uppercase version of the name, for ex: [TYPE]

        if (! this.getSpecified())
          return true;
        
        boolean equal = false;
        
        // Values without a leading underscore are compared ignoring case. For example, [type=TEXT]
        // matches "text".
        if (! this.getValue().startsWith("_") )
        {
          equal = this.getValue().equalsIgnoreCase(attrValue);
        }
        else
        {
          // leading underscore: compare the rest exactly, or the whole value
          // ignoring case
          equal = this.getValue().substring(1).equals(attrValue);
          // For a value "_Foo", the attribute matches "Foo" exactly, or "_foo" in any case.
          equal |= this.getValue().equalsIgnoreCase(attrValue);
        }
        return equal;
      }

      
      case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
      {
        return containsWord(attrValue);
      }

      
      case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
      {
        if (! attrValue.startsWith(this.getValue()))
          return false;
        
        // For the value "en", "en" and "en-US" match but "english" does not.
        if (  attrValue.length() > this.getValue().length() && 
              attrValue.charAt(this.getValue().length()) != '-'  )
        {
          return false;
        }
        
        return true;
      }
      
      
      // Types 20, 21 and 22 are the prefix (^=), suffix ($=) and substring (*=) tests, as toString
      // also shows. Comparisons here are case-sensitive.
      case 20: // begins with
        if (attrValue.startsWith(this.getValue()))
          return true;
        return false;

        
      case 21: // ends with
        if (attrValue.endsWith(this.getValue()))
          return true;
        return false;

        
      case 22: // substring
        if (attrValue.contains(this.getValue()))
          return true;
        return false;

        
      default:
        return false;
    }

  }
  
  
  /**
   * XML version of match
   */
  @Override
  protected boolean matchNode(
                    Node                                  node, 
                    CascadingContext<org.w3c.dom.Node>    context)
  {
    // Same rules as the ONode version; the two must be kept in step.
    String attrValue = null;
 
    if (this.getLocalName() != null)
    {
      attrValue = context.getAttributeValue(node, this.getLocalName(), this.getSpecified());
      if (attrValue == null)
        return false;
    }

    switch (this.getConditionType())
    {
      case Condition.SAC_ATTRIBUTE_CONDITION:
      {
        if (! this.getSpecified())
          return true;
          
        boolean equal = false;
        
        if (! this.getValue().startsWith("_") )
        {
          equal = this.getValue().equalsIgnoreCase(attrValue);
        }
        else
        {
          // leading underscore: compare the rest exactly, or the whole value
          // ignoring case
          equal = this.getValue().substring(1).equals(attrValue);
          equal |= this.getValue().equalsIgnoreCase(attrValue);
        }
        return equal;
      }

      
      case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
      {
        return containsWord(attrValue);
      }

      
      case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
      {
        if (! attrValue.startsWith(this.getValue()))
          return false;
        
        if (attrValue.length() > this.getValue().length() && attrValue.charAt(this.getValue().length()) != '-'  )
          return false;
        
        return true;
      }
      
      
      case 20: // begins with
        if (attrValue.startsWith(this.getValue()))
          return true;
        return false;

        
      case 21: // ends with
        if (attrValue.endsWith(this.getValue()))
          return true;
        return false;

        
      case 22: // substring
        if (attrValue.contains(this.getValue()))
          return true;
        return false;

        
      default:
        return false;
    }

  }
  
  /**
   * Tests each occurrence of the value in turn for a whole word of the attribute value. For "ab a"
   * searched for "a", the first hit at 0 is followed by 'b', so the later whole-word "a" is tried
   * next.
   */
  private boolean containsWord(String attrValue)
  {
    int i = attrValue.indexOf(this.getValue());
    while (i >= 0)
    {
      boolean  flag = true;
      boolean  flag1 = true;
      if(i > 0)
      {
        char c = attrValue.charAt(i - 1);
        flag = TokenizerUtil.isCSSSpace(c);
      }
      // A match that ends exactly at the end of the string needs no trailing space.
      if(i + this.getValue().length() < attrValue.length())
      {
        char c1 = attrValue.charAt(i + this.getValue().length());
        flag1 = TokenizerUtil.isCSSSpace(c1);
      }
      if (flag && flag1)
        return true;
      i = i < attrValue.length() ? attrValue.indexOf(this.getValue(), i + 1) : -1;
    }
    return false;
  }

  // overrides

  @Override
  public String toString()
  {
    switch (this.getConditionType())
    {
      case Condition.SAC_ATTRIBUTE_CONDITION:
        if (!this.getSpecified())
          return "[" + this.getLocalName() + "]";
        return "[" + this.getLocalName() + "=" + this.getValue() + "]";
      case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
        return "[" + this.getLocalName() + "~=" + this.getValue() + "]";
      case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
        return "[" + this.getLocalName() + "|=" + this.getValue() + "]";
      case 20:
        return "[" + this.getLocalName() + "^=" + this.getValue() + "]";
      case 21:
        return "[" + this.getLocalName() + "$=" + this.getValue() + "]";
      case 22:
        return "[" + this.getLocalName() + "*=" + this.getValue() + "]";
    }
    // Any condition type not listed has no selector syntax here.
    return ":<ERROR>";
  }  
}
