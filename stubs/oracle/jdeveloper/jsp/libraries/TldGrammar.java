// Stand-in for the host IDE's JSP tag library grammars (oracle.jdeveloper.jsp.libraries); not the host's code.
package oracle.jdeveloper.jsp.libraries;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SimpleType;
import oracle.ide.model.Project;
import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * The grammar of a JSP tag library, as its descriptor declares it: an element per tag (empty when
 * its body content is "empty", else any content) with the tag's attributes. A JSP page's
 * namespaces that are tag library URIs of its project resolve to these grammars.
 */
public final class TldGrammar implements Grammar
{
    private static final Map<JspLibrary, TldGrammar> s_grammars = new WeakHashMap<JspLibrary, TldGrammar>();
    private static final Map<Project, Object[]> s_libraries = new WeakHashMap<Project, Object[]>();

    private final String _uri;
    private final Map<String, ElementDef> _tags = new LinkedHashMap<String, ElementDef>();

    private TldGrammar(JspLibrary library)
    {
        _uri = library.getURI();
        URL tld = library.getTldURL();
        if (tld == null)
            return;
        try
        {
            Element root = XmlElements.parse(tld).getDocumentElement();
            for (Element tag : XmlElements.children(root, "tag"))
            {
                String body = XmlElements.childText(tag, "body-content");
                if (body == null)
                    body = XmlElements.childText(tag, "bodycontent");
                Tag def = new Tag(XmlElements.childText(tag, "name"), "empty".equalsIgnoreCase(body) ? 6 : 3);
                for (Element a : XmlElements.children(tag, "attribute"))
                    def._attributes.put(XmlElements.childText(a, "name"),
                                        new Attribute(XmlElements.childText(a, "name"),
                                                      "true".equalsIgnoreCase(XmlElements.childText(a, "required"))));
                _tags.put(def._name, def);
            }
        }
        catch (Exception e)
        {
            // an unreadable descriptor: a grammar without tags
        }
    }

    /**
     * The grammar of the project's tag library of that URI, or null. The project's libraries are
     * looked up again after two seconds at most.
     */
    public static TldGrammar getGrammar(Project project, String uri)
    {
        if (project == null || uri == null || uri.length() == 0)
            return null;
        JspLibrary library;
        synchronized (s_libraries)
        {
            Object[] known = s_libraries.get(project);
            if (known == null || System.currentTimeMillis() - (Long)known[0] > 2000)
            {
                Map<String, JspLibrary> byUri = new HashMap<String, JspLibrary>();
                for (JspLibrary lib : JspLibraryUtils.getTldLibraries(project))
                    byUri.put(lib.getURI(), lib);
                known = new Object[] { System.currentTimeMillis(), byUri };
                s_libraries.put(project, known);
            }
            library = ((Map<String, JspLibrary>)known[1]).get(uri);
        }
        if (library == null)
            return null;
        synchronized (s_grammars)
        {
            TldGrammar grammar = s_grammars.get(library);
            if (grammar == null)
            {
                grammar = new TldGrammar(library);
                s_grammars.put(library, grammar);
            }
            return grammar;
        }
    }

    public String getTargetNamespace()
    {
        return _uri;
    }

    public ElementDef getElementDefByName(String name)
    {
        return _tags.get(name);
    }

    public AttributeDef getAttributeDefByName(String name)
    {
        return null;
    }

    public Iterator getElementDefs()
    {
        return _tags.values().iterator();
    }

    private QualifiedName qname(String name)
    {
        return QualifiedName.getQualifiedName(_uri, name);
    }

    /** A tag. */
    private final class Tag implements ElementDef, ComplexType
    {
        private final String _name;
        private final int _variety;
        private final Map<String, AttributeDef> _attributes = new LinkedHashMap<String, AttributeDef>();

        Tag(String name, int variety)
        {
            _name = name;
            _variety = variety;
        }

        public ComplexType getType()
        {
            return this;
        }

        public int getVariety()
        {
            return _variety;
        }

        public AttributeDef getAttributeDefByName(String name)
        {
            return _attributes.get(name);
        }

        public Collection getAttributeDefs()
        {
            return new ArrayList<AttributeDef>(_attributes.values());
        }

        public Collection getParentElementDefs()
        {
            return Collections.emptyList();
        }

        public Collection getElementDefs()
        {
            return Collections.emptyList();
        }

        public ElementDef getElementDefByName(String namespace, String name)
        {
            return null;
        }

        public String getName()
        {
            return _name;
        }

        public String getTargetNamespace()
        {
            return _uri;
        }

        public QualifiedName getQualifiedName()
        {
            return qname(_name);
        }
    }

    /** A tag's attribute, of text values. */
    private final class Attribute implements AttributeDef, SimpleType
    {
        private final String _name;
        private final boolean _required;

        Attribute(String name, boolean required)
        {
            _name = name;
            _required = required;
        }

        public SimpleType getType()
        {
            return this;
        }

        public int getVariety()
        {
            return 1;
        }

        public void validateValue(String value)
        {
        }

        public String getDefaultValue()
        {
            return null;
        }

        public String getFixedValue()
        {
            return null;
        }

        public boolean isRequired()
        {
            return _required;
        }

        public String getName()
        {
            return _name;
        }

        public String getTargetNamespace()
        {
            return null;
        }

        public QualifiedName getQualifiedName()
        {
            return QualifiedName.getQualifiedName(null, _name);
        }
    }
}
