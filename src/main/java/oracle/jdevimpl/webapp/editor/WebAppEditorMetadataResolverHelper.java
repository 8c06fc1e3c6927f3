/*
 * Answers table handler, fallback value and alternate attribute value queries for a node by asking
 * the base resolver's metadata evaluator, then falls back to defaults when the metadata yields
 * null. For value lookups it first places the design-time document context, the owner node and,
 * for fallback values, the expression value on the evaluator as implicit objects. It resets them
 * in a finally block, even if evaluation throws. Implicit objects are set only when the evaluator
 * is a WebAppMetadataEvaluator and the value is non-null. Keys are derived from the node by the
 * base resolver unless the caller passes one.
 */
package oracle.jdevimpl.webapp.editor;

import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.WebAppXmlModel;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.editor.html.table.ColumnBasedTableHandler;
import oracle.jdevimpl.webapp.editor.table.TableHandler;
import oracle.jdevimpl.webapp.metadata.MetadataItemNames;

import org.w3c.dom.Node;

public class WebAppEditorMetadataResolverHelper
{
    public WebAppEditorMetadataResolverHelper(WebAppMetadataResolver baseMetadataResolver)
    {
        m_BaseMetadataResolver = baseMetadataResolver;
    }

    /**
     * Derives the key from the node and passes the node along, so the column-based default can
     * also be tried.
     */
    public final TableHandler getTableHandler(Node snode)
    {
        return getTableHandlerImpl(snode, getNodeXmlKey(snode));
    }

    /**
     * Passes no node, so with the default implementation only metadata can supply a handler.
     */
    public final TableHandler getTableHandler(XmlKey key)
    {
        return getTableHandlerImpl(null, key);
    }

    public final Object getFallbackValue(DesignTimeDocumentContext docContext, Node ownerNode, Node domNode,
                                         Object valueObject )
    {
        final XmlKey key = getNodeXmlKey(domNode);
        final MetadataEvaluator mdEval = getMetadataEvaluator();

        try
        {
            // A null argument leaves that variable unset rather than setting it to null.
            setMetadataVariable(mdEval, "dtDocContext", docContext);
            setMetadataVariable(mdEval, "owner", ownerNode);
            setMetadataVariable(mdEval, "expressionValue", valueObject);

            // The metadata result is returned as is, including null. Unlike the alternate value,
            // there is no base resolver default here.
            return mdEval.getMetadataItem(key, MetadataItemNames.FALLBACK_ATTRIBUTE_VALUE, domNode);
        }
        finally
        {
            // Resets run for every name, even ones skipped because their value was null.
            resetMetadataVariable(mdEval, "dtDocContext");
            resetMetadataVariable(mdEval, "owner");
            resetMetadataVariable(mdEval, "expressionValue");
        }
    }

    public String getAlternateAttributeValue(DesignTimeDocumentContext docContext,
                                                   Node ownerNode, Node domNode)
    {
        return getAlternateAttributeValueImpl(docContext, ownerNode, domNode, getNodeXmlKey(domNode));
    }

    public String getAlternateAttributeValue(DesignTimeDocumentContext docContext,
                                                   Node ownerNode, Node domNode, XmlKey key)
    {
        return getAlternateAttributeValueImpl(docContext, ownerNode, domNode, key);
    }


    protected TableHandler getTableHandlerImpl(Node node, XmlKey key)
    {
        // The node is null when the handler is requested by key only.
        TableHandler tableHandler = (TableHandler)getMetadataEvaluator().
            getMetadataItem(key, MetadataItemNames.TABLE_HANDLER, node);

        // Metadata takes precedence. Only a null result falls through to the default.
        return tableHandler != null ? tableHandler :  getTableHandlerDefault(node, key);
    }

    protected TableHandler getTableHandlerDefault(Node node, XmlKey key)
    {
        // Example: a lookup through getTableHandler(XmlKey) arrives here with a null node, so the
        // result is null without consulting the column-based handler.
        if( node != null)
        {
            // The same column-based handler instance answers for every node this helper sees.
            if( m_ColumnBasedTableHandler.canHandleTable(node, getModel()) )
            {
                return m_ColumnBasedTableHandler;
            }
        }

        return null;
    }

    protected String getAlternateAttributeValueImpl(DesignTimeDocumentContext docContext,
                                                    Node ownerNode, Node domNode, XmlKey key)
    {
        final MetadataEvaluator mdEval = getMetadataEvaluator();

        try
        {
            setMetadataVariable(mdEval, "dtDocContext", docContext);
            setMetadataVariable(mdEval, "owner", ownerNode);

            // The metadata item must be a String, or this cast throws ClassCastException.
            String value = (String) mdEval.getMetadataItem(key, MetadataItemNames.ALTERNATE_ATTRIBUTE_VALUE, domNode);

            // A null from metadata falls back to the base resolver's default for the same node and
            // key.
            return value != null ? value
                : m_BaseMetadataResolver.getAlternateAttributeValueDefault(domNode, key);
        }
        finally
        {
            resetMetadataVariable(mdEval, "dtDocContext");
            resetMetadataVariable(mdEval, "owner");
        }
    }


    private XmlKey getNodeXmlKey(Node node)
    {
        return m_BaseMetadataResolver.getNodeXmlKey(node);
    }

    private MetadataEvaluator getMetadataEvaluator()
    {
        return m_BaseMetadataResolver.getMetadataEvaluator();
    }

    private void setMetadataVariable(MetadataEvaluator mdEval, String name, Object value)
    {
        // Only this evaluator type accepts implicit objects. For any other evaluator, nothing is
        // set.
        if( value != null && (mdEval instanceof WebAppXmlModel.WebAppMetadataEvaluator) )
        {
            ((WebAppXmlModel.WebAppMetadataEvaluator)mdEval).setImplicitObject(name, value);
        }
    }

    private void resetMetadataVariable(MetadataEvaluator mdEval, String name)
    {
        // No value check here, so the name is reset whether or not it was ever set.
        if( mdEval instanceof WebAppXmlModel.WebAppMetadataEvaluator )
        {
            ((WebAppXmlModel.WebAppMetadataEvaluator)mdEval).resetImplicitObject(name);
        }
    }

    private AbstractModel getModel()
    {
        return m_BaseMetadataResolver.getModel();
    }

    private final WebAppMetadataResolver m_BaseMetadataResolver;

    /**
     * Created once per helper and reused for every default table handler lookup.
     */
    private TableHandler m_ColumnBasedTableHandler = new ColumnBasedTableHandler();
}
