package oracle.jdevimpl.webapp.html;

/**
 * Names the node classes of HTML documents.
 */
public final class HtmlAddin
{
  private HtmlAddin()
  {
  }

  /**
   * @return the node classes the HTML editor opens
   */
  public static Class[] getHtmlSourceNodeClasses()
  {
    return new Class[] { HtmlSourceNode.class, XHtmlSourceNode.class };
  }
}
