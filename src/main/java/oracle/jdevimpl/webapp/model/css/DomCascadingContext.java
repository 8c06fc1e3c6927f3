/*
 * Answers the CSS engine's node queries over standard W3C DOM nodes. The match methods hand
 * control back to the selector or condition together with this context. The selector can then read
 * IDs, classes, attribute values and names through the other methods here, while canAddChild is
 * left to subclasses.
 */
package oracle.jdevimpl.webapp.model.css;

import java.util.StringTokenizer;

import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.SimpleType;
import oracle.jdeveloper.xml.dtd.grammar.GrammarFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Default DOM accessor (for checking selectors against implementation).
 */
public abstract class DomCascadingContext
  implements CascadingContext<Node>
{
  // implements CascadingContext

  public boolean match(Node node, 
                       ContentSelector selector, 
                       CSSValues currentValues)
  {
    return selector.match(node, currentValues, this);
  }
  
  public boolean match(Node node, 
                       ContentCondition condition, 
                       CSSValues currentValues)
  {
    return condition.match(node, currentValues, this);         
  }
  
  public String getID(Node node)
  {
    // Only elements carry an id; any other node type yields null.
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return null;

    String id = ((Element)node).getAttributeNS(null, "id");
    if (id != null)
    {
      // An id value that fails validation against the built-in grammar type is reported as null,
      // so selectors never see it.
      try
      {
        // built-in ID type
        SimpleType idType = GrammarFactory.getBuiltInType(0);
        idType.validateValue(id);
      }
      catch (GrammarException validateException)
      {
        id = null;
      }
    }

    return id;
  }
  
  public String[] getClasses(Node node)
  {
    // Non-elements and elements without a class attribute yield a fresh empty array rather than
    // null.
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return new String[0];
      
    String attributeValue = ((Element)node).getAttributeNS(null, "class");
    if (attributeValue == null)
      return new String[0];
    
    // Splits on the tokenizer's default whitespace delimiters, so "a  b\tc" gives three names and
    // runs of spaces produce no empty entries.
    StringTokenizer tokenizer = new StringTokenizer(attributeValue);

    String  classes[] = new String[tokenizer.countTokens()];
    
    for (int i=0; i < classes.length; i++)
      classes[i] = tokenizer.nextToken();

    return classes;
  }

  public String getAttributeValue(Node node, 
                                  String attrName, 
                                  boolean onlySpecified)
  {
    // Looks the attribute up with no namespace. A missing attribute gives null, while one present
    // with a null value comes back as an empty string.
    Node attr = node.getAttributes().getNamedItemNS(null, attrName);
    if (attr == null)
      return null;
    
    String attrValue = attr.getNodeValue();
    if (attrValue == null)
      attrValue = "";

    return attrValue;
  }

  
  public String getNodeName(Node node)
  {
    return node.getLocalName();
  }
}
