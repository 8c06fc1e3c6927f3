package oracle.jdeveloper.webapp.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.AbstractModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Namespace look-ups in web documents: the HTML namespace of a page, the namespace its JSP
 * directives use, the elements of a tag library.
 */
public final class WebDocumentUtil
{
  private WebDocumentUtil()
  {
  }

  /** The XHTML namespace. */
  public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

  /**
   * @return the namespace of the document's html element (null for HTML without one), or the
   *   namespace its root declares as default when it has no html element
   */
  public static String getHtmlNamespace(AbstractModel model)
  {
    // A null model, or one without a document, has no HTML namespace.
    if (model == null)
      return null;
    Document doc = model.getDocument();
    return (doc != null) ? getHtmlNamespace(doc) : null;
  }

  /**
   * @return the namespace new HTML elements of the context's document get
   */
  public static String getDefaultHtmlNamespace(JDevXmlContext context)
  {
    if (context == null || context.getModel() == null)
      return null;
    return getHtmlNamespace(context.getModel());
  }

  /**
   * An html element anywhere wins; if it has no namespace the result is null, even when the root
   * declares a default one.
   */
  static String getHtmlNamespace(Document doc)
  {
    Element html = findElement(doc, "html");
    if (html != null)
      return emptyToNull(html.getNamespaceURI());
    Element root = doc.getDocumentElement();
    if (root == null)
      return null;
    String dflt = root.getAttribute("xmlns");
    return emptyToNull(dflt);
  }

  /**
   * @return the JSP namespace the document uses (one starting like the given default, declared
   *   or used in it), else the default
   */
  public static String findJspNamespace(AbstractModel model, String defaultNS)
  {
    Document doc = (model != null) ? model.getDocument() : null;
    if (doc == null || defaultNS == null)
      return defaultNS;
    // A default that starts with the JSP page URI is cut back to that URI, so any namespace
    // starting with it matches.
    String prefix = defaultNS.startsWith("http://java.sun.com/JSP/Page") ?
                    "http://java.sun.com/JSP/Page" : defaultNS;
    // A document without a root element finds nothing, so the default is returned.
    String found = findNamespace(doc.getDocumentElement(), prefix);
    return (found != null) ? found : defaultNS;
  }

  /**
   * Depth first in document order: the element's own namespace, then its xmlns declarations, then
   * its children. The first value starting with prefix wins; non-element nodes give null.
   */
  private static String findNamespace(Node node, String prefix)
  {
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
      return null;
    String ns = node.getNamespaceURI();
    if (ns != null && ns.startsWith(prefix))
      return ns;
    NamedNodeMap attrs = node.getAttributes();
    for (int i = 0; attrs != null && i < attrs.getLength(); i++)
    {
      Node attr = attrs.item(i);
      String name = attr.getNodeName();
      if ((name.equals("xmlns") || name.startsWith("xmlns:")) && attr.getNodeValue() != null &&
          attr.getNodeValue().startsWith(prefix))
        return attr.getNodeValue();
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      String found = findNamespace(child, prefix);
      if (found != null)
        return found;
    }
    return null;
  }

  /**
   * @return the elements of the local name and namespace, in document order
   */
  public static Iterator findNodes(AbstractModel model, String localName, String namespace)
  {
    List<Node> nodes = new ArrayList<Node>();
    Document doc = (model != null) ? model.getDocument() : null;
    if (doc != null)
      collect(doc.getDocumentElement(), localName, namespace, nodes);
    return nodes.iterator();
  }

  /**
   * The local name is compared case-sensitively, unlike findElement. A null namespace matches only
   * elements with no namespace.
   */
  private static void collect(Node node, String localName, String namespace, List<Node> result)
  {
    if (node == null)
      return;
    if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(localName(node)) &&
        (namespace == null ? node.getNamespaceURI() == null :
         namespace.equals(node.getNamespaceURI())))
      result.add(node);
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      collect(child, localName, namespace, result);
  }

  private static Element findElement(Node node, String localName)
  {
    if (node == null)
      return null;
    // equalsIgnoreCase, so "HTML" and "html" both match.
    if (node.getNodeType() == Node.ELEMENT_NODE && localName.equalsIgnoreCase(localName(node)))
      return (Element)node;
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      Element found = findElement(child, localName);
      if (found != null)
        return found;
    }
    return null;
  }

  private static String localName(Node node)
  {
    // getLocalName is null for nodes made without namespaces; their whole name is compared then,
    // prefix included, e.g. "jsp:root".
    return (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
  }

  private static String emptyToNull(String s)
  {
    return (s == null || s.length() == 0) ? null : s;
  }
}
