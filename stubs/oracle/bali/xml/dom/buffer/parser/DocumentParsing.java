// Stand-in for the host IDE's XML document parser (oracle.bali.xml.dom.buffer.parser); not the host's code.
package oracle.bali.xml.dom.buffer.parser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Reads text into namespace-aware W3C DOM documents and writes them back. HTML goes through
 * jsoup (so html, head and body are always there; entities and CDATA become text); XML goes
 * through the JDK's parser without loading external DTDs.
 */
public final class DocumentParsing
{
  public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
  public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
  public static final String JSP_NAMESPACE = "http://java.sun.com/JSP/Page";

  /**
   * User-data key set (to Boolean.TRUE) on the html, head and body elements the HTML parser
   * added; their tags are not written back while they have no attributes.
   */
  public static final String IMPLIED_ELEMENT_KEY = "oracle.bali.xml.impliedElement";

  /** User-data key set (to Boolean.TRUE) on documents read from JSP standard syntax. */
  public static final String JSP_SYNTAX_KEY = "oracle.bali.xml.jspSyntax";

  /** User-data key set (to Boolean.TRUE) on documents read as HTML. */
  public static final String HTML_DOCUMENT_KEY = "oracle.bali.xml.htmlDocument";

  private static final Set<String> _VOID_ELEMENTS = new HashSet<String>();
  static
  {
    for (String s : new String[] { "area", "base", "basefont", "br", "col", "embed", "frame", "hr",
                                   "img", "input", "isindex", "keygen", "link", "meta", "param",
                                   "source", "track", "wbr" })
      _VOID_ELEMENTS.add(s);
  }

  private static final Pattern _TAGLIB =
    Pattern.compile("<%@\\s*taglib\\s+([^%]*)%>", Pattern.CASE_INSENSITIVE);
  private static final Pattern _ISINDEX =
    Pattern.compile("(?i)<isindex(?=[\\s/>])((?:[^>\"'/]|/(?!>)|\"[^\"]*\"|'[^']*')*)/?>");
  private static final String _ISINDEX_HOLDER = "isindex-element";
  private static final Pattern _TABLE_OR_PREFIXED_TAG =
    Pattern.compile("(?i)<(/?)(table|select)(?=[\\s/>])|<(/?)([a-z][\\w-]*:[\\w.-]+)(?=[\\s/>])");
  private static final String _PREFIXED_HOLDER = "prefixed-tag";
  private static final Pattern _EL = Pattern.compile("(?<!\\\\)\\$\\{([^}]*)\\}");
  private static final Pattern _ATTR = Pattern.compile("(\\w+)\\s*=\\s*[\"']([^\"']*)[\"']");

  private DocumentParsing()
  {
  }

  /**
   * A new empty document.
   */
  public static Document createEmptyDocument()
  {
    return _builder().newDocument();
  }

  /**
   * Reads the text as HTML, or as XML (falling back to HTML when it is not well formed).
   */
  public static Document parse(String text, boolean html)
  {
    if (text == null)
      text = "";
    if (!html)
    {
      try
      {
        return parseXml(text);
      }
      catch (Exception e)
      {
        // Not well formed: read it the tolerant way.
      }
    }
    return parseHtml(text);
  }

  /**
   * True if the text starts like an XML document (an XML declaration, or a root element with
   * a namespace declaration).
   */
  public static boolean looksLikeXml(String text)
  {
    if (text == null)
      return false;
    String t = text.trim();
    if (t.startsWith("\ufeff"))
      t = t.substring(1);
    if (t.startsWith("<?xml"))
      return true;
    return t.startsWith("<jsp:root");
  }

  /**
   * Parses well-formed XML.
   * @throws Exception if the text is not well formed
   */
  public static Document parseXml(String text) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setCoalescing(true);
    f.setExpandEntityReferences(true);
    f.setValidating(false);
    try
    {
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (ParserConfigurationException e)
    {
      // Parser without this feature: it will not load DTDs anyway.
    }
    DocumentBuilder b = f.newDocumentBuilder();
    b.setErrorHandler(new ErrorHandler()
    {
      public void warning(SAXParseException exception)
      {
      }

      public void error(SAXParseException exception)
      {
      }

      public void fatalError(SAXParseException exception) throws SAXParseException
      {
        throw exception;
      }
    });
    Document doc = b.parse(new InputSource(new StringReader(text)));
    _mergeTexts(doc);
    return doc;
  }

