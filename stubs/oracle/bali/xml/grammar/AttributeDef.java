// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

/**
 * The definition of an attribute.
 */
public interface AttributeDef extends GrammarComponent
{
  SimpleType getType();

  String getDefaultValue();

  String getFixedValue();

  boolean isRequired();
}
