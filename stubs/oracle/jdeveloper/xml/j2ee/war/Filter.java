// Stand-in for the host IDE's web.xml model (oracle.jdeveloper.xml.j2ee.war); not the host's code.
package oracle.jdeveloper.xml.j2ee.war;

import oracle.javatools.xml.bind.ElementList;
import oracle.jdeveloper.xml.j2ee.Param;
import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A filter of web.xml: name, class and init params.
 */
public class Filter
{
    private final String _name;
    private final String _class;
    private final ElementList<Param> _initParams = new ElementList<Param>();

    public Filter(Element e)
    {
        _name = XmlElements.childText(e, "filter-name");
        _class = XmlElements.childText(e, "filter-class");
        for (Element p : XmlElements.children(e, "init-param"))
            _initParams.add(new Param(p));
    }

    public String getFilterName()
    {
        return _name;
    }

    public String getFilterClass()
    {
        return _class;
    }

    public ElementList<Param> getInitParams()
    {
        return _initParams;
    }
}
