/*
 * Uses a WrapperMarkupONodeProcessor, built from the child-processing flag and wrapper markup, as
 * this decorator's fixed processor.
 */
package oracle.jdevimpl.webapp.design.renderer.context.decorators;

public final class WrapperMarkupDecorator extends SimpleONodeProcessorDecorator
{
  public WrapperMarkupDecorator(final boolean processChildren,
                                final String wrapperMarkup)
  {
    super(new WrapperMarkupONodeProcessor(processChildren, wrapperMarkup));
  }
}
