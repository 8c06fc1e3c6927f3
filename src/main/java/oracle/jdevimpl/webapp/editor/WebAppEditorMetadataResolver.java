package oracle.jdevimpl.webapp.editor;

import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.editor.table.TableHandler;

import org.w3c.dom.Node;

/**
 * Editor-level metadata queries layered over a base resolver of type T.
 */
public interface WebAppEditorMetadataResolver<T extends WebAppMetadataResolver>
{
    public T getBaseMetadataResolver();

    /**
     * Gets the TableHandler for this node, if one exists, or null otherwise.
     *
     * @param snode the source node for which the TableHandler is being requested.
     * @return the requested TableHandler
     */
    public TableHandler getTableHandler(Node snode);

    /**
     * Looks up a handler by key alone, with no node.
     */
    public TableHandler getTableHandler(XmlKey key);

    /**
     * Fallback value for an attribute node, evaluated with context on the owner and on the value.
     */
    public Object getFallbackValue(DesignTimeDocumentContext docContext, Node ownerNode, Node domNode,
                                         Object valueObject );

    /**
     * Uses the node's own key; the overload below takes an explicit key.
     */
    public String getAlternateAttributeValue(DesignTimeDocumentContext docContext,
                                                   Node ownerNode, Node domNode);

    public String getAlternateAttributeValue(DesignTimeDocumentContext docContext,
                                                   Node ownerNode, Node domNode, XmlKey key);
}
