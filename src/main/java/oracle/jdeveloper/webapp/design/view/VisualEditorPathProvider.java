package oracle.jdeveloper.webapp.design.view;

import oracle.ide.Context;

/**
 * Gives the request path the design-time engine requests to render a page, for pages that are
 * reached through a servlet mapping (for example "page.faces" for "page.jsp").
 */
public abstract class VisualEditorPathProvider
{
  /**
   * Subclasses are registered with DTEManager.registerVisualEditorPathProvider by MetaClass,
   * optionally with a weight.
   */
  protected VisualEditorPathProvider()
  {
  }

  /**
   * Returns true if this provider gives the path of the page of the context.
   */
  public abstract boolean isSupported(Context resourceContext);

  /**
   * Returns the request path relative to the context root, or null when this provider has none.
   */
  public abstract String getVisualEditorPath(Context resourceContext);
}
