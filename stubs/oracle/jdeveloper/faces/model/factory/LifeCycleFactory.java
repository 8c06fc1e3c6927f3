// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.factory;

import oracle.jdeveloper.faces.model.ClassNameElement;

import org.w3c.dom.Element;

/**
 * A lifecycle-factory class of the factory element.
 */
public class LifeCycleFactory extends ClassNameElement
{
    public LifeCycleFactory(Element e)
    {
        super(e);
    }
}
