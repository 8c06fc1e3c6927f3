package oracle.jdevimpl.webapp.model.content;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.jdevimpl.webapp.grammar.GrammarQueryUtil;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Performs grammar integration calculations on a layout model.
 *
 * Some of this logic is already in the XmlGrammar layer. 
 * However, subtle differences exist because of the need to 
 * know about ONode's, which is not at that level. 
 */
public final class GrammarUtils {
  
  /**
   * Determine the element def for an element node.
   * @param resolver
   * @param element
   * @return The element def, or null if none is found.
   */
  public final static ElementDef getElementDef(GrammarResolver resolver,
                                               OElement element) 
  {
    String ns =  element.getContentInfo().getNamespaceUri();
    return oracle.jdevimpl.webapp.grammar.GrammarUtils.
      getElementDef(resolver, ns, element.getContentInfo().getName());
  }

  /**
   * Obtains information about which elements can be children of
   * elements in the model.
   * 
   * @param gr The grammar resolver to consult.
   * @param parent The parent element in the model.
   * @param childDef The ElementDef of the element you're about to insert.  
   * @return true if childDef can be a child of parent according to grammar. 
   */ 
  public static boolean canBeParent(GrammarResolver gr, 
                                    ONode parent, 
                                    ElementDef childDef) {
    
    // Type 0 is the document and 1 an element; any other type gets false.
    switch (parent.getOContentType()) {
      case 0: // document
        return GrammarQueryUtil.canBeRoot(gr,childDef);
      case 1: // element
        String ns = parent.getContentInfo().getNamespaceUri();
        String name = parent.getContentInfo().getName();
        ElementDef parentDef = oracle.jdevimpl.webapp.grammar.GrammarUtils.getElementDef(gr, ns, name);
        if (parentDef != null) {
          return GrammarQueryUtil.canBeParent(gr,parentDef,childDef);
        }
        // The grammar has no definition for this parent, so the node's own rule decides.
        return parent.mayHaveChildren();
    }
    
    // For all other types, no, these nodes may not have children.
    return false;
  }
  
  /**
   * Determines wether an node may have nested text nodes.
   * @param gr
   * @param ancestor The node you want to add text to. 
   * @return true If that node can have text samples as children, false otherwise. 
   */
  public static boolean canHaveNestedText(GrammarResolver gr, ONode ancestor) {
    switch (ancestor.getOContentType()) {
    case 0: // document
        return true;
    case 1: // element
        String ns = ancestor.getContentInfo().getNamespaceUri();
        String name = ancestor.getContentInfo().getName();
        ElementDef ancestorDef = oracle.jdevimpl.webapp.grammar.GrammarUtils.getElementDef(gr, ns, name);
        if (ancestorDef != null) 
          return GrammarQueryUtil.canHaveNestedText(ancestorDef);
        else 
          return true;
    }
    // Nodes that are neither document nor element never take nested text.
    return false;
  }
  
  /**
   * Static helpers only; no instances.
   */
  private GrammarUtils() {
  }
  
}
