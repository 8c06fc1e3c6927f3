/*
 * Brackets a node's rendered output with four markers from a marker renderer: before and begin in
 * preDecorateImpl, end and after in postDecorateImpl, giving before, begin, children, end, after.
 * Decoration runs only when the inherited checks allow it, which by default means not in an
 * included page and not while DTE markup suppression is active on the request.
 */
package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

import org.w3c.dom.Node;

/**
 * MarkerDecorator allows actions to put additional markup around them in order
 * to provide rendering hints to a visual design surface.  Note that marker
 * decorators should not modify the input or output stream, but rather
 * push text onto the rendered text stack.
 */
public class MarkerDecorator extends DesignTimeMarkupDecorator
{
  /**
   * Supplies both the marker strings and the rendering of them.
   */
  private final DesignTimeRenderer markerRenderer;

  /**
   * The four markers are cached together on first use, so one instance reuses markers computed
   * from the first node it decorates.
   */
  private String beforeMarker;
  private String beginRendererMarker;
  private String endRendererMarker;
  private String afterMarker;


  public MarkerDecorator(DesignTimeRenderer markerRenderer)
  {
    this.markerRenderer = markerRenderer;
  }

  @Override
  protected void preDecorateImpl(DesignTimeDocumentContext docContext,
                                 RenderContext renderContext,
                                 HttpServletRequest servletRequest,
                                 HttpServletResponse servletResponse)
  {

    // beforeMarker doubles as the cache flag; if getBeforeMarker returns null, all four are
    // fetched again on the next call.
    if (beforeMarker == null)
    {
      Node jspNode = renderContext.getNode();
      beforeMarker = markerRenderer.getBeforeMarker(jspNode);
      beginRendererMarker = markerRenderer.getBeginRendererMarker(jspNode);
      endRendererMarker = markerRenderer.getEndRendererMarker(jspNode);
      afterMarker = markerRenderer.getAfterMarker(jspNode);
    }

    markerRenderer.renderMarker(docContext,
                                renderContext,
                                servletRequest,
                                servletResponse,
                                beforeMarker);

    // Rendered after beforeMarker so the begin marker sits directly ahead of the children's
    // output.
    markerRenderer.renderMarker(docContext,
                                renderContext,
                                servletRequest,
                                servletResponse,
                                beginRendererMarker);
  }

  @Override
  protected void postDecorateImpl(DesignTimeDocumentContext docContext,
                                  RenderContext renderContext,
                                  HttpServletRequest servletRequest,
                                  HttpServletResponse servletResponse)
  {
    // Reverse order of preDecorateImpl, so end closes begin before after closes before.
    markerRenderer.renderMarker(docContext,
                                renderContext,
                                servletRequest,
                                servletResponse,
                                endRendererMarker);
    markerRenderer.renderMarker(docContext,
                                renderContext,
                                servletRequest,
                                servletResponse,
                                afterMarker);
  }
}
