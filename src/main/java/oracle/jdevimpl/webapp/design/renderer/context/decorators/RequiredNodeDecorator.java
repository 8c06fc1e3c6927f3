/*
 * Marks a node as required by recording its id on the main design-time document context once the
 * node has been decorated. All the work happens in the post-decoration step, and the shared
 * instance keeps no per-node state.
 */
package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

public class RequiredNodeDecorator extends IncludeSensitiveDecorator
{
  /**
   * Shared single instance; the private constructor stops any other instance from being created.
   */
  public static final RequiredNodeDecorator INSTANCE = new RequiredNodeDecorator();

  private RequiredNodeDecorator()
  {
    super(true);
  }

  @Override
  protected void preDecorateImpl(final DesignTimeDocumentContext docContext,
                                 final RenderContext renderContext,
                                 final HttpServletRequest servletRequest,
                                 final HttpServletResponse servletResponse)
  {
    // Nothing is needed before rendering; registration waits until post-decoration.
    return;
  }

  @Override
  protected void postDecorateImpl(final DesignTimeDocumentContext docContext,
                                  final RenderContext renderContext,
                                  final HttpServletRequest servletRequest,
                                  final HttpServletResponse servletResponse)
  {
    //register this node as required on the main document context
    final String nodeId = renderContext.getNodeId(docContext, servletRequest);
    // The id goes to the main context taken from the request, not to docContext, so it is recorded
    // on the main context.
    final DesignTimeDocumentContext mainDocContext = 
      docContext.getMainDesignTimeDocumentContext(servletRequest);
    mainDocContext.addRequiredRenderNode(nodeId);
    return;
  }
}
