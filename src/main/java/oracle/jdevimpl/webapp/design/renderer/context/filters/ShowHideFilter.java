package oracle.jdevimpl.webapp.design.renderer.context.filters;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Filter;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;

import org.w3c.dom.Node;

/**
 * A filter to skip rendering of some metadata in design view.
 */
public final class ShowHideFilter
  implements Filter
{
  public static final ShowHideFilter INSTANCE =
    new ShowHideFilter();


  private ShowHideFilter()
  {
  }

  public RenderContext filterContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest request)
  {
    Node jspNode = renderContext.getNode();

    // Nodes marked hidden in design view are dropped by returning null, which also drops their
    // children.
    return DesignTimeWebAppMetadataUtils.hideInDesignView(docContext, jspNode) ?
      null : renderContext;
  }
}
