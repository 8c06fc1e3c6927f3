/*
 * Serves as the design-time renderer for facet tags. getRenderRootNode hands rendering to the
 * facet's parent when that parent is the owner named in the facet's metadata key. Only one child
 * of a facet is rendered. An empty facet gets a fake child, preferably of the metadata's preferred
 * child type, shown with replacement markup. The children are wrapped in facet wrapper markup, and
 * the wrapper's ONode is recorded for each facet node in a map kept as a property of the view
 * document.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers;

import java.util.HashMap;
import java.util.List;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeMarkup;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.IncludeSensitiveDecoratorAdapter;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.ReplacementMarkupONodeProcessor;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.SimpleONodeProcessorDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.WrapperMarkupONodeProcessor;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.xml.DomCommentFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Ensures that the parent of a facet is rendered.
 */
public class FacetActionRenderer extends FacesActionRenderer
{
    @Override
    public Node getRenderRootNode(DesignTimeDocumentContext docContext, Node sourceNode)
    {
        WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
        // Entry 0 of the key's element path is taken as the owner's name; a path shorter than two
        // entries names no owner, so null is returned.
        XmlKey xmlKey = metadataResolver.getNodeXmlKey(sourceNode);
        List elementQNamePath = xmlKey.getElementQNamePath();
        if (elementQNamePath.size() < 2) return null;

        Node parent = sourceNode.getParentNode();
        if (parent == null) return null;

        QualifiedName facetOwnerQName = (QualifiedName) elementQNamePath.get(0);
        XmlKey facetOwnerKey = ImmutableXmlKey.createElementKey(facetOwnerQName);
        XmlKey parentKey = metadataResolver.getNodeXmlKey(parent);
        // Only a parent whose key equals the owner's element key receives the render root; a facet
        // under any other tag returns null.
        if (parentKey.equals(facetOwnerKey))
        {
            return docContext.determineRenderRootNode(parent);
        }
        return null;
    }


    /*
     * Wraps the facet children and records each facet's ONode in the
     * view document's facet-to-ONode map property.
     */

    private final static Decorator FACET_CHILDREN_WRAPPER =
        new IncludeSensitiveDecoratorAdapter(
            new SimpleONodeProcessorDecorator(
                new FacetWrapperMarkupONodeProcessor(
                    DesignTimeMarkup.getFacetWrapperMarkup())));

    /**
     * Property key under which the view document keeps the HashMap from each facet source node to
     * its first wrapped ONode.
     */
    public static final String FACETS_2_ONODE_MAP_PROPERTY = "ora_jdev_faces_facets";

    private static class FacetWrapperMarkupONodeProcessor extends WrapperMarkupONodeProcessor
    {
        FacetWrapperMarkupONodeProcessor(String wrapperMarkup)
        {
            super(true, wrapperMarkup);
        }

        @Override
        public List<ONode> process(DesignTimeDocumentContext docContext,
                                   Node sourceNode,
                                   OViewDocument viewDocument,
                                   List<ONode> siblingNodes)
        {
            // The first ONode returned by the wrapper processor is the one recorded for the facet.
            List<ONode> facetONodes = super.process(docContext, sourceNode, viewDocument, siblingNodes);

            if (facetONodes != null)
            {
                // The map is created on the first facet of a view document and shared by later
                // ones; a facet node seen again overwrites its earlier entry.
                HashMap<Node, ONode> facetMaps = (HashMap<Node, ONode>)viewDocument.getProperties().getProperty(FACETS_2_ONODE_MAP_PROPERTY);

                if (facetMaps == null)
                {
                    facetMaps = new HashMap<Node, ONode>();
                    viewDocument.getProperties().setProperty(FACETS_2_ONODE_MAP_PROPERTY, facetMaps);
                }

                facetMaps.put(sourceNode, facetONodes.get(0));
            }

            return facetONodes;
        }
    }