  /**
   * Parses HTML (or a JSP page written as HTML) with jsoup. Elements take the namespace their
   * prefix (or the default xmlns) is bound to, by xmlns attributes or taglib directives;
   * unprefixed elements with no default namespace have none. HTML names are lower case,
   * prefixed names keep their case. Of the elements the parser implies, only html, head and
   * body are kept; the children of the others take their place.
   */
  public static Document parseHtml(String text)
  {
    org.jsoup.parser.Parser parser = org.jsoup.parser.Parser.htmlParser().setTrackPosition(true)
                                       .settings(org.jsoup.parser.ParseSettings.preserveCase);
    String source = (text == null) ? "" : text;
    String markup = _jspToXmlSyntax(source);
    // Directives written before html (before or after its DOCTYPE) or before a DOCTYPE are parsed
    // apart, so that the parser does not open the body for them (which would move the head's
    // content into the body); the DOCTYPE stays in the markup. So is the start tag of an element
    // written after them around html (f:view), with the comments after it; that element holds html.
    String leading = "";
    Matcher htmlTag = Pattern.compile("(?i)<!DOCTYPE[^>]*>\\s*+(?!<jsp:directive\\.)|<html[\\s>/]").matcher(markup);
    String before = htmlTag.find() ? markup.substring(0, htmlTag.start()) : "";
    String around = before.replaceAll("</?jsp:directive\\.[^>]*>", "")
                      .replaceFirst("(?i)^\\s*<!DOCTYPE[^>]*>", "").trim();
    if (before.indexOf("<jsp:directive.") >= 0 &&
        (around.isEmpty() || around.matches("<[\\w-]+:[\\w.-]+(\\s[^>]*)?(?<!/)>(\\s*<!--(?s:.*?)-->)*") &&
                             before.trim().endsWith(around)))
    {
      leading = before;
      markup = leading.replaceAll("</?jsp:directive\\.[^>]*>", "").replace(around, "") +
               markup.substring(htmlTag.start());
    }
    // jsoup turns isindex into a form (HTML5's rule): it goes through under another name instead.
    org.jsoup.nodes.Document jdoc = parser.parseInput(_ISINDEX.matcher(_templatesInTables(markup)).replaceAll(
                                      "<" + _ISINDEX_HOLDER + "$1></" + _ISINDEX_HOLDER + ">"), "");
    Document doc = createEmptyDocument();
    Map<String, String> ns = new HashMap<String, String>();
    ns.put("jsp", JSP_NAMESPACE);
    if (text != null)
    {
      Matcher m = _TAGLIB.matcher(text);
      while (m.find())
      {
        String prefix = null, uri = null;
        Matcher a = _ATTR.matcher(m.group(1));
        while (a.find())
        {
          if ("prefix".equals(a.group(1)))
            prefix = a.group(2);
          else if ("uri".equals(a.group(1)))
            uri = a.group(2);
          else if ("tagdir".equals(a.group(1)))
            uri = "urn:jsptagdir:" + a.group(2);
        }
        if (prefix != null && uri != null)
          ns.put(prefix, uri);
      }
    }
    _jspSyntax.set(leading.length() > 0 || markup != source);
    for (org.jsoup.nodes.Node c : jdoc.childNodes())
      _convert(doc, doc, c, ns);
    _unmarkWritten(doc, markup);
    Element html = doc.getDocumentElement();
    if (leading.length() > 0 && html != null)
    {
      Element holder = doc.createElement("leading");
      for (org.jsoup.nodes.Node c : parser.parseInput(leading, "").body().childNodes())
        _convert(doc, holder, c, ns);
      if (around.length() > 0)
      {
        Element wrapper = (Element)holder.removeChild(holder.getLastChild());
        wrapper.appendChild(doc.replaceChild(wrapper, html));
        html = wrapper;
      }
      Node first = html.getFirstChild();
      for (Node c = holder.getFirstChild(); c != null; c = holder.getFirstChild())
      {
        holder.removeChild(c);
        if (c.getNodeType() != Node.ELEMENT_NODE)
          continue;
        // those written before the DOCTYPE are marked with it, and written before it
        c.setUserData(LEADING_KEY, htmlTag.group().startsWith("<!") ? doc.getDoctype() : Boolean.TRUE, null);
        html.insertBefore(c, first);
      }
    }
    doc.setUserData(HTML_DOCUMENT_KEY, Boolean.TRUE, null);
    if (_jspSyntax.get())
      doc.setUserData(JSP_SYNTAX_KEY, Boolean.TRUE, null);
    return doc;
  }

