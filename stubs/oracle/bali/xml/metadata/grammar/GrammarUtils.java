// Stand-in for the host IDE's XML metadata (oracle.bali.xml.metadata); not the host's code.
package oracle.bali.xml.metadata.grammar;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.metadata.XmlKey;

import org.w3c.dom.Node;

/**
 * Grammar look-ups by metadata key.
 */
public final class GrammarUtils
{
  private GrammarUtils()
  {
  }

  /**
   * The element or attribute definition for the key, or null when no grammar defines it.
   */
  public static GrammarComponent getGrammarComponent(GrammarResolver resolver, XmlKey key)
  {
    if (resolver == null || key == null)
      return null;
    if (key.getNodeType() == Node.ELEMENT_NODE)
    {
      Grammar g = resolver.getGrammarForNamespace(key.getNamespace());
      return (g == null) ? null : g.getElementDefByName(key.getLocalName());
    }
    if (key.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      // an attribute of an element: the element's definition gives it, else the grammar's global one
      QualifiedName owner = key.getElementQName();
      Grammar og = (owner == null) ? null : resolver.getGrammarForNamespace(owner.getNamespace());
      ElementDef def = (og == null) ? null : og.getElementDefByName(owner.getName());
      AttributeDef attr = (def == null) ? null : def.getAttributeDefByName(key.getLocalName());
      if (attr != null)
        return attr;
      Grammar g = resolver.getGrammarForNamespace(key.getNamespace());
      return (g == null) ? null : g.getAttributeDefByName(key.getLocalName());
    }
    return null;
  }
}
