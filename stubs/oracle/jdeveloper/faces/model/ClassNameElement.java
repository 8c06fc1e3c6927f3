// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model;

import org.w3c.dom.Element;

/**
 * A faces-config element whose text is a class name (action-listener, view-handler,
 * application-factory, ...).
 */
public class ClassNameElement
{
    private final String _className;

    public ClassNameElement(String className)
    {
        _className = className;
    }

    public ClassNameElement(Element e)
    {
        this(e.getTextContent().trim());
    }

    public String getClassName()
    {
        return _className;
    }

    @Override
    public String toString()
    {
        return _className;
    }
}
