// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.application;

import oracle.jdeveloper.faces.model.ClassNameElement;

import org.w3c.dom.Element;

/**
 * An el-resolver class of the application element.
 */
public class ElResolver extends ClassNameElement
{
    public ElResolver(Element e)
    {
        super(e);
    }
}