  /**
   * Rewrites the JSP syntax outside tags into its XML form, so that the HTML parser makes
   * elements of it: directives become jsp:directive.*, expressions, scriptlets and
   * declarations jsp:expression, jsp:scriptlet and jsp:declaration, JSP comments comments
   * (written back as JSP comments). Returns the text itself when it holds no JSP syntax.
   */
  private static String _jspToXmlSyntax(String text)
  {
    if (text.indexOf("<%") < 0)
      return text;
    StringBuilder b = new StringBuilder(text.length() + 64);
    int i = 0;
    int n = text.length();
    while (i < n)
    {
      char c = text.charAt(i);
      if (c == '<' && text.startsWith("<%", i))
      {
        if (text.startsWith("<%--", i))
        {
          int end = text.indexOf("--%>", i + 4);
          end = (end < 0) ? n : end;
          b.append("<!--%--").append(text, i + 4, end).append("--%-->");
          i = Math.min(n, end + 4);
          continue;
        }
        int end = text.indexOf("%>", i + 2);
        end = (end < 0) ? n : end;
        String body = text.substring(i + 2, end);
        i = Math.min(n, end + 2);
        if (body.startsWith("@"))
        {
          String d = body.substring(1).trim();
          int sp = 0;
          while (sp < d.length() && !Character.isWhitespace(d.charAt(sp)))
            sp++;
          b.append("<jsp:directive.").append(d, 0, sp).append(' ').append(d.substring(sp).trim())
           .append("></jsp:directive.").append(d, 0, sp).append('>');
        }
        else
        {
          String tag = body.startsWith("=") ? "expression" : body.startsWith("!") ? "declaration" : "scriptlet";
          String code = tag.equals("scriptlet") ? body : body.substring(1);
          b.append("<jsp:").append(tag).append('>');
          _escape(b, code, false);
          b.append("</jsp:").append(tag).append('>');
        }
        continue;
      }
      if (c == '<' && i + 1 < n && (Character.isLetter(text.charAt(i + 1)) || text.charAt(i + 1) == '/'))
      {
        // Copy a tag as it is, quoted attribute values included.
        char quote = 0;
        int j = i;
        for (; j < n; j++)
        {
          char t = text.charAt(j);
          if (quote != 0)
          {
            if (t == quote)
              quote = 0;
          }
          else if (t == '"' || t == '\'')
            quote = t;
          else if (t == '>')
            break;
        }
        j = Math.min(n, j + 1);
        b.append(text, i, j);
        i = j;
        continue;
      }
      b.append(c);
      i++;
    }
    return b.toString();
  }

  /**
   * jsoup moves other elements out of a table (HTML5's foster parenting) and drops them from a
   * select: prefixed tags written inside one (c:forEach around rows or options) go through as
   * template elements, which stay where they are written, their original name in an attribute.
   */
  private static String _templatesInTables(String markup)
  {
    StringBuffer b = new StringBuffer(markup.length());
    int depth = 0;
    Matcher m = _TABLE_OR_PREFIXED_TAG.matcher(markup);
    while (m.find())
    {
      if (m.group(2) != null)
        depth = Math.max(0, depth + (m.group(1).isEmpty() ? 1 : -1));
      else if (depth > 0)
        m.appendReplacement(b, m.group(3).isEmpty() ? "<template " + _PREFIXED_HOLDER + "=\"$4\"" : "</template");
    }
    return m.appendTail(b).toString();
  }

