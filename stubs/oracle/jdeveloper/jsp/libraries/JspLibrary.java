// Stand-in for the host IDE's JSP tag libraries (oracle.jdeveloper.jsp.libraries); not the host's code.
package oracle.jdeveloper.jsp.libraries;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A JSP tag library, as its tag library descriptor (.tld) declares it: name, URI, version,
 * preferred prefix, tags and servlet context listeners. Whether its tags run in the visual editor
 * (all but the customized ones) is a setting of the library, on by default.
 */
public class JspLibrary
{
    private final String _name;
    private final String _uri;
    private final String _version;
    private final String _prefix;
    private final URL _tldURL;
    private final List<String> _tagNames;
    private final List<String> _listenerClasses;
    private boolean _runInEditor = true;
    private String[] _customizedRunInEditorTagNames;

    public JspLibrary(String name, String uri, String version, String prefix)
    {
        _name = name;
        _uri = uri;
        _version = version;
        _prefix = prefix;
        _tldURL = null;
        _tagNames = java.util.Collections.emptyList();
        _listenerClasses = java.util.Collections.emptyList();
    }

    private JspLibrary(URL tldURL, Element root)
    {
        String shortName = XmlElements.childText(root, "short-name");
        if (shortName == null)
            shortName = XmlElements.childText(root, "shortname");
        String displayName = XmlElements.childText(root, "display-name");
        _name = displayName != null ? displayName : shortName;
        _prefix = shortName;
        _uri = XmlElements.childText(root, "uri");
        String version = XmlElements.childText(root, "tlib-version");
        _version = version != null ? version : XmlElements.childText(root, "tlibversion");
        _tldURL = tldURL;
        _tagNames = new java.util.ArrayList<String>();
        for (Element tag : XmlElements.children(root, "tag"))
            _tagNames.add(XmlElements.childText(tag, "name"));
        for (Element tag : XmlElements.children(root, "tag-file"))
            _tagNames.add(XmlElements.childText(tag, "name"));
        _listenerClasses = new java.util.ArrayList<String>();
        for (Element l : XmlElements.children(root, "listener"))
            _listenerClasses.add(XmlElements.childText(l, "listener-class"));
    }

    /** The library a tag library descriptor declares. */
    public static JspLibrary read(URL tldURL) throws IOException
    {
        Document doc = XmlElements.parse(tldURL);
        return new JspLibrary(tldURL, doc.getDocumentElement());
    }

    public String getName()
    {
        return _name;
    }

    public String getURI()
    {
        return _uri;
    }

    public String getVersion()
    {
        return _version;
    }

    /** The preferred prefix (the descriptor's short name). */
    public String getPrefix()
    {
        return _prefix;
    }

    /** The descriptor the library was read from, or null. */
    public URL getTldURL()
    {
        return _tldURL;
    }

    public List<String> getTagNames()
    {
        return _tagNames;
    }

    /** The servlet context listener classes the descriptor declares. */
    public List<String> getListenerClasses()
    {
        return _listenerClasses;
    }

    public boolean getRunInEditor()
    {
        return _runInEditor;
    }

    public void setRunInEditor(boolean runInEditor)
    {
        _runInEditor = runInEditor;
    }

    /** The tags that do not run in the editor although the library does; null or empty for none. */
    public String[] getCustomizedRunInEditorTagNames()
    {
        return _customizedRunInEditorTagNames;
    }

    public void setCustomizedRunInEditorTagNames(String[] tagNames)
    {
        _customizedRunInEditorTagNames = tagNames;
    }

    @Override
    public String toString()
    {
        return _name + " (" + _uri + ")";
    }
}
