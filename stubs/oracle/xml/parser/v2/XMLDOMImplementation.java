// Stand-in for the host IDE's DOM implementation (oracle.xml.parser.v2); not the host's code.
package oracle.xml.parser.v2;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * The JDK's DOM implementation under the host parser's name.
 */
public class XMLDOMImplementation implements DOMImplementation
{
    private final DOMImplementation _impl;

    public XMLDOMImplementation()
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            _impl = f.newDocumentBuilder().getDOMImplementation();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean hasFeature(String feature, String version)
    {
        return _impl.hasFeature(feature, version);
    }

    public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId)
        throws DOMException
    {
        return _impl.createDocumentType(qualifiedName, publicId, systemId);
    }

    public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype)
        throws DOMException
    {
        // Documents come from the JDK's DOM built by the constructor, not from the host parser's
        // own document class, which the host's implementation returns.
        return _impl.createDocument(namespaceURI, qualifiedName, doctype);
    }

    public Object getFeature(String feature, String version)
    {
        return _impl.getFeature(feature, version);
    }
}
