package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.LoadResourceBundleDecorator;

import org.w3c.dom.Node;

/**
 * Renders the &lt;f:loadBundle&gt; element.
 *
 */
public class LoadBundleActionRenderer
  extends FacesActionRenderer
{

  /**
   * Creates the render context and adds a LoadResourceBundleDecorator to it.
   */
  @Override
  public RendererRenderContext createRendererRenderContext(DesignTimeDocumentContext docContext, 
                                                         Node                      jspNode)
  {
    // The base context is built first so the decorator joins whatever the inherited renderer
    // already set up; the same context is returned, not a copy.
    RendererRenderContext rendererRenderContext = super.createRendererRenderContext(docContext, jspNode);
    
  // Add a LoadResourceBundleDecorator
    rendererRenderContext.addDecorator(LoadResourceBundleDecorator.INSTANCE);

    // Each call yields a fresh context, while the decorator instance is one shared INSTANCE for
    // all of them.
    return rendererRenderContext;
  }

  /**
   * The bundle's variable serves the page's later expressions, so the tag runs on a partial
   * re-render too.
   */
  @Override
  public boolean alwaysRendered(DesignTimeDocumentContext docContext, Node sourceNode)
  {
    return true;
  }
}
