package oracle.jdevimpl.webapp.html;

import oracle.ide.Addin;
import oracle.ide.model.NodeFactory;

/**
 * The HTML document type: registers the node classes of HTML pages (.html, .htm) and XHTML pages
 * (.xhtml), and names them for the HTML editor.
 */
public final class HtmlAddin
  implements Addin
{
  public HtmlAddin()
  {
  }

  /**
   * .html and .htm open as HtmlSourceNode, and .xhtml as XHtmlSourceNode. getHtmlSourceNodeClasses
   * names the same two classes and must stay in step.
   */
  public void initialize()
  {
    NodeFactory.registerSuffix(".html", HtmlSourceNode.class);
    NodeFactory.registerSuffix(".htm", HtmlSourceNode.class);
    NodeFactory.registerSuffix(".xhtml", XHtmlSourceNode.class);
  }

  /**
   * @return the node classes the HTML editor opens
   */
  public static Class[] getHtmlSourceNodeClasses()
  {
    // A new array on every call, so a caller changing it affects no one else.
    return new Class[] { HtmlSourceNode.class, XHtmlSourceNode.class };
  }
}