  /**
   * jsoup does not track html, head or body written after other content: those written in the
   * text are not implied.
   */
  private static void _unmarkWritten(Document doc, String markup)
  {
    for (String tag : new String[] { "html", "head", "body" })
    {
      if (!Pattern.compile("(?i)<" + tag + "[\\s>/]").matcher(markup).find())
        continue;
      org.w3c.dom.NodeList elements = doc.getElementsByTagName(tag);
      if (elements.getLength() > 0)
        elements.item(0).setUserData(IMPLIED_ELEMENT_KEY, null, null);
    }
  }

  /** User data of the directives written before the html element. */
  private static final String LEADING_KEY = "oracle.bali.xml.leadingDirective";

  /**
   * The prefix a taglib directive of the page binds to the namespace (an element inserted with
   * its namespace only is written with it), or null.
   */
  private static String _taglibPrefix(Document doc, String namespace)
  {
    org.w3c.dom.NodeList directives = (doc == null) ? null :
      doc.getElementsByTagNameNS(JSP_NAMESPACE, "directive.taglib");
    for (int i = 0; directives != null && i < directives.getLength(); i++)
    {
      Element directive = (Element)directives.item(i);
      String uri = directive.hasAttribute("uri") ? directive.getAttribute("uri")
                                                 : "urn:jsptagdir:" + directive.getAttribute("tagdir");
      if (namespace.equals(uri) && directive.getAttribute("prefix").length() > 0)
        return directive.getAttribute("prefix");
    }
    return null;
  }

  public static boolean isHtmlDocument(Document doc)
  {
    return doc != null && Boolean.TRUE.equals(doc.getUserData(HTML_DOCUMENT_KEY));
  }

  private static void _convert(Document doc, Node parent, org.jsoup.nodes.Node jnode,
                               Map<String, String> inScope)
  {
    if (jnode instanceof org.jsoup.nodes.Element)
    {
      org.jsoup.nodes.Element je = (org.jsoup.nodes.Element)jnode;
      String tag = (je.tagName().indexOf(':') > 0) ? je.tagName() : je.normalName();
      if (_ISINDEX_HOLDER.equals(tag))
        tag = "isindex";
      if ("template".equals(tag) && je.hasAttr(_PREFIXED_HOLDER))
      {
        tag = je.attr(_PREFIXED_HOLDER);
        je.removeAttr(_PREFIXED_HOLDER);
      }
      if (!je.sourceRange().isTracked() && !"html".equals(tag) && !"head".equals(tag) &&
          !"body".equals(tag))
      {
        for (org.jsoup.nodes.Node c : je.childNodes())
          _convert(doc, parent, c, inScope);
        return;
      }
      boolean html = tag.indexOf(':') < 0;
      Map<String, String> scope = inScope;
      for (org.jsoup.nodes.Attribute a : je.attributes())
      {
        String key = a.getKey();
        if (key.equalsIgnoreCase("xmlns") || key.toLowerCase().startsWith("xmlns:"))
        {
          key = "xmlns" + key.substring(5);
          if (scope == inScope)
            scope = new HashMap<String, String>(inScope);
          scope.put(key.equals("xmlns") ? "" : key.substring(6), a.getValue());
        }
      }
      Element e = _createElement(doc, tag, scope);
      if (!je.sourceRange().isTracked())
        e.setUserData(IMPLIED_ELEMENT_KEY, Boolean.TRUE, null);
      // An HTML attribute written without a value (checked, selected) has its name as value.
      for (org.jsoup.nodes.Attribute a : je.attributes())
        _setAttribute(e, html ? a.getKey().toLowerCase() : a.getKey(),
                      (html && !a.hasDeclaredValue()) ? a.getKey().toLowerCase() : a.getValue(), scope);
      parent.appendChild(e);
      for (org.jsoup.nodes.Node c : je.childNodes())
        _convert(doc, e, c, scope);
    }
    else if (jnode instanceof org.jsoup.nodes.TextNode)
    {
      // EL in a JSP page's text (not in its scripting elements) is a jsp:elExpression holding its
      // body, as the editor inserts it and as it is written back; \${ is no EL
      String text = ((org.jsoup.nodes.TextNode)jnode).getWholeText();
      Matcher el = _EL.matcher(text);
      int end = 0;
      while (_jspSyntax.get() && !(JSP_NAMESPACE.equals(parent.getNamespaceURI()) &&
             parent.getLocalName().matches("expression|scriptlet|declaration")) && el.find())
      {
        _appendText(doc, parent, text.substring(end, el.start()));
        parent.appendChild(doc.createElementNS(JSP_NAMESPACE, "jsp:elExpression"))
              .appendChild(doc.createTextNode(el.group(1)));
        end = el.end();
      }
      _appendText(doc, parent, text.substring(end));
    }
    else if (jnode instanceof org.jsoup.nodes.DataNode)
    {
      _appendText(doc, parent, ((org.jsoup.nodes.DataNode)jnode).getWholeData());
    }
    else if (jnode instanceof org.jsoup.nodes.Comment)
    {
      parent.appendChild(doc.createComment(((org.jsoup.nodes.Comment)jnode).getData()));
    }
    else if (jnode instanceof org.jsoup.nodes.DocumentType)
    {
      if (parent == doc && doc.getDoctype() == null && doc.getDocumentElement() == null)
      {
        org.jsoup.nodes.DocumentType jt = (org.jsoup.nodes.DocumentType)jnode;
        String name = jt.name();
        if (name == null || name.length() == 0)
          name = "html";
        try
        {
          DocumentType dt = doc.getImplementation().createDocumentType(
                              name, _emptyToNull(jt.publicId()), _emptyToNull(jt.systemId()));
          doc.appendChild(dt);
        }
        catch (DOMException e)
        {
          // An odd doctype is left out.
        }
      }
    }
    // XML declarations and other nodes are left out.
  }

