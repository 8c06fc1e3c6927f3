package oracle.jdeveloper.webapp.design;

import javax.servlet.ServletRequest;

/**
 * Lets an add-in put objects into the scopes the page's EL expressions see at design time. The
 * design-time engine calls every registered provider once per request, before the page runs.
 */
public interface ELContextObjectProvider
{
  /**
   * Adds or updates the objects for this request, for example as request attributes.
   *
   * @param servletRequest the design-time request of the page
   * @param webAppClassLoader the class loader of the design-time web application, which classes
   *        of the project's libraries must be loaded with
   */
  public void updateELContextObjects(ServletRequest servletRequest, ClassLoader webAppClassLoader);
}
