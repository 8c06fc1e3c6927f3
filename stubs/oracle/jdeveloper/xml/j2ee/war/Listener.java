// Stand-in for the host IDE's web.xml model (oracle.jdeveloper.xml.j2ee.war); not the host's code.
package oracle.jdeveloper.xml.j2ee.war;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A listener of web.xml: its class and optional display name.
 */
public class Listener
{
    private final String _class;
    private final String _displayName;

    public Listener(Element e)
    {
        _class = XmlElements.childText(e, "listener-class");
        _displayName = XmlElements.childText(e, "display-name");
    }

    public String getListenerClass()
    {
        return _class;
    }

    /** The display name, or null when web.xml gives none. */
    public String getDisplayName()
    {
        return _displayName;
    }
}
