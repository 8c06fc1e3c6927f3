// Stand-in for the host IDE's XML SAX helpers (oracle.bali.xml.sax); not the host's code.
package oracle.bali.xml.sax;

import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An XMLReader that reports the subtree of a TreeWalker's root (walked through the walker) as
 * SAX events; the system id given to parse is not used.
 */
public class TreeWalkerXmlReader implements XMLReader
{
  private static final String _NAMESPACES = "http://xml.org/sax/features/namespaces";
  private static final String _PREFIXES = "http://xml.org/sax/features/namespace-prefixes";
  private static final String _LEXICAL = "http://xml.org/sax/properties/lexical-handler";

  private final TreeWalker _walker;
  private ContentHandler _contentHandler;
  private LexicalHandler _lexicalHandler;
  private ErrorHandler _errorHandler;
  private DTDHandler _dtdHandler;
  private EntityResolver _entityResolver;
  private boolean _prefixes;

  public TreeWalkerXmlReader(TreeWalker walker)
  {
    _walker = walker;
  }

  public void setNamespacePrefixesFeature(boolean on)
  {
    _prefixes = on;
  }

  public boolean getFeature(String name) throws SAXNotRecognizedException
  {
    if (_NAMESPACES.equals(name))
      return true;
    if (_PREFIXES.equals(name))
      return _prefixes;
    throw new SAXNotRecognizedException(name);
  }

  public void setFeature(String name, boolean value) throws SAXNotRecognizedException
  {
    // A false value for the namespaces feature is silently accepted and ignored, so getFeature
    // still returns true, whereas SAX lets a reader refuse such a change with
    // SAXNotSupportedException.
    if (_PREFIXES.equals(name))
      _prefixes = value;
    else if (!_NAMESPACES.equals(name))
      throw new SAXNotRecognizedException(name);
  }

  public Object getProperty(String name) throws SAXNotRecognizedException
  {
    if (_LEXICAL.equals(name))
      return _lexicalHandler;
    throw new SAXNotRecognizedException(name);
  }

  public void setProperty(String name, Object value) throws SAXNotRecognizedException
  {
    if (_LEXICAL.equals(name))
      _lexicalHandler = (LexicalHandler)value;
    else
      throw new SAXNotRecognizedException(name);
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    _entityResolver = resolver;
  }

  public EntityResolver getEntityResolver()
  {
    return _entityResolver;
  }

  public void setDTDHandler(DTDHandler handler)
  {
    _dtdHandler = handler;
  }

  public DTDHandler getDTDHandler()
  {
    return _dtdHandler;
  }

  public void setContentHandler(ContentHandler handler)
  {
    _contentHandler = handler;
  }

  public ContentHandler getContentHandler()
  {
    return _contentHandler;
  }

  public void setErrorHandler(ErrorHandler handler)
  {
    _errorHandler = handler;
  }

  public ErrorHandler getErrorHandler()
  {
    return _errorHandler;
  }

  public void parse(InputSource input) throws IOException, SAXException
  {
    // The input source is ignored and the walker's tree is reported instead; the stored entity
    // resolver, DTD handler and error handler are never called.
    parse((String)null);
  }

  public void parse(String systemId) throws IOException, SAXException
  {
    ContentHandler h = _contentHandler;
    if (h == null)
      return;
    h.startDocument();
    Node root = _walker.getRoot();
    _walker.setCurrentNode(root);
    _emit(root, h);
    h.endDocument();
  }

  private void _emit(Node n, ContentHandler h) throws SAXException
  {
    switch (n.getNodeType())
    {
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
        _children(n, h);
        return;
      case Node.ELEMENT_NODE:
      {
        AttributesImpl atts = new AttributesImpl();
        NamedNodeMap map = n.getAttributes();
        for (int i = 0; i < map.getLength(); i++)
        {
          Attr a = (Attr)map.item(i);
          boolean decl = "http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI());
          // Each namespace declaration gets a startPrefixMapping, but this stub never sends the
          // matching endPrefixMapping after the element ends, which SAX requires.
          if (decl)
            h.startPrefixMapping("xmlns".equals(a.getName()) ? "" : a.getLocalName(), a.getValue());
          if (decl && !_prefixes)
            continue;
          atts.addAttribute(_str(a.getNamespaceURI()), _local(a), a.getName(), "CDATA", a.getValue());
        }
        String uri = _str(n.getNamespaceURI());
        h.startElement(uri, _local(n), n.getNodeName(), atts);
        _children(n, h);
        h.endElement(uri, _local(n), n.getNodeName());
        return;
      }
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
      {
        char[] c = n.getNodeValue().toCharArray();
        h.characters(c, 0, c.length);
        return;
      }
      case Node.COMMENT_NODE:
        if (_lexicalHandler != null)
        {
          char[] c = n.getNodeValue().toCharArray();
          _lexicalHandler.comment(c, 0, c.length);
        }
        return;
      case Node.PROCESSING_INSTRUCTION_NODE:
        h.processingInstruction(n.getNodeName(), n.getNodeValue());
        return;
      default:
        return;
    }
  }

  private void _children(Node n, ContentHandler h) throws SAXException
  {
    _walker.setCurrentNode(n);
    Node c = _walker.firstChild();
    while (c != null)
    {
      _emit(c, h);
      _walker.setCurrentNode(c);
      c = _walker.nextSibling();
    }
  }

  private static String _local(Node n)
  {
    if (n.getLocalName() != null)
      return n.getLocalName();
    String name = n.getNodeName();
    int colon = name.indexOf(':');
    return (colon < 0) ? name : name.substring(colon + 1);
  }

  private static String _str(String s)
  {
    return (s == null) ? "" : s;
  }
}
