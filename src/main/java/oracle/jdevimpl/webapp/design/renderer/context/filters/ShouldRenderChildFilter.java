package oracle.jdevimpl.webapp.design.renderer.context.filters;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Filter;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.util.PerfUtils;

import org.w3c.dom.Node;

/**
 * Drops a child whose render check against the fixed parent node fails, keeping the rest
 * unchanged.
 */
public final class ShouldRenderChildFilter
  implements Filter
{
  private final Node parentNode;


  public ShouldRenderChildFilter(Node parentNode)
  {
    this.parentNode = parentNode;
  }

  public RenderContext filterContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest request)
  {
    Node childNode = renderContext.getNode();

    // Returning null removes the child from rendering.
    return PerfUtils.shouldRenderChild(docContext, parentNode, childNode) ?
      renderContext : null;
  }
}
