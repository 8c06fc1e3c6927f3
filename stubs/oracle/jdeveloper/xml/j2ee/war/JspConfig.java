// Stand-in for the host IDE's web.xml model (oracle.jdeveloper.xml.j2ee.war); not the host's code.
package oracle.jdeveloper.xml.j2ee.war;

import oracle.javatools.xml.bind.ElementList;
import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * The jsp-config of web.xml: its property groups and the tag library URIs it maps.
 */
public class JspConfig
{
    private final ElementList<JspPropertyGroup> _groups = new ElementList<JspPropertyGroup>();
    private final ElementList<String[]> _taglibs = new ElementList<String[]>();

    public JspConfig(Element e)
    {
        for (Element g : XmlElements.children(e, "jsp-property-group"))
            _groups.add(new JspPropertyGroup(g));
        for (Element t : XmlElements.children(e, "taglib"))
            _taglibs.add(new String[] { XmlElements.childText(t, "taglib-uri"),
                                        XmlElements.childText(t, "taglib-location") });
    }

    public ElementList<JspPropertyGroup> getJspPropertyGroups()
    {
        return _groups;
    }

    /** Pairs of taglib-uri and taglib-location. */
    public ElementList<String[]> getTaglibs()
    {
        return _taglibs;
    }
}
