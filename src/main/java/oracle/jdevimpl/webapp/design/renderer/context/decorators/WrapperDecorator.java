package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/**
 * A decorator to wrap a mark-up fragment around the current
 * tag and its children
 *
 * <p>Wrapper strings of the following forms are supported</p>
 *
 * <ul>
 * <li>Single fragment : &lt;div ...&gt;[content]</li>
 * <li>Single fragment with placeholder : &lt;div&gt; &lt;!-- oracle.DTE.CHILDREN --&gt; &lt;span&gt; </li>
 * <li>Two fragments : &lt;div&gt;&lt;/div&gt;</li>
 * <li>Two fragments, with wrapping : &lt;div&gt;&lt;!-- oracle.DTE.CHILDREN --&gt;&lt;/div&gt;</li>
 * </ul>
 */
public class WrapperDecorator extends DesignTimeMarkupDecorator
{
 /**
   * Create a WrapperDecorator
   *
   * @param wrapperFragment Wrapping markup, split by &lt;!-- oracle.DTE.CHILDREN --&gt;
   */
  public WrapperDecorator(final String wrapperFragment)
  {
    // Without the children marker, the whole fragment renders before the children and the post
    // fragment stays null. A null fragment gives an empty pre fragment.
    splitWrapperFragment(wrapperFragment);
    return;
  }

 /**
   * Create a WrapperDecorator
   *
   * @param preWrapperFragment markup rendered before the children
   * @param postWrapperFragment markup rendered after the children
   */
  public WrapperDecorator(final String preWrapperFragment,
                          final String postWrapperFragment)
  {
    // Neither argument is checked. A null pre fragment would fail at render time, while a null
    // post fragment is skipped.
    this.preWrapperFragment = preWrapperFragment;
    this.postWrapperFragment = postWrapperFragment;
    return;
  }

  @Override
  protected void preDecorateImpl(final DesignTimeDocumentContext docContext,
                                 final RenderContext renderContext,
                                 final HttpServletRequest servletRequest,
                                 final HttpServletResponse servletResponse)
  {
    if (preWrapperFragment.length() > 0)
    {
      final DesignTimeRenderer dtr = renderContext.getRenderer();
      dtr.renderMarkup(docContext, renderContext, servletRequest, servletResponse, preWrapperFragment);
    }
    return;
  }

  @Override
  public void postDecorateImpl(final DesignTimeDocumentContext docContext,
                               final RenderContext renderContext,
                               final HttpServletRequest servletRequest,
                               final HttpServletResponse servletResponse)
  {
    // The null check is needed because a single-fragment wrapper without the marker leaves the
    // post fragment unset.
    if (postWrapperFragment != null && postWrapperFragment.length() > 0)
    {
      final DesignTimeRenderer dtr = renderContext.getRenderer();
      dtr.renderMarkup(docContext, renderContext, servletRequest, servletResponse, postWrapperFragment);
    }
    return;
  }

 /**
   * Split the pre and post wrapper fragments from the template
   */
  private void splitWrapperFragment(String wrapperFragment)
  {
    if (wrapperFragment == null)
      preWrapperFragment = "";
    else
    {
      final int childrenPlaceHolderMarker =
        wrapperFragment.indexOf("<!-- oracle.DTE.CHILDREN -->");
      // Only the first marker splits the fragment; any later marker stays inside the post fragment
      // as text.
      if (childrenPlaceHolderMarker == -1)
        this.preWrapperFragment = wrapperFragment;
      else
      {
        this.preWrapperFragment =
          wrapperFragment.substring(0, childrenPlaceHolderMarker);

        this.postWrapperFragment =
          wrapperFragment.substring(childrenPlaceHolderMarker +
                                    "<!-- oracle.DTE.CHILDREN -->".length());
      }
    }

    return;
  }

  private String preWrapperFragment;
  private String postWrapperFragment;
}
