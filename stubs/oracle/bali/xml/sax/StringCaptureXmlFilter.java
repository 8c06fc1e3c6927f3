// Stand-in for the host IDE's XML SAX helpers (oracle.bali.xml.sax); not the host's code.
package oracle.bali.xml.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XML filter that writes the events passing through it as markup; getXMLSource gives
 * the text after parse.
 */
public class StringCaptureXmlFilter extends XMLFilterImpl implements LexicalHandler
{
  private final StringBuilder _buffer = new StringBuilder();
  private final boolean _xmlDeclaration;
  private boolean _startTagOpen;

  /**
   * @param parent the reader whose events are captured
   * @param xmlDeclaration true to start the text with an XML declaration
   */
  public StringCaptureXmlFilter(XMLReader parent, boolean xmlDeclaration)
  {
    super(parent);
    _xmlDeclaration = xmlDeclaration;
    try
    {
      parent.setProperty("http://xml.org/sax/properties/lexical-handler", this);
    }
    catch (SAXException e)
    {
      // Without lexical events comments are not captured.
    }
  }

  public String getXMLSource()
  {
    return _buffer.toString();
  }

  public void startDocument() throws SAXException
  {
    _buffer.setLength(0);
    if (_xmlDeclaration)
      _buffer.append("<?xml version=\"1.0\"?>");
    super.startDocument();
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
  {
    _closeStartTag();
    _buffer.append('<').append(qName);
    for (int i = 0; i < atts.getLength(); i++)
    {
      _buffer.append(' ').append(atts.getQName(i)).append("=\"");
      _escape(atts.getValue(i), true);
      _buffer.append('"');
    }
    _startTagOpen = true;
    super.startElement(uri, localName, qName, atts);
  }

  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    if (_startTagOpen)
    {
      _buffer.append("/>");
      _startTagOpen = false;
    }
    else
    {
      _buffer.append("</").append(qName).append('>');
    }
    super.endElement(uri, localName, qName);
  }

  public void characters(char[] ch, int start, int length) throws SAXException
  {
    _closeStartTag();
    _escape(new String(ch, start, length), false);
    super.characters(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException
  {
    _closeStartTag();
    _buffer.append("<?").append(target).append(' ').append(data).append("?>");
    super.processingInstruction(target, data);
  }

  public void comment(char[] ch, int start, int length)
  {
    _closeStartTag();
    // Lexical events stop here: comments are written into the text but are not passed on to any
    // downstream handler, and the empty CDATA callbacks below mean CDATA content is written as
    // escaped characters rather than as a CDATA section.
    _buffer.append("<!--").append(ch, start, length).append("-->");
  }

  public void startDTD(String name, String publicId, String systemId)
  {
  }

  public void endDTD()
  {
  }

  public void startEntity(String name)
  {
  }

  public void endEntity(String name)
  {
  }

  public void startCDATA()
  {
  }

  public void endCDATA()
  {
  }

  private void _closeStartTag()
  {
    if (_startTagOpen)
    {
      _buffer.append('>');
      _startTagOpen = false;
    }
  }

  private void _escape(String s, boolean attr)
  {
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': _buffer.append("&amp;"); break;
        case '<': _buffer.append("&lt;"); break;
        case '>': _buffer.append("&gt;"); break;
        case '"': _buffer.append(attr ? "&quot;" : "\""); break;
        default: _buffer.append(c);
      }
    }
  }
}
