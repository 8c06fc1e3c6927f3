// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

import java.util.ArrayList;
import java.util.List;

/**
 * A grammar provider over a list of grammars added one by one.
 */
public class SimpleGrammarProvider implements GrammarProvider
{
  private final List<Grammar> _grammars = new ArrayList<Grammar>();

  public SimpleGrammarProvider()
  {
  }

  public synchronized void addGrammar(Grammar grammar) throws GrammarException
  {
    if (grammar == null)
      throw new GrammarException("null grammar");
    if (!_grammars.contains(grammar))
      _grammars.add(grammar);
  }

  public synchronized void removeGrammar(Grammar grammar)
  {
    _grammars.remove(grammar);
  }

  public synchronized Grammar getGrammarForNamespace(String namespace)
  {
    for (Grammar g : _grammars)
    {
      String ns = g.getTargetNamespace();
      if ((ns == null) ? (namespace == null || namespace.length() == 0) : ns.equals(namespace))
        return g;
    }
    return null;
  }
}
