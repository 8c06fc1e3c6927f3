// Stand-in for the host IDE's metadata of the JSF standard tag libraries (oracle.jdeveloper.jsp.faces); not the host's code.
package oracle.jdeveloper.jsp.faces;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.XmlKey;

import org.w3c.dom.Node;

/**
 * What the host ships about the tags of the JSF core and html libraries: which tags make UI
 * components (every html tag; view, subview, verbatim, param, selectItem and selectItems of core)
 * and which of those take UI components as children; which attributes are the text a tag shows
 * (inline attributes); the attribute that hides an html tag's component at run time (rendered).
 */
public final class JsfTagMetadata
{
    private static final String WEBAPP_METADATA_NS = "http://xmlns.oracle.com/bali/xml/metadata/jdev/webapp";
    private static final String CORE = "http://java.sun.com/jsf/core";
    private static final String HTML = "http://java.sun.com/jsf/html";

    private static final Set<String> CORE_COMPONENTS =
        new HashSet<String>(Arrays.asList("view", "subview", "verbatim", "param", "selectItem", "selectItems"));
    private static final Set<String> CONTAINERS =
        new HashSet<String>(Arrays.asList("view", "subview", "form", "panelGrid", "panelGroup", "dataTable",
                                          "column", "commandLink", "outputLink", "outputLabel"));
    /** The html tags whose value attribute is the text they show, edited in place. */
    private static final Set<String> TEXT_VALUES =
        new HashSet<String>(Arrays.asList("outputText", "outputLabel", "commandButton"));

    private JsfTagMetadata()
    {
    }

    /** The item's value for the tag's key, or null when the host ships none. */
    public static Object getMetadataItem(XmlKey key, Object itemName)
    {
        if (key != null && key.getNodeType() == Node.ATTRIBUTE_NODE && itemName instanceof QualifiedName &&
            WEBAPP_METADATA_NS.equals(((QualifiedName)itemName).getNamespace()) &&
            "inline-attribute".equals(((QualifiedName)itemName).getName()))
        {
            QualifiedName owner = key.getElementQName();
            return owner != null && HTML.equals(owner.getNamespace()) && TEXT_VALUES.contains(owner.getName()) &&
                "value".equals(key.getLocalName()) ? Boolean.TRUE : null;
        }
        if (key == null || key.getNodeType() != Node.ELEMENT_NODE || !(itemName instanceof QualifiedName))
            return null;
        QualifiedName item = (QualifiedName)itemName;
        if (!WEBAPP_METADATA_NS.equals(item.getNamespace()))
            return null;
        String ns = key.getNamespace();
        String name = key.getLocalName();
        boolean component = HTML.equals(ns) || (CORE.equals(ns) && CORE_COMPONENTS.contains(name));
        if ("faces-ui-component".equals(item.getName()))
            return component ? Boolean.TRUE : null;
        if ("accepts-faces-ui-components".equals(item.getName()))
            return component && CONTAINERS.contains(name) ? Boolean.TRUE : null;
        if ("show-hide-attribute".equals(item.getName()))
            return HTML.equals(ns) ? "rendered" : null;
        return null;
    }
}
