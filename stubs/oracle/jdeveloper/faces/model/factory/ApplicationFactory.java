// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.factory;

import oracle.jdeveloper.faces.model.ClassNameElement;

import org.w3c.dom.Element;

/**
 * An application-factory class of the factory element.
 */
public class ApplicationFactory extends ClassNameElement
{
    public ApplicationFactory(Element e)
    {
        super(e);
    }
}
