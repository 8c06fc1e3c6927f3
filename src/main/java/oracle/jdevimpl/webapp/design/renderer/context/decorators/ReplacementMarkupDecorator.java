/*
 * Records replacement markup for the current node in the document context once its children have
 * rendered, keyed by the node id from the render context. The flag is passed through unchanged to
 * addReplacementMarkup.
 */
package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/**
 * ReplacementMarkupDecorator squirrels away content that can be used to replace
 * the node when it is serialized to XML.  See DesignTimeDocumentContext.addReplacementMarkup()
 * for details.
 */
public final class ReplacementMarkupDecorator extends Decorator
{
  private final String replacementMarkup;
  /**
   * Passed straight to addReplacementMarkup, which decides what it means.
   */
  private final boolean replaceIndividually;

  public ReplacementMarkupDecorator(String replacementMarkup,
                                    boolean replaceIndividually)
  {
    this.replacementMarkup = replacementMarkup;
    this.replaceIndividually = replaceIndividually;
  }

  /**
   * Only postDecorate is overridden, so registration happens after the children render;
   * preDecorate is the inherited one.
   */
  @Override
  public void postDecorate(DesignTimeDocumentContext docContext,
                           RenderContext renderContext,
                           HttpServletRequest servletRequest,
                           HttpServletResponse servletResponse)
  {
    // The id comes from the render context, the same source ConditionalDecorator uses to key its
    // per-node state.
    String nodeId = renderContext.getNodeId(docContext, servletRequest);
    docContext.addReplacementMarkup(nodeId, replacementMarkup, replaceIndividually);
  }
}
