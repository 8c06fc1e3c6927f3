package oracle.jdevimpl.webapp.design.renderer.context.filters;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Filter;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

import org.w3c.dom.Node;

/**
 * A convenience filter to substitute a render context.
 */
public abstract class SubstituteRenderContextFilter
  implements Filter
{
  public enum AcceptResult
  {
    ACCEPT, SKIP, CREATE_SUBSTITUTE;
  };


  protected SubstituteRenderContextFilter()
  {
  }


  public final RenderContext filterContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest request)
  {
    // Null from this method means the context is not rendered; a different context replaces the
    // original.
    AcceptResult result = acceptRenderContext(docContext, renderContext, request);
    switch (result)
    {
      case ACCEPT:
        return renderContext;
      case SKIP:
        return null;
      case CREATE_SUBSTITUTE:
        return getSubstituteRenderContext(docContext, renderContext, request);
      default:
        return null;
    }
  }


  private RenderContext getSubstituteRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest request)
  {
    DesignTimeDocumentContext mainDocContext =
      docContext.getMainDesignTimeDocumentContext(request);

    // The action node comes from the main document context, so included documents share the main
    // document's action stack.
    Node contextNode = mainDocContext.peekActionNode();

    RenderContext substituteRenderContext =
      createSubstituteRenderContext(docContext, renderContext, contextNode);

    // Children are copied only onto a new context; returning the original or null skips the copy.
    if ((substituteRenderContext != renderContext) &&
        (substituteRenderContext != null))
    {
      copyContextChildren(renderContext, substituteRenderContext);
    }

    return substituteRenderContext;
  }


  protected abstract AcceptResult acceptRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest request);

  protected RenderContext createSubstituteRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    Node contextNode)
  {
    // By default a substitute request yields null, which means skipping the context.
    return null;
  }

  protected void copyContextChildren(
    RenderContext renderContext, RenderContext substituteRenderContext)
  {
    renderContext.copyChildren(substituteRenderContext);
  }
}
