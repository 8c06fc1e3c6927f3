/*
 * Accepts comment nodes, both markup comments and JSP comments, by matching the qualified name and
 * rejecting all others.
 */
package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class CommentFilter implements NodeFilter
{
  /**
   * @see oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter#acceptNode(oracle.jdevimpl.webapp.model.content.dom.ONode)
   */
  @Override
  public short acceptNode(ONode node)
  {
    String qName = node.getQualifiedName();
    // A node with a null qualified name is rejected.
    if (qName != null && (
            qName.equals("#comment") ||
            qName.equals("jsp:jspComment")))
    {
      return FILTER_ACCEPT;
    }
    
    return FILTER_REJECT;
  }
}
