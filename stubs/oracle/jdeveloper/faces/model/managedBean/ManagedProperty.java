// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.managedBean;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A managed-property of a managed bean: its name and class, and its value, map entries or list
 * entries (whichever it has).
 */
public class ManagedProperty
{
    private final String _name;
    private final String _class;
    private final String _value;
    private final MapEntries _mapEntries;
    private final ListEntries _listEntries;

    public ManagedProperty(Element e)
    {
        _name = XmlElements.childText(e, "property-name");
        _class = XmlElements.childText(e, "property-class");
        _value = XmlElements.childText(e, "value");
        Element map = XmlElements.child(e, "map-entries");
        _mapEntries = map != null ? new MapEntries(map) : null;
        Element list = XmlElements.child(e, "list-entries");
        _listEntries = list != null ? new ListEntries(list) : null;
    }

    public String getPropertyName()
    {
        return _name;
    }

    public String getPropertyClass()
    {
        return _class;
    }

    public String getValue()
    {
        return _value;
    }

    public MapEntries getMapEntries()
    {
        return _mapEntries;
    }

    public ListEntries getListEntries()
    {
        return _listEntries;
    }
}
