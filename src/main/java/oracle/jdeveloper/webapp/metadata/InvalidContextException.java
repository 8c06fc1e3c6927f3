package oracle.jdeveloper.webapp.metadata;

/**
 * Thrown by a {@link ContextualComponentEditor} that cannot edit the component of the context it
 * is given.
 */
public class InvalidContextException extends Exception
{
  public InvalidContextException()
  {
    super();
  }

  /**
   * The message tells why the editor cannot take the component.
   */
  public InvalidContextException(String message)
  {
    super(message);
  }
}
