package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/**
 * Asks for a view node to always be generated for the rendered node, so editable behaviour has
 * something to attach to.
 */
public final class SubNodeEditableDecorator extends IncludeSensitiveDecorator
{
  public static final SubNodeEditableDecorator INSTANCE = new SubNodeEditableDecorator();

  private SubNodeEditableDecorator()
  {
    return;
  }

  @Override
  protected void preDecorateImpl(final DesignTimeDocumentContext docContext,
                                 final RenderContext renderContext,
                                 final HttpServletRequest servletRequest,
                                 final HttpServletResponse servletResponse)
  {
    // Make sure that even if this node is normally zero size node, empty JSF
    // page state, that we get an ONode created for it so that we can attach
    // the editable behavior to it.
    final DesignTimeRenderer dtr = DesignTimeRenderer.INSTANCE;
    // The id comes from the renderer's singleton rather than the render context, so it matches the
    // id the document context uses to key node info.
    final String nodeId = dtr.getNodeId(renderContext.getNode());
    docContext.addNodeInfo(nodeId, "alwaysGenerateONode", "true");
    return;
  }

  @Override
  protected void postDecorateImpl(final DesignTimeDocumentContext docContext,
                                  final RenderContext renderContext,
                                  final HttpServletRequest servletRequest,
                                  final HttpServletResponse servletResponse)
  {
    return;
  }
}
