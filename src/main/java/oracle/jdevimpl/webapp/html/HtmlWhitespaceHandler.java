package oracle.jdevimpl.webapp.html;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import oracle.bali.xml.dom.whitespace.WhitespaceHandler;

import org.w3c.dom.Node;

/**
 * Whitespace handling of HTML: whitespace-only text is dropped between the parts of structural
 * elements (html, head, tables, lists, selects), where browsers ignore it, and kept elsewhere,
 * where it separates words.
 */
public class HtmlWhitespaceHandler extends WhitespaceHandler
{
  /**
   * One shared instance with no state of its own, handed out by getHtmlWhitespaceHandler.
   */
  private static final HtmlWhitespaceHandler _INSTANCE = new HtmlWhitespaceHandler();

  protected HtmlWhitespaceHandler()
  {
    super();
  }

  public static WhitespaceHandler getHtmlWhitespaceHandler()
  {
    return _INSTANCE;
  }

  public boolean isWhitespacePreserved(Node parent)
  {
    // Text directly under the document, or under any node that is not an element, is never kept.
    if (parent == null || parent.getNodeType() != Node.ELEMENT_NODE)
      return false;
    // Prefixed XHTML elements match by their local name; nodes made without namespaces have none,
    // so the node name is used instead.
    String name = (parent.getLocalName() != null) ? parent.getLocalName() : parent.getNodeName();
    // The English locale keeps the lowercasing independent of the default locale.
    return !STRUCTURAL.contains(name.toLowerCase(Locale.ENGLISH));
  }

  /** Elements whose whitespace-only text is not content. */
  private static final Set<String> STRUCTURAL = new HashSet<String>(Arrays.asList(
    "html", "head", "table", "thead", "tbody", "tfoot", "tr", "colgroup", "ul", "ol", "dl",
    "dir", "menu", "select", "optgroup", "frameset", "map"));
}
