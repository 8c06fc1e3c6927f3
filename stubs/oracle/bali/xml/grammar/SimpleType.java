// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

/**
 * A simple (text-only) type of a grammar.
 */
public interface SimpleType extends GrammarComponent
{
  int getVariety();

  /**
   * Checks a value against the type.
   * @throws GrammarException if the value is not valid
   */
  void validateValue(String value) throws GrammarException;
}
