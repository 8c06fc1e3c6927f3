/*
 * Combines two filters so a node is accepted only when both accept it, checking them in
 * constructor order.
 */
package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * 'AND' NodeFilter; i.e. accept only if both of the contained filters accept.
 */
public class AndNodeFilter implements NodeFilter
{
  protected final NodeFilter m_NodeFilter1;
  protected final NodeFilter m_NodeFilter2;

  public AndNodeFilter(NodeFilter nodeFilter1, NodeFilter nodeFilter2)
  {
    m_NodeFilter1 = nodeFilter1;
    m_NodeFilter2 = nodeFilter2;
  }

  /**
   * @see oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter#acceptNode(oracle.jdevimpl.webapp.model.content.dom.ONode)
   */
  @Override
  public short acceptNode(ONode node)
  {
    // A REJECT or SKIP from the first filter is returned as is, and the second filter is never
    // consulted.
    short r = m_NodeFilter1.acceptNode(node);
    if (r != FILTER_ACCEPT)
      return r;
    
    // Reached only after the first filter accepts, so the second filter's verdict decides.
    r = m_NodeFilter2.acceptNode(node);
    return r;
  }
}
