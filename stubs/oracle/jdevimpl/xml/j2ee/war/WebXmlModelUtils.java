// Stand-in for the host IDE's web.xml model helpers (oracle.jdevimpl.xml.j2ee.war); not the host's code.
package oracle.jdevimpl.xml.j2ee.war;

import oracle.bali.xml.model.XmlModel;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

/**
 * The version of a web.xml document and the namespace its elements are in.
 */
public final class WebXmlModelUtils
{
    public static final String J2EE_NAMESPACE = "http://java.sun.com/xml/ns/j2ee";
    public static final String JAVAEE_NAMESPACE = "http://java.sun.com/xml/ns/javaee";
    public static final String JAKARTAEE_NAMESPACE = "https://jakarta.ee/xml/ns/jakartaee";

    private WebXmlModelUtils()
    {
    }

    /**
     * The descriptor's version: its version attribute, else (for DTD-based descriptors) "2.3" or
     * "2.2" from the DOCTYPE's public id; null for a model without a document element.
     */
    public static String getDescriptorVersion(XmlModel model)
    {
        Document doc = model.getDocument();
        Element root = doc != null ? doc.getDocumentElement() : null;
        if (root == null)
            return null;
        String version = root.getAttribute("version").trim();
        if (version.length() > 0)
            return version;
        DocumentType doctype = doc.getDoctype();
        String publicId = doctype != null ? doctype.getPublicId() : null;
        if (publicId != null && publicId.indexOf("2.2") >= 0)
            return "2.2";
        return "2.3";
    }

    /**
     * The namespace of the elements of a descriptor of that version: none before 2.4, the J2EE
     * one for 2.4, the Java EE one for 2.5 to 4.0, the Jakarta EE one from 5.0.
     */
    public static String getNameSpace(String version)
    {
        if (version == null)
            return null;
        double v;
        try
        {
            v = Double.parseDouble(version.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        if (v < 2.4)
            return null;
        if (v < 2.5)
            return J2EE_NAMESPACE;
        if (v < 5.0)
            return JAVAEE_NAMESPACE;
        return JAKARTAEE_NAMESPACE;
    }
}
