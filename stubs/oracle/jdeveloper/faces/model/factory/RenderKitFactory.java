// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.factory;

import oracle.jdeveloper.faces.model.ClassNameElement;

import org.w3c.dom.Element;

/**
 * A render-kit-factory class of the factory element.
 */
public class RenderKitFactory extends ClassNameElement
{
    public RenderKitFactory(Element e)
    {
        super(e);
    }
}
