// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.application;

import oracle.jdeveloper.faces.model.ClassNameElement;

import org.w3c.dom.Element;

/**
 * A variable-resolver class of the application element.
 */
public class VariableResolver extends ClassNameElement
{
    public VariableResolver(Element e)
    {
        super(e);
    }
}
