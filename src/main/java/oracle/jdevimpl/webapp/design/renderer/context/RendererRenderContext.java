/*
 * Rendering is handed to an action renderer: each constructor only forwards its arguments to
 * RenderContext, and renderImpl calls the inherited actionRenderer, passing this context so that
 * renderer can draw the node.
 */
package oracle.jdevimpl.webapp.design.renderer.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;

import org.w3c.dom.Node;

/**
 * Render context that delegates rendering to its action renderer.
 */
public class RendererRenderContext extends RenderContext
{
   /**
   * Render node at depth=0.
   */
  public RendererRenderContext(DesignTimeRenderer dtr,
                               Node sourceNode)
  {
    super(dtr, sourceNode);
  }
  
  
  /**
   * Constructor for use by renderers, in case contextType matters.
   */
  public RendererRenderContext(DesignTimeRenderer dtr,
                               Node jspNode,
                               ContextType contextType)
  {
    super(dtr, jspNode,contextType);
  }
  
  /**
   * Passes an explicit action renderer, action node and action level to the superclass, along with
   * the design-time renderer, source node and context type.
   */
  public RendererRenderContext(DesignTimeRenderer dtr,
                               Node sourceNode,
                               ContextType contextType,
                               DesignTimeRenderer actionRenderer,
                               Node actionNode,
                               int actionLevel)
  {
    super(dtr, sourceNode, contextType, actionRenderer, actionNode, actionLevel);
  }
  
  @Override
  protected RenderResult renderImpl(DesignTimeDocumentContext docContext,
                                    HttpServletRequest servletRequest,
                                    HttpServletResponse servletResponse)
  {
    // The action renderer receives this context itself rather than the source node, and its
    // RenderResult is returned unchanged.
    return actionRenderer.render(docContext, this, servletRequest, servletResponse);
  }
}
