// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

/**
 * Thrown when a transaction cannot be committed.
 */
public class XmlCommitException extends Exception
{
  public XmlCommitException(String message)
  {
    super(message);
  }

  public XmlCommitException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
