package oracle.jdevimpl.webapp.grammar;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.Entity;
import javax.swing.text.html.parser.ParserDelegator;

import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;

/**
 * Grammar look-ups the visual editor needs beyond the grammar model: element definitions by
 * name (HTML names without regard to case), HTML's optional start and end tags, HTML's
 * character entities, content types.
 */
public final class GrammarUtils
{
  /** Content variety of an element that holds elements only. */
  public static final int VARIETY_ELEMENT_ONLY = 1;
  /** Content variety of an element that holds elements and text. */
  public static final int VARIETY_MIXED = 2;
  /** Content variety of an element that holds any element (a wildcard). */
  public static final int VARIETY_ANY = 3;
  /** Content variety of an element that holds text only. */
  public static final int VARIETY_SIMPLE = 5;
  /** Content variety of an empty element. */
  public static final int VARIETY_EMPTY = 6;

  /** HTML elements whose start tag may be left out (HTML 4.01). */
  private static final Set<String> HTML_OPTIONAL_START =
    new HashSet<String>(Arrays.asList("html", "head", "body", "tbody"));

  /** HTML elements whose end tag may (or must) be left out (HTML 4.01). */
  private static final Set<String> HTML_OPTIONAL_END =
    new HashSet<String>(Arrays.asList("html", "head", "body", "p", "dt", "dd", "li", "option",
                                      "thead", "tfoot", "tbody", "colgroup", "tr", "th", "td",
                                      "area", "base", "basefont", "br", "col", "frame", "hr",
                                      "img", "input", "isindex", "link", "meta", "param"));

  /**
   * Built on first use by _htmlEntities and only touched under that method's lock.
   */
  private static Map<String, String> s_HtmlEntities;

  private GrammarUtils()
  {
  }

  /**
   * The definition of the element in the namespace's grammar, or null. HTML names are matched
   * without regard to case.
   */
  public static ElementDef getElementDef(GrammarResolver resolver, String namespace, String name)
  {
    if (resolver == null || name == null)
      return null;
    Grammar grammar = resolver.getGrammarForNamespace(namespace);
    if (grammar == null)
      return null;
    // The exact name is tried first. For case-insensitive namespaces the all-lower and then the
    // all-upper forms follow, so "Body" is found whether the grammar stores "body" or "BODY".
    // Locale.ENGLISH keeps the mapping the same in every locale; under Turkish rules, for example,
    // 'I' would lower to a dotless i.
    ElementDef def = grammar.getElementDefByName(name);
    if (def == null && !areNamesCaseSensitive(resolver, namespace))
    {
      def = grammar.getElementDefByName(name.toLowerCase(Locale.ENGLISH));
      if (def == null)
        def = grammar.getElementDefByName(name.toUpperCase(Locale.ENGLISH));
    }
    return def;
  }

  /**
   * Whether names in the namespace are case-sensitive; HTML's are not.
   */
  public static boolean areNamesCaseSensitive(GrammarResolver resolver, String namespace)
  {
    return !NamespaceManager.getInstance().isHtmlNamespace(namespace, resolver);
  }

  /**
   * Whether the element's start tag must be written. Only HTML has elements whose start tag may
   * be left out.
   */
  public static boolean isStartTagRequired(GrammarResolver resolver, String namespace, String name)
  {
    // A non-HTML namespace or a null name means the tag is required. HTML names are looked up in
    // lower case, so "TBODY" counts as optional.
    return !_isHtml(resolver, namespace, name) ||
           !HTML_OPTIONAL_START.contains(name.toLowerCase(Locale.ENGLISH));
  }

  /**
   * Whether the element's end tag must be written. Only HTML has elements whose end tag may be
   * left out (including its empty elements, which have none).
   */
  public static boolean isEndTagRequired(GrammarResolver resolver, String namespace, String name)
  {
    // Same rule as for start tags, using the end-tag set. HTML's empty elements, such as "br", are
    // in that set.
    return !_isHtml(resolver, namespace, name) ||
           !HTML_OPTIONAL_END.contains(name.toLowerCase(Locale.ENGLISH));
  }

  /**
   * The content type of the element, or null.
   */
  public static ComplexType getContentType(ElementDef elementDef)
  {
    return (elementDef == null) ? null : elementDef.getType();
  }

  /**
   * Whether the element's content is a wildcard that takes elements of the namespace.
   */
  public static boolean isMatchingWildcard(ElementDef elementDef, String namespace)
  {
    ComplexType type = getContentType(elementDef);
    return type != null && type.getVariety() == VARIETY_ANY;
  }

  /**
   * The character entities of a grammar, entity name to replacement text. For the HTML grammars
   * these are HTML's named character entities; every grammar has XML's five.
   */
  public static Map getEntityValues(Grammar grammar)
  {
    // This is a fresh copy of the cached map, so callers may change it. XML's five are put after
    // the HTML entities and win on any clash of names.
    Map<String, String> entities = new HashMap<String, String>(_htmlEntities());
    entities.put("lt", "<");
    entities.put("gt", ">");
    entities.put("amp", "&");
    entities.put("quot", "\"");
    entities.put("apos", "'");
    return entities;
  }

  /**
   * An iterator over grammar components handed out as a collection or an iterator (or null).
   */
  public static Iterator iterate(Object components)
  {
    // An iterator is handed back as it is, so it can be walked only once. Any other object, null
    // included, gives an empty iterator.
    if (components instanceof Iterator)
      return (Iterator)components;
    if (components instanceof Collection)
      return ((Collection)components).iterator();
    return Collections.emptyIterator();
  }

  private static boolean _isHtml(GrammarResolver resolver, String namespace, String name)
  {
    return name != null && NamespaceManager.getInstance().isHtmlNamespace(namespace, resolver);
  }

  /**
   * HTML's character entities, from the HTML DTD that Swing's HTML parser carries.
   */
  private static synchronized Map<String, String> _htmlEntities()
  {
    if (s_HtmlEntities == null)
    {
      // On failure, whatever was read before the exception is kept and cached, and the DTD is not
      // read again.
      Map<String, String> entities = new HashMap<String, String>();
      try
      {
        // This must come before getDTD. Without the default DTD loaded, getDTD would hand back a
        // new, empty DTD with no entities.
        new ParserDelegator(); // loads Swing's default HTML DTD
        DTD dtd = DTD.getDTD("html32");
        for (Enumeration e = dtd.entityHash.elements(); e.hasMoreElements(); )
        {
          Entity entity = (Entity)e.nextElement();
          // Swing's own names (#SPACE, #RS, ...) are no HTML entities
          if (entity.isGeneral() && entity.getData() != null && !entity.getName().startsWith("#"))
            entities.put(entity.getName(), entity.getString());
        }
      }
      catch (Exception e)
      {
        // no HTML entities beyond XML's
      }
      // The one map is shared by every caller, so it is wrapped read-only.
      s_HtmlEntities = Collections.unmodifiableMap(entities);
    }
    return s_HtmlEntities;
  }
}
