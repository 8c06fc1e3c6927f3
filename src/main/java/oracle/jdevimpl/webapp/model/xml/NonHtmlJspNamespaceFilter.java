package oracle.jdevimpl.webapp.model.xml;

import java.util.Arrays;
import java.util.List;

import oracle.jdevimpl.webapp.model.content.NamespaceManager;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts the elements of the given tag library namespaces (never HTML or JSP core syntax);
 * skips every other node.
 */
public class NonHtmlJspNamespaceFilter implements NodeFilter
{
  private final List<String> _mNamespaces;

  public NonHtmlJspNamespaceFilter(String[] namespaces)
  {
    // The list is a view of the caller's array, so later changes to that array show here.
    _mNamespaces = Arrays.asList(namespaces);
  }

  public short acceptNode(Node node)
  {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return FILTER_SKIP;
    String namespace = node.getNamespaceURI();
    NamespaceManager manager = NamespaceManager.getInstance();
    // This is checked before the list, so HTML and JSP core namespaces are skipped even when
    // listed.
    if (namespace == null || manager.getHtmlNamespaces().contains(namespace) ||
        manager.isJspCoreSyntax(namespace))
      return FILTER_SKIP;
    return _mNamespaces.contains(namespace) ? FILTER_ACCEPT : FILTER_SKIP;
  }
}
