package oracle.jdevimpl.webapp.metadata;

import java.nio.charset.CharsetEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.jdeveloper.xml.dtd.grammar.GrammarFactory;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.grammar.GrammarUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Metadata keys of DOM nodes (the same unique ids the view document's content gets, see
 * oracle.jdevimpl.webapp.model.content.MetadataUtils), their inline-editable attributes, and
 * text written with character entities.
 */
public final class MetadataUtils
{
  private MetadataUtils()
  {
  }

  /**
   * The node's unique metadata id: for an element the id of its namespace and name; for the
   * document, a comment and the document type the ids of the reserved names "_document",
   * "_comment" and "_document-type"; for text the grammar's built-in text type.
   */
  public static Object getNodeId(Node node)
  {
    switch (node.getNodeType())
    {
      case Node.ELEMENT_NODE:
        // _localName also covers nodes made without namespace support, whose getLocalName is null.
        return getElementMetadataKey(node.getNamespaceURI(), _localName(node));
      case Node.DOCUMENT_NODE:
        // A null namespace picks the HTML provider, so these reserved names share the id space of
        // HTML elements, e.g. "{" + XHTML_NAMESPACE + "}_comment".
        return getElementMetadataKey(null, "_document");
      case Node.COMMENT_NODE:
        return getElementMetadataKey(null, "_comment");
      case Node.DOCUMENT_TYPE_NODE:
        return getElementMetadataKey(null, "_document-type");
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        // Text and CDATA share one id, the grammar's built-in type, not a UniqueId.
        return GrammarFactory.getBuiltInType(3);
      case Node.ATTRIBUTE_NODE:
      {
        Element owner = ((Attr)node).getOwnerElement();
        // The owner's namespace decides, so an unprefixed attribute on an XHTML element gets the
        // HTML provider and a lower-cased id. Only a detached attribute uses its own namespace.
        String namespace = (owner == null) ? node.getNamespaceURI() : owner.getNamespaceURI();
        MetadataKeyProvider provider = MetadataKeyProviderFactory.getKeyProvider(namespace);
        return (owner == null) ? provider.getUniqueAttributeId(namespace, _localName(node))
                               : provider.getUniqueAttributeId(namespace, _localName(node),
                                                               _localName(owner));
      }
      default:
        // Other kinds of node use the full node name, prefix included.
        return getElementMetadataKey(node.getNamespaceURI(), node.getNodeName());
    }
  }

  /**
   * The unique metadata id of the elements of that namespace and name.
   */
  public static Object getElementMetadataKey(String namespaceURI, String localName)
  {
    return MetadataKeyProviderFactory.getKeyProvider(namespaceURI).getUniqueElementId(namespaceURI,
                                                                                      localName);
  }

  /**
   * The XmlKey of the elements of that namespace and name.
   */
  public static XmlKey getElementXmlKey(String namespaceURI, String localName)
  {
    return MetadataKeyProviderFactory.getKeyProvider(namespaceURI).getMetadataElementKey(namespaceURI,
                                                                                         localName);
  }

  //
  // Inline-editable attributes
  //

  /**
   * Whether the node's attribute of that name is edited in place (the resolver's metadata says
   * so).
   */
  public static boolean isInlineAttribute(AbstractModel view, Node node, String attrName)
  {
    XmlMetadataResolver resolver = view.getXmlMetadataResolver();
    // Any other kind of resolver has no inline metadata, so the answer is false, as for a null
    // node or name.
    if (!(resolver instanceof WebAppMetadataResolver) || node == null || attrName == null)
      return false;
    return ((WebAppMetadataResolver)resolver).isInlineAttribute(_attributeKey(resolver, node,
                                                                              attrName));
  }

  /**
   * Whether the node has an attribute, written or not, that is edited in place.
   */
  public static boolean hasInlineAttribute(AbstractModel view, Node node)
  {
    XmlMetadataResolver resolver = view.getXmlMetadataResolver();
    return resolver instanceof WebAppMetadataResolver &&
           getFirstInlineAttributeKey((WebAppMetadataResolver)resolver, node) != null;
  }

  /**
   * The key of the node's first attribute that is edited in place, in the order the grammar
   * declares them (then the order written); null when it has none.
   */
  public static XmlKey getFirstInlineAttributeKey(WebAppMetadataResolver resolver, Node node)
  {
    // Declared names come first, so a declared attribute wins over one that is only written, even
    // when the declared one is not written itself.
    for (String name : _candidateAttributes(resolver, node))
    {
      XmlKey key = _attributeKey(resolver, node, name);
      if (resolver.isInlineAttribute(key))
        return key;
    }
    return null;
  }

  /**
   * The node's written attribute named by getFirstInlineAttributeKey, or null when that
   * attribute is not written (or there is none).
   */
  public static Attr getFirstInlineAttribute(WebAppMetadataResolver resolver, Node node)
  {
    XmlKey key = getFirstInlineAttributeKey(resolver, node);
    // The key may name a declared attribute that is not written, in which case _attribute gives
    // null.
    if (key == null || !(node instanceof Element))
      return null;
    return _attribute((Element)node, key.getAttributeQName().getName());
  }

