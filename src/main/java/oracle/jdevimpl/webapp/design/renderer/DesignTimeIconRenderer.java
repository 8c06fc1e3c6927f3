package oracle.jdevimpl.webapp.design.renderer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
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
    // Callers get a null context for a node that renders nothing and must handle it.
    if (notRendered(docContext, sourceNode))
    {
      return null;
    }
    // A null context from the superclass is passed on without a decorator.
    RenderContext renderContext = super.createRenderContext(docContext, sourceNode);
    if (renderContext != null)
    {
      // Each context gets its own decorator, because the decorator keeps state between preDecorate
      // and postDecorate.
      renderContext.addDecorator(new IconFragmentDecorator());
    }
    return renderContext;
  }

  /**
   * A collapsed node shows its collapsed icon alone: its children are not rendered.
   */
  @Override
  public RenderContext.RenderResult render(DesignTimeDocumentContext docContext,
                                           RendererRenderContext renderContext,
                                           HttpServletRequest servletRequest,
                                           HttpServletResponse servletResponse)
  {
    // Visibility is checked at each render, not when the context is made, so collapsing takes
    // effect without a new context.
    if (!DesignTimeUtil.isNodeVisible(renderContext.getNode()))
    {
      return RenderContext.RenderResult.CONTINUE;
    }
    return super.render(docContext, renderContext, servletRequest, servletResponse);
  }

  /**
   * Renders the node's fragment around its children. The fragment is asked of the renderer at
   * every render, as it follows the node's collapsed state, which changes with no change to the
   * page.
   */
  private static final class IconFragmentDecorator
    extends Decorator
  {
    private FragmentDecorator _fragment;

    @Override
    public void preDecorate(DesignTimeDocumentContext docContext, RenderContext renderContext,
                            HttpServletRequest servletRequest, HttpServletResponse servletResponse)
    {
      // postDecorate uses the fragment from the latest preDecorate.
      _fragment = new FragmentDecorator(null, null);
      _fragment.preDecorate(docContext, renderContext, servletRequest, servletResponse);
    }

    @Override
    public void postDecorate(DesignTimeDocumentContext docContext, RenderContext renderContext,
                             HttpServletRequest servletRequest, HttpServletResponse servletResponse)
    {
      // postDecorate without a preceding preDecorate does nothing.
      if (_fragment != null)
      {
        _fragment.postDecorate(docContext, renderContext, servletRequest, servletResponse);
      }
    }
  }

  @Override
  public RenderContext createIconRenderContext(DesignTimeDocumentContext docContext,
                                               Node contextNode,
                                               Node sourceNode,
                                               RenderContext.ContextType contextType)
  {
    // There is no notRendered check here, and the superclass context is used without a null check,
    // unlike createRenderContext.
    RenderContext renderContext =
      super.createIconRenderContext(docContext, contextNode, sourceNode, contextType);
    renderContext.addDecorator(new IconFragmentDecorator());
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

    // All three branches below need the icon and the place holder.
    String imgSrc = getNodeIcon(docContext, sourceNode);
    String placeHolderForInsertion = DesignTimeUtil.getPlaceHolderForChildren(docContext, sourceNode);

    // The collapsed state is checked first, so a collapsed node is drawn collapsed even when it
    // has children.
    if (!DesignTimeUtil.isNodeVisible(sourceNode))
    {
      return DesignTimeUtil.generateCollapsedTag(docContext, sourceNode, imgSrc,
                                                 placeHolderForInsertion);
    }

    boolean allowsChildren =
      docContext.getXmlView().getXmlMetadataResolver().allowsChildren(sourceNode);
    // Both conditions are needed: a node that allows children but has none yet gets the plain
    // label.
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
