package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/**
 * IncludeSensitiveDecorator is a decorator that can choose whether or not to
 * decorate the renderer during preDecorate() depending on whether the current
 * page is a top-level page or an included page.  By default, decorations will
 * not be added to included pages.
 */
public abstract class IncludeSensitiveDecorator extends ConditionalDecorator
{
  private final boolean decorateInInclude;

  /**
   * Protected constructor - this class must be subclassed. We default
   * decorateInInclude to false (thus implying that the decoration should
   * be applied if we're not decorating into an include).
   */
  protected IncludeSensitiveDecorator()
  {
    decorateInInclude = false;
  }

  /**
   * Protected constructor - this class must be subclassed.
   * @param decorateInInclude whether or not to apply the decoration
   * if we're being decorated in an include page or not.
   */
  protected IncludeSensitiveDecorator(boolean decorateInInclude)
  {
    this.decorateInInclude = decorateInInclude;
  }

  /**
   * Check to see if we're being run in an include. If the page
   * we are rendering is an included page or not is determined
   * by whether or not the request includes the attribute
   * javax.servlet.include.request_uri.
   * @return true if whether we're rendering an include matches
   * whether this decorator is set to decorate includes.
   */
  @Override
  protected boolean shouldDecorate(DesignTimeDocumentContext docContext,
                                   RenderContext renderContext,
                                   HttpServletRequest servletRequest)
  {
    // The servlet container sets this request attribute while serving an included resource.
    boolean inInclude = servletRequest.getAttribute("javax.servlet.include.request_uri") != null;
    // With the default false, decoration runs only on the top-level page; with true, only inside
    // includes.
    return decorateInInclude == inInclude;
  }
}
