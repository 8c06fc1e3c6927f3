// Stand-in for the host IDE's web.xml model (oracle.jdeveloper.xml.j2ee.war); not the host's code.
package oracle.jdeveloper.xml.j2ee.war;

import oracle.javatools.xml.bind.ElementList;
import oracle.jdeveloper.xml.j2ee.Param;
import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A servlet of web.xml: name, class (or JSP file), load-on-startup order and init params.
 */
public class Servlet
{
    private final String _name;
    private final String _class;
    private final String _jspFile;
    private final int _loadOnStartup;
    private final ElementList<Param> _initParams = new ElementList<Param>();

    public Servlet(Element e)
    {
        _name = XmlElements.childText(e, "servlet-name");
        _class = XmlElements.childText(e, "servlet-class");
        _jspFile = XmlElements.childText(e, "jsp-file");
        int order = -1;
        String los = XmlElements.childText(e, "load-on-startup");
        if (los != null)
        {
            try
            {
                order = los.length() == 0 ? 0 : Integer.parseInt(los);
            }
            catch (NumberFormatException nfe)
            {
                order = -1;
            }
        }
        _loadOnStartup = order;
        for (Element p : XmlElements.children(e, "init-param"))
            _initParams.add(new Param(p));
    }

    public String getServletName()
    {
        return _name;
    }

    public String getServletClass()
    {
        return _class;
    }

    public String getJspFile()
    {
        return _jspFile;
    }

    /** The load-on-startup order; -1 when the servlet is loaded on first use. */
    public int getLoadOnStartup()
    {
        return _loadOnStartup;
    }

    public ElementList<Param> getInitParams()
    {
        return _initParams;
    }
}
