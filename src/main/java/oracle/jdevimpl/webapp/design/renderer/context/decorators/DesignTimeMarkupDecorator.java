package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/**
 * <p>Decorator implementation for situations where we render DTE markup.
 * If the current page has a parent page, that invokes us dynamically.
 * Ie. a JSF parent/JSF child, both of which could make use of DTE features.
 * We do NOT want any changes we make to the parent's DOM to get
 * rendered down to the output stream.</p>
 * <p>So if you add an judi Id attribute to "this" node, when decorating
 * its renderer, for example, any parent page that might have also decorated
 * some child renderer would produce output like:</p>
 <pre>
   &lt;judi:X judiId="a"/&gt;
     &lt;judi:Y judiId="b" judiId="c"/&gt;
     &lt;/judi:Y&gt;
     &lt;judi:Y judiId="c"&gt;
     &lt;/judi:Y&gt;
   &lt;/judi:X&gt;
 </pre>
 * <p>That's all if we're not suppressing DTE markup for the dynamically
 * invoked "parent".</p>
 */
public abstract class DesignTimeMarkupDecorator extends IncludeSensitiveDecorator
{
  /**
   * Shared instance; wrap a renderer with it to suppress DTE markup from every
   * DesignTimeMarkupDecorator for the duration of its children.
   */
  public static final Decorator SUPPRESS_DTE_MARKUP_DECORATOR = new SuppressDTEMarkupDecorator();

  /**
   * Request attribute holding an Integer nesting depth; absent means not suppressing.
   */
  private static final String SUPPRESS_DTE_MARKUP = "_oradte_SUPPRESS_DTE_MARKUP";

  private static final class SuppressDTEMarkupDecorator extends Decorator
  {
    @Override
    public void preDecorate(DesignTimeDocumentContext docContext,
                            RenderContext renderContext,
                            HttpServletRequest servletRequest,
                            HttpServletResponse servletResponse)
    {
      startSuppressingDTEMarkup(servletRequest);
    }

    @Override
    public void postDecorate(DesignTimeDocumentContext docContext,
                             RenderContext renderContext,
                             HttpServletRequest servletRequest,
                             HttpServletResponse servletResponse)
    {
      stopSuppressingDTEMarkup(servletRequest);
    }
  }

  /**
   * Increments the depth, so nested suppressing regions combine: two starts need two stops before
   * markup shows again.
   */
  public static void startSuppressingDTEMarkup(HttpServletRequest servletRequest)
  {
    Integer suppressing = (Integer)servletRequest.getAttribute(SUPPRESS_DTE_MARKUP);
    if (suppressing == null)
    {
      suppressing = Integer.valueOf(1);
    }
    else
    {
      suppressing = Integer.valueOf(suppressing.intValue() + 1);
    }
    servletRequest.setAttribute(SUPPRESS_DTE_MARKUP, suppressing);
  }

  /**
   * Removes the attribute at depth 1 rather than storing zero, because isSuppressingDTEMarkup()
   * tests only for presence. Stopping when not suppressing is ignored.
   */
  public static void stopSuppressingDTEMarkup(HttpServletRequest servletRequest)
  {
    Integer suppressing = (Integer)servletRequest.getAttribute(SUPPRESS_DTE_MARKUP);
    if (suppressing != null)
    {
      if (suppressing.intValue() == 1)
      {
        servletRequest.removeAttribute(SUPPRESS_DTE_MARKUP);
      }
      else
      {
        suppressing = Integer.valueOf(suppressing.intValue() - 1);
        servletRequest.setAttribute(SUPPRESS_DTE_MARKUP, suppressing);
      }
    }
  }

  public static boolean isSuppressingDTEMarkup(HttpServletRequest servletRequest)
  {
    Object suppressing = servletRequest.getAttribute(SUPPRESS_DTE_MARKUP);
    return suppressing != null;
  }

  protected DesignTimeMarkupDecorator()
  {
  }

  @Override
  protected boolean shouldDecorate(DesignTimeDocumentContext docContext,
                                   RenderContext renderContext,
                                   HttpServletRequest servletRequest)
  {
    if (!super.shouldDecorate(docContext, renderContext, servletRequest))
    {
      return false;
    }

    // Checked after the include test; either one alone is enough to skip the decoration.
    if (isSuppressingDTEMarkup(servletRequest))
    {
      return false;
    }

    return true;
  }
}
