// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.factory;

import oracle.jdeveloper.faces.model.ClassNameElement;

import org.w3c.dom.Element;

/**
 * A faces-context-factory class of the factory element.
 */
public class FacesContextFactory extends ClassNameElement
{
    public FacesContextFactory(Element e)
    {
        super(e);
    }
}
