/*
 * Inverts another filter: an accepted node is rejected and a rejected node accepted, while any
 * other answer such as FILTER_SKIP passes through unchanged.
 */
package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class NotNodeFilter implements NodeFilter
{
  protected final NodeFilter m_Filter;

  public NotNodeFilter( NodeFilter filter )
  {
    m_Filter = filter;
  }

  public short acceptNode(ONode node)
  {
    if( m_Filter.acceptNode(node)==FILTER_ACCEPT ) return FILTER_REJECT;
    if( m_Filter.acceptNode(node)==FILTER_REJECT ) return FILTER_ACCEPT;
    return m_Filter.acceptNode(node);
  }
}
