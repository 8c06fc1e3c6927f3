package oracle.jdevimpl.webapp.model.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.resolver.GrammarResolver;

/**
 * Gives each namespace URI a small int id (0 for no namespace) and knows which namespaces hold
 * HTML, JSP core syntax and EL expressions.
 */
public final class NamespaceManager
{
  /** The XHTML namespace. */
  public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

  /** The namespace of the JSP core syntax elements in JSP documents. */
  public static final String JSP_NAMESPACE = "http://java.sun.com/JSP/Page";

  /** The namespace of the core syntax (EL expressions, ...) in Facelets pages. */
  public static final String FACELETS_CORE_SYNTAX = "http://java.sun.com/jsf/facelets";

  /**
   * The designer's own style sheets (user agent, user, invisible elements) name this as their
   * target namespace: their element selectors match elements of any namespace.
   */
  public static final String UNKNOWN_NAMESPACE = "http://www.oracle.com/ns/jdev/unknown";

  /** The name of the element that holds an EL expression written in a page's text. */
  public static final String EL_EXPRESSION = "elExpression";

  /** The namespaces in which pages are HTML: none, and XHTML. */
  private static final List<String> HTML_NAMESPACES =
    Collections.unmodifiableList(Arrays.asList(null, XHTML_NAMESPACE));

  /** The namespaces of the JSP core syntax: the JSP page namespace and the JSP DTDs. */
  private static final List<String> JSP_NAMESPACES =
    Arrays.asList(JSP_NAMESPACE,
                  "http://java.sun.com/products/jsp/dtd/jsp_1_0.dtd",
                  "http://java.sun.com/products/jsp/dtd/jsp_2_0.dtd",
                  "http://java.sun.com/products/jsp/dtd/jsp_2_1.dtd");

  /**
   * Created eagerly while the class is loaded; this is the only instance.
   */
  private static final NamespaceManager s_Instance = new NamespaceManager();

  private final Map<String, Integer> _mIds = new HashMap<String, Integer>();
  /**
   * The index in _mUris is the id, and _mIds maps back. Both only grow, so an id never changes or
   * is reused.
   */
  private final List<String> _mUris = new ArrayList<String>();

  private NamespaceManager()
  {
    // Slot 0 is taken by no namespace, so the first URI registered gets id 1.
    _mUris.add(null);
  }

  public static NamespaceManager getInstance()
  {
    return s_Instance;
  }

  /**
   * Gives the namespace an id unless it has one (0 for no namespace or the designer's unknown
   * namespace).
   * @return the namespace's id
   */
  public synchronized int registerNamespace(String uri)
  {
    // The designer's unknown namespace shares id 0 with no namespace, so its URI never gets an id
    // of its own.
    if (uri == null || uri.length() == 0 || UNKNOWN_NAMESPACE.equals(uri))
      return 0;
    Integer id = _mIds.get(uri);
    if (id == null)
    {
      // Ids are dense: the next id is the list's size, e.g. 1, 2, 3 in order of first use.
      id = _mUris.size();
      _mUris.add(uri);
      _mIds.put(uri, id);
    }
    return id;
  }

  /**
   * The namespace's id (0 for no namespace); a namespace seen for the first time gets one.
   */
  public int getNamespaceId(String uri)
  {
    // A lookup registers too, so every distinct URI asked about takes a slot for good.
    return registerNamespace(uri);
  }

  /**
   * The URI of the namespace with that id, or null.
   */
  public synchronized String getNamespaceUri(int id)
  {
    // Synchronized because registerNamespace grows the list. Id 0, negative ids and unassigned ids
    // give null.
    return (id > 0 && id < _mUris.size()) ? _mUris.get(id) : null;
  }

  /**
   * The namespaces that are HTML whatever the grammars say: null (no namespace) and XHTML.
   */
  public Collection<String> getHtmlNamespaces()
  {
    return HTML_NAMESPACES;
  }

  /**
   * Whether elements of the namespace are HTML: no namespace, XHTML, or a namespace whose grammar
   * is the grammar of XHTML.
   */
  public boolean isHtmlNamespace(String namespace, GrammarResolver resolver)
  {
    if (_isKnownHtmlNamespace(namespace))
      return true;
    // Grammars match by identity: the namespace counts as HTML only if it resolves to the very
    // same Grammar object as XHTML. A null grammar never matches.
    return (resolver != null) &&
           _isHtmlGrammar(resolver.getGrammarForNamespace(namespace),
                          resolver.getGrammarForNamespace(XHTML_NAMESPACE));
  }

  /**
   * Whether elements of the namespace are HTML, with the grammars of the provider.
   */
  public boolean isHtmlNamespace(String namespace, GrammarProvider provider)
  {
    if (_isKnownHtmlNamespace(namespace))
      return true;
    return (provider != null) &&
           _isHtmlGrammar(provider.getGrammarForNamespace(namespace),
                          provider.getGrammarForNamespace(XHTML_NAMESPACE));
  }

  /**
   * Whether the namespace holds the JSP core syntax (directives, scriptlets, actions).
   */
  public boolean isJspCoreSyntax(String namespace)
  {
    return namespace != null && JSP_NAMESPACES.contains(namespace);
  }

  /**
   * Whether an element of that namespace and name is an EL expression written in the page's text.
   */
  public boolean isELExpression(String namespace, String localName)
  {
    // The element name must be exactly "elExpression". The namespace may be any JSP one or the
    // Facelets core syntax.
    return EL_EXPRESSION.equals(localName) &&
           (isJspCoreSyntax(namespace) || FACELETS_CORE_SYNTAX.equals(namespace));
  }

  public String getFaceletsCoreSyntax()
  {
    return FACELETS_CORE_SYNTAX;
  }

  private static boolean _isKnownHtmlNamespace(String namespace)
  {
    // The empty string counts as no namespace here, though getHtmlNamespaces lists only null.
    return namespace == null || namespace.length() == 0 || XHTML_NAMESPACE.equals(namespace);
  }

  private static boolean _isHtmlGrammar(Grammar grammar, Grammar htmlGrammar)
  {
    return grammar != null && grammar == htmlGrammar;
  }
}
