package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

import org.w3c.dom.Node;

public final class FacesMarkerDecorator extends MarkerDecorator
{
  /**
   * Caches the first result for the life of this decorator, so later nodes reuse the answer from
   * the first action node seen.
   */
  private boolean hasChecked = false;
  private boolean renderMarkers = false;

  public FacesMarkerDecorator(DesignTimeRenderer markerRenderer)
  {
    super(markerRenderer);
  }

  @Override
  protected boolean shouldDecorate(DesignTimeDocumentContext docContext,
                                   RenderContext renderContext,
                                   HttpServletRequest servletRequest)
  {
    // The include and suppression checks run on every call, before the cached value, so they are
    // never skipped.
    if (!super.shouldDecorate(docContext, renderContext, servletRequest))
    {
      return false;
    }

    //whether faces markers are rendered is only looked up once per
    //decorator; later calls reuse the cached result.

    //there is a potential synchronization problem here, since the
    //fields are not guarded against concurrent access.
    if (hasChecked)
    {
      return renderMarkers;
    }
    else
    {
      hasChecked = true;
      Node actionNode = renderContext.getActionNode();
      renderMarkers = FacesActionRenderer.getRenderMarkers(docContext,
                                                           servletRequest,
                                                           actionNode);
      return renderMarkers;
    }
  }
}
