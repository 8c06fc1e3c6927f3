// Stand-in for the host IDE's bound deployment descriptors (oracle.jdeveloper.xml.j2ee); not the host's code.
package oracle.jdeveloper.xml.j2ee;

import org.w3c.dom.Element;

/**
 * A context-param or init-param: name and value.
 */
public class Param
{
    private final String _name;
    private final String _value;

    public Param(String name, String value)
    {
        _name = name;
        _value = value;
    }

    public Param(Element e)
    {
        this(XmlElements.childText(e, "param-name"), XmlElements.childText(e, "param-value"));
    }

    public String getParamName()
    {
        return _name;
    }

    public String getParamValue()
    {
        return _value;
    }
}
