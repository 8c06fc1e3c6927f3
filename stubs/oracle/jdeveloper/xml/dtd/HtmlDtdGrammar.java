// Stand-in for the host IDE's HTML DTD grammar (oracle.jdeveloper.xml.dtd); not the host's code.
package oracle.jdeveloper.xml.dtd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.text.html.parser.AttributeList;
import javax.swing.text.html.parser.ContentModel;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DTDConstants;
import javax.swing.text.html.parser.Element;
import javax.swing.text.html.parser.ParserDelegator;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SimpleType;
import oracle.jdeveloper.xml.dtd.grammar.GrammarFactory;

/**
 * The HTML 4.01 loose grammar, built from the HTML DTD the JDK's Swing parser carries (content
 * models, attributes; which tags may be left out is answered by the callers' own rules), with what HTML 4.01 has beyond it: the table parts (thead,
 * tfoot, tbody, colgroup, col), the phrase and form elements HTML 3.2 lacks, lists and phrase
 * elements limited to their HTML 4 content, and the core attributes. One grammar for no
 * namespace (the HTML DTD) and one for the XHTML namespace (the XHTML DTDs).
 * Content varieties: 1 elements only, 2 mixed, 3 any, 5 text only, 6 empty.
 */
final class HtmlDtdGrammar implements Grammar
{
    static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

    private static final int ELEMENTS = 1, MIXED = 2, ANY = 3, TEXT = 5, EMPTY = 6;

    /** HTML 4.01 elements HTML 3.2 lacks, inline (phrase) content. */
    private static final List<String> NEW_INLINE = Arrays.asList("abbr", "acronym", "q", "bdo", "label", "legend");
    /** HTML 4.01 elements HTML 3.2 lacks, flow content. */
    private static final List<String> NEW_FLOW = Arrays.asList("ins", "del", "button", "iframe", "fieldset");
    /** The new elements that go where span goes. */
    private static final List<String> NEW_IN_INLINE = Arrays.asList("abbr", "acronym", "q", "bdo", "label", "button", "ins", "del", "iframe");
    /** The phrase elements, which hold inline content only in HTML 4. */
    private static final List<String> PHRASE = Arrays.asList("tt", "i", "b", "u", "strike", "s", "big", "small", "sub", "sup", "em",
        "strong", "dfn", "code", "samp", "kbd", "var", "cite", "font");
    /** Elements outside the body, which take no core attributes. */
    private static final Set<String> NO_CORE_ATTRIBUTES = new HashSet<String>(Arrays.asList("html", "head", "title", "meta", "base",
        "param", "script", "style", "basefont", "isindex", "nextid"));
    /** Attributes that HTML 4.01 leaves implied where HTML 3.2 gives a default. */
    private static final Set<String> IMPLIED = new HashSet<String>(Arrays.asList("div.align", "img.align", "input.align",
        "applet.align", "caption.align", "ol.type"));
    /** Attributes of the new elements (HTML 4.01), by element. */
    private static final String[][] NEW_ATTRIBUTES =
    {
        { "q", "cite" }, { "ins", "cite", "datetime" }, { "del", "cite", "datetime" }, { "label", "for" },
        { "button", "name", "value", "type", "disabled" }, { "iframe", "src", "name", "width", "height", "frameborder", "scrolling" },
        { "col", "span", "width", "align", "valign" }, { "colgroup", "span", "width", "align", "valign" }, { "optgroup", "label" },
        { "legend", "align" }, { "abbr" }, { "acronym" }, { "bdo" }, { "fieldset" },
    };

    private static final Map<String, HtmlDtdGrammar> s_grammars = new HashMap<String, HtmlDtdGrammar>();

    private final String _namespace;
    private final Map<String, Def> _defs = new LinkedHashMap<String, Def>();

    /**
     * The grammar for no namespace (null) or for the XHTML namespace.
     */
    static synchronized Grammar getGrammar(String namespace)
    {
        String key = XHTML_NAMESPACE.equals(namespace) ? XHTML_NAMESPACE : "";
        HtmlDtdGrammar grammar = s_grammars.get(key);
        if (grammar == null)
        {
            grammar = new HtmlDtdGrammar(key.length() == 0 ? null : key);
            s_grammars.put(key, grammar);
        }
        return grammar;
    }

