/*
 * Adapts one fixed ONode processor into the decorator chain. The processor given at construction
 * is returned on every call, whatever context, render context or request is passed.
 */
package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

public class SimpleONodeProcessorDecorator extends ONodeProcessorDecorator
{
  public SimpleONodeProcessorDecorator(final DesignTimeDocumentContext.ONodeProcessor onodeProcessor)
  {
    this.onodeProcessor = onodeProcessor;
  }

  /**
   * Final, so subclasses such as WrapperMarkupDecorator cannot vary the processor from call to
   * call.
   */
  @Override
  protected final DesignTimeDocumentContext.ONodeProcessor getONodeProcessor(final DesignTimeDocumentContext docContext,
                                                                             final RenderContext renderContext,
                                                                             final HttpServletRequest servletRequest)
  {
    return onodeProcessor;
  }

  private final DesignTimeDocumentContext.ONodeProcessor onodeProcessor;
}
