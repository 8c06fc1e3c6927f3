// Stand-in for the host IDE's XML model views (oracle.bali.xml.model.view); not the host's code.
package oracle.bali.xml.model.view;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.model.XmlView;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A view that shows the nodes of the base model that acceptNode lets through, the way a DOM
 * NodeFilter does (reject hides a subtree, skip hides only the node).
 */
public class FilteredView extends XmlView
{
  public FilteredView()
  {
  }

  /**
   * NodeFilter.FILTER_ACCEPT, FILTER_REJECT or FILTER_SKIP for a node of the base model;
   * all nodes are accepted by default.
   */
  protected short acceptNode(Node node)
  {
    return NodeFilter.FILTER_ACCEPT;
  }

  protected TreeTraversal createTreeTraversal()
  {
    return new FilteredViewTreeTraversal(this);
  }

  short acceptNodeImpl(Node node)
  {
    return acceptNode(node);
  }
}
