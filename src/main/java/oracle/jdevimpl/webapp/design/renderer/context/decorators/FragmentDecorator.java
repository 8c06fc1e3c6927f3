/*
 * Renders a markup fragment around the child renderers, emitting the part before the children
 * placeholder in preDecorate and the part after it in postDecorate. The split is done once, either
 * in the constructor or, when no fragment was given, on first preDecorate from the current
 * renderer's getFragment, and both halves are kept in fields for later calls.
 */
package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

import org.w3c.dom.Node;

/**
 * FragmentDecorator renders an HTML markup fragment around the output of
 * the child renderers.
 *
 * The fragment is split at the children placeholder marker: the part before
 * the marker is rendered in preDecorate(), the part after it in
 * postDecorate(). If no fragment is supplied, it is obtained from the
 * renderer for the current node.
 */
public final class FragmentDecorator extends Decorator
{
  /**
   * Null means not yet split; preDecorate uses that as its cue to fetch the fragment lazily.
   */
  private String preFragment;
  /**
   * Stays null when the fragment has no placeholder, so postDecorate then renders nothing.
   */
  private String postFragment;

  public FragmentDecorator(String fragment)
  {
    // With a null fragment preFragment stays null, deferring the lookup to preDecorate.
    if (fragment != null)
    {
      splitFragment(fragment);
    }
  }

  /**
   * Passing a null preFragment here also triggers the lazy fetch, which replaces postFragment only
   * if the fetched fragment has the placeholder.
   */
  public FragmentDecorator(String preFragment, String postFragment)
  {
    this.preFragment = preFragment;
    this.postFragment = postFragment;
  }

  @Override
  public void preDecorate(DesignTimeDocumentContext docContext,
                          RenderContext renderContext,
                          HttpServletRequest servletRequest,
                          HttpServletResponse servletResponse)
  {
    DesignTimeRenderer dtr = renderContext.getRenderer();
    if (preFragment == null)
    {
      Node jspNode = renderContext.getNode();
      splitFragment(dtr.getFragment(docContext, jspNode));
    }

    // splitFragment never leaves preFragment null, so this only skips the empty case.
    if (preFragment.length() > 0)
    {
      dtr.renderMarkup(docContext,
                       renderContext,
                       servletRequest,
                       servletResponse,
                       preFragment);
    }
  }

  @Override
  public void postDecorate(DesignTimeDocumentContext docContext,
                           RenderContext renderContext,
                           HttpServletRequest servletRequest,
                           HttpServletResponse servletResponse)
  {
    if (postFragment != null && postFragment.length() > 0)
    {
      DesignTimeRenderer dtr = renderContext.getRenderer();
      dtr.renderMarkup(docContext,
                       renderContext,
                       servletRequest,
                       servletResponse,
                       postFragment);
    }
  }

  private void splitFragment(String fragment)
  {
    // A null fragment becomes an empty preFragment, which marks it as split and renders nothing.
    if (fragment == null)
    {
      preFragment = "";
    }
    else
    {
      // Example: "<div><!-- oracle.DTE.CHILDREN --></div>" gives preFragment "<div>" and
      // postFragment "</div>"; without the marker the whole text is preFragment.
      int childrenPlaceHolderMarker = fragment.indexOf("<!-- oracle.DTE.CHILDREN -->");
      if (childrenPlaceHolderMarker == -1)
      {
        preFragment = fragment;
      }
      else
      {
        preFragment = fragment.substring(0, childrenPlaceHolderMarker);
        // Skips past the marker itself so it is never emitted.
        postFragment = fragment.substring(childrenPlaceHolderMarker +
                                          "<!-- oracle.DTE.CHILDREN -->".length());
      }
    }
  }
}
