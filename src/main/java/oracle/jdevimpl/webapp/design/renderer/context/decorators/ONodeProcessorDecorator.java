/*
 * Registers a node processor on the main page's document context, either before or after the
 * children render depending on the processor's shouldPredecorate answer. The processor is looked
 * up again in each phase, and exactly one phase adds it when that answer is the same both times.
 * Registering on the main context keeps processors from included pages with the top-level page.
 */
package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

import org.w3c.dom.Node;

/**
 * ONodeProcessorDecorator is a convenience class that relieves the child class from
 * having identify when we're predecorating or postdecorating.
 */
public abstract class ONodeProcessorDecorator extends Decorator
{
  /**
   * Called once in each phase for the same node; it must return a non-null processor, and
   * shouldPredecorate must give the same answer both times or the processor is added twice or not
   * at all.
   */
  protected abstract DesignTimeDocumentContext.ONodeProcessor getONodeProcessor(DesignTimeDocumentContext docContext,
                                                                                RenderContext renderContext,
                                                                                HttpServletRequest servletRequest);

  @Override
  public void preDecorate(DesignTimeDocumentContext docContext,
                          RenderContext renderContext,
                          HttpServletRequest servletRequest,
                          HttpServletResponse servletResponse)
  {

    DesignTimeDocumentContext.ONodeProcessor onodeProcessor = getONodeProcessor(docContext,
                                                                                renderContext,
                                                                                servletRequest);
    // True registers now, before the children render; false leaves it to postDecorate.
    if (onodeProcessor.shouldPredecorate())
    {
      //Store the processor on the main page, not the included page.
      DesignTimeDocumentContext mainDocContext =
        docContext.getMainDesignTimeDocumentContext(servletRequest);

      Node jspNode = renderContext.getNode();
      // Keyed by the current node, so one processor is added per decorated node.
      mainDocContext.addONodeProcessor(jspNode, onodeProcessor);
    }
  }

  @Override
  public void postDecorate(DesignTimeDocumentContext docContext,
                           RenderContext renderContext,
                           HttpServletRequest servletRequest,
                           HttpServletResponse servletResponse)
  {
    DesignTimeDocumentContext.ONodeProcessor onodeProcessor = getONodeProcessor(docContext,
                                                                                renderContext,
                                                                                servletRequest);
    // Mirrors the preDecorate test, so with a stable answer only one branch registers.
    if (! onodeProcessor.shouldPredecorate())
    {
      //As in preDecorate(), store the processor on the main page.
      DesignTimeDocumentContext mainDocContext =
        docContext.getMainDesignTimeDocumentContext(servletRequest);

      Node jspNode = renderContext.getNode();
      mainDocContext.addONodeProcessor(jspNode, onodeProcessor);
    }
  }
}
