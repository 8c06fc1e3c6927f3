// Stand-in for the host IDE's bound deployment descriptors (oracle.jdeveloper.xml.j2ee); not the host's code.
package oracle.jdeveloper.xml.j2ee;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reading descriptors (web.xml, faces-config.xml, .tld) with the JDK's parser: children are
 * matched by local name, whatever namespace the descriptor version uses.
 */
public final class XmlElements
{
    private XmlElements()
    {
    }

    /** The file parsed namespace-aware, without fetching external DTDs. */
    public static Document parse(URL url) throws IOException
    {
        InputStream in = url.openStream();
        try
        {
            return builder().parse(in, url.toExternalForm());
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Cannot read " + url + ": " + e.getMessage(), e);
        }
        finally
        {
            in.close();
        }
    }

    /** The text parsed namespace-aware, without fetching external DTDs; the URL is its base. */
    public static Document parse(String text, URL base) throws IOException
    {
        try
        {
            InputSource source = new InputSource(new StringReader(text));
            if (base != null)
                source.setSystemId(base.toExternalForm());
            return builder().parse(source);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Cannot read " + base + ": " + e.getMessage(), e);
        }
    }

    private static DocumentBuilder builder() throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return f.newDocumentBuilder();
    }

    /** The child elements with that local name, in document order. */
    public static List<Element> children(Element parent, String localName)
    {
        List<Element> list = new ArrayList<Element>();
        if (parent == null)
            return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(name(n)))
                list.add((Element)n);
        }
        return list;
    }

    public static Element child(Element parent, String localName)
    {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The trimmed text of the first such child, or null when there is none. */
    public static String childText(Element parent, String localName)
    {
        Element e = child(parent, localName);
        return e != null ? e.getTextContent().trim() : null;
    }

    /** The trimmed texts of every such child. */
    public static List<String> childTexts(Element parent, String localName)
    {
        List<String> texts = new ArrayList<String>();
        for (Element e : children(parent, localName))
            texts.add(e.getTextContent().trim());
        return texts;
    }

    public static String name(Node n)
    {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}
