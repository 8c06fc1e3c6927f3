package oracle.jdevimpl.webapp.design.renderer;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.FragmentDecorator;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;

import org.w3c.dom.Node;

/**
 * Renders a node it cannot run as an icon: a small box with the node's icon and name, with a
 * place for the node's children inside when it allows children. It is the renderer of last
 * resort for every namespace, and the base of the renderers that can do more.
 */
public class DesignTimeIconRenderer
  extends DesignTimeRenderer
{
  /**
   * The instance shared by all document contexts.
   */
  public static final DesignTimeIconRenderer INSTANCE = new DesignTimeIconRenderer();

  public DesignTimeIconRenderer()
  {
  }

  @Override
  public int getRendererType()
  {
    return DESIGN_TIME_ICON_RENDERER;
  }

  /**
   * Returns true when the node's metadata says it renders nothing at design time.
   */
  public boolean notRendered(DesignTimeDocumentContext docContext, Node sourceNode)
  {
    return DesignTimeWebAppMetadataUtils.renderNone(docContext, sourceNode);
  }

  /**
   * The render context of the icon: the node's markers, then its icon fragment around the
   * children.
   */
  @Override
  public RenderContext createRenderContext(DesignTimeDocumentContext docContext, Node sourceNode)
  {
    if (notRendered(docContext, sourceNode))
    {
      return null;
    }
    RenderContext renderContext = super.createRenderContext(docContext, sourceNode);
    if (renderContext != null)
    {
      renderContext.addDecorator(new FragmentDecorator(null, null));
    }
    return renderContext;
  }

  @Override
  public RenderContext createIconRenderContext(DesignTimeDocumentContext docContext,
                                               Node contextNode,
                                               Node sourceNode,
                                               RenderContext.ContextType contextType)
  {
    RenderContext renderContext =
      super.createIconRenderContext(docContext, contextNode, sourceNode, contextType);
    // The fragment is fetched from the renderer of the context when it is first rendered.
    renderContext.addDecorator(new FragmentDecorator(null, null));
    return renderContext;
  }

  /**
   * The icon markup of the node: collapsed when the user collapsed it, a container with the
   * children inside when it has children, and a plain label otherwise. The children go where the
   * children place holder marker is.
   */
  @Override
  public String getFragment(DesignTimeDocumentContext docContext, Node sourceNode)
  {
    if (Node.ELEMENT_NODE != sourceNode.getNodeType())
    {
      return super.getFragment(docContext, sourceNode);
    }

    String imgSrc = getNodeIcon(docContext, sourceNode);
    String placeHolderForInsertion = DesignTimeUtil.getPlaceHolderForChildren(docContext, sourceNode);

    if (!DesignTimeUtil.isNodeVisible(sourceNode))
    {
      return DesignTimeUtil.generateCollapsedTag(docContext, sourceNode, imgSrc,
                                                 placeHolderForInsertion);
    }

    boolean allowsChildren =
      docContext.getXmlView().getXmlMetadataResolver().allowsChildren(sourceNode);
    if (allowsChildren &&
        docContext.getXmlView().getTreeTraversal().getFirstChild(sourceNode) != null)
    {
      return DesignTimeUtil.generateParentTag(sourceNode, imgSrc, docContext,
                                              placeHolderForInsertion);
    }

    return DesignTimeUtil.generateTagWithoutBody(docContext, sourceNode, imgSrc,
                                                 placeHolderForInsertion);
  }
}
