// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.application;

import oracle.jdeveloper.faces.model.ClassNameElement;

import org.w3c.dom.Element;

/**
 * An action-listener class of the application element.
 */
public class ActionListener extends ClassNameElement
{
    public ActionListener(Element e)
    {
        super(e);
    }
}