  private static void _appendText(Document doc, Node parent, String text)
  {
    if (text == null || text.length() == 0 || parent == doc)
      return;
    Node last = parent.getLastChild();
    if (last != null && last.getNodeType() == Node.TEXT_NODE)
      ((org.w3c.dom.Text)last).appendData(text);
    else
      parent.appendChild(doc.createTextNode(text));
  }

  private static Element _createElement(Document doc, String tag, Map<String, String> scope)
  {
    int colon = tag.indexOf(':');
    String prefix = (colon > 0) ? tag.substring(0, colon) : "";
    String uri = scope.get(prefix);
    try
    {
      if (uri != null && uri.length() > 0)
        return doc.createElementNS(uri, tag);
      if (colon < 0)
        return doc.createElementNS(null, tag);
    }
    catch (DOMException e)
    {
      // Not a valid qualified name: fall through.
    }
    try
    {
      return doc.createElement(tag);
    }
    catch (DOMException e)
    {
      return doc.createElementNS(null, "span");
    }
  }

  private static void _setAttribute(Element e, String key, String value, Map<String, String> scope)
  {
    try
    {
      if (key.equalsIgnoreCase("xmlns") || key.toLowerCase().startsWith("xmlns:"))
      {
        key = "xmlns" + key.substring(5);
        e.setAttributeNS(XMLNS_NAMESPACE, key, value);
        return;
      }
      int colon = key.indexOf(':');
      if (colon > 0)
      {
        String prefix = key.substring(0, colon);
        String uri = "xml".equals(prefix) ? XML_NAMESPACE : scope.get(prefix);
        if (uri != null && uri.length() > 0)
          e.setAttributeNS(uri, key, value);
        else
          e.setAttribute(key, value);
        return;
      }
      e.setAttributeNS(null, key, value);
    }
    catch (DOMException ex)
    {
      // A name that is not a valid XML name is left out.
    }
  }

  private static String _emptyToNull(String s)
  {
    return (s == null || s.length() == 0) ? null : s;
  }

  private static void _mergeTexts(Node node)
  {
    Node c = node.getFirstChild();
    while (c != null)
    {
      Node next = c.getNextSibling();
      if (c.getNodeType() == Node.CDATA_SECTION_NODE)
      {
        Node t = c.getOwnerDocument().createTextNode(c.getNodeValue());
        node.replaceChild(t, c);
        c = t;
      }
      if (c.getNodeType() == Node.TEXT_NODE && next != null &&
          (next.getNodeType() == Node.TEXT_NODE || next.getNodeType() == Node.CDATA_SECTION_NODE))
      {
        ((org.w3c.dom.Text)c).appendData(next.getNodeValue());
        node.removeChild(next);
        continue;
      }
      _mergeTexts(c);
      c = next;
    }
  }

