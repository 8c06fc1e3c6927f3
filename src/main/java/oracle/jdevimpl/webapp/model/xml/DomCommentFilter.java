/*
 * Picks out comment nodes, and elements whose local name is jspComment. FILTER_SKIP still lets a
 * TreeWalker visit the children of skipped nodes.
 */
package oracle.jdevimpl.webapp.model.xml;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Accepts comments (and JSP comments); skips every other node.
 */
public class DomCommentFilter implements NodeFilter
{
  public short acceptNode(Node node)
  {
    if (node.getNodeType() == Node.COMMENT_NODE)
      return FILTER_ACCEPT;
    if (node.getNodeType() == Node.ELEMENT_NODE && "jspComment".equals(node.getLocalName()))
      return FILTER_ACCEPT;
    return FILTER_SKIP;
  }
}
