// Stand-in for the host IDE's web.xml model (oracle.jdeveloper.xml.j2ee.war); not the host's code.
package oracle.jdeveloper.xml.j2ee.war;

import oracle.javatools.xml.bind.ElementList;
import oracle.jdeveloper.xml.j2ee.Param;
import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The web application a web.xml describes: context params, listeners, servlets and their mappings,
 * filters, JSP configuration (JSP 2.0 style, or the taglib entries of older descriptors) and its
 * version.
 */
public class WebApp
{
    private final String _version;
    private final String _displayName;
    private final ElementList<Param> _contextParams = new ElementList<Param>();
    private final ElementList<Listener> _listeners = new ElementList<Listener>();
    private final ElementList<Servlet> _servlets = new ElementList<Servlet>();
    private final ElementList<ServletMapping> _servletMappings = new ElementList<ServletMapping>();
    private final ElementList<Filter> _filters = new ElementList<Filter>();
    private final JspConfig _jspConfig;

    public WebApp(Document doc)
    {
        this(doc.getDocumentElement());
    }

    public WebApp(Element root)
    {
        String version = root.getAttribute("version");
        _version = version.length() > 0 ? version : null;
        _displayName = XmlElements.childText(root, "display-name");
        for (Element e : XmlElements.children(root, "context-param"))
            _contextParams.add(new Param(e));
        for (Element e : XmlElements.children(root, "listener"))
            _listeners.add(new Listener(e));
        for (Element e : XmlElements.children(root, "servlet"))
            _servlets.add(new Servlet(e));
        for (Element e : XmlElements.children(root, "servlet-mapping"))
            _servletMappings.add(new ServletMapping(e));
        for (Element e : XmlElements.children(root, "filter"))
            _filters.add(new Filter(e));
        Element jspConfig = XmlElements.child(root, "jsp-config");
        _jspConfig = jspConfig != null ? new JspConfig(jspConfig) : null;
    }

    /** The version attribute, or null for descriptors that declare a DTD instead. */
    public String getVersion()
    {
        return _version;
    }

    public String getDisplayName()
    {
        return _displayName;
    }

    public ElementList<Param> getContextParams()
    {
        return _contextParams;
    }

    public ElementList<Listener> getListeners()
    {
        return _listeners;
    }

    public ElementList<Servlet> getServlets()
    {
        return _servlets;
    }

    public ElementList<ServletMapping> getServletMappings()
    {
        return _servletMappings;
    }

    public ElementList<Filter> getFilters()
    {
        return _filters;
    }

    /** The jsp-config, or null when web.xml has none. */
    public JspConfig getJspConfig()
    {
        return _jspConfig;
    }
}
