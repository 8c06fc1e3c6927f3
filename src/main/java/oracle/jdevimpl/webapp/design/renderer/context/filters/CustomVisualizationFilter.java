package oracle.jdevimpl.webapp.design.renderer.context.filters;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

import org.w3c.dom.Node;

/**
 * A filter to substitute an invisible element render context for
 * custom tags.
 */
public final class CustomVisualizationFilter
  extends IncludeSensitiveFilter
{
  public static final CustomVisualizationFilter INSTANCE =
    new CustomVisualizationFilter();


  private CustomVisualizationFilter()
  {
    // Outside an include the base check passes; inside one it falls back to a substitute rather
    // than skipping.
    super(false, AcceptResult.CREATE_SUBSTITUTE);
  }

  protected AcceptResult acceptRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest request)
  {
    if (super.acceptRenderContext(docContext, renderContext, request) == rejectResult)
      return rejectResult;

    InvisibleElementsOptions options = InvisibleElementsOptions.getOptions();
    // Without options or with invisible JSP elements hidden, custom tags get the invisible element
    // context.
    if (!((options != null) && options.getShowInvisibleJspElements()))
      return rejectResult;

    // Custom tags render normally only when they are not set to be hidden; otherwise they too are
    // substituted.
    if (!options.getHideCustomTags())
      return AcceptResult.ACCEPT;

    return rejectResult;
  }

  protected RenderContext createSubstituteRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    Node contextNode)
  {
    return renderContext.getRenderer().createInvisibleElementRenderContext(docContext, renderContext.getNode());
  }
}
