// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

/**
 * A named part of a grammar: an element, attribute or type definition.
 */
public interface GrammarComponent
{
  String getName();

  String getTargetNamespace();

  QualifiedName getQualifiedName();
}