    @Override
    protected RenderContext createFakeChildRenderContext(
                                                         DesignTimeDocumentContext docContext,
                                                         Node sourceNode,
                                                         Node fakeChildNode)
    {
        RenderContext renderContext =
            super.createFakeChildRenderContext(docContext, sourceNode, fakeChildNode);

        // The fake child's rendering is replaced by the empty-facet markup from FacesUtils, so an
        // empty facet shows a placeholder.
        String fakeMarkup = getFakeMarkupForEmptyFacet(docContext, sourceNode);
        renderContext.addDecorator(new SimpleONodeProcessorDecorator(new ReplacementMarkupONodeProcessor(fakeMarkup)));

        return renderContext;
    }

    @Override
    protected boolean childNotRendered(DesignTimeDocumentContext docContext, Node sourceNode, Node sourceNodeChild)
    {
        // Only the first child of the facet that is neither a comment nor white space (the run
        // time makes no component of white space) is rendered.
        if (XmlDomUtils.isEmptyTextNode(sourceNodeChild))
            return true;
        if (!DomUtils.isNodeType(sourceNodeChild, Node.COMMENT_NODE))
        {
            // Returns true for every non-comment child except the first one the filter does not
            // accept that is not white space.
            TreeTraversal traversal = docContext.getXmlView().getTreeTraversal();
            NodeFilter filter = new DomCommentFilter();
            for (Node child = traversal.getFirstChild(sourceNode);
                 child != null;
                 child = traversal.getNextSibling(child))
            {
                if (filter.acceptNode(child) != NodeFilter.FILTER_ACCEPT &&
                    !XmlDomUtils.isEmptyTextNode(child))
                    return (child != sourceNodeChild);
            }
        }

        // Comment children, and a loop that finds no qualifying child, fall through to the
        // inherited rule.
        return super.childNotRendered(docContext, sourceNode, sourceNodeChild);
    }


    protected boolean getProcessFacetChildren(DesignTimeDocumentContext docContext,
                                    Node sourceNode)
    {
        // Always true here, so showChildrenBorder is true and the facet wrapper decorator applies;
        // a subclass returning false turns the children border off.
        return true;
    }

    @Override
    public Node getFakeChildNode(DesignTimeDocumentContext docContext,
                                 Node sourceNode)
    {
        // Precondition: the node is a facet.
        assert FacesUtils.isFacet(docContext, sourceNode);

        // For example, if the inherited fake child is not a preferred child according to the
        // metadata, a new element of the preferred type is used instead; with no preferred type,
        // the inherited child, possibly null, is returned.
        Node fakeChildNode = super.getFakeChildNode(docContext, sourceNode);
        // Use fakeChildNode unless it is missing or not a preferred child
        if ((fakeChildNode == null) ||
            !DesignTimeWebAppMetadataUtils.isPreferredChildNode(docContext,
                                                                sourceNode,
                                                                fakeChildNode))
        {
            Node customFakeChild =
                getCustomFakeChild(docContext, sourceNode);
            if (customFakeChild != null)
                return customFakeChild;
        }
        return fakeChildNode;
    }

    protected Node getCustomFakeChild(DesignTimeDocumentContext docContext,
                                           Node sourceNode)
    {
        XmlKey preferredChild =
            DesignTimeWebAppMetadataUtils.getPreferredChildXmlKey(docContext, sourceNode);
        if (preferredChild != null)
        {
            Document ownerDocument = DomUtils.getOwnerDocument(sourceNode);
            // The element is created in the source's owner document from the preferred key's
            // namespace and local name, but it is never inserted into the tree.
            Node fakeChild =
                ownerDocument.createElementNS(preferredChild.getNamespace(),
                                              preferredChild.getLocalName());
            return fakeChild;
        }
        return null;
    }


    protected String getFakeMarkupForEmptyFacet(DesignTimeDocumentContext docContext,
                                                Node sourceNode)
    {
        return FacesUtils.getFakeMarkupForEmptyFacet(docContext, sourceNode, true);
    }

    @Override
    protected boolean showChildrenBorder(DesignTimeDocumentContext docContext,
                                         Node sourceNode)
    {
        return getProcessFacetChildren(docContext, sourceNode);
    }

    @Override
    protected Decorator getChildrenBorderDecorator(DesignTimeDocumentContext docContext, Node facetNode)
    {
        // One static decorator serves every facet node, so per-facet data goes into the view
        // document's map rather than into the decorator.
        return FACET_CHILDREN_WRAPPER;
    }
}
