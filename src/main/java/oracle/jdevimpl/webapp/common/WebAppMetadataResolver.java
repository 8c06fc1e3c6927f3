package oracle.jdevimpl.webapp.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlMetadataResolver;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The HTML content model the editing code asks: which elements take children or text, which are
 * block or inline, preformatted, tables and their rows, cells and columns, and the valid parent
 * for an insertion. Elements of other namespaces (tag libraries) are answered from their metadata
 * items, looked up in the web-app metadata namespace ({@link #WEBAPP_METADATA_NS}); where an item
 * is not set, a neutral answer is given. Subclasses (JSP) add the answers of their documents.
 */
public class WebAppMetadataResolver extends XmlMetadataResolver
{
  /**
   * How a container lays out its children for drop positions.
   */
  public enum GridLayoutType
  {
    /**
     * Metadata strings must match these names exactly.
     */
    none,
    horizontal,
    vertical,
    both
  }

  /** Namespace of the web-app metadata items. */
  public static final String WEBAPP_METADATA_NS =
    "http://xmlns.oracle.com/bali/xml/metadata/jdev/webapp";

  /** The XHTML namespace; HTML elements have it or none. */
  public static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

  public WebAppMetadataResolver(MetadataEvaluator evaluator, AbstractModel model)
  {
    super(evaluator, model);
  }

  // ------------------------------------------------------------------ the HTML content model

  private static Set<String> set(String... names)
  {
    // Hash sets have no set order, so keys built from them come in no fixed order.
    return new HashSet<String>(Arrays.asList(names));
  }

  /** Elements that take no children. */
  private static final Set<String> EMPTY = set(
    "area", "base", "basefont", "br", "col", "frame", "hr", "img", "input", "isindex", "link",
    "meta", "param", "embed", "wbr", "keygen", "source", "track", "bgsound", "spacer");

  /** Block-level elements; other HTML elements are inline. */
  private static final Set<String> BLOCK = set(
    "html", "head", "body", "address", "blockquote", "center", "dir", "div", "dl", "dd", "dt",
    "fieldset", "form", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "isindex", "li", "menu",
    "noframes", "noscript", "ol", "p", "pre", "table", "caption", "colgroup", "col", "thead",
    "tbody", "tfoot", "tr", "td", "th", "ul", "legend", "frameset", "frame", "listing", "xmp",
    "plaintext", "article", "aside", "footer", "header", "main", "nav", "section", "figure",
    "figcaption", "hgroup", "details", "summary", "title", "meta", "link", "style", "script",
    "base", "optgroup", "option");

  /** Elements whose text keeps its whitespace and line breaks. */
  private static final Set<String> PREFORMATTED = set(
    "pre", "textarea", "listing", "xmp", "plaintext");

  /** Elements that take only text. */
  private static final Set<String> TEXT_ONLY = set(
    "title", "textarea", "option", "script", "style", "xmp", "plaintext");

  /** Elements that take only inline content (text and inline elements). */
  private static final Set<String> INLINE_CONTENT = set(
    "p", "h1", "h2", "h3", "h4", "h5", "h6", "pre", "address", "dt", "caption", "legend",
    "label", "span", "a", "b", "i", "u", "s", "em", "strong", "font", "small", "big", "sub",
    "sup", "tt", "code", "kbd", "samp", "var", "cite", "dfn", "abbr", "acronym", "q", "strike",
    "bdo", "summary", "figcaption");

  /** Elements that take only certain children. */
  private static final Map<String, Set<String>> ONLY_CHILDREN = new HashMap<String, Set<String>>();

  /** Elements that must be children of certain parents. */
  private static final Map<String, Set<String>> REQUIRED_PARENTS =
    new HashMap<String, Set<String>>();

  /**
   * ONLY_CHILDREN maps a parent to the only children it takes, and REQUIRED_PARENTS maps a child
   * to the parents it needs. Names must be lower case to match htmlName.
   */
  static
  {
    ONLY_CHILDREN.put("html", set("head", "body", "frameset"));
    ONLY_CHILDREN.put("head", set("title", "meta", "link", "style", "script", "base", "object",
                                  "noscript"));
    ONLY_CHILDREN.put("ul", set("li"));
    ONLY_CHILDREN.put("ol", set("li"));
    ONLY_CHILDREN.put("dir", set("li"));
    ONLY_CHILDREN.put("menu", set("li"));
    ONLY_CHILDREN.put("dl", set("dt", "dd"));
    ONLY_CHILDREN.put("table", set("caption", "colgroup", "col", "thead", "tbody", "tfoot", "tr"));
    ONLY_CHILDREN.put("thead", set("tr"));
    ONLY_CHILDREN.put("tbody", set("tr"));
    ONLY_CHILDREN.put("tfoot", set("tr"));
    ONLY_CHILDREN.put("tr", set("td", "th"));
    ONLY_CHILDREN.put("colgroup", set("col"));
    ONLY_CHILDREN.put("select", set("option", "optgroup"));
    ONLY_CHILDREN.put("optgroup", set("option"));
    ONLY_CHILDREN.put("frameset", set("frame", "frameset", "noframes"));
    ONLY_CHILDREN.put("map", set("area"));

    REQUIRED_PARENTS.put("li", set("ul", "ol", "dir", "menu"));
    REQUIRED_PARENTS.put("dt", set("dl"));
    REQUIRED_PARENTS.put("dd", set("dl"));
    REQUIRED_PARENTS.put("tr", set("table", "thead", "tbody", "tfoot"));
    REQUIRED_PARENTS.put("td", set("tr"));
    REQUIRED_PARENTS.put("th", set("tr"));
    REQUIRED_PARENTS.put("thead", set("table"));
    REQUIRED_PARENTS.put("tbody", set("table"));
    REQUIRED_PARENTS.put("tfoot", set("table"));
    REQUIRED_PARENTS.put("caption", set("table"));
    REQUIRED_PARENTS.put("colgroup", set("table"));
    REQUIRED_PARENTS.put("col", set("table", "colgroup"));
    REQUIRED_PARENTS.put("option", set("select", "optgroup", "datalist"));
    REQUIRED_PARENTS.put("optgroup", set("select"));
    REQUIRED_PARENTS.put("area", set("map"));
    REQUIRED_PARENTS.put("head", set("html"));
    REQUIRED_PARENTS.put("body", set("html"));
    REQUIRED_PARENTS.put("title", set("head"));
    REQUIRED_PARENTS.put("base", set("head"));
    REQUIRED_PARENTS.put("meta", set("head"));
    REQUIRED_PARENTS.put("link", set("head"));
  }

  /**
   * @return the lower-case local name of an HTML element key, or null for any other key
   */
  protected static String htmlName(XmlKey key)
  {
    if (key == null || key.getNodeType() != Node.ELEMENT_NODE || key.getLocalName() == null)
      return null;
    String ns = key.getNamespace();
    // A null or empty namespace counts as HTML, the same as XHTML.
    if (ns != null && ns.length() > 0 && !XHTML_NS.equals(ns))
      return null;
    // Names are lower-cased with a fixed locale so that "BR" and "br" match the lower-case sets
    // whatever the default locale.
    return key.getLocalName().toLowerCase(Locale.ENGLISH);
  }

  private String htmlName(Node node)
  {
    return (node != null && node.getNodeType() == Node.ELEMENT_NODE) ?
           htmlName(getNodeXmlKey(node)) : null;
  }

  /**
   * @return the key of an HTML element in the same namespace as the given key
   */
  protected static XmlKey htmlKey(XmlKey like, String localName)
  {
    // The new key keeps the namespace of the given key, so XHTML children stay XHTML. A null key
    // gives no namespace.
    return ImmutableXmlKey.createElementKey(like != null ? like.getNamespace() : null, localName);
  }

  private List<XmlKey> htmlKeys(XmlKey like, Collection<String> names)
  {
    List<XmlKey> keys = new ArrayList<XmlKey>();
    for (String name : names)
      keys.add(htmlKey(like, name));
    return keys;
  }

  /**
   * @return the value of a web-app metadata item of the key, or null
   */
  protected Object getWebAppItem(XmlKey key, String itemName, Node node)
  {
    // Without an evaluator every item is null, so each flag falls back to its default.
    if (key == null || getMetadataEvaluator() == null)
      return null;
    return getMetadataEvaluator().getMetadataItem(
      key, QualifiedName.getQualifiedName(WEBAPP_METADATA_NS, itemName), node);
  }

  private boolean webAppFlag(XmlKey key, String itemName, Node node, boolean dflt)
  {
    // A String item is true only for "true" in any case. Any other string gives false, not the
    // default. A missing item or one of another type gives the default.
    Object value = getWebAppItem(key, itemName, node);
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue();
    if (value instanceof String)
      return Boolean.parseBoolean((String)value);
    return dflt;
  }

  // ------------------------------------------------------------------ kinds of elements

  protected boolean allowsChildrenImpl(XmlKey key, Node node)
  {
    String name = htmlName(key);
    if (name != null)
      return !EMPTY.contains(name);
    // Tag library elements take children unless their metadata says otherwise.
    return webAppFlag(key, "allows-children", node, true);
  }

  public boolean isBlock(Node node)
  {
    return node != null && node.getNodeType() == Node.ELEMENT_NODE &&
           isBlockImpl(getNodeXmlKey(node), node);
  }

  public boolean isBlock(XmlKey key)
  {
    // Without a node, the metadata is evaluated with no node context.
    return isBlockImpl(key, null);
  }

  protected boolean isBlockImpl(XmlKey key, Node node)
  {
    String name = htmlName(key);
    if (name != null)
      return BLOCK.contains(name);
    // Tag library elements are inline unless marked as block.
    return webAppFlag(key, "block", node, false);
  }

  public boolean isInline(Node node)
  {
    // Text is inline. Comments and other nodes are neither inline nor block.
    return node != null && (node.getNodeType() == Node.TEXT_NODE ||
                            (node.getNodeType() == Node.ELEMENT_NODE && !isBlock(node)));
  }

  public boolean isInline(XmlKey key)
  {
    return key != null && (key.getNodeType() == Node.TEXT_NODE ||
                           (key.getNodeType() == Node.ELEMENT_NODE && !isBlock(key)));
  }

  /**
   * @return true if the node is or lies in an element whose text keeps its whitespace
   */
  public boolean isPreformated(Node node)
  {
    // The walk starts at the node itself and ends above the document, whose parent is null.
    for (Node n = node; n != null; n = n.getParentNode())
    {
      String name = htmlName(n);
      if (name != null && PREFORMATTED.contains(name))
        return true;
      // HTML elements not in PREFORMATTED never consult metadata; only elements of other
      // namespaces do.
      if (n.getNodeType() == Node.ELEMENT_NODE && name == null &&
          webAppFlag(getNodeXmlKey(n), "preformatted", n, false))
        return true;
    }
    return false;
  }

  /**
   * @return true if the node is selected as a whole (an image, a form control, a table...)
   *   rather than having a caret put into it
   */
  public boolean isSelectionUnit(Node node)
  {
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
      return false;
    String name = htmlName(node);
    // These are the empty elements, such as "img" and "br", plus form controls and embedded
    // objects.
    if (name != null)
      return EMPTY.contains(name) || name.equals("select") || name.equals("textarea") ||
             name.equals("object") || name.equals("iframe") || name.equals("applet") ||
             name.equals("button");
    return webAppFlag(getNodeXmlKey(node), "selection-unit", node, false);
  }

  /**
   * @return true if deleting at the node's start or end may go on into its parent: inline
   *   formatting elements are passed through
   */
  public boolean canIgnoreDeleteAtEdge(Node node)
  {
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
      return false;
    String name = htmlName(node);
    // INLINE_CONTENT also holds block elements such as "p", "h1" and "pre". Removing BLOCK leaves
    // only inline formatting elements such as "span", "b" and "a".
    if (name != null)
      return INLINE_CONTENT.contains(name) && !BLOCK.contains(name);
    return webAppFlag(getNodeXmlKey(node), "ignore-delete-at-edge", node, false);
  }

  /**
   * @return true if the container can be removed keeping its content in its place
   */
  public boolean isRemoveableContainer(Node node)
  {
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE || !allowsChildren(node))
      return false;
    String name = htmlName(node);
    if (name != null)
      return !ONLY_CHILDREN.containsKey(name) && !REQUIRED_PARENTS.containsKey(name) &&
             !TEXT_ONLY.contains(name) && !name.equals("body");
    // Tag library containers may be removed unless their metadata says otherwise.
    return webAppFlag(getNodeXmlKey(node), "removeable-container", node, true);
  }

  // ------------------------------------------------------------------ where things may go

  /**
   * @return true if an element of the child key may be a child of an element of the parent key
   */
  public boolean isValidInsertion(XmlKey parentKey, XmlKey childKey)
  {
    if (parentKey == null || childKey == null)
      return false;
    // A document takes any child except text.
    if (parentKey.getNodeType() == Node.DOCUMENT_NODE)
      return childKey.getNodeType() != Node.TEXT_NODE;
    if (parentKey.getNodeType() != Node.ELEMENT_NODE)
      return false;
    String parent = htmlName(parentKey);
    if (parent == null)
      return webAppFlag(parentKey, "allows-children", null, true);
    if (EMPTY.contains(parent))
      return false;
    String child = htmlName(childKey);
    // Text goes into any element without a fixed child list. For example, text under "p" is
    // accepted and text under "ul" or "tr" is refused.
    if (childKey.getNodeType() == Node.TEXT_NODE)
      return !ONLY_CHILDREN.containsKey(parent) || TEXT_ONLY.contains(parent);
    // Comments and other non-element nodes go into any element that takes children.
    if (childKey.getNodeType() != Node.ELEMENT_NODE)
      return true;
    if (TEXT_ONLY.contains(parent))
      return false;
    // This test comes before the fixed child lists, so a tag library element is accepted even
    // inside "ul" or "tr".
    if (child == null)
      return true;  // tags of other namespaces may go anywhere their parent takes elements
    // A fixed child list answers alone, so REQUIRED_PARENTS is not consulted after it. For
    // example, "li" under "ul" and "col" under "table" pass here, and "div" under "tr" fails.
    Set<String> only = ONLY_CHILDREN.get(parent);
    if (only != null)
      return only.contains(child);
    Set<String> required = REQUIRED_PARENTS.get(child);
    if (required != null && !required.contains(parent))
      return false;
    // Elements that take only inline content refuse block children. For example, "div" under "p"
    // is refused, while "span" under "p" is accepted.
    if (INLINE_CONTENT.contains(parent) && BLOCK.contains(child))
      return false;
    // Only the direct parent is checked. An "a" nested deeper inside another "a" (or a "form"
    // inside a "form") is not caught here.
    if (parent.equals("a") && child.equals("a"))
      return false;
    if (parent.equals("form") && child.equals("form"))
      return false;
    return true;
  }

  /**
   * @return true if the child node may be a child of an element of the parent key
   */
  public boolean isValidInsertion(XmlKey parentKey, Node child)
  {
    if (child == null)
      return false;
    if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
    {
      // Whitespace goes anywhere.
      String text = child.getNodeValue();
      // Whitespace and null text are accepted. Non-blank text falls through to the key check.
      if (text == null || text.trim().length() == 0)
        return true;
    }
    if (child.getNodeType() == Node.COMMENT_NODE ||
        child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
      return true;
    return isValidInsertion(parentKey, getNodeXmlKey(child));
  }

  @Override
  public boolean isValidInsertion(DomPosition position, List<XmlKey> keys)
  {
    // The superclass check comes first.
    if (!super.isValidInsertion(position, keys))
      return false;
    Node container = position.getContainerNode();
    // An insertion in a text node lands in its parent.
    if (container.getNodeType() == Node.TEXT_NODE)
      container = container.getParentNode();
    return acceptsAll(container, keys);
  }

  private boolean acceptsAll(Node container, List<XmlKey> keys)
  {
    XmlKey parentKey = getNodeXmlKey(container);
    // Null keys are accepted.
    if (keys != null)
    {
      for (XmlKey key : keys)
      {
        if (!isValidInsertion(parentKey, key))
          return false;
      }
    }
    return true;
  }

  /**
   * @return the node, or the nearest of its ancestors, that may take children of all the keys
   *   and is not immutable; null if there is none
   */
  public Node getValidParent(Node node, List<XmlKey> keys)
  {
    Node n = node;
    if (n != null && (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.ATTRIBUTE_NODE))
      n = (n.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr)n).getOwnerElement() : n.getParentNode();
    for (; n != null; n = n.getParentNode())
    {
      // The node must pass canAddChild as well as take every key.
      if (canAddChild(n) && acceptsAll(n, keys))
        return n;
    }
    return null;
  }

  /**
   * The valid parent for an insertion at an index of a node: the node (a text node's parent)
   * when it may take children of all the keys, else null, as the insertion goes in at that spot.
   * @see #getValidParent(Node, List)
   */
  public Node getValidParent(Node node, int index, List<XmlKey> keys)
  {
    // A text node stands for its parent.
    Node n = (node != null && node.getNodeType() == Node.TEXT_NODE) ? node.getParentNode() : node;
    // This only succeeds when the node itself qualifies. If the nearest valid parent is an
    // ancestor, the result is null.
    return (getValidParent(n, keys) == n) ? n : null;
  }

  /**
   * The valid parent for moving nodes to an index of a node.
   * @see #getValidParent(Node, List)
   */
  public Node getValidParent(Node node, int index, NodeList nodes)
  {
    List<XmlKey> keys = new ArrayList<XmlKey>();
    for (int i = 0; nodes != null && i < nodes.getLength(); i++)
    {
      Node child = nodes.item(i);
      // Whitespace text between moved elements is dropped so that indentation does not block the
      // move. Non-blank text, comments and other nodes keep their keys.
      if (child.getNodeType() == Node.ELEMENT_NODE || !isWhitespace(child))
        keys.add(getNodeXmlKey(child));
    }
    return getValidParent(node, keys);
  }

  private static boolean isWhitespace(Node node)
  {
    // Only text nodes count as whitespace. CDATA sections never do, and a null value counts as
    // blank.
    if (node.getNodeType() != Node.TEXT_NODE)
      return false;
    String text = node.getNodeValue();
    return text == null || text.trim().length() == 0;
  }

  /**
   * The key of the element nodes of the keys go into when inserted at a position: the position's
   * container when it takes them, else a parent they require that the container takes (which the
   * insertion creates); for nodes that require no parent, the nearest ancestor of the container
   * that takes them (the insertion splits the container up to it); else null.
   * @param position where the nodes are inserted
   * @param preferredParent the parent key to try first among those the nodes require, or null
   * @param keys the keys of the nodes
   */
  public XmlKey getPotentialParentXmlKey(DomPosition position, XmlKey preferredParent,
                                         List<XmlKey> keys)
  {
    if (position == null || keys == null || keys.isEmpty())
      return null;
    Node container = position.getContainerNode();
    if (container != null && container.getNodeType() == Node.TEXT_NODE)
      container = container.getParentNode();
    // An immutable container or one without children takes nothing, so there is no parent.
    if (container == null || !canAddChild(container))
      return null;
    XmlKey containerKey = getNodeXmlKey(container);
    // When the container takes every key as it is, no parent needs creating.
    if (acceptsAll(container, keys))
      return containerKey;
    // Only the first key decides which parents are candidates. Every key is still checked against
    // each candidate below.
    String name = htmlName(keys.get(0));
    Set<String> required = (name != null) ? REQUIRED_PARENTS.get(name) : null;
    if (required == null)
    {
      // The search starts above the container because the container has already refused the keys.
      Node parent = getValidParent(container.getParentNode(), keys);
      return (parent != null) ? getNodeXmlKey(parent) : null;
    }
    List<XmlKey> candidates = new ArrayList<XmlKey>();
    if (preferredParent != null)
      candidates.add(preferredParent);
    // Candidates take the namespace of the first key, so XHTML keys get XHTML parents.
    candidates.addAll(htmlKeys(keys.get(0), required));
    // The preferred parent is tried before the required ones. REQUIRED_PARENTS values are hash
    // sets with no set order, so without a preferred parent the choice among several fitting
    // parents is not fixed. For example, "li" keys at a position in "div" are refused by "div",
    // and any of "ul", "ol", "dir" or "menu" fits.
    for (XmlKey candidate : candidates)
    {
      boolean takesAll = isValidInsertion(containerKey, candidate);
      for (XmlKey key : keys)
        takesAll &= isValidInsertion(candidate, key);
      if (takesAll)
        return candidate;
    }
    return null;
  }

  /**
   * @return the keys of the elements the node may have as children; empty when the content
   *   model does not restrict them
   */
  public List<XmlKey> getAllowableChildrenKeys(Node node)
  {
    if (node == null)
      return Collections.emptyList();
    return getAllowableChildrenKeys(getNodeXmlKey(node));
  }

  private List<XmlKey> getAllowableChildrenKeys(XmlKey key)
  {
    String name = htmlName(key);
    if (name != null && ONLY_CHILDREN.containsKey(name))
      return htmlKeys(key, ONLY_CHILDREN.get(name));
    Object item = getWebAppItem(key, "allowable-children", null);
    if (item instanceof Collection)
      return new ArrayList<XmlKey>((Collection<XmlKey>)item);
    return Collections.emptyList();
  }

  /**
   * @return the keys of the children the node is usually given
   */
  public List<XmlKey> getPreferredChildrenXmlKeys(Node node)
  {
    if (node == null)
      return Collections.emptyList();
    XmlKey key = getNodeXmlKey(node);
    Object item = getWebAppItem(key, "preferred-children", node);
    if (item instanceof Collection)
      return new ArrayList<XmlKey>((Collection<XmlKey>)item);
    // Without preferred children, the allowable children are used.
    return getAllowableChildrenKeys(key);
  }

  /**
   * @return the keys of the elements that may be created under an element of the parent key
   */
  public Collection getCreateableChildrenXmlKeys(DomPosition position, XmlKey parentKey)
  {
    // With no parent key, the position's container supplies it.
    if (parentKey == null && position != null)
      parentKey = getNodeXmlKey(position.getContainerNode());
    return getAllowableChildrenKeys(parentKey);
  }

  /**
   * @return the keys of the parents the node must have, empty if any parent will do
   */
  public List<XmlKey> getRequiredParentKeys(Node node)
  {
    XmlKey key = getNodeXmlKey(node);
    String name = htmlName(key);
    if (name != null && REQUIRED_PARENTS.containsKey(name))
      return htmlKeys(key, REQUIRED_PARENTS.get(name));
    Object item = getWebAppItem(key, "required-parents", node);
    if (item instanceof Collection)
      return new ArrayList<XmlKey>((Collection<XmlKey>)item);
    return Collections.emptyList();
  }

  /**
   * @return the keys of the elements the node may be surrounded with
   */
  public List<XmlKey> getSurroundWithParentKeys(Node node, XmlKey key)
  {
    Object item = getWebAppItem(key, "surround-with-parents", node);
    if (item instanceof Collection)
      return new ArrayList<XmlKey>((Collection<XmlKey>)item);
    return Collections.emptyList();
  }

  /**
   * @return true if elements of the key are offered in the component palette
   */
  public boolean isXmlKeyCreatableInPalette(XmlKey key)
  {
    return webAppFlag(key, "creatable-in-palette", null, true);
  }

  /**
   * @return true if the node is a form
   */
  public boolean isForm(Node node)
  {
    String name = htmlName(node);
    if (name != null)
      return name.equals("form");
    return node != null && node.getNodeType() == Node.ELEMENT_NODE &&
           webAppFlag(getNodeXmlKey(node), "form", node, false);
  }

  // ------------------------------------------------------------------ tables

  public boolean isTable(Node node)
  {
    return node != null && node.getNodeType() == Node.ELEMENT_NODE &&
           isTable(getNodeXmlKey(node));
  }

  public boolean isTable(XmlKey key)
  {
    String name = htmlName(key);
    if (name != null)
      return name.equals("table");
    // A null key or one without metadata is not a table.
    return webAppFlag(key, "table", null, false);
  }

  /**
   * @return the key of the table that rows, row groups, cells or columns of the key belong to
   */
  public XmlKey getTableKey(XmlKey key)
  {
    String name = htmlName(key);
    if (name != null)
    {
      // Table parts and "table" itself map to "table". "caption", "col" and "colgroup" give null.
      if (name.equals("tr") || name.equals("td") || name.equals("th") || name.equals("thead") ||
          name.equals("tbody") || name.equals("tfoot") || name.equals("table"))
        return htmlKey(key, "table");
      return null;
    }
    Object item = getWebAppItem(key, "table", null);
    // For tag elements, the table key is read from the item itself.
    return (item instanceof XmlKey) ? (XmlKey)item : null;
  }

  public Collection<XmlKey> getTableRowKeys(XmlKey tableKey)
  {
    return tableKeys(tableKey, "table-rows", "tr");
  }

  public Collection<XmlKey> getTableRowGroupKeys(XmlKey tableKey)
  {
    return tableKeys(tableKey, "table-row-groups", "thead", "tbody", "tfoot");
  }

  public Collection<XmlKey> getTableCellKeys(XmlKey tableKey)
  {
    return tableKeys(tableKey, "table-cells", "td", "th");
  }

  public Collection<XmlKey> getTableColumnKeys(XmlKey tableKey)
  {
    return tableKeys(tableKey, "table-columns");
  }

  public Collection<XmlKey> getTableColumnGroupKeys(XmlKey tableKey)
  {
    return tableKeys(tableKey, "table-column-groups");
  }

  private Collection<XmlKey> tableKeys(XmlKey tableKey, String itemName, String... htmlNames)
  {
    if (tableKey == null)
      return Collections.emptyList();
    // For an HTML table the item name is not used and only the given names count. Columns and
    // column groups therefore give an empty list.
    if (htmlName(tableKey) != null)
      return htmlKeys(tableKey, Arrays.asList(htmlNames));
    Object item = getWebAppItem(tableKey, itemName, null);
    if (item instanceof Collection)
      return new ArrayList<XmlKey>((Collection<XmlKey>)item);
    return Collections.emptyList();
  }

  /**
   * @return the keys of the table's row elements
   */
  public Collection<XmlKey> getRowNames(Node tableNode)
  {
    return getTableRowKeys(getNodeXmlKey(tableNode));
  }

  /**
   * @return the keys of the table's column elements
   */
  public Collection<XmlKey> getColumnNames(Node tableNode)
  {
    return getTableColumnKeys(getNodeXmlKey(tableNode));
  }

  // ------------------------------------------------------------------ resizing

  /**
   * @return the names of the attributes a resize sets: the width first, then the height
   *   (missing when only the width can be set); empty if the node cannot be resized
   */
  public List<String> getResizingAttributes(Node node)
  {
    return (node == null || node.getNodeType() != Node.ELEMENT_NODE) ?
           Collections.<String>emptyList() : getResizingAttributes(getNodeXmlKey(node));
  }

  public List<String> getResizingAttributes(XmlKey key)
  {
    String name = htmlName(key);
    if (name != null)
    {
      if (name.equals("img") || name.equals("table") || name.equals("td") ||
          name.equals("th") || name.equals("iframe") || name.equals("object") ||
          name.equals("embed") || name.equals("applet"))
        return Arrays.asList("width", "height");
      if (name.equals("hr"))
        return Collections.singletonList("width");
      // For "div" both sizes go into the style attribute, so width and height name the same
      // attribute. isStyle tells callers to write CSS.
      if (name.equals("div"))
        return Arrays.asList("style", "style");
      return Collections.emptyList();
    }
    Object item = getWebAppItem(key, "resizing-attributes", null);
    // The metadata's list is returned itself, not a copy, so callers must not change it.
    if (item instanceof List)
      return (List<String>)item;
    return Collections.emptyList();
  }

  /**
   * @return true if a resizing attribute is the style attribute, so the size goes into CSS
   */
  public boolean isStyle(XmlKey attrKey)
  {
    // Only the attribute's name is compared, ignoring case and namespace.
    return attrKey != null && attrKey.getAttributeQName() != null &&
           "style".equalsIgnoreCase(attrKey.getAttributeQName().getName());
  }

  /**
   * @return true if the children of the node may be resized
   */
  public boolean isContentResizable(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "content-resizable", node, true);
  }

  /**
   * @return true if the node is resized live while the handle is dragged
   */
  public boolean isResizingLive(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "resizing-live", node, false);
  }

  // ------------------------------------------------------------------ design-view behaviour

  public boolean isShowHideAllowed(Node node, XmlKey key)
  {
    return getShowHideAttributeName(node, key) != null;
  }

  /**
   * @return the attribute that hides the component at run time, or null
   */
  public String getShowHideAttributeName(Node node, XmlKey key)
  {
    // When no key is given, the node's key is used.
    Object item = getWebAppItem(key != null ? key : getNodeXmlKey(node), "show-hide-attribute",
                                node);
    return (item instanceof String) ? (String)item : null;
  }

  public boolean isContainerEditable(Node node, XmlKey key)
  {
    return webAppFlag(key != null ? key : getNodeXmlKey(node), "container-editable", node, false);
  }

  public boolean isSubNodeEditable(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "sub-node-editable", node, false);
  }

  public boolean isPotentialDisplayRoot(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "potential-display-root", node, false);
  }

  /**
   * @return true if the node's content is shaded as not editable
   */
  public boolean getShadeContent(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "shade-content", node, false);
  }

  public GridLayoutType getGridLayoutType(Node node)
  {
    Object item = getWebAppItem(getNodeXmlKey(node), "grid-layout", node);
    if (item instanceof GridLayoutType)
      return (GridLayoutType)item;
    if (item instanceof String)
    {
      try
      {
        // valueOf is case-sensitive, so "Horizontal" is not recognised. An unknown name gives none
        // rather than an exception.
        return GridLayoutType.valueOf((String)item);
      }
      catch (IllegalArgumentException e)
      {
        return GridLayoutType.none;
      }
    }
    return GridLayoutType.none;
  }

  /**
   * @return the class of the contextual component editor of the node, or null
   */
  public Class getComponentEditor(Node node)
  {
    Object item = getWebAppItem(getNodeXmlKey(node), "component-editor", node);
    return (item instanceof Class) ? (Class)item : null;
  }

  /**
   * @return the name of the child that shows a dynamic-UI state of the node, or null
   */
  public QualifiedName getDynamicUIChildType(Node node, XmlKey key)
  {
    Object item = getWebAppItem(key != null ? key : getNodeXmlKey(node), "dynamic-ui-child", node);
    return (item instanceof QualifiedName) ? (QualifiedName)item : null;
  }

  public String getAlternateAttributeValueDefault(Node node, XmlKey key)
  {
    Object item = getWebAppItem(key, "alternate-attribute-value", node);
    return (item instanceof String) ? (String)item : null;
  }

  /**
   * @return the default value of the attribute, or null
   */
  public String getDefaultValue(Attr attr)
  {
    Object item = getWebAppItem(getNodeXmlKey(attr), "default-value", attr);
    return (item instanceof String) ? (String)item : null;
  }

  public boolean isLayoutRefreshIgnoreAttribute(XmlKey attrKey)
  {
    return webAppFlag(attrKey, "layout-refresh-ignore", null, false);
  }

  public boolean isLayoutRefreshIgnoreAttribute(Node node, String attrLocalName)
  {
    if (node == null || attrLocalName == null)
      return false;
    XmlKey key = getNodeXmlKey(node);
    // The attribute key uses the element's name and an attribute with no namespace.
    return isLayoutRefreshIgnoreAttribute(ImmutableXmlKey.createAttributeKey(
      key.getElementQName(), QualifiedName.getQualifiedName(null, attrLocalName)));
  }

  public boolean isLayoutRefreshIgnoreElement(Element element)
  {
    return webAppFlag(getNodeXmlKey(element), "layout-refresh-ignore", element, false);
  }

  // ------------------------------------------------------------------ names and icons by key

  public String getShortDisplayName(XmlKey key)
  {
    Object item = getWebAppItem(key, "short-display-name", null);
    if (item instanceof String)
      return (String)item;
    // Without a display name the local name is used, or an empty string when the key has none.
    return (key != null && key.getLocalName() != null) ? key.getLocalName() : "";
  }

  public Icon getSmallIcon(XmlKey key)
  {
    Object item = getWebAppItem(key, "small-icon", null);
    return (item instanceof Icon) ? (Icon)item : null;
  }

  // ------------------------------------------------------------------ tag libraries and faces

  public boolean isFacesNamespace(String namespace)
  {
    // Only the two JSF tag namespaces count.
    return "http://java.sun.com/jsf/html".equals(namespace) ||
           "http://java.sun.com/jsf/core".equals(namespace);
  }

  public boolean isFacesUIComponent(Node node)
  {
    return node != null && node.getNodeType() == Node.ELEMENT_NODE &&
           isFacesUIComponent(getNodeXmlKey(node));
  }

  public boolean isFacesUIComponent(XmlKey key)
  {
    return webAppFlag(key, "faces-ui-component", null, false);
  }

  public boolean acceptsFacesUIComponents(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "accepts-faces-ui-components", node, false);
  }

  public Boolean getFacesRendersChildren(XmlKey key)
  {
    Object item = getWebAppItem(key, "faces-renders-children", null);
    // This is tri-state: null means the item is not set. A string "true" also gives null here,
    // unlike the boolean flags.
    return (item instanceof Boolean) ? (Boolean)item : null;
  }

  public List<String> getDesignTimeTagAttributeNames(Node node)
  {
    Object item = getWebAppItem(getNodeXmlKey(node), "design-time-attribute-names", node);
    return (item instanceof List) ? (List<String>)item : Collections.<String>emptyList();
  }

  public List<String> getDesignTimeTagAttributeValues(Node node)
  {
    Object item = getWebAppItem(getNodeXmlKey(node), "design-time-attribute-values", node);
    return (item instanceof List) ? (List<String>)item : Collections.<String>emptyList();
  }

  public boolean hasTagDependentBody(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "tag-dependent-body", node, false);
  }

  public boolean hasDynamicAttributes(XmlKey key)
  {
    return webAppFlag(key, "dynamic-attributes", null, false);
  }

  public boolean isTagFileElement(XmlKey key)
  {
    // An element comes from a tag file when its tag-file item is a string.
    return getTagFileLocation(key) != null;
  }

  /**
   * @return the name of the tag handler class of a custom tag, or null
   */
  public String getTagClass(XmlKey key)
  {
    Object item = getWebAppItem(key, "tag-class", null);
    return (item instanceof String) ? (String)item : null;
  }

  /**
   * @return the location of the tag file that implements a custom tag, or null
   */
  public String getTagFileLocation(XmlKey key)
  {
    Object item = getWebAppItem(key, "tag-file", null);
    return (item instanceof String) ? (String)item : null;
  }

  /**
   * @return true if the attribute's value is edited in place in the design view
   */
  public boolean isInlineAttribute(XmlKey attrKey)
  {
    return webAppFlag(attrKey, "inline-attribute", null, false);
  }

  /**
   * @return the element a tag is shown as at design time (e.g. "div"), or null
   */
  public String getAlternateElement(Node node)
  {
    Object item = getWebAppItem(getNodeXmlKey(node), "alternate-element", node);
    return (item instanceof String) ? (String)item : null;
  }

  /**
   * @return the element a tag that renders nothing gets as its stand-in child, or null
   */
  public String getFakeChildElement(Node node)
  {
    Object item = getWebAppItem(getNodeXmlKey(node), "fake-child-element", node);
    return (item instanceof String) ? (String)item : null;
  }

  /**
   * @return the element a page fragment of the tag library's namespace is wrapped in, or null
   */
  public String getFragmentWrapperElement(String namespace)
  {
    Object item = getWebAppItem(namespaceKey(namespace), "fragment-wrapper-element", null);
    return (item instanceof String) ? (String)item : null;
  }

  /**
   * @return the elements of the tag library's namespace that make up page templates
   */
  public List<String> getTemplateElements(String namespace)
  {
    Object item = getWebAppItem(namespaceKey(namespace), "template-elements", null);
    return (item instanceof List) ? (List<String>)item : Collections.<String>emptyList();
  }

  private static XmlKey namespaceKey(String namespace)
  {
    // Items that apply to a whole namespace are read from the "*" element key of that namespace.
    return ImmutableXmlKey.createElementKey(namespace, "*");
  }

  public boolean renderAlways(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "render-always", node, false);
  }

  public boolean renderAsIcon(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "render-as-icon", node, false);
  }

  public boolean renderAsInclude(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "render-as-include", node, false);
  }

  public boolean usesCustomVisualization(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "custom-visualization", node, false);
  }

  public boolean showBorderWhenEmpty(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "show-border-when-empty", node, false);
  }

  public boolean showChildrenBorder(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "show-children-border", node, false);
  }

  public boolean showIncludeBorder(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "show-include-border", node, false);
  }

  public boolean showOuterBorder(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "show-outer-border", node, false);
  }

  public boolean showPageBorder(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "show-page-border", node, false);
  }

  public boolean alwaysExecute(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "always-execute", node, false);
  }

  public boolean maySkipSubtreeExecution(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "may-skip-subtree-execution", node, false);
  }

  public boolean renderNone(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "render-none", node, false);
  }

  public boolean renderOnlyChildren(Node node)
  {
    return webAppFlag(getNodeXmlKey(node), "render-only-children", node, false);
  }
}
