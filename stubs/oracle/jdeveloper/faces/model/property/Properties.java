// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.property;

import java.util.ArrayList;
import java.util.List;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * Reads the property children of an element.
 */
public final class Properties
{
    private Properties()
    {
    }

    public static List<Property> read(Element e)
    {
        List<Property> list = new ArrayList<Property>();
        for (Element p : XmlElements.children(e, "property"))
            list.add(new Property(p));
        return list;
    }
}
