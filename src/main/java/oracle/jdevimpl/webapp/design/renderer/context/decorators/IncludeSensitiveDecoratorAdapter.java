/*
 * Wraps any decorator so its preDecorate and postDecorate run only when the include test inherited
 * from IncludeSensitiveDecorator passes. ConditionalDecorator records that decision per node in
 * preDecorate, so the wrapped postDecorate runs only when its preDecorate did.
 */
package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/**
 * A class to adapt an existing decorator to be include sensitive.
 */
public final class IncludeSensitiveDecoratorAdapter extends IncludeSensitiveDecorator
{
  /**
   * Called only through the Impl methods, never directly by the rendering pipeline.
   */
  private final Decorator decorator;

  /**
   * Uses the default super constructor, so the wrapped decorator applies only outside included
   * pages.
   */
  public IncludeSensitiveDecoratorAdapter(Decorator decorator)
  {
    this.decorator = decorator;
  }

  /**
   * With true, the wrapped decorator applies only inside includes; with false, only outside them.
   */
  public IncludeSensitiveDecoratorAdapter(Decorator decorator, boolean decorateInInclude)
  {
    super(decorateInInclude);
    this.decorator = decorator;
  }

  @Override
  protected void preDecorateImpl(DesignTimeDocumentContext docContext,
                                 RenderContext renderContext,
                                 HttpServletRequest servletRequest,
                                 HttpServletResponse servletResponse)
  {
    decorator.preDecorate(docContext, renderContext, servletRequest, servletResponse);
  }

  @Override
  protected void postDecorateImpl(DesignTimeDocumentContext docContext,
                                  RenderContext renderContext,
                                  HttpServletRequest servletRequest,
                                  HttpServletResponse servletResponse)
  {
    decorator.postDecorate(docContext, renderContext, servletRequest, servletResponse);
  }
}
