/*
 * Combines two filters so a node is accepted when either accepts it, asking the second only when
 * the first does not. Every other outcome, including a skip from both, becomes FILTER_REJECT.
 */
package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class OrNodeFilter implements NodeFilter
{
  protected final NodeFilter m_NodeFilter1;
  protected final NodeFilter m_NodeFilter2;

  public OrNodeFilter( NodeFilter nodeFilter1, NodeFilter nodeFilter2 )
  {
    m_NodeFilter1 = nodeFilter1;
    m_NodeFilter2 = nodeFilter2;
  }

  public short acceptNode(ONode onode)
  {
    if( m_NodeFilter1.acceptNode(onode)==FILTER_ACCEPT ) return FILTER_ACCEPT;
    if( m_NodeFilter2.acceptNode(onode)==FILTER_ACCEPT ) return FILTER_ACCEPT;
    return FILTER_REJECT;
  }
}
