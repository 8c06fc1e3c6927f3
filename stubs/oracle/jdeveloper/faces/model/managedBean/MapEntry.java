// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.managedBean;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * One map-entry: key and value as written (the value null for a null-value).
 */
public class MapEntry
{
    private final String _key;
    private final String _value;

    public MapEntry(Element e)
    {
        _key = XmlElements.childText(e, "key");
        _value = XmlElements.childText(e, "value");
    }

    public Object getKey()
    {
        return _key;
    }

    public Object getValue()
    {
        return _value;
    }
}
