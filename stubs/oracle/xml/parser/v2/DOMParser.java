// Stand-in for the host IDE's XML parser (oracle.xml.parser.v2.DOMParser); not the host's code.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML into a namespace-aware DOM with the JDK's parser; the result is kept for
 * {@link #getDocument()}. External DTDs are not fetched.
 */
public class DOMParser extends XMLParser
{
    private Document _document;

    public void parse(InputSource source) throws SAXException, IOException
    {
        _document = builder().parse(source);
    }

    public void parse(InputStream in) throws SAXException, IOException
    {
        parse(new InputSource(in));
    }

    public void parse(Reader in) throws SAXException, IOException
    {
        parse(new InputSource(in));
    }

    public void parse(URL url) throws SAXException, IOException
    {
        InputSource source = new InputSource(url.toExternalForm());
        _document = builder().parse(source);
    }

    public Document getDocument()
    {
        return _document;
    }

    public void reset()
    {
        _document = null;
    }

    private static DocumentBuilder builder() throws SAXException
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return f.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
    }
}
