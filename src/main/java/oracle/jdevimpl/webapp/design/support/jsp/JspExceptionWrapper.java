package oracle.jdevimpl.webapp.design.support.jsp;

import javax.servlet.jsp.JspException;

/**
 * Carries a throwable other than a JspException raised by a tag through the JspException
 * signatures of the design-time tag support; the throwable is the cause.
 */
public class JspExceptionWrapper
  extends JspException
{
  public JspExceptionWrapper(Throwable t)
  {
    super(t);
    // When the superclass constructor left no cause, the throwable is set as the cause here, so
    // getCause always returns it.
    if (getCause() == null)
    {
      initCause(t);
    }
  }
}