    private HtmlDtdGrammar(String namespace)
    {
        _namespace = namespace;
        DTD dtd;
        try
        {
            new ParserDelegator(); // loads Swing's HTML DTD
            dtd = DTD.getDTD("html32");
        }
        catch (Exception e)
        {
            return;
        }
        Map<String, Set<String>> children = new LinkedHashMap<String, Set<String>>();
        for (Element e : dtd.elements)
        {
            String name = e.getName();
            if (name.startsWith("#") || "unknown".equals(name))
                continue;
            Def def = new Def(name, _variety(e));
            _defs.put(name, def);
            Set<String> names = new LinkedHashSet<String>();
            _collect(e.getContent(), names);
            if (e.inclusions != null)
                for (int i = e.inclusions.nextSetBit(0); i >= 0; i = e.inclusions.nextSetBit(i + 1))
                    names.add(dtd.elements.get(i).getName());
            if (e.exclusions != null)
                for (int i = e.exclusions.nextSetBit(0); i >= 0; i = e.exclusions.nextSetBit(i + 1))
                    names.remove(dtd.elements.get(i).getName());
            names.remove("unknown");
            children.put(name, names);
            for (AttributeList a = e.getAttributes(); a != null; a = a.getNext())
            {
                boolean implied = IMPLIED.contains(name + "." + a.getName());
                int modifier = implied ? DTDConstants.IMPLIED : a.getModifier();
                def.addAttribute(new Attr(a.getName(), a.getType(), modifier, implied ? null : a.getValue()));
            }
        }
        _html4(children);
        for (Def def : _defs.values())
        {
            if (!NO_CORE_ATTRIBUTES.contains(def._name))
                for (String core : new String[] { "id", "class", "style", "title", "lang", "dir" })
                    if (def._attributes.get(core) == null)
                        def.addAttribute(new Attr(core, "id".equals(core) ? DTDConstants.ID : DTDConstants.CDATA,
                                                  DTDConstants.IMPLIED, null));
            for (String child : children.get(def._name))
            {
                Def childDef = _defs.get(child);
                if (childDef != null && !def._children.contains(childDef))
                {
                    def._children.add(childDef);
                    childDef._parents.add(def);
                }
            }
        }
    }

    /**
     * What HTML 4.01 loose has beyond (or instead of) Swing's HTML 3.2 DTD.
     */
    private void _html4(Map<String, Set<String>> children)
    {
        for (String name : NEW_INLINE)
            _add(name, MIXED, children);
        for (String name : NEW_FLOW)
            _add(name, MIXED, children);
        _add("colgroup", ELEMENTS, children).add("col");
        _add("col", EMPTY, children);
        _add("optgroup", ELEMENTS, children).add("option");
        for (String[] attributes : NEW_ATTRIBUTES)
            for (int i = 1; i < attributes.length; i++)
                _defs.get(attributes[0]).addAttribute(new Attr(attributes[i], DTDConstants.CDATA, DTDConstants.IMPLIED, null));

        Set<String> inline = new LinkedHashSet<String>(children.get("span"));
        inline.addAll(NEW_IN_INLINE);
        Set<String> flow = new LinkedHashSet<String>(children.get("div"));
        flow.addAll(NEW_IN_INLINE);
        flow.add("fieldset");
        for (Set<String> names : children.values())
        {
            if (names.contains("span"))
                names.addAll(NEW_IN_INLINE);
            if (names.contains("div"))
                names.add("fieldset");
        }
        for (String name : NEW_INLINE)
            children.get(name).addAll(inline);
        for (String name : NEW_FLOW)
            children.get(name).addAll(flow);
        children.get("fieldset").add("legend");
        for (String name : PHRASE)
            children.put(name, new LinkedHashSet<String>(inline));
        for (int i = 1; i <= 6; i++)
            children.get("h" + i).removeAll(Arrays.asList("hr", "center"));
        for (String name : new String[] { "ul", "ol", "dir", "menu" })
            _set(name, ELEMENTS, children, "li");
        _set("dl", ELEMENTS, children, "dt", "dd");
        _set("table", ELEMENTS, children, "caption", "colgroup", "col", "thead", "tfoot", "tbody", "tr");
        _set("select", ELEMENTS, children, "optgroup", "option");
        Set<String> applet = _set("applet", MIXED, children, "param");
        applet.addAll(flow);
        _set("noframes", MIXED, children).addAll(flow);
        _set("script", TEXT, children);
        _set("style", TEXT, children);
    }

    private Set<String> _add(String name, int variety, Map<String, Set<String>> children)
    {
        _defs.put(name, new Def(name, variety));
        Set<String> names = new LinkedHashSet<String>();
        children.put(name, names);
        return names;
    }

    private Set<String> _set(String name, int variety, Map<String, Set<String>> children, String... names)
    {
        _defs.get(name)._type = new Type(variety);
        Set<String> set = new LinkedHashSet<String>(Arrays.asList(names));
        children.put(name, set);
        return set;
    }

    private static int _variety(Element e)
    {
        switch (e.getType())
        {
            case DTDConstants.EMPTY:
                return EMPTY;
            case DTDConstants.ANY:
                return ANY;
            case DTDConstants.CDATA:
            case DTDConstants.RCDATA:
                return TEXT;
            default:
                Set<String> names = new HashSet<String>();
                _collect(e.getContent(), names);
                if (!names.contains("#pcdata"))
                    return ELEMENTS;
                return (names.size() == 1) ? TEXT : MIXED;
        }
    }

