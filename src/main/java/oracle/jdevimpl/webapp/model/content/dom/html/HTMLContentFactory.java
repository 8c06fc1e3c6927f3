package oracle.jdevimpl.webapp.model.content.dom.html;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.jdevimpl.webapp.model.content.ContentFactory;
import oracle.jdevimpl.webapp.model.content.dom.ContainerElement;
import oracle.jdevimpl.webapp.model.content.dom.GenericContentFactory;
import oracle.jdevimpl.webapp.model.content.dom.GenericNode;
import oracle.jdevimpl.webapp.model.content.dom.LeafElement;

/**
 * Creates the content of the HTML namespaces: the OHTML* element classes for the elements that
 * have one, leaf elements for HTML's empty elements, containers for the others. Names are
 * matched without regard to case. Text, comments and processing instructions come from the
 * generic factory.
 *
 * Registered by class name (see DocumentBuilderUtils and the HTML editor add-in), so it needs a
 * public no-argument constructor.
 */
public class HTMLContentFactory implements ContentFactory
{
  /**
   * Filled only in the static initializer and only read afterwards; class initialization makes the
   * entries visible to every thread.
   */
  private static final Map<String, Class<? extends GenericNode>> s_TagToClass =
    new HashMap<String, Class<? extends GenericNode>>();

  static
  {
    // Keys must be lower case, since create lowercases the tag name before the lookup.
    s_TagToClass.put("select", OHTMLSelectElement.class);
    s_TagToClass.put("option", OHTMLOptionElement.class);
    // optgroup gets the base class, which counts and indexes the options among its children.
    s_TagToClass.put("optgroup", OHTMLBaseOptionElement.class);
    s_TagToClass.put("style", OHTMLStyleElement.class);
    s_TagToClass.put("title", OHTMLTitleElement.class);
    s_TagToClass.put("textarea", OHTMLTextAreaElement.class);
    s_TagToClass.put("ul", OHTMLUListElement.class);
    s_TagToClass.put("table", OHTMLTableElement.class);
    s_TagToClass.put("caption", OHTMLTableCaptionElement.class);
    s_TagToClass.put("colgroup", OHTMLTableColGroupElement.class);
    s_TagToClass.put("col", OHTMLTableColElement.class);
    s_TagToClass.put("thead", OHTMLTableSectionElement.class);
    s_TagToClass.put("tbody", OHTMLTableSectionElement.class);
    s_TagToClass.put("tfoot", OHTMLTableSectionElement.class);
    s_TagToClass.put("tr", OHTMLTableRowElement.class);
    s_TagToClass.put("td", OHTMLTableCellElement.class);
    s_TagToClass.put("th", OHTMLTableCellElement.class);
    s_TagToClass.put("img", OHTMLImageElement.class);
    s_TagToClass.put("link", OHTMLLinkElement.class);

    // HTML's empty elements
    for (String empty : new String[] { "area", "base", "basefont", "br", "frame", "hr", "input",
                                       "isindex", "meta", "param", "wbr", "embed" })
      s_TagToClass.put(empty, LeafElement.class);
  }

  public HTMLContentFactory()
  {
  }

  public GenericNode create(String tagName, String namespace, GrammarResolver gr)
  {
    // Null, "#"-prefixed names such as "#text", and the xml and xml-pi names go to the generic
    // factory.
    if (tagName == null || tagName.startsWith("#") || tagName.equals("xml") ||
        tagName.equals("xml-pi"))
      return GenericContentFactory.getInstance().create(tagName, namespace, gr);

    // Locale.ENGLISH keeps lowercasing independent of the default locale; under a Turkish one
    // "LINK" would lowercase with a dotless i and miss.
    Class<? extends GenericNode> cls = s_TagToClass.get(tagName.toLowerCase(Locale.ENGLISH));
    if (cls == null)
      cls = ContainerElement.class;
    try
    {
      // Each mapped class needs a public no-argument constructor; a failed instantiation yields
      // null.
      return cls.newInstance();
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
