// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.managedBean;

import java.util.ArrayList;
import java.util.List;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * The map-entries of a managed bean or property: key and value classes and the entries.
 */
public class MapEntries
{
    private final String _keyClass;
    private final String _valueClass;
    private final List<MapEntry> _entries = new ArrayList<MapEntry>();

    public MapEntries(Element e)
    {
        _keyClass = XmlElements.childText(e, "key-class");
        _valueClass = XmlElements.childText(e, "value-class");
        for (Element m : XmlElements.children(e, "map-entry"))
            _entries.add(new MapEntry(m));
    }

    public String getKeyClass()
    {
        return _keyClass;
    }

    public String getValueClass()
    {
        return _valueClass;
    }

    public List<MapEntry> getMapEntries()
    {
        return _entries;
    }
}