    /** The names of the elements (and #pcdata) a content model holds. */
    private static void _collect(ContentModel model, Set<String> names)
    {
        for (ContentModel m = model; m != null; m = m.next)
        {
            if (m.content instanceof Element)
                names.add(((Element)m.content).getName());
            else if (m.content instanceof ContentModel)
                _collect((ContentModel)m.content, names);
        }
    }

    //
    // Grammar
    //

    public String getTargetNamespace()
    {
        return _namespace;
    }

    public ElementDef getElementDefByName(String name)
    {
        if (name == null)
            return null;
        Def def = _defs.get(name);
        if (def == null && _namespace == null)
            def = _defs.get(name.toLowerCase(Locale.ENGLISH));
        return def;
    }

    public AttributeDef getAttributeDefByName(String name)
    {
        return null; // HTML declares no global attributes
    }

    public Iterator getElementDefs()
    {
        return Collections.unmodifiableCollection(_defs.values()).iterator();
    }

    public String toString()
    {
        return "HTML 4.01 grammar" + ((_namespace == null) ? "" : " {" + _namespace + "}");
    }

    /** The content type of an element. */
    private final class Type implements ComplexType
    {
        private final int _variety;

        Type(int variety)
        {
            _variety = variety;
        }

        public int getVariety()
        {
            return _variety;
        }

        public String getName()
        {
            return null;
        }

        public String getTargetNamespace()
        {
            return _namespace;
        }

        public QualifiedName getQualifiedName()
        {
            return null;
        }
    }

    /** An element definition. */
    private final class Def implements ElementDef
    {
        private final String _name;
        private Type _type;
        private final Map<String, AttributeDef> _attributes = new LinkedHashMap<String, AttributeDef>();
        private final List<ElementDef> _children = new ArrayList<ElementDef>();
        private final List<ElementDef> _parents = new ArrayList<ElementDef>();

        Def(String name, int variety)
        {
            _name = name;
            _type = new Type(variety);
        }

        void addAttribute(AttributeDef attribute)
        {
            _attributes.put(attribute.getName(), attribute);
        }

        public ComplexType getType()
        {
            return _type;
        }

        public AttributeDef getAttributeDefByName(String name)
        {
            AttributeDef def = _attributes.get(name);
            return (def == null && name != null && _namespace == null) ? _attributes.get(name.toLowerCase(Locale.ENGLISH)) : def;
        }

        public Collection getAttributeDefs()
        {
            return Collections.unmodifiableCollection(_attributes.values());
        }

        public Collection getParentElementDefs()
        {
            return Collections.unmodifiableList(_parents);
        }

        public Collection getElementDefs()
        {
            return Collections.unmodifiableList(_children);
        }

        public ElementDef getElementDefByName(String namespace, String name)
        {
            boolean same = (namespace == null || namespace.length() == 0) ? _namespace == null : namespace.equals(_namespace);
            if (!same || name == null)
                return null;
            for (ElementDef child : _children)
                if (_namespace == null ? child.getName().equalsIgnoreCase(name) : child.getName().equals(name))
                    return child;
            return null;
        }

        public String getName()
        {
            return _name;
        }

        public String getTargetNamespace()
        {
            return _namespace;
        }

        public QualifiedName getQualifiedName()
        {
            return QualifiedName.getQualifiedName(_namespace, _name);
        }

        public String toString()
        {
            return _name;
        }
    }

    /** An attribute definition. */
    private final class Attr implements AttributeDef
    {
        private final String _name;
        private final int _dtdType;
        private final int _modifier;
        private final String _value;

        Attr(String name, int dtdType, int modifier, String value)
        {
            _name = name;
            _dtdType = dtdType;
            _modifier = modifier;
            _value = value;
        }

        public SimpleType getType()
        {
            switch (_dtdType)
            {
                case DTDConstants.ID:
                    return GrammarFactory.getBuiltInType(GrammarFactory.ID);
                case DTDConstants.IDREF:
                    return GrammarFactory.getBuiltInType(GrammarFactory.IDREF);
                case DTDConstants.NAME:
                case DTDConstants.NMTOKEN:
                    return GrammarFactory.getBuiltInType(GrammarFactory.NMTOKEN);
                default:
                    return GrammarFactory.getBuiltInType(GrammarFactory.CDATA);
            }
        }

        public String getDefaultValue()
        {
            return (_modifier == 0 || _modifier == DTDConstants.FIXED) ? _value : null;
        }

        public String getFixedValue()
        {
            return (_modifier == DTDConstants.FIXED) ? _value : null;
        }

        public boolean isRequired()
        {
            return _modifier == DTDConstants.REQUIRED;
        }

        public String getName()
        {
            return _name;
        }

        public String getTargetNamespace()
        {
            return _namespace;
        }

        public QualifiedName getQualifiedName()
        {
            return QualifiedName.getQualifiedName(_name);
        }

        public String toString()
        {
            return _name;
        }
    }
}
