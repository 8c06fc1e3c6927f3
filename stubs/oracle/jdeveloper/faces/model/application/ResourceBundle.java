// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.application;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A resource-bundle of the application element: its base name and the variable it is bound to.
 */
public class ResourceBundle
{
    private final String _baseName;
    private final String _var;

    public ResourceBundle(Element e)
    {
        _baseName = XmlElements.childText(e, "base-name");
        _var = XmlElements.childText(e, "var");
    }

    public String getBaseNameClass()
    {
        return _baseName;
    }

    public String getVar()
    {
        return _var;
    }
}
