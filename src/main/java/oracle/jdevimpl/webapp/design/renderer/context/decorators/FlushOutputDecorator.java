package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.util.DebugUtil;

/**
 * <p>FlushOutputDecorator causes the targeted renderer to flush text
 * rendered by its child renderers to the output stream prior to
 * rendering child renderers.</p>
 */
public final class FlushOutputDecorator extends Decorator
{
  /**
   * Stateless shared instance; the constructor is private so callers use this.
   */
  public static final FlushOutputDecorator INSTANCE = new FlushOutputDecorator();

  private FlushOutputDecorator()
  {
    //nothing to do
  }

  @Override
  public void preDecorate(DesignTimeDocumentContext docContext,
                          RenderContext renderContext,
                          HttpServletRequest servletRequest,
                          HttpServletResponse servletResponse)
  {
    //Failures while flushing are logged rather than rethrown, so that
    //a fragment that doesn't render doesn't take down the whole page.
    try
    {
      renderContext.getActionRenderer().flushRenderedText(docContext,
                                                          renderContext,
                                                          servletRequest,
                                                          servletResponse);
    }
    catch (Throwable t)
    {
      DebugUtil.logSevereThrowable(docContext,
                                   "Problem encountered flushing output",
                                   t);
    }
  }
}
