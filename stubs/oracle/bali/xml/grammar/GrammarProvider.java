// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

/**
 * Supplies the grammars known for namespaces.
 */
public interface GrammarProvider
{
  Grammar getGrammarForNamespace(String namespace);
}
