// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.managedBean;

import java.util.ArrayList;
import java.util.List;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The list-entries of a managed bean or property: the value class and the values as written
 * (null for a null-value).
 */
public class ListEntries
{
    private final String _valueClass;
    private final List<Object> _values = new ArrayList<Object>();

    public ListEntries(Element e)
    {
        _valueClass = XmlElements.childText(e, "value-class");
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String name = XmlElements.name(n);
            if ("value".equals(name))
                _values.add(n.getTextContent().trim());
            else if ("null-value".equals(name))
                _values.add(null);
        }
    }

    public String getValueClass()
    {
        return _valueClass;
    }

    public List<Object> getValues()
    {
        return _values;
    }
}
