// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.validator;

import java.util.List;

import oracle.jdeveloper.faces.model.property.Properties;
import oracle.jdeveloper.faces.model.property.Property;
import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A validator of faces-config.xml: id, class and declared properties.
 */
public class Validator
{
    private final String _id;
    private final String _class;
    private final List<Property> _properties;

    public Validator(Element e)
    {
        _id = XmlElements.childText(e, "validator-id");
        _class = XmlElements.childText(e, "validator-class");
        _properties = Properties.read(e);
    }

    public String getValidatorId()
    {
        return _id;
    }

    public String getValidatorClass()
    {
        return _class;
    }

    public List<Property> getProperties()
    {
        return _properties;
    }
}
