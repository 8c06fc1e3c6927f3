package oracle.jdevimpl.webapp.design.renderer.context.filters;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

/**
 * A filter to update RenderContext based on the render root node.
 */
public class PartialRefreshFilter
  extends SubstituteRenderContextFilter
{
  public static final PartialRefreshFilter INSTANCE =
    new PartialRefreshFilter();

  /**
   * The values are bit flags and are combined with OR, so RENDER_YES and RENDER_SIBLINGS can both
   * be set (value 3).
   */
  protected static final int RENDER_NO = 0;          // Do not render this node
  protected static final int RENDER_YES = 1;         // Render this node
  protected static final int RENDER_SIBLINGS = 2;    // Render siblings because of facets


  protected PartialRefreshFilter()
  {
  }

  protected AcceptResult acceptRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest request)
  {
    DesignTimeDocumentContext mainDocContext =
      docContext.getMainDesignTimeDocumentContext(request);

    Node changeRootNode = mainDocContext.getRenderRootNode();
    // No render root means a full render, so every context is accepted.
    if (changeRootNode == null)
      return AcceptResult.ACCEPT;

    int shouldRender = shouldRender(docContext, request, renderContext, changeRootNode);
    // Only the RENDER_YES bit decides; RENDER_SIBLINGS alone does not accept the node.
    if ((shouldRender & RENDER_YES) != 0)
      return AcceptResult.ACCEPT;

    return AcceptResult.CREATE_SUBSTITUTE;
  }

  protected final RenderContext createSubstituteRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    Node contextNode)
  {
    // Keep only the context if it has children, otherwise skip it
    if (!renderContext.hasChildren())
      return null;

    return new RenderContext(renderContext.getRenderer(), renderContext.getNode());
  }

  /** Copies the children of the first child when given a fake parent */
  protected void copyContextChildren(RenderContext renderContext, RenderContext substituteRenderContext)
  {
    // A fake parent wraps the real context; its children come from its first child, which must
    // exist.
    if (renderContext.getType() == RenderContext.ContextType.FAKE_PARENT)
      renderContext = renderContext.getChildren().get(0);

    super.copyContextChildren(renderContext, substituteRenderContext);
  }

  /** Computes the render state of the given context and its children. */
  protected int checkShouldRender(
    DesignTimeDocumentContext docContext,
    HttpServletRequest request,
    RenderContext renderContext,
    Node changeRootNode)
  {
    DesignTimeDocumentContext mainDocContext =
      docContext.getMainDesignTimeDocumentContext(request);

    int shouldRender = RENDER_NO;

    Node jspNode = renderContext.getNode();

    if (mainDocContext == docContext)
    {
      // We are in a main document
      TreeTraversal traversal = docContext.getXmlView().getTreeTraversal();
      // In the main document a node renders when it lies in the changed subtree.
      if (XmlDomUtils.isAncestor(traversal, changeRootNode, jspNode))
        shouldRender = RENDER_YES;
    }
    else
    {
      // Included document
      Node topIncludeNode = mainDocContext.getTopIncludeDocContextNode();
      // In an included document the whole include renders if its top include node contains the
      // change.
      if (XmlDomUtils.isAncestor(null, topIncludeNode, changeRootNode))
        shouldRender = RENDER_YES;
    }

    // Some icon nodes have to be always rendered
    if (shouldRender == RENDER_NO)
    {
      if (renderContext.getRenderer().alwaysRendered(docContext, jspNode))
        shouldRender = RENDER_YES;

      else if (mainDocContext.isRequiredRenderNode(
          renderContext.getNodeId(docContext, request)))
      {
        // Required render nodes are always rendered
        shouldRender = RENDER_YES;
      }
    }

    // We cannot skip this if we have children even if we are not going
    // to change this node, some children might have changed
    if (renderContext.hasChildren())
    {
      // Recurses through all children, and each result is cached in the request, so descendants
      // are computed once.
      int shouldRenderChildren =
        shouldRenderChildren(docContext, request, renderContext, changeRootNode);

      if ((shouldRenderChildren & RENDER_YES) != 0)
        shouldRender |= RENDER_YES;
    }

    // Changing a facet requires rendering of siblings as well
    if (((shouldRender & RENDER_YES) != 0) &&
        FacesUtils.isFacet(docContext, jspNode))
    {
      // A changed facet marks its siblings for rendering, which the parent applies in
      // shouldRenderChildren.
      shouldRender |= RENDER_SIBLINGS;
    }

    return shouldRender;
  }

  private int shouldRender(
    DesignTimeDocumentContext docContext,
    HttpServletRequest request,
    RenderContext renderContext,
    Node changeRootNode)
  {
    // Render states are cached as request attributes keyed by node id, shared by all filters
    // during this request.
    Integer iShouldRender = getRenderState(docContext, request, renderContext);
    if (iShouldRender != null)
      return iShouldRender.intValue();

    int shouldRender = checkShouldRender(docContext, request, renderContext, changeRootNode);

    updateRenderState(docContext, request, renderContext, shouldRender);

    return shouldRender;
  }

  private int shouldRenderChildren(
    DesignTimeDocumentContext docContext,
    HttpServletRequest request,
    RenderContext renderContext,
    Node changeRootNode)
  {
    int shouldRender = RENDER_NO;

    List<RenderContext> children = renderContext.getChildren();

    boolean renderSiblings = false;

    for (RenderContext child : children)
    {
      int shouldRenderChild = shouldRender(docContext, request, child, changeRootNode);
      if ((shouldRenderChild & RENDER_YES) != 0)
        shouldRender = RENDER_YES;

      if ((shouldRenderChild & RENDER_SIBLINGS) != 0)
        renderSiblings = true;
    }

    if (renderSiblings)
    {
      // Marks every sibling as rendered; updateRenderState ORs, so flags already cached are kept.
      for (RenderContext child : children)
        updateRenderState(docContext, request, child, RENDER_YES);
    }

    return shouldRender;
  }

  private final Integer getRenderState(
    DesignTimeDocumentContext docContext,
    HttpServletRequest request,
    RenderContext renderContext)
  {
    String nodeId = renderContext.getNodeId(docContext, request);

    return (Integer) request.getAttribute(nodeId);
  }

  private final void updateRenderState(
    DesignTimeDocumentContext docContext,
    HttpServletRequest request,
    RenderContext renderContext,
    int shouldRender)
  {
    String nodeId = renderContext.getNodeId(docContext, request);

    // States only grow: earlier bits are never cleared, e.g. a cached 2 updated with 1 becomes 3.
    Integer renderState = (Integer) request.getAttribute(nodeId);
    if (renderState != null)
      shouldRender |= renderState.intValue();

    request.setAttribute(nodeId, shouldRender);
  }
}
