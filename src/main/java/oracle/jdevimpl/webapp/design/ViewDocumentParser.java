package oracle.jdevimpl.webapp.design;

import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.parser.DocumentHandler;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclarations;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.jdevimpl.webapp.model.content.dom.GenericNode;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Node;

/**
 * Builds the view nodes of the markup the design-time engine produced for a page: the HTML
 * scanner calls this handler for each tag, text and comment, and the handler creates the view
 * nodes under the given root of the view document.
 * <p>
 * The markup holds marker comments around the output of each source node
 * (" oracle.DTE.BEFORE : dte_N " ... " oracle.DTE.AFTER : dte_N name "). Whitespace-only text a
 * source node produced directly between its markers carries nothing to lay out; it is left out
 * when the node filter says the nodes of that source node may be filtered.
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

  /**
   * The root receives every top-level node and is never popped from the parent stack. mode is only
   * stored and returned by getMode.
   */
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

  public DOMImplementation getDOMImplementation()
  {
    return _domImplementation;
  }

  public short getMode()
  {
    return _mode;
  }

  public void startDocument(SimpleLocator locator)
  {
    // The stack starts again at the root, so one handler can parse several documents in turn.
    _parents.clear();
    _parents.add(_root);
    // Marker ids left over from an earlier parse would otherwise filter this parse's whitespace.
    _markerIds.clear();
  }

  public void endDocument(SimpleLocator locator)
  {
    _parents.clear();
  }

  public void documentType(ResolvedName rootElement, String publicId, String systemId,
                           String inlineDTD, SimpleLocator locator)
  {
    // The view document has its own document type; a generated one is not kept.
  }

  public void startElement(ResolvedName name, NamespaceDeclarations namespaceDecls,
                           List<ResolvedName> attributeNames, List<String> attributeValues,
                           SimpleLocator locator)
  {
    ONode element = _document.createNode(name.getNamespace(), name.getLocalName());
    if (attributeNames != null)
    {
      for (int i = 0; i < attributeNames.size(); i++)
      {
        ResolvedName attrName = attributeNames.get(i);
        // A missing value, from a null or shorter list, becomes an empty attribute rather than
        // being skipped.
        String value = (attributeValues != null && i < attributeValues.size()) ? attributeValues.get(i) : "";
        if (attrName.getNamespace() != null)
        {
          element.setAttribute(attrName.getNamespace(), attrName.getLocalName(), value);
        }
        else
        {
          element.setAttribute(attrName.getLocalName(), value);
        }
      }
    }
    _markGenerated(element);
    _currentParent().appendChildTo(element);
    // Following content nests inside this element until the next end tag.
    _parents.add(element);
  }

  public void endElement(ResolvedName name, SimpleLocator locator)
  {
    // The root given by the caller is never popped, so stray end tags do not leave it.
    if (_parents.size() > 1)
    {
      // The end tag's name is not checked: any end tag closes the innermost open element.
      _parents.remove(_parents.size() - 1);
    }
  }

  public void characters(String text, SimpleLocator locator)
  {
    // Empty text never creates a node.
    if (text == null || text.length() == 0)
    {
      return;
    }
    ONode parent = _currentParent();
    if (text.trim().length() == 0)
    {
      // Only the innermost open marker decides. Whitespace outside every marker, or with a null
      // filter, is not dropped on this ground.
      if (!_markerIds.isEmpty() && _nodeFilter != null &&
          _nodeFilter.canFilter(_markerIds.get(_markerIds.size() - 1)))
      {
        return;
      }
      // Whitespace is also dropped where the parent does not preserve it. A parent that is not a
      // DOM Node keeps it.
      if (_whitespaceHandler != null && parent instanceof Node &&
          !_whitespaceHandler.isWhitespacePreserved((Node)parent))
      {
        return;
      }
    }
    // Text with any non-whitespace character is always kept.
    OTextContent textContent = _document.createTextContent(text);
    _markGenerated(textContent);
    parent.appendChildTo(textContent);
  }

  public void comment(String text, SimpleLocator locator)
  {
    if (text == null)
    {
      text = "";
    }
    // BEFORE pushes an id and AFTER pops the innermost one, whatever id the AFTER marker names, so
    // markers must nest. An AFTER with nothing open is ignored.
    if (text.startsWith(DesignTimeRenderer.BEFORE_MARKER_PREFIX))
    {
      _markerIds.add(_nodeIdOf(text.substring(DesignTimeRenderer.BEFORE_MARKER_PREFIX.length())));
    }
    else if (text.startsWith(DesignTimeRenderer.AFTER_MARKER_PREFIX) && !_markerIds.isEmpty())
    {
      _markerIds.remove(_markerIds.size() - 1);
    }
    // Marker comments are kept in the view like any other comment.
    ONode comment = _document.createComment(text);
    _markGenerated(comment);
    _currentParent().appendChildTo(comment);
  }

  public void processingInstruction(String target, String data, SimpleLocator locator)
  {
    // The design-time processing instructions are removed before parsing; others carry nothing
    // to lay out.
  }

  /**
   * " dte_12 " gives "dte_12", the id the document context keys node information with.
   */
  private static String _nodeIdOf(String markerRest)
  {
    // The AFTER marker also carries a name after the id, so " dte_12 span " gives "dte_12" as
    // well.
    String id = markerRest.trim();
    int space = id.indexOf(' ');
    if (space >= 0)
    {
      id = id.substring(0, space);
    }
    return id;
  }

  /**
   * The nodes of the engine's output are design-time generated content: their source node is the
   * one they are mapped to, or their parent's.
   */
  private static void _markGenerated(ONode node)
  {
    // Nodes that are not GenericNode are added without flags.
    if (node instanceof GenericNode)
    {
      ((GenericNode)node).setFlag((short)4);
      ((GenericNode)node).unsetFlag((short)0);
    }
  }

  private ONode _currentParent()
  {
    // The stack is empty only before startDocument or after endDocument; text added then goes
    // under the root.
    return _parents.isEmpty() ? _root : _parents.get(_parents.size() - 1);
  }

  private final NodeFilter _nodeFilter;
  private final DOMImplementation _domImplementation;
  private final WhitespaceHandler _whitespaceHandler;
  private final OViewDocument _document;
  private final ONode _root;
  private final short _mode;

  /**
   * This is the stack of open elements, with the root at the bottom.
   */
  private final List<ONode> _parents = new ArrayList<ONode>();
  /**
   * This is the stack of ids of the markers opened and not yet closed, innermost last.
   */
  private final List<String> _markerIds = new ArrayList<String>();
}
