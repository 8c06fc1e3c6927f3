// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.renderer;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A renderer of a render kit: component family, renderer type and class.
 */
public class Renderer
{
    private final String _family;
    private final String _type;
    private final String _class;

    public Renderer(Element e)
    {
        _family = XmlElements.childText(e, "component-family");
        _type = XmlElements.childText(e, "renderer-type");
        _class = XmlElements.childText(e, "renderer-class");
    }

    public String getComponentFamily()
    {
        return _family;
    }

    public String getRendererType()
    {
        return _type;
    }

    public String getRendererClass()
    {
        return _class;
    }
}
