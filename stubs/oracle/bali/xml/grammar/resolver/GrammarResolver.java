// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar.resolver;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.FixedAttributeElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarProvider;

/**
 * Resolves grammars for namespaces through a grammar provider.
 */
public class GrammarResolver implements GrammarProvider
{
  private final GrammarProvider _provider;

  public GrammarResolver(GrammarProvider provider)
  {
    _provider = provider;
  }

  public GrammarProvider getGrammarProvider()
  {
    return _provider;
  }

  /**
   * The grammar for the namespace, or null when none is known.
   */
  public Grammar getGrammarForNamespace(String namespace)
  {
    return (_provider == null) ? null : _provider.getGrammarForNamespace(namespace);
  }

  /**
   * The name of the attribute whose fixed value selects a specialised definition of the
   * element, or null when it has none.
   */
  public String getFixedAttributeName(ElementDef elementDef)
  {
    return null;
  }

  /**
   * The definition of the element specialised for the attribute value, or null.
   */
  public FixedAttributeElementDef getFixedAttributeElementDef(ElementDef elementDef,
                                                              String attributeName,
                                                              String attributeValue)
  {
    return null;
  }
}