  private static DocumentBuilder _builder()
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder();
    }
    catch (ParserConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
  }

  //
  // Writing
  //

  /**
   * The document as text, in HTML syntax if it was read as HTML.
   */
  public static String serialize(Document doc)
  {
    StringBuilder b = new StringBuilder();
    boolean html = isHtmlDocument(doc);
    _jspSyntax.set(Boolean.TRUE.equals(doc.getUserData(JSP_SYNTAX_KEY)));
    Element root = doc.getDocumentElement();
    for (Node c = doc.getFirstChild(); c != null; c = c.getNextSibling())
    {
      for (Node d = (root == null) ? null : root.getFirstChild(); d != null; d = d.getNextSibling())
      {
        if (d.getUserData(LEADING_KEY) == c)
        {
          _write(b, d, html, new HashMap<String, String>());
          b.append('\n');
        }
      }
      _write(b, c, html, new HashMap<String, String>());
      if (c.getNodeType() == Node.DOCUMENT_TYPE_NODE || c.getNodeType() == Node.COMMENT_NODE ||
          c.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
        b.append('\n');
    }
    return b.toString();
  }

  /**
   * The node (and its subtree) as markup.
   */
  public static String serializeNode(Node node)
  {
    StringBuilder b = new StringBuilder();
    Document doc = (node.getNodeType() == Node.DOCUMENT_NODE) ? (Document)node : node.getOwnerDocument();
    if (node.getNodeType() == Node.DOCUMENT_NODE)
      return serialize((Document)node);
    _jspSyntax.set(doc != null && Boolean.TRUE.equals(doc.getUserData(JSP_SYNTAX_KEY)));
    _write(b, node, isHtmlDocument(doc), new HashMap<String, String>());
    return b.toString();
  }

  private static void _write(StringBuilder b, Node n, boolean html, Map<String, String> scope)
  {
    switch (n.getNodeType())
    {
      case Node.ELEMENT_NODE:
      {
        Element e = (Element)n;
        String tag = e.getTagName();
        if (_jspSyntax.get() && JSP_NAMESPACE.equals(e.getNamespaceURI()) && _writeJsp(b, e))
          return;
        if (JSP_NAMESPACE.equals(e.getNamespaceURI()) && "elExpression".equals(e.getLocalName()))
        {
          // an EL expression of the page's text holds its body: written between ${ and }
          b.append("${").append(e.getTextContent()).append('}');
          return;
        }
        if (html && Boolean.TRUE.equals(e.getUserData(IMPLIED_ELEMENT_KEY)) &&
            e.getAttributes().getLength() == 0)
        {
          for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
          {
            if (!(c.getUserData(LEADING_KEY) instanceof DocumentType))
              _write(b, c, html, scope);
          }
          return;
        }
        if (html && e.getPrefix() == null && e.getNamespaceURI() != null && tag.indexOf(':') < 0)
        {
          String prefix = _taglibPrefix(e.getOwnerDocument(), e.getNamespaceURI());
          if (prefix != null)
            tag = prefix + ":" + tag;
        }
        Map<String, String> s = scope;
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        {
          if (Boolean.TRUE.equals(c.getUserData(LEADING_KEY)))
            _write(b, c, html, scope);
        }
        b.append('<').append(tag);
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
          Attr a = (Attr)attrs.item(i);
          if (XMLNS_NAMESPACE.equals(a.getNamespaceURI()))
          {
            if (s == scope)
              s = new HashMap<String, String>(scope);
            s.put("xmlns".equals(a.getName()) ? "" : a.getLocalName(), a.getValue());
          }
        }
        if (!html)
        {
          String prefix = (e.getPrefix() == null) ? "" : e.getPrefix();
          String uri = (e.getNamespaceURI() == null) ? "" : e.getNamespaceURI();
          String bound = s.get(prefix);
          if (!uri.equals((bound == null) ? "" : bound) && (e.getLocalName() != null))
          {
            if (s == scope)
              s = new HashMap<String, String>(scope);
            s.put(prefix, uri);
            b.append(' ').append(prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix).append("=\"");
            _escape(b, uri, true);
            b.append('"');
          }
        }
        for (int i = 0; i < attrs.getLength(); i++)
        {
          Attr a = (Attr)attrs.item(i);
          b.append(' ').append(a.getName()).append("=\"");
          if (_jspSyntax.get() && a.getValue().indexOf("<%") >= 0)
            b.append(a.getValue().replace("\"", "&quot;"));
          else
            _escape(b, a.getValue(), true);
          b.append('"');
        }
        String lower = tag.toLowerCase();
        if (e.getFirstChild() == null)
        {
          if (html && _VOID_ELEMENTS.contains(lower))
          {
            b.append('>');
            return;
          }
          if (!html)
          {
            b.append("/>");
            return;
          }
        }
        b.append('>');
        boolean raw = html && ("script".equals(lower) || "style".equals(lower));
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        {
          if (c.getUserData(LEADING_KEY) != null)
            continue;
          if (raw && c.getNodeType() == Node.TEXT_NODE)
            b.append(c.getNodeValue());
          else
            _write(b, c, html, s);
        }
        b.append("</").append(tag).append('>');
        return;
      }
      case Node.TEXT_NODE:
        _escape(b, n.getNodeValue(), false);
        return;
      case Node.CDATA_SECTION_NODE:
        b.append("<![CDATA[").append(n.getNodeValue()).append("]]>");
        return;
      case Node.COMMENT_NODE:
      {
        String data = n.getNodeValue();
        if (_jspSyntax.get() && data.startsWith("%--") && data.endsWith("--%"))
          b.append('<').append(data).append('>');
        else
          b.append("<!--").append(data).append("-->");
        return;
      }
      case Node.PROCESSING_INSTRUCTION_NODE:
        b.append("<?").append(n.getNodeName()).append(' ').append(n.getNodeValue()).append("?>");
        return;
      case Node.ENTITY_REFERENCE_NODE:
        b.append('&').append(n.getNodeName()).append(';');
        return;
      case Node.DOCUMENT_TYPE_NODE:
      {
        DocumentType dt = (DocumentType)n;
        b.append("<!DOCTYPE ").append(dt.getName());
        if (dt.getPublicId() != null)
          b.append(" PUBLIC \"").append(dt.getPublicId()).append('"');
        if (dt.getSystemId() != null)
          b.append(dt.getPublicId() == null ? " SYSTEM \"" : " \"").append(dt.getSystemId()).append('"');
        b.append('>');
        return;
      }
      case Node.DOCUMENT_FRAGMENT_NODE:
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
          _write(b, c, html, scope);
        return;
      default:
        return;
    }
  }

  private static final ThreadLocal<Boolean> _jspSyntax = new ThreadLocal<Boolean>()
  {
    protected Boolean initialValue()
    {
      return Boolean.FALSE;
    }
  };

  /**
   * Writes a JSP directive, expression, scriptlet or declaration element in JSP syntax.
   */
  private static boolean _writeJsp(StringBuilder b, Element e)
  {
    String local = e.getLocalName();
    if (local == null)
      return false;
    if (local.startsWith("directive."))
    {
      b.append("<%@ ").append(local.substring(10));
      NamedNodeMap attrs = e.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++)
      {
        Attr a = (Attr)attrs.item(i);
        b.append(' ').append(a.getName()).append("=\"").append(a.getValue()).append('"');
      }
      b.append(" %>");
      return true;
    }
    String open = "expression".equals(local) ? "<%=" : "declaration".equals(local) ? "<%!" :
                  "scriptlet".equals(local) ? "<%" : null;
    if (open == null)
      return false;
    b.append(open).append(e.getTextContent()).append("%>");
    return true;
  }

  private static void _escape(StringBuilder b, String s, boolean attr)
  {
    if (s == null)
      return;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': b.append("&amp;"); break;
        case '<': b.append(attr ? "<" : "&lt;"); break;
        case '>': b.append(attr ? ">" : "&gt;"); break;
        case '"': b.append(attr ? "&quot;" : "\""); break;
        case '\u00a0': b.append("&#160;"); break;
        default: b.append(c);
      }
    }
  }
}
