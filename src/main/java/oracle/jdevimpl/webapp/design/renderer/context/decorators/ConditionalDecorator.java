package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/**
 * <p>Base class for conditional decorators. A conditional decorator is a
 * decorator that can choose whether or not to decorate the renderer during
 * <code>preDecorate()</code> and <code>postDecorate()</code>.</p>
 * <p>Subclasses should override <code>shouldDecorate()</code> and
 * implement <code>preDecorateImpl()</code> and <code>postDecorateImpl()</code>,
 * instead of overriding <code>preDecorate()</code> and <code>postDecorate()</code>.</p>
 * <p>So classes start as:</p>
 *<pre>
 *public class MyConditionalDecorator extends Decorator
 *{
 *  public void preDecorate(DesignTimeDocumentContext docContext,
 *                          RenderContext renderContext,
 *                          HttpServletRequest servletRequest,
 *                          HttpServletResponse servletResponse)
 *  {
 *    ...
 *  }
 *
 *  public void postDecorate(DesignTimeDocumentContext docContext,
 *                           RenderContext renderContext,
 *                           HttpServletRequest servletRequest,
 *                           HttpServletResponse servletResponse)
 *  {
 *    ...
 *  }
 *}
 *</pre>
 * <p>become:</p>
 *<pre>
 *public class MyConditionalDecorator extends ConditionalDecorator
 *{
 *  protected boolean shouldDecorate(DesignTimeDocumentContext docContext,
 *                                   RenderContext renderContext,
 *                                   HttpServletRequest servletRequest)
 *  {
 *    return ...condition...;
 *  }
 *
 *
 *  protected void preDecorateImpl(DesignTimeDocumentContext docContext,
 *                                 RenderContext renderContext,
 *                                 HttpServletRequest servletRequest,
 *                                 HttpServletResponse servletResponse)
 *  {
 *    ...
 *  }
 *
 *  protected void postDecorateImpl(DesignTimeDocumentContext docContext,
 *                                  RenderContext renderContext,
 *                                  HttpServletRequest servletRequest,
 *                                  HttpServletResponse servletResponse)
 *  {
 *    ...
 *  }
 *}
 *</pre>
 */
public abstract class ConditionalDecorator extends Decorator
{
  protected abstract boolean shouldDecorate(DesignTimeDocumentContext docContext,
                                            RenderContext renderContext,
                                            HttpServletRequest servletRequest);

  protected abstract void preDecorateImpl(DesignTimeDocumentContext docContext,
                                          RenderContext renderContext,
                                          HttpServletRequest servletRequest,
                                          HttpServletResponse servletResponse);

  protected abstract void postDecorateImpl(DesignTimeDocumentContext docContext,
                                           RenderContext renderContext,
                                           HttpServletRequest servletRequest,
                                           HttpServletResponse servletResponse);


  @Override
  public final void preDecorate(DesignTimeDocumentContext docContext,
                                RenderContext renderContext,
                                HttpServletRequest servletRequest,
                                HttpServletResponse servletResponse)
  {
    // The decision is recorded rather than recomputed in postDecorate(), because the condition may
    // have changed while the children rendered; pre and post must agree.
    boolean shouldDecorate = shouldDecorate(docContext, renderContext, servletRequest);
    // Keyed by node id plus concrete class name, so different decorator types on the same node,
    // and the same type on different nodes, keep separate flags.
    docContext.setAttribute(_getAttributeName(docContext, renderContext, servletRequest),
                            shouldDecorate);
    if (shouldDecorate)
    {
      preDecorateImpl(docContext, renderContext, servletRequest, servletResponse);
    }
  }

  @Override
  public final void postDecorate(DesignTimeDocumentContext docContext,
                                 RenderContext renderContext,
                                 HttpServletRequest servletRequest,
                                 HttpServletResponse servletResponse)
  {
    // removeAttribute() both reads and clears the flag, so a second postDecorate() for the same
    // node finds null and does nothing.
    Boolean shouldDecorate = (Boolean)docContext.removeAttribute(_getAttributeName(docContext,
                                                                                   renderContext,
                                                                                   servletRequest));
    // A missing flag, for example when preDecorate() never ran, is treated as false so
    // postDecorateImpl() is not called without its matching preDecorateImpl().
    if (shouldDecorate != null && shouldDecorate)
    {
      postDecorateImpl(docContext, renderContext, servletRequest, servletResponse);
    }

  }

  /**
   * Must yield the same name in preDecorate() and postDecorate(), so it may depend only on the
   * node id and the class.
   */
  private String _getAttributeName(DesignTimeDocumentContext docContext,
                                   RenderContext renderContext,
                                   HttpServletRequest servletRequest)
  {
    return renderContext.getNodeId(docContext, servletRequest) + getClass().getName();
  }
}
