// Stand-in for the host IDE's XML model views (oracle.bali.xml.model.view); not the host's code.
package oracle.bali.xml.model.view;

import oracle.bali.xml.dom.traversal.NodeFilterTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * The traversal of a FilteredView: the traversal given by getBeforeTraversal (by default the
 * base model's) filtered through the view's acceptNode.
 */
public class FilteredViewTreeTraversal extends NodeFilterTreeTraversal
{
  private final FilteredView _view;

  public FilteredViewTreeTraversal(FilteredView view)
  {
    super(null, NodeFilter.SHOW_ALL, null);
    _view = view;
  }

  public FilteredView getView()
  {
    return _view;
  }

  /**
   * The traversal whose nodes are filtered.
   */
  protected TreeTraversal getBeforeTraversal()
  {
    return _view.getBaseModel().getTreeTraversal();
  }

  protected TreeTraversal getBaseTraversal()
  {
    return getBeforeTraversal();
  }

  protected short acceptNode(Node node)
  {
    if (node.getNodeType() == Node.DOCUMENT_NODE)
      return NodeFilter.FILTER_ACCEPT;
    return _view.acceptNodeImpl(node);
  }
}
