package oracle.jdevimpl.webapp.model.xml;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts the elements of one namespace and local name; skips every other node.
 */
public class ElementNameFilter implements NodeFilter
{
  private final String _mNamespace;
  private final String _mLocalName;

  /**
   * @param namespace the elements' namespace (null for none)
   * @param localName the elements' local name
   */
  public ElementNameFilter(String namespace, String localName)
  {
    _mNamespace = namespace;
    _mLocalName = localName;
  }

  public short acceptNode(Node node)
  {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return FILTER_SKIP;
    String namespace = node.getNamespaceURI();
    // Both null and "" mean no namespace, for the filter and for the node alike.
    boolean sameNamespace = (_mNamespace == null || _mNamespace.length() == 0)
                            ? (namespace == null || namespace.length() == 0)
                            : _mNamespace.equals(namespace);
    return (sameNamespace && _mLocalName.equals(_localName(node))) ? FILTER_ACCEPT : FILTER_SKIP;
  }

  private static String _localName(Node node)
  {
    String name = node.getLocalName();
    if (name == null)
    {
      name = node.getNodeName();
      // Nodes built without namespaces have no local name, so the prefix is cut off: "h:form"
      // gives "form". indexOf returns -1 when there is no colon, so the whole name is kept.
      name = name.substring(name.indexOf(':') + 1);
    }
    return name;
  }
}
