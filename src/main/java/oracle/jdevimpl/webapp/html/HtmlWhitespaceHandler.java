package oracle.jdevimpl.webapp.html;

import oracle.bali.xml.dom.whitespace.WhitespaceHandler;

/**
 * Whitespace handling of HTML: whitespace-only text is kept only inside elements that take text.
 */
public class HtmlWhitespaceHandler extends WhitespaceHandler
{
  private static final HtmlWhitespaceHandler _INSTANCE = new HtmlWhitespaceHandler();

  public static WhitespaceHandler getHtmlWhitespaceHandler()
  {
    return _INSTANCE;
  }
}
