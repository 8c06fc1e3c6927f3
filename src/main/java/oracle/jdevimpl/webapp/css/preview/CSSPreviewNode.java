/*
 * An HTML source node for the CSS preview page, kept out of node cache tracking by
 * isTrackedInNodeCache returning false.
 */
package oracle.jdevimpl.webapp.css.preview;

import java.net.URL;

import oracle.jdevimpl.webapp.html.HtmlSourceNode;

public class CSSPreviewNode extends HtmlSourceNode
{

  /**
   * Creates a new <code>CSSPreviewNode</code>.
   */
  public CSSPreviewNode(URL url)
  {
    super(url);
  }

  protected boolean isTrackedInNodeCache() {
   return false;
  }
}
