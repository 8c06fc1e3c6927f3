// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

/**
 * The content type of an element definition. Variety 6 stands for empty content.
 */
public interface ComplexType extends GrammarComponent
{
  int getVariety();
}
