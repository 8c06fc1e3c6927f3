// Stand-in for the host IDE's web.xml model (oracle.jdeveloper.xml.j2ee.war); not the host's code.
package oracle.jdeveloper.xml.j2ee.war;

import oracle.javatools.xml.bind.ElementList;
import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A jsp-property-group of web.xml: the URL patterns it applies to, its prelude and coda includes
 * (as written) and its page settings (null when not given).
 */
public class JspPropertyGroup
{
    private final ElementList<String> _urlPatterns;
    private final ElementList<String> _preludes;
    private final ElementList<String> _codas;
    private final String _elIgnored;
    private final String _pageEncoding;
    private final String _scriptingInvalid;
    private final String _isXml;

    public JspPropertyGroup(Element e)
    {
        _urlPatterns = new ElementList<String>(XmlElements.childTexts(e, "url-pattern"));
        _preludes = new ElementList<String>(XmlElements.childTexts(e, "include-prelude"));
        _codas = new ElementList<String>(XmlElements.childTexts(e, "include-coda"));
        _elIgnored = XmlElements.childText(e, "el-ignored");
        _pageEncoding = XmlElements.childText(e, "page-encoding");
        _scriptingInvalid = XmlElements.childText(e, "scripting-invalid");
        _isXml = XmlElements.childText(e, "is-xml");
    }

    public ElementList<String> getUrlPatterns()
    {
        return _urlPatterns;
    }

    public ElementList<String> getIncludePreludes()
    {
        return _preludes;
    }

    public ElementList<String> getIncludeCodas()
    {
        return _codas;
    }

    public String getElIgnored()
    {
        return _elIgnored;
    }

    public String getPageEncoding()
    {
        return _pageEncoding;
    }

    public String getScriptingInvalid()
    {
        return _scriptingInvalid;
    }

    public String getIsXml()
    {
        return _isXml;
    }
}
