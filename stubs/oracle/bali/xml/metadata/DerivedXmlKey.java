// Stand-in for the host IDE's XML metadata (oracle.bali.xml.metadata); not the host's code.
package oracle.bali.xml.metadata;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;

import org.w3c.dom.Node;

/**
 * A key derived from its parent's key: an attribute of an element, or an element in the
 * context of its parent element.
 */
public class DerivedXmlKey extends ImmutableXmlKey
{
  private DerivedXmlKey(short nodeType, QualifiedName elementQName,
                        QualifiedName attributeQName, XmlKey parentKey)
  {
    super(nodeType, elementQName, attributeQName, parentKey);
  }

  /**
   * The key of the named attribute (no namespace) on elements of the given key.
   */
  public static XmlKey createAttributeKey(GrammarResolver resolver, XmlKey elementKey,
                                          String attributeName)
  {
    QualifiedName elementQName = (elementKey == null) ? null : elementKey.getElementQName();
    return new DerivedXmlKey(Node.ATTRIBUTE_NODE, elementQName,
                             QualifiedName.getQualifiedName(null, attributeName), elementKey);
  }

  /**
   * The key of the attribute of the qualified name on elements of the given key.
   */
  public static XmlKey createAttributeKey(GrammarResolver resolver, XmlKey elementKey,
                                          QualifiedName attributeQName)
  {
    QualifiedName elementQName = (elementKey == null) ? null : elementKey.getElementQName();
    return new DerivedXmlKey(Node.ATTRIBUTE_NODE, elementQName, attributeQName, elementKey);
  }

  /**
   * The key of the named element as a child of elements of the given key.
   */
  public static XmlKey createElementKey(GrammarResolver resolver, XmlKey parentKey,
                                        QualifiedName elementQName)
  {
    return new DerivedXmlKey(Node.ELEMENT_NODE, elementQName, null, parentKey);
  }
}
