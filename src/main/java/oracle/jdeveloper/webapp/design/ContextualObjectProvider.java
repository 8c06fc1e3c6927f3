package oracle.jdeveloper.webapp.design;

import javax.servlet.jsp.PageContext;

/**
 * The older form of ELContextObjectProvider, called with the page context of the design-time
 * page.
 *
 * @deprecated use ELContextObjectProvider
 */
@Deprecated
public interface ContextualObjectProvider
{
  /**
   * New providers get the servlet request through ELContextObjectProvider instead of the page
   * context.
   */
  public void updateContextualObjects(PageContext pageContext, ClassLoader webAppClassLoader);
}
