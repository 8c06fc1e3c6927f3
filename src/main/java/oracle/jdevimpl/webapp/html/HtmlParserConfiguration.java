package oracle.jdevimpl.webapp.html;

import oracle.bali.xml.dom.buffer.parser.DocumentScanner;
import oracle.bali.xml.gui.jdev.JDevXmlContext;

/**
 * How the HTML documents of a context are parsed: by an {@link HtmlDocumentScanner} over the
 * context's grammars, with HTML's whitespace handling.
 */
public class HtmlParserConfiguration
{
  public HtmlParserConfiguration(JDevXmlContext xmlContext)
  {
    _xmlContext = xmlContext;
  }

  protected JDevXmlContext getXmlContext()
  {
    return _xmlContext;
  }

  /**
   * @return a scanner of the context's HTML
   */
  public DocumentScanner createDocumentScanner()
  {
    // With no context the scanner gets no grammar resolver. The HTML whitespace handler is passed
    // explicitly, so a scanner made here always uses it.
    return new HtmlDocumentScanner((_xmlContext != null) ? _xmlContext.getGrammarResolver() : null,
                                   HtmlWhitespaceHandler.getHtmlWhitespaceHandler());
  }

  private final JDevXmlContext _xmlContext;
}
