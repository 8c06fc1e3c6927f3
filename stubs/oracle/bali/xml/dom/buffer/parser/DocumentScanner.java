// Stand-in for the host IDE's document scanner (oracle.bali.xml.dom.buffer.parser); not the host's code.
package oracle.bali.xml.dom.buffer.parser;

import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.grammar.GrammarUtils;
import oracle.javatools.buffer.ReadTextBuffer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Scans the text of a document and reports it to a DocumentHandler. This scanner reads the
 * text as HTML (DocumentParsing.parseHtml) and reports the resulting tree; subclasses
 * (such as an HTML scanner) hook in through processDocumentType, getGrammarResolver and
 * getGrammarComponent.
 */
public class DocumentScanner
{
  private final GrammarResolver _grammarResolver;
  private final WhitespaceHandler _whitespaceHandler;

  public DocumentScanner()
  {
    this(null, null);
  }

  public DocumentScanner(GrammarResolver grammarResolver, WhitespaceHandler whitespaceHandler)
  {
    _grammarResolver = grammarResolver;
    _whitespaceHandler = whitespaceHandler;
  }

  protected GrammarResolver getGrammarResolver()
  {
    return _grammarResolver;
  }

  protected WhitespaceHandler getWhitespaceHandler()
  {
    return _whitespaceHandler;
  }

  /**
   * The grammar definition of a scanned element, or null.
   */
  protected GrammarComponent getGrammarComponent(ResolvedName elementName)
  {
    GrammarResolver r = getGrammarResolver();
    if (r == null)
      return null;
    return GrammarUtils.getGrammarComponent(r, ImmutableXmlKey.createElementKey(elementName.getNamespace(),
                                                                                elementName.getLocalName()));
  }

  /**
   * Called for the document type declaration, before it is reported to the handler.
   */
  protected void processDocumentType(NamespaceDeclarations namespaceDecls,
                                     DocumentScannerScope proposedScope, ResolvedName rootElement,
                                     String systemID, String publicID, String inlineDTD,
                                     SimpleLocator locator)
  {
  }

  /**
   * Scans the buffer's text and reports it to the handler.
   */
  public void scanDocument(ReadTextBuffer buffer, DocumentHandler handler,
                           LocatorManager locatorManager)
  {
    String text = (buffer == null) ? "" : buffer.getText();
    LocatorManager locators = (locatorManager != null) ? locatorManager : new LocatorManager()
    {
    };
    Document doc = DocumentParsing.parseHtml(text);
    SimpleLocator all = locators.createLocator(0, text.length());
    handler.startDocument(all);
    DocumentScannerScope scope = new DocumentScannerScope(null);
    for (Node c = doc.getFirstChild(); c != null; c = c.getNextSibling())
      _report(c, handler, scope, locators, all);
    handler.endDocument(all);
  }

  private void _report(Node n, DocumentHandler handler, DocumentScannerScope scope,
                       LocatorManager locators, SimpleLocator locator)
  {
    switch (n.getNodeType())
    {
      case Node.DOCUMENT_TYPE_NODE:
      {
        DocumentType dt = (DocumentType)n;
        ResolvedName root = new ResolvedName(null, null, dt.getName());
        processDocumentType(new NamespaceDeclarations(), scope, root, dt.getSystemId(),
                            dt.getPublicId(), dt.getInternalSubset(), locator);
        handler.documentType(root, dt.getPublicId(), dt.getSystemId(), dt.getInternalSubset(),
                             locator);
        return;
      }
      case Node.ELEMENT_NODE:
      {
        Element e = (Element)n;
        // html/head/body the parser added on its own are not in the text: their children stand
        // in their place
        if (Boolean.TRUE.equals(e.getUserData(DocumentParsing.IMPLIED_ELEMENT_KEY)) &&
            e.getAttributes().getLength() == 0)
        {
          for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            _report(c, handler, scope, locators, locator);
          return;
        }
        DocumentScannerScope inner = new DocumentScannerScope(scope);
        NamespaceDeclarations decls = new NamespaceDeclarations();
        List<ResolvedName> names = new ArrayList<ResolvedName>();
        List<String> values = new ArrayList<String>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
          Attr a = (Attr)attrs.item(i);
          if (DocumentParsing.XMLNS_NAMESPACE.equals(a.getNamespaceURI()))
          {
            String p = "xmlns".equals(a.getName()) ? "" : a.getLocalName();
            decls.declare(p, a.getValue());
            inner.bind(p, a.getValue());
          }
          else
          {
            names.add(_name(a));
            values.add(a.getValue());
          }
        }
        ResolvedName name = _name(e);
        getGrammarComponent(name);
        handler.startElement(name, decls, names, values, locator);
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
          _report(c, handler, inner, locators, locator);
        handler.endElement(name, locator);
        return;
      }
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        handler.characters(n.getNodeValue(), locator);
        return;
      case Node.COMMENT_NODE:
        handler.comment(n.getNodeValue(), locator);
        return;
      case Node.PROCESSING_INSTRUCTION_NODE:
        handler.processingInstruction(n.getNodeName(), n.getNodeValue(), locator);
        return;
      default:
        return;
    }
  }

  private static ResolvedName _name(Node n)
  {
    String local = (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
    String prefix = n.getPrefix();
    if (n.getLocalName() == null)
    {
      int colon = local.indexOf(':');
      if (colon > 0)
      {
        prefix = local.substring(0, colon);
        local = local.substring(colon + 1);
      }
    }
    return new ResolvedName(n.getNamespaceURI(), prefix, local);
  }
}
