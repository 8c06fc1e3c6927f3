// Stand-in for the host IDE's web.xml model (oracle.jdeveloper.xml.j2ee.war); not the host's code.
package oracle.jdeveloper.xml.j2ee.war;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A servlet-mapping of web.xml: servlet name and (first) URL pattern.
 */
public class ServletMapping
{
    private final String _servletName;
    private final String _urlPattern;

    public ServletMapping(Element e)
    {
        _servletName = XmlElements.childText(e, "servlet-name");
        _urlPattern = XmlElements.childText(e, "url-pattern");
    }

    public String getServletName()
    {
        return _servletName;
    }

    public String getUrlPattern()
    {
        return _urlPattern;
    }
}
