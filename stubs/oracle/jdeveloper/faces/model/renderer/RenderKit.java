// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.renderer;

import java.util.ArrayList;
import java.util.List;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A render-kit of faces-config.xml: id, class and renderers.
 */
public class RenderKit
{
    private final String _id;
    private final String _class;
    private final List<Renderer> _renderers = new ArrayList<Renderer>();

    public RenderKit(Element e)
    {
        _id = XmlElements.childText(e, "render-kit-id");
        _class = XmlElements.childText(e, "render-kit-class");
        for (Element r : XmlElements.children(e, "renderer"))
            _renderers.add(new Renderer(r));
    }

    public String getRenderKitId()
    {
        return _id;
    }

    public String getRenderKitClass()
    {
        return _class;
    }

    public List<Renderer> getRenderers()
    {
        return _renderers;
    }
}
