// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.managedBean;

import java.util.ArrayList;
import java.util.List;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A managed-bean of faces-config.xml: name, class, scope and description (which may be changed,
 * and are written back when the configuration commits), and its managed properties or list or
 * map entries. A bean made with the plain constructor is new: it has no element yet.
 */
public class ManagedBean
{
    private final Element _element;
    private String _name;
    private String _class;
    private String _scope;
    private String _description;
    private final List<ManagedProperty> _properties = new ArrayList<ManagedProperty>();
    private final ListEntries _listEntries;
    private final MapEntries _mapEntries;

    public ManagedBean()
    {
        _element = null;
        _listEntries = null;
        _mapEntries = null;
    }

    public ManagedBean(String name, String className, String scope)
    {
        this();
        _name = name;
        _class = className;
        _scope = scope;
    }

    public ManagedBean(Element e)
    {
        _element = e;
        _name = XmlElements.childText(e, "managed-bean-name");
        _class = XmlElements.childText(e, "managed-bean-class");
        _scope = XmlElements.childText(e, "managed-bean-scope");
        _description = XmlElements.childText(e, "description");
        for (Element p : XmlElements.children(e, "managed-property"))
            _properties.add(new ManagedProperty(p));
        Element list = XmlElements.child(e, "list-entries");
        _listEntries = list != null ? new ListEntries(list) : null;
        Element map = XmlElements.child(e, "map-entries");
        _mapEntries = map != null ? new MapEntries(map) : null;
    }

    /** The element the bean was read from, or null for a new bean. */
    public Element getElement()
    {
        return _element;
    }

    public String getManagedBeanName()
    {
        return _name;
    }

    public void setManagedBeanName(String name)
    {
        _name = name;
    }

    public String getManagedBeanClass()
    {
        return _class;
    }

    public void setManagedBeanClass(String className)
    {
        _class = className;
    }

    public String getManagedBeanScope()
    {
        return _scope;
    }

    public void setManagedBeanScope(String scope)
    {
        _scope = scope;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public List<ManagedProperty> getManagedProperties()
    {
        return _properties;
    }

    public ListEntries getListEntries()
    {
        return _listEntries;
    }

    public MapEntries getMapEntries()
    {
        return _mapEntries;
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
