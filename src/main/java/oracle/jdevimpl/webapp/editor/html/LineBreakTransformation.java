package oracle.jdevimpl.webapp.editor.html;

import java.util.Collections;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.util.NodeCreator;
import oracle.bali.xml.util.XmlModelUtils;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Inserts a single HTML line break at the cursor. canTransform checks it against metadata, and
 * doTransform inserts it and moves the cursor past it.
 */
public class LineBreakTransformation implements Transformation {

    /**
     * Only the cursor location matters here, not the range. With no cursor this always returns
     * false.
     */
    public boolean canTransform(XmlView view, DomRange range) {

        DomPosition currentPosition = view.getSelection().getCursorLocation();

        if (currentPosition != null) {

            // Disable Line Break inside elements HTML attributes
            if (currentPosition.hasAttributeQName())
                return false;

            // Namespace lookup needs an element, so a text position is lifted to the parent of its
            // text node.
            Node currentNode = currentPosition.getContainerNode();

            // if it's text that currently, I want to find the first
            // parent element context
            if (currentPosition.hasTextOffset())
                currentNode = currentNode.getParentNode();

            // now that I found the parent, I can check if I can insert line
            // break
            String htmlLocalXmlns = XmlDomUtils.getHtmlNamespace(currentNode,
                                                             view.getContext());

            // A null key means this namespace has no br element, and the transformation is then
            // refused.
            XmlKey brKey = MetadataUtils.getElementXmlKey(htmlLocalXmlns,
                                                          HtmlMetadataKeys.BR_EL_NAME.toLowerCase());

            if (brKey != null)
                return view.getXmlMetadataResolver().isValidInsertion(currentPosition,
                                                                  Collections.singletonList(brKey));
        }

        return false;
    }

    public DomRange doTransform(XmlView view, Document document,
                                DomRange range) {

        // With no cursor nothing is inserted, and the method returns null either way.
        DomPosition currentPosition = view.getSelection().getCursorLocation();


        if (currentPosition != null) {

            // move the insert position out of elements whose edges can be ignored
            TreeTraversal traversal = getTraversal(view);

            DomPosition insertPosition = currentPosition;
            // Edge hopping needs canIgnoreDeleteAtEdge, which only WebAppMetadataResolver has.
            // Other resolvers insert at the cursor as is.
            if (view.getXmlMetadataResolver() instanceof WebAppMetadataResolver) {
                WebAppMetadataResolver resolver = (WebAppMetadataResolver)view.getXmlMetadataResolver();
                Node node = insertPosition.getContainerNode(traversal);
                short edgeLocation = XmlDomUtils.testPositionAtEdge(traversal, insertPosition);
                // Each pass moves the position out through one ignorable element edge. An edge
                // value of -1 leads to offset 1 (before the node) and 1 leads to offset 2 (after
                // it). The loop ends at a non-edge position, at a non-ignorable node, or at any
                // other edge value.
                edgeLoop:
                while ((edgeLocation != 0) && (resolver.canIgnoreDeleteAtEdge(node))) {
                    switch (edgeLocation) {
                    case -1:
                        insertPosition = DomPositionFactory.createDomPosition(node, 1);
                        break;
                    case 1:
                        insertPosition = DomPositionFactory.createDomPosition(node, 2);
                        break;
                    default:
                        break edgeLoop;
                    }
                    node = insertPosition.getContainerNode(traversal);
                    edgeLocation = XmlDomUtils.testPositionAtEdge(traversal, insertPosition);
                }
            }

            Node brNode = null;

            // we call the creator to get the node to be inserted
            String htmlLocalXmlns = XmlDomUtils.getHtmlNamespace(insertPosition.getTargetNode(),
                                                                 view.getContext());
            XmlKey brKey = MetadataUtils.getElementXmlKey(htmlLocalXmlns,
                                                          HtmlMetadataKeys.BR_EL_NAME.toLowerCase());
            NodeCreator creator =
                view.getXmlMetadataResolver().getCreationWizard(brKey);
            // A br key with no creation wizard, or a creator that returns null, ends the method
            // before any transaction starts.
            if (creator != null)
                brNode =
                        XmlModelUtils.invokeCreator(creator, view.getContext(), brKey,
                                                    insertPosition, null);

            if (brNode == null)
                return null;

            // The import and the selection change share one transaction, so both are undone
            // together.
            view.startTransaction(VisualArb.getString(193));

            try {
                // importNode may return a different node or null. Selection is only moved when the
                // result is attached to the document.
                brNode = ModelDomUtil.importNode(view, brNode, insertPosition);
                if ((brNode != null) && (DomUtils.isInDocumentHierarchy(brNode))) {

                    // Next select the br node now that it has been inserted
                    // position at the end of the new node
                    DomPosition selPos =
                        DomPositionFactory.createDomPosition(brNode, 2);
                    // Try to adjust cursor to next sibling of new node or parent of new node
                    Node nextSiblingNode = view.getTreeTraversal().getNextSibling(brNode);
                    // The cursor goes to the start of the next sibling when there is one (taken
                    // from the view, not the shown boxes: text split off by a delete in this same
                    // edit has no box yet). Otherwise it goes to offset 0 of the parent, and stays
                    // after the br if the parent is not in the visible hierarchy.
                    if (nextSiblingNode != null) {
                        selPos =
                                DomPositionFactory.createDomPosition(nextSiblingNode,
                                                                     1);
                    } else {
                        Node parentNode = brNode.getParentNode();
                        if ((parentNode != null) &&
                            (!DomUtils.isInDocumentHierarchy(traversal, parentNode)))
                            parentNode = null;
                        if (parentNode != null)
                            selPos =
                                    DomPositionFactory.createDomPosition(parentNode, 0);
                    }
                    XmlDomUtils.setSelection(view, selPos);
                }

                view.commitTransaction();
            } catch (Throwable ex) {
                view.rollbackTransaction();
            }

        }
        return null;
    }


    /**
     * Uses the active XmlGuiEditor's visible traversal when there is one, and the view's own
     * traversal otherwise.
     */
    private TreeTraversal getTraversal(XmlView xmlView) {
        TreeTraversal traversal = xmlView.getTreeTraversal();
        if (xmlView.getContext() instanceof GuiXmlContext) {
            if (((GuiXmlContext)xmlView.getContext()).getActiveGui() instanceof XmlGuiEditor) {
                traversal =
                        ((XmlGuiEditor)((GuiXmlContext)xmlView.getContext()).getActiveGui()).getVisibleTreeTraversal();
            }
        }
        return traversal;
    }

}
