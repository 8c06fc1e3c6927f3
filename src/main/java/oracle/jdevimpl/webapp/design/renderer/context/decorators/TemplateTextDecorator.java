/*
 * Renders template text around a node by calling the renderer's renderTemplateText twice: with a
 * last argument of true before the node and false after it. The renderer is fetched from the
 * render context on each call, and this class holds no state.
 */
package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

public class TemplateTextDecorator extends Decorator
{
  @Override
  public void preDecorate(final DesignTimeDocumentContext docContext,
                          final RenderContext renderContext,
                          final HttpServletRequest servletRequest,
                          final HttpServletResponse servletResponse)
  {
    final DesignTimeRenderer dtr = renderContext.getRenderer();
    // The true flag sets this call apart from the matching call in postDecorate, which passes
    // false.
    dtr.renderTemplateText(docContext, renderContext, servletRequest, servletResponse, true);
    return;
  }

  @Override
  public void postDecorate(final DesignTimeDocumentContext docContext,
                           final RenderContext renderContext,
                           final HttpServletRequest servletRequest,
                           final HttpServletResponse servletResponse)
  {
    final DesignTimeRenderer dtr = renderContext.getRenderer();
    // Same call as in preDecorate, but with false as the last argument.
    dtr.renderTemplateText(docContext, renderContext, servletRequest, servletResponse, false);
    return;
  }
}
