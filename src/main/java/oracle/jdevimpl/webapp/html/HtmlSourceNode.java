package oracle.jdevimpl.webapp.html;

import oracle.jdeveloper.webapp.WebDocumentNode;

/**
 * The node of an HTML page.
 */
public class HtmlSourceNode extends WebDocumentNode
{
  public HtmlSourceNode()
  {
    super();
  }
}
