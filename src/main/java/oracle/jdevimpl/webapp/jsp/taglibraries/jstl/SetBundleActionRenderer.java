/*
 * Renders JSTL setBundle and bundle tags at design time. It adds the resource-bundle loading
 * decorator to the usual render context and asks to be rendered on every pass.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jstl;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeTagRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.LoadResourceBundleDecorator;

import org.w3c.dom.Node;

public class SetBundleActionRenderer extends DesignTimeTagRenderer {
  public SetBundleActionRenderer() {
    super();
  }


  @Override
  public RendererRenderContext createRendererRenderContext(DesignTimeDocumentContext docContext, Node jspNode) {
    RendererRenderContext rendererRenderContext = 
    super.createRendererRenderContext(docContext, jspNode);
    // The single shared decorator instance is added to every context this renderer creates, on top
    // of what the superclass set up.
    rendererRenderContext.addDecorator(LoadResourceBundleDecorator.INSTANCE);
    return rendererRenderContext;
  }

  /**
   * The bundle is set for the page's later messages, so the tag runs on a partial re-render too.
   */
  @Override
  public boolean alwaysRendered(DesignTimeDocumentContext docContext, Node sourceNode) {
    return true;
  }
}
