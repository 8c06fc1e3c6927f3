package oracle.jdevimpl.webapp.design.support.http;

import javax.servlet.ServletException;

/**
 * Carries an unchecked throwable raised by user code (a filter or a servlet) through the
 * ServletException signatures of the design-time container. The throwable is the root cause.
 */
public class ServletExceptionWrapper
  extends ServletException
{
  public ServletExceptionWrapper(Throwable t)
  {
    super(t);
    // The cause is set only when the ServletException constructor left none, because initCause
    // throws once a cause exists.
    if (getCause() == null)
    {
      initCause(t);
    }
  }
}
