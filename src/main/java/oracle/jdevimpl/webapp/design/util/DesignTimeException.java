package oracle.jdevimpl.webapp.design.util;

/**
 * A failure of the design-time engine; when it wraps a failure of the page's own code, the cause
 * is that failure and is what gets reported.
 */
public class DesignTimeException
  extends RuntimeException
{
  public DesignTimeException(String message)
  {
    super(message);
  }

  public DesignTimeException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * The message is the cause's toString, as RuntimeException gives it, or null for a null cause.
   */
  public DesignTimeException(Throwable cause)
  {
    super(cause);
  }
}
