// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

/**
 * Thrown when a grammar cannot be built or a value does not match its type.
 */
public class GrammarException extends Exception
{
  public GrammarException(String message)
  {
    super(message);
  }

  public GrammarException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
