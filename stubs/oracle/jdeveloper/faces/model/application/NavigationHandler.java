// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.application;

import oracle.jdeveloper.faces.model.ClassNameElement;

import org.w3c.dom.Element;

/**
 * A navigation-handler class of the application element.
 */
public class NavigationHandler extends ClassNameElement
{
    public NavigationHandler(Element e)
    {
        super(e);
    }
}
