package oracle.jdevimpl.webapp.design.renderer.context.filters;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

import org.w3c.dom.Node;

/**
 * A filter to render only the children of a node inside an include.
 */
public final class RenderOnlyChildrenInInclude
  extends IncludeSensitiveFilter
{
  public static final RenderOnlyChildrenInInclude INSTANCE =
    new RenderOnlyChildrenInInclude();


  private RenderOnlyChildrenInInclude()
  {
    // Outside an include the node renders normally; inside one it is replaced by a bare context
    // carrying its children.
    super(false);
  }

  protected RenderContext createSubstituteRenderContext(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    Node contextNode)
  {
    // A new context with the same renderer and node but no children; the base class then copies
    // the children in.
    return new RenderContext(renderContext.getRenderer(), renderContext.getNode());
  }
}
