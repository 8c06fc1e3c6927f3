/*
 * Accepts a run of nodes from a start node through an end node as they are fed to it in order. It
 * remembers between calls whether the start has been seen, so one instance serves one pass. When
 * start and end are the same node, only that node passes.
 */
package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class RangeNodeFilter implements NodeFilter
{
  public RangeNodeFilter(ONode start, ONode end)
  {
    m_Start = start;
    m_End = end;
    m_SameNode = (start==end);
  }

  public short acceptNode(ONode onode)
  {
    if( m_SameNode ) return onode==m_Start ? FILTER_ACCEPT : FILTER_REJECT;

    if( onode==m_Start )
    {
      m_AcceptingNodes = true;
    }
    else if( onode==m_End )
    {
      m_AcceptingNodes = false;
      return FILTER_ACCEPT;
    }
    return m_AcceptingNodes ? FILTER_ACCEPT : FILTER_REJECT;
  }

  protected boolean m_AcceptingNodes = false;
  protected final ONode    m_Start;
  protected final ONode    m_End;
  protected final boolean m_SameNode;
}
