package oracle.jdevimpl.webapp.model.content;

import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.jdevimpl.webapp.model.content.dom.GenericNode;

/**
 * Content factories create OContent nodes for a given namespace.
 * 
 * To hook up your elements content factories, see the ContentFactoryRegistry.
 * 
 * @see ContentFactoryRegistry
 */
public interface ContentFactory {
  
  /**
   * Returns the node to create for this namespace and local name.
   */
  public GenericNode create(String namespaceURI, 
                            String localName, 
                            GrammarResolver gr);
}
