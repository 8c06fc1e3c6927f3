/*
 * Accepts a node only when NamespaceManager judges its content namespace URI to be HTML for the
 * grammar provider given at construction. Every other node is rejected; it never skips.
 */
package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.bali.xml.grammar.GrammarProvider;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class HtmlNamespaceFilter implements NodeFilter
{

  private final GrammarProvider m_GrammarProvider;

  public HtmlNamespaceFilter(GrammarProvider gp)
  {
    m_GrammarProvider = gp;
  }
  
  /**
   * @see oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter#acceptNode(oracle.jdevimpl.webapp.model.content.dom.ONode)
   */
  @Override
  public short acceptNode(ONode node)
  {
    String namespace = node.getContentInfo().getNamespaceUri();
    
    // The verdict depends on the grammar provider held by this filter, so the same node may be
    // judged differently by filters built with different providers.
    boolean htmlNamespace = NamespaceManager.getInstance().isHtmlNamespace(namespace, 
                                                         m_GrammarProvider);
    if (htmlNamespace)
    {
      return FILTER_ACCEPT;
    }
    else
    {
      return FILTER_REJECT;
    }
  }
}
