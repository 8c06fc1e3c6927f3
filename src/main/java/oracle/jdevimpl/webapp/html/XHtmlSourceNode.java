package oracle.jdevimpl.webapp.html;

/**
 * The node of an XHTML page.
 */
public class XHtmlSourceNode extends HtmlSourceNode
{
  public XHtmlSourceNode()
  {
    super();
  }
}
