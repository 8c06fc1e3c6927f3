package oracle.jdevimpl.webapp.jsp;

import oracle.bali.xml.model.view.FilteredView;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * The structure (code explorer) view of a JSP page: the page's tags, directives, scriptlets and
 * text, without whitespace-only text. The design explorer view wraps it and shares its metadata
 * and node filter.
 */
public class JspExplorerView
  extends FilteredView
{
  public JspExplorerView()
  {
  }

  /**
   * The filter of this view, for views that show the same nodes.
   */
  public NodeFilter getNodeFilter()
  {
    return _nodeFilter;
  }

  @Override
  protected short acceptNode(Node node)
  {
    // Only text nodes are filtered; elements, directives and scriptlets are always shown.
    switch (node.getNodeType())
    {
      case Node.TEXT_NODE:
        String text = node.getNodeValue();
        // FILTER_REJECT also drops a node's children, but a text node has none, so here it acts
        // like FILTER_SKIP.
        return (text == null || text.trim().length() == 0) ? NodeFilter.FILTER_REJECT
                                                           : NodeFilter.FILTER_ACCEPT;
      default:
        return NodeFilter.FILTER_ACCEPT;
    }
  }

  /**
   * This delegates to acceptNode, so an override in a subclass also applies to the views sharing
   * this filter.
   */
  private final NodeFilter _nodeFilter = new NodeFilter()
    {
      public short acceptNode(Node node)
      {
        return JspExplorerView.this.acceptNode(node);
      }
    };
}
