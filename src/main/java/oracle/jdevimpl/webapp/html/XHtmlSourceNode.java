package oracle.jdevimpl.webapp.html;

import java.net.URL;

import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifiers;

/**
 * The node of an XHTML page: an HTML page written as XML. Its identifiers are "XHTML", "HTML".
 */
public class XHtmlSourceNode extends HtmlSourceNode
{
  public XHtmlSourceNode()
  {
    super();
  }

  public XHtmlSourceNode(URL url)
  {
    super(url);
  }

  protected String[] getIdentifiers()
  {
    // HTML's identifier is kept as well, so whatever applies to HTML pages applies to XHTML ones
    // too.
    return new String[] { XMLSourceNodeDelegateIdentifiers.XHTML,
                          XMLSourceNodeDelegateIdentifiers.HTML };
  }
}
