// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.property;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A property declared for a converter, validator or component: name and class.
 */
public class Property
{
    private final String _name;
    private final String _class;

    public Property(Element e)
    {
        _name = XmlElements.childText(e, "property-name");
        _class = XmlElements.childText(e, "property-class");
    }

    public String getPropertyName()
    {
        return _name;
    }

    public String getPropertyClass()
    {
        return _class;
    }
}
