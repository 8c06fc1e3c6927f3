/*
 * Builds a structure-tree view of a JSP document that groups facet elements under JSF UI
 * components into a synthetic slots folder. It reuses the metadata evaluator and node filter of
 * the JspExplorerView it is given. It shows every node that view's filter accepts, plus the slots
 * folder nodes. The inner resolver adds the folder rules on top of JSP metadata: nothing can be
 * inserted or created inside a folder, and folders are immutable. The folder and each facet also
 * get their own labels, help topic and folder icon.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.view.AbstractSlotsFolderView;
import oracle.jdevimpl.webapp.jsp.JspExplorerView;
import oracle.jdevimpl.webapp.jsp.JspMetadataResolver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public class JspDesignExplorerView extends AbstractSlotsFolderView
{
    /**
     * Source explorer whose evaluator and node filter this view borrows; it is set once and used
     * without null checks, so a non-null view must be passed in.
     */
    private final JspExplorerView _sourceView;

    public JspDesignExplorerView(JspExplorerView sourceView)
    {
        _sourceView = sourceView;
    }

    @Override
    public boolean requiresValidModel()
    {
        return false;
    }

    @Override
    protected boolean isSlot(XmlKey key)
    {
        // Only element keys can be slots, so attribute, text and other key types are rejected
        // before the qualified name is read.
        if (key.getNodeType() != Node.ELEMENT_NODE) return false;
        
        QualifiedName name = key.getElementQName();
        // A slot is a facet element in the JSF core namespace whose qualified name carries an
        // attribute value; that value later becomes the facet's display label.
        return name.getAttributeValue() != null
               && "facet".equals(name.getName())
               && "http://java.sun.com/jsf/core".equals(name.getNamespace());
    }

    @Override
    protected boolean isSlotParent(XmlKey key)
    {
        // The cast relies on the resolver being a JspMetadataResolver, which
        // createXmlMetadataResolver below supplies.
        return ((JspMetadataResolver) getXmlMetadataResolver()).isFacesUIComponent(key);
    }

    @Override
    protected XmlKey getFakeSlotKey(XmlKey parentKey, Node slotNode)
    {
        // Builds a derived element key under the parent key whose name keeps the slot node's
        // namespace and local name and records its name attribute, so a facet named header and one
        // named footer get distinct keys.
        return DerivedXmlKey.createElementKey(getContext().getGrammarResolver(), parentKey,
                                              QualifiedName.getQualifiedName(
                                                      slotNode.getNamespaceURI(),
                                                      DomUtils.getLocalName(slotNode),
                                                      null, "name",
                                                       ((Element) slotNode).getAttributeNS(null, "name")));
    }

    @Override
    protected boolean validatesTransactions()
    {
        return false;
    }

    @Override
    protected MetadataEvaluator createMetadataEvaluator()
    {
        // Shares the source view's evaluator rather than building a new one, so both views
        // evaluate metadata the same way.
        return _sourceView.getXmlMetadataResolver().getMetadataEvaluator();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected short acceptNode(Node node)
    {
        // Slots folder nodes are accepted before the source filter is asked, so they show whatever
        // that filter would say; every other node gets the source filter's verdict.
        if (isSlotsFolderNode(node)) return NodeFilter.FILTER_ACCEPT;
        
        return _sourceView.getNodeFilter().acceptNode(node);
    }

    protected XmlMetadataResolver createXmlMetadataResolver(MetadataEvaluator evaluator)
    {
        // Passes this view as the model, and the resolver, being an inner class, calls this view's
        // slot and folder tests directly.
        return new ExplorerMetadataResolver(this, evaluator);
    }

    private class ExplorerMetadataResolver extends JspMetadataResolver
    {
        public ExplorerMetadataResolver(AbstractModel model, MetadataEvaluator evaluator)
        {
            // The superclass takes the evaluator first and the model second, the reverse of this
            // constructor's order.
            super(evaluator, model);
        }

        @Override
        public Collection getPotentialInsertionPositions(DomPosition position)
        {
            Node targetNode = position.getTargetNode();
            // Nothing may be inserted directly into a slots folder, so it yields an empty list
            // instead of the superclass's positions.
            if (isSlotsFolderNode(targetNode)) return Collections.EMPTY_LIST;
                
            return super.getPotentialInsertionPositions(position);
        }

        @Override
        protected Collection getCreateableChildrenXmlKeysImpl(DomPosition position,
                                                              XmlKey parentKey)
        {
            // A slots folder offers no creatable children.
            if (isSlotsFolderKey(parentKey)) return Collections.EMPTY_LIST;
            
            return super.getCreateableChildrenXmlKeysImpl(position, parentKey);
        }

        @Override
        protected String getShortDisplayNameImpl(Node node, XmlKey key)
        {
            // A folder's label is its parent's short name plus " facets", e.g. a parent shown as
            // panelGrid yields "panelGrid facets"; the null check guards the getParentNode call.
            if (node != null && isSlotsFolderKey(key))
            {
                String parentDesc = getShortDisplayName(node.getParentNode());
                return parentDesc + " facets";
            }
            
            // A facet is labelled by its name attribute value, e.g. header for a facet named
            // header.
            if (isSlot(key))
            {
                return key.getElementQName().getAttributeValue();
            }
            return super.getShortDisplayNameImpl(node, key);
        }

        @Override
        protected String getMediumDisplayNameImpl(Node node, XmlKey key)
        {
            // Folders and facets reuse their short label as the medium label.
            if (isSlotsFolderKey(key) || isSlot(key))
                return getShortDisplayNameImpl(node, key);
            return super.getMediumDisplayNameImpl(node, key);
        }

        @Override
        protected boolean isImmutableImpl(XmlKey key, Node node)
        {
            // Slots folders are always immutable, whatever the superclass would answer.
            if (isSlotsFolderKey(key)) return true;

            return super.isImmutableImpl(key, node);
        }

        @Override
        protected String getHelpTopicImpl(Node node, XmlKey key)
        {
            if (node != null && isSlotsFolderKey(key))
            {
                // A folder takes its help topic from its parent component.
                return getHelpTopic(node.getParentNode());
            }

            return super.getHelpTopicImpl(node, key);
        }

        @Override
        public Icon getSmallIconImpl(Node node, XmlKey nodeKey)
        {
            // Takes the superclass icon and lets the enclosing view adjust it for slots; the
            // qualified this reaches the outer instance's method.
            Icon smallIcon = super.getSmallIconImpl(node, nodeKey);
            return JspDesignExplorerView.this.processIconForSlots(node, nodeKey, smallIcon);
        }

        @Override
        protected String getSmallIconLocationImpl(Node node, XmlKey key)
        {
            // Folders and facets both use the slots folder icon location.
            if (isSlotsFolderKey(key) || isSlot(key))
            {
                return SLOTS_FOLDER_ICON_LOCATION;
            }
            return super.getSmallIconLocationImpl(node, key);
        }
    }


}
