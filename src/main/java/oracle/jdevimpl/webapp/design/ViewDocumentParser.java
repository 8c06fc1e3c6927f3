package oracle.jdevimpl.webapp.design;

import oracle.bali.xml.dom.buffer.parser.DocumentHandler;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.DOMImplementation;

/**
 * Builds the view nodes of the markup the design-time engine produced for a page: the HTML
 * scanner calls this handler for each tag, text and comment, and the handler creates the view
 * nodes under the given root of the view document.
 */
public class ViewDocumentParser
  implements DocumentHandler
{
  /**
   * Decides which generated nodes may be left out of the view.
   */
  public static interface NodeFilter
  {
    /**
     * Returns true if the nodes generated for the design-time node id may be filtered out.
     */
    public boolean canFilter(String nodeId);
  }

  public ViewDocumentParser(NodeFilter nodeFilter,
                            DOMImplementation domImplementation,
                            WhitespaceHandler whitespaceHandler,
                            OViewDocument document,
                            ONode root,
                            short mode)
  {
    _nodeFilter = nodeFilter;
    _domImplementation = domImplementation;
    _whitespaceHandler = whitespaceHandler;
    _document = document;
    _root = root;
    _mode = mode;
  }

  private final NodeFilter _nodeFilter;
  private final DOMImplementation _domImplementation;
  private final WhitespaceHandler _whitespaceHandler;
  private final OViewDocument _document;
  private final ONode _root;
  private final short _mode;
}
