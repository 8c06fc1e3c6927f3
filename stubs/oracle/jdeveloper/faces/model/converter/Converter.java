// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.converter;

import java.util.List;

import oracle.jdeveloper.faces.model.property.Properties;
import oracle.jdeveloper.faces.model.property.Property;
import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A converter of faces-config.xml: id or target class, converter class and declared properties.
 */
public class Converter
{
    private final String _id;
    private final String _forClass;
    private final String _class;
    private final List<Property> _properties;

    public Converter(Element e)
    {
        _id = XmlElements.childText(e, "converter-id");
        _forClass = XmlElements.childText(e, "converter-for-class");
        _class = XmlElements.childText(e, "converter-class");
        _properties = Properties.read(e);
    }

    public String getConverterId()
    {
        return _id;
    }

    public String getConverterForClass()
    {
        return _forClass;
    }

    public String getConverterClass()
    {
        return _class;
    }

    public List<Property> getProperties()
    {
        return _properties;
    }
}
