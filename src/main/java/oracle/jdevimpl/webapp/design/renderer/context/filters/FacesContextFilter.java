package oracle.jdevimpl.webapp.design.renderer.context.filters;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeIconRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;

import org.w3c.dom.Node;

/**
 * A filter to substitute an icon render context for JSP elements
 * when there is no current FacesContext.
 */
public final class FacesContextFilter
  extends SubstituteRenderContextFilter
{
  /**
   * The request attribute key is the class name, so the cached answer is per request.
   */
  private static final String HAS_FACES_CONTEXT =
    FacesContextFilter.class.getName();

  public static final FacesContextFilter INSTANCE =
    new FacesContextFilter();


  private FacesContextFilter()
  {
  }

  protected AcceptResult acceptRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest request)
  {
    // The FacesContext lookup runs at most once per request; later nodes read the cached Boolean.
    Boolean hasContext = (Boolean) request.getAttribute(HAS_FACES_CONTEXT);
    if (hasContext == null)
    {
      hasContext = FacesUtils.getCurrentFacesContext(docContext) != null;
      request.setAttribute(HAS_FACES_CONTEXT, hasContext);
    }

    // With no FacesContext every element handled here is swapped for an icon instead of being
    // rendered.
    return hasContext ?
      AcceptResult.ACCEPT : AcceptResult.CREATE_SUBSTITUTE;
  }

  protected RenderContext createSubstituteRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    Node contextNode)
  {
    Node jspNode = renderContext.getNode();

    return DesignTimeIconRenderer.INSTANCE.createIconRenderContext(docContext, contextNode, jspNode);
  }
}