  /**
   * The node's next (or previous) written attribute after attrName that is edited in place, or
   * null.
   */
  public static Attr getNextInlineAttribute(AbstractModel view, Node node, String attrName,
                                            boolean forward)
  {
    XmlMetadataResolver resolver = view.getXmlMetadataResolver();
    if (!(resolver instanceof WebAppMetadataResolver) || !(node instanceof Element))
      return null;
    // Only written attributes take part in the stepping.
    List<Attr> inline = new ArrayList<Attr>();
    for (String name : _candidateAttributes(resolver, node))
    {
      Attr attr = _attribute((Element)node, name);
      if (attr != null &&
          ((WebAppMetadataResolver)resolver).isInlineAttribute(_attributeKey(resolver, node, name)))
        inline.add(attr);
    }
    // Matched by local name. The loop does not stop, so the last match wins. When attrName is not
    // found, forward gives the first and backward the last, e.g. index 0 or 2 of 3.
    int current = -1;
    for (int i = 0; i < inline.size(); i++)
    {
      if (_localName(inline.get(i)).equals(attrName))
        current = i;
    }
    // From the last (index 2 of 3), forward gives 3, which is out of range, so null. From the
    // first, backward gives -1, also null.
    int next = forward ? current + 1 : (current < 0 ? inline.size() - 1 : current - 1);
    return (next >= 0 && next < inline.size()) ? inline.get(next) : null;
  }

  private static XmlKey _attributeKey(XmlMetadataResolver resolver, Node node, String attrName)
  {
    GrammarResolver grammarResolver =
      (resolver.getContext() == null) ? null : resolver.getContext().getGrammarResolver();
    return DerivedXmlKey.createAttributeKey(grammarResolver, resolver.getNodeXmlKey(node), attrName);
  }

  /**
   * The names of the attributes the node may have: those its grammar declares, then those
   * written on it.
   */
  private static List<String> _candidateAttributes(XmlMetadataResolver resolver, Node node)
  {
    List<String> names = new ArrayList<String>();
    if (!(node instanceof Element))
      return names;
    GrammarResolver grammarResolver =
      (resolver.getContext() == null) ? null : resolver.getContext().getGrammarResolver();
    // Without a definition from the grammar, only the written attributes count.
    ElementDef def = GrammarUtils.getElementDef(grammarResolver, node.getNamespaceURI(),
                                                _localName(node));
    if (def != null)
    {
      for (Iterator it = GrammarUtils.iterate(def.getAttributeDefs()); it.hasNext(); )
      {
        String name = ((AttributeDef)it.next()).getName();
        // contains keeps each name once, in first-seen order.
        if (!names.contains(name))
          names.add(name);
      }
    }
    NamedNodeMap attrs = node.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      // Local names, so "xml:lang" gives "lang".
      String name = _localName(attrs.item(i));
      if (!names.contains(name))
        names.add(name);
    }
    return names;
  }

  private static Attr _attribute(Element element, String name)
  {
    // Tries the no-namespace attribute first, then falls back to the plain node name.
    Attr attr = element.getAttributeNodeNS(null, name);
    return (attr != null) ? attr : element.getAttributeNode(name);
  }

  private static String _localName(Node node)
  {
    String name = node.getLocalName();
    if (name == null)
    {
      name = node.getNodeName();
      // indexOf gives -1 when there is no colon, so substring(0) keeps the whole name; "f:view"
      // gives "view".
      name = name.substring(name.indexOf(':') + 1);
    }
    return name;
  }

  //
  // Text
  //

  /**
   * Writes text with character entities: every character that has a named entity in
   * entityMap (entity name to replacement text) as that entity, every character the encoder
   * cannot encode as a numeric reference, and, with escapeMarkup, &amp;, &lt; and &gt; as
   * entities too.
   *
   * @param encoder the target encoding, or null to keep every character that has no entity
   * @param namespaceURI the namespace of the text's element (unused by HTML's entities)
   */
  public static char[] expandEntities(String text, CharsetEncoder encoder, Map entityMap,
                                      String namespaceURI, boolean escapeMarkup)
  {
    // Maps each character to an entity name, for entities that stand for exactly one character.
    // Markup characters and quotes never take a name from the map: &, < and > follow escapeMarkup
    // alone.
    Map<Character, String> names = new HashMap<Character, String>();
    if (entityMap != null)
    {
      for (Object o : entityMap.entrySet())
      {
        Map.Entry entry = (Map.Entry)o;
        // String.valueOf turns a null value into "null", four characters long, so it is skipped.
        String value = String.valueOf(entry.getValue());
        if (value.length() == 1 && "<>&\"'".indexOf(value.charAt(0)) < 0)
        {
          String name = String.valueOf(entry.getKey());
          String known = names.get(value.charAt(0));
          // Where several names stand for one character, the shortest wins. Of equal lengths, the
          // first met in the map's iteration order wins.
          if (known == null || name.length() < known.length())
            names.put(value.charAt(0), name);
        }
      }
    }
    StringBuilder out = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      String name = names.get(c);
      // The order matters: markup escapes come before named entities, which come before the
      // encoder check.
      if (escapeMarkup && c == '&')
        out.append("&amp;");
      else if (escapeMarkup && c == '<')
        out.append("&lt;");
      else if (escapeMarkup && c == '>')
        out.append("&gt;");
      else if (name != null)
        out.append('&').append(name).append(';');
      else if (encoder != null && Character.isHighSurrogate(c) && i + 1 < text.length() &&
               Character.isLowSurrogate(text.charAt(i + 1)))
      {
        String pair = text.substring(i, i + 2);
        if (encoder.canEncode(pair))
          out.append(pair);
        else
          out.append("&#").append(text.codePointAt(i)).append(';');
        // Skips the low surrogate already written.
        i++;
      }
      else if (encoder != null && !encoder.canEncode(c))
        out.append("&#").append((int)c).append(';');
      else
        out.append(c);
    }
    char[] chars = new char[out.length()];
    out.getChars(0, chars.length, chars, 0);
    return chars;
  }

  /**
   * A component's display name followed by the value of its favorite attribute, e.g.
   * "commandButton - Submit".
   */
  public static String formatFavoriteAttribute(String displayName, String value)
  {
    // A null or empty value gives just the name, without a trailing " - ".
    if (value == null || value.length() == 0)
      return displayName;
    return displayName + " - " + value;
  }
}
