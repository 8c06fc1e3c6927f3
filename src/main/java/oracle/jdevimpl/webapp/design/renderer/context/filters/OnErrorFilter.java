package oracle.jdevimpl.webapp.design.renderer.context.filters;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

import org.w3c.dom.Node;

/**
 * Returns special icon for error render context.
 */
public final class OnErrorFilter
  extends SubstituteRenderContextFilter
{
  public static final OnErrorFilter INSTANCE =
    new OnErrorFilter();


  private OnErrorFilter()
  {
  }

  protected AcceptResult acceptRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest request)
  {
    String renderErrorNodeId = docContext.getRenderErrorNodeId();
    // No render error recorded means nothing is replaced.
    if (renderErrorNodeId == null)
      return AcceptResult.ACCEPT;

    // Walks from the node up to the document root, so a node is substituted when it or any
    // ancestor is the failed node.
    for (Node testNode = renderContext.getNode(); testNode != null;
         testNode = testNode.getParentNode())
    {
      if (renderErrorNodeId.equals(docContext.getNodeId(testNode, request)))
        return AcceptResult.CREATE_SUBSTITUTE;
    }

    return AcceptResult.ACCEPT;
  }

  protected RenderContext createSubstituteRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    Node contextNode)
  {
    Node jspNode = renderContext.getNode();

    return renderContext.getRenderer().createIconRenderContext(docContext, contextNode, jspNode);
  }
}
