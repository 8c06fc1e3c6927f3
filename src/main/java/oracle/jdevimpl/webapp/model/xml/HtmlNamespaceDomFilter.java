package oracle.jdevimpl.webapp.model.xml;

import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts the elements of the HTML namespaces and every node that is not an element; rejects the
 * elements of other namespaces.
 */
public class HtmlNamespaceDomFilter implements NodeFilter
{
  private final GrammarResolver _mGrammarResolver;

  public HtmlNamespaceDomFilter(GrammarResolver grammarResolver)
  {
    _mGrammarResolver = grammarResolver;
  }

  public short acceptNode(Node node)
  {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return FILTER_ACCEPT;
    // FILTER_REJECT, not FILTER_SKIP: a TreeWalker then leaves out the whole subtree of a non-HTML
    // element, while a NodeIterator still visits its children.
    return NamespaceManager.getInstance().isHtmlNamespace(node.getNamespaceURI(), _mGrammarResolver)
           ? FILTER_ACCEPT : FILTER_REJECT;
  }
}
