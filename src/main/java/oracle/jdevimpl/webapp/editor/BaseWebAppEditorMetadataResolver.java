/*
 * Default editor metadata resolver that keeps a base WebAppMetadataResolver and forwards every
 * editor query to a helper. The protected constructor builds the helper over that same base
 * resolver, so table handlers, fallback values and alternate attribute values all come from one
 * source. Subclasses pass in a resolver of their concrete type T, and getBaseMetadataResolver
 * hands it back with that type.
 */
package oracle.jdevimpl.webapp.editor;

import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.editor.table.TableHandler;

import org.w3c.dom.Node;

/**
 * Provides metadata resolution default implementation intended to be used
 * for the <code>WebAppEditor</code> related needs.
 *
 */
public class BaseWebAppEditorMetadataResolver<T extends WebAppMetadataResolver>
  implements WebAppEditorMetadataResolver<T> {

  //=---------------------------------------------------------------
  //                  Constructors
  //=---------------------------------------------------------------
  protected BaseWebAppEditorMetadataResolver(T baseMetadataResolver) {
    // The resolver is kept as given and is not copied or checked for null.
    m_BaseMetadataResolver = baseMetadataResolver;
    // The helper is built once here, and both fields then refer to the same base resolver for the
    // object's lifetime.
    m_Helper = new WebAppEditorMetadataResolverHelper(baseMetadataResolver);
  }
  
  //=---------------------------------------------------------------
  //               Methods related to implemented interface
  //=---------------------------------------------------------------
  
  public T getBaseMetadataResolver() {
    // Returns the exact instance given to the constructor, typed as T so callers need no cast.
    return m_BaseMetadataResolver;
  }

  public TableHandler getTableHandler(Node node) {
    // Looks up a table handler by DOM node; the key overload below does the same by XmlKey.
    return m_Helper.getTableHandler(node);
  }

  public TableHandler getTableHandler(XmlKey key) {
    return m_Helper.getTableHandler(key);
  }

  // Gets a value for use instead of the <code>expressionValue</code> param.
  //  
  public Object getFallbackValue(DesignTimeDocumentContext docContext,
                                 Node jspNode, Node attr,
                                 Object expressionValue) {
    // The result comes entirely from the helper, including whether expressionValue is returned
    // unchanged.
    return m_Helper.getFallbackValue(docContext, jspNode,
                                     attr, expressionValue);
  }
  
  // Gets an alternate value for the attribute.
  //  
  public String getAlternateAttributeValue(DesignTimeDocumentContext docContext,
                                           Node jspNode, Node node) {
    // The helper decides which alternate value applies for the node under the JSP node.
    return m_Helper.getAlternateAttributeValue(docContext, jspNode,
                                               node);
  }

  // Gets an alternate value for the attribute with the given key.
  //  
  public String getAlternateAttributeValue(DesignTimeDocumentContext docContext,
                                           Node jspNode, Node node,
                                           XmlKey key) {
    // Same as the overload above, with the XmlKey passed on to narrow the lookup.
    return m_Helper.getAlternateAttributeValue(docContext, jspNode,
                                               node, key); 
  }
  
  //=---------------------------------------------------------------
  //              Instance variables
  //=---------------------------------------------------------------
  private final T m_BaseMetadataResolver;  
  private final WebAppEditorMetadataResolverHelper m_Helper;
}
