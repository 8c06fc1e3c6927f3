// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar.util;

import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.SimpleType;

/**
 * Maps simple types to Java classes. Types are mapped to String.
 */
public class JavaTypeManager
{
  private static final JavaTypeManager _INSTANCE = new JavaTypeManager();

  public static JavaTypeManager getInstance()
  {
    return _INSTANCE;
  }

  public Class getJavaClass(SimpleType type) throws GrammarException
  {
    if (type == null)
      throw new GrammarException("no type");
    return String.class;
  }
}
