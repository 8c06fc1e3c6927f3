package oracle.jdevimpl.webapp.html;

import oracle.bali.xml.dom.buffer.parser.DocumentScanner;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.bali.xml.grammar.resolver.GrammarResolver;

/**
 * Scans HTML markup, tolerating what browsers tolerate, and reports it to a document handler as
 * the host's scanner reports XML. Whitespace follows {@link HtmlWhitespaceHandler} unless another
 * handler is given.
 */
public class HtmlDocumentScanner extends DocumentScanner
{
  /**
   * @param grammarResolver resolves the grammars of the scanned elements, or null
   * @param whitespaceHandler the whitespace handling, or null for HTML's
   */
  public HtmlDocumentScanner(GrammarResolver grammarResolver, WhitespaceHandler whitespaceHandler)
  {
    // A null handler falls back to the shared HTML handler, so whitespace between table or list
    // parts is dropped unless the caller passes another handler.
    super(grammarResolver, (whitespaceHandler != null) ? whitespaceHandler :
                           HtmlWhitespaceHandler.getHtmlWhitespaceHandler());
  }
}
