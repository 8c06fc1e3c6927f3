/*
 * Adjusts the caret position proposed while navigating the HTML designer. initExtension registers
 * the policy with the editor's position manager and stores the editor, and releaseExtension undoes
 * both. getPrefferablePosition reads that stored editor. It first redirects a before/after
 * position on a uniquely displayed area element to its enclosing map element. Otherwise it
 * dispatches on the metadata id of the related DOM node to one helper each for html, script, br
 * and a. A helper returns null when it proposes no other position, or throws
 * IllegalPositionException to reject the proposed one.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.view.IllegalPositionException;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;

import org.w3c.dom.Node;

/**
 * This is the basic Navigation policy for HTML. It extends the PositionNavigationPolicy and adds
 * additional logic to adjust fixed positions to valid positions.
 */
public class HtmlNavigationPolicy
    extends PositionNavigationPolicy
    implements EditorExtension
{

    /**
     * Set in initExtension and cleared in releaseExtension; every method below dereferences it, so
     * they must only run between those two calls.
     */
    private Editor _mEditor;

    public void initExtension( Editor editor )
    {
        editor.getViewManager().getPositionManager().addPolicy(this);
        _mEditor = editor;
    }

    public void releaseExtension( Editor editor )
    {
        editor.getViewManager().getPositionManager().removePolicy(this);
        _mEditor = null;
    }


    /**
     * Returns null when newPosition is null. The area-to-map redirect is checked before the
     * element-kind dispatch, so an area position never reaches the per-element helpers.
     */
    public PositionInfo getPrefferablePosition( PositionInfo prevPosition, PositionInfo newPosition, Action action )
        throws IllegalPositionException
    {
        if (newPosition == null)
            return null;

        Node docNode = newPosition.getRelatedDomNode();
        DomPosition domPosition = newPosition.getDomPosition();

        if (domPosition.isBefore() || domPosition.isAfter())
        {//before and after position can result in ONode only for leaf nodes
            // The result is either a single ONode or a List of them, and the two branches below
            // handle each shape.
            Object viewNodes = _mEditor.getViewDocument().getViewNodesFromSourceNode(domPosition.getTargetNode());
            ONode foundNode = null;
            if (viewNodes instanceof ONode)
            {
                if (_mEditor.getViewManager().isDisplayed((ONode)viewNodes))
                    foundNode = (ONode)viewNodes;
            }
            else if (viewNodes instanceof List)
            {
                // A view node is kept only if it is the only displayed one. For example, if two of
                // three mapped view nodes are displayed, the loop breaks on the second and
                // foundNode ends up null.
                for (ONode viewNode : (List<ONode>)viewNodes)
                {
                    if (_mEditor.getViewManager().isDisplayed(viewNode))
                    {//node is unique
                        if (foundNode == null)
                            foundNode = viewNode;
                        else
                        {//found more, not unique
                            foundNode = null;
                            break;
                        }
                    }
                }
            }

            // element node (content type 1) named "area"
            if (foundNode != null && foundNode.getOContentType() == 1 && "area".equalsIgnoreCase(foundNode.getName()))
            {
                // Looks up the nearest ancestor whose metadata key is the map element; an area
                // with no such ancestor, or one whose map has no source node, falls through to the
                // dispatch below.
                ONode mapNode = ModelUtil.getAncestor(foundNode, HtmlMetadataKeys.MAP_EL);
                if ( mapNode != null && mapNode.getSourceNode() != null )
                {
                    // Builds a position on the map's source node while keeping the proposed view
                    // positions.
                    return _mEditor.getViewManager().getPositionManager().createPositionInfo(mapNode.getSourceNode(), newPosition.getViewPositions());
                }
            }
        }

        Object nodeKey = MetadataUtils.getNodeId(docNode);

        if (HtmlMetadataKeys.HTML_EL.equals(nodeKey))
            return getHtmlPosition(newPosition, action);

        if (HtmlMetadataKeys.SCRIPT_EL.equals(nodeKey))
            return getScriptPosition(newPosition, action);

        if (HtmlMetadataKeys.BR_EL.equals(nodeKey))
            return getBrPosition(newPosition, action);

        if (HtmlMetadataKeys.A_EL.equals(nodeKey))
            return getAnchorPosition(newPosition, action);

        // Element kinds other than html, script, br and a get no adjustment.
        return null;
    }

    /**
     * Acts only when the shown content's source node is this html element. The loop returns null
     * as soon as a second displayed child is found, so only a single displayed child is examined
     * further.
     */
    private PositionInfo getHtmlPosition( PositionInfo newPosition, Action action )
        throws IllegalPositionException
    {
        Node htmlNode = newPosition.getRelatedDomNode();//Html
        if (_mEditor.getViewManager().getShownContent() != null
            && _mEditor.getViewManager().getShownContent().getSourceNode() == htmlNode)
        {
            Node onlyVisibleChild = null;
            for (Node child = htmlNode.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (_mEditor.getViewManager().isSourceNodeDisplayed(child))
                {
                    if (onlyVisibleChild != null)
                        return null;

                    onlyVisibleChild = child;
                }
            }

            if (onlyVisibleChild == null)
                return null; //no visible children

            Object childKey = MetadataUtils.getNodeId(onlyVisibleChild);
            //only BODY is visible -> move into it
            if (HtmlMetadataKeys.BODY_EL.equals(childKey))
            {
                throw new IllegalPositionException(); //go inside
            }
        }
        return null;
    }

    /**
     * For non-programmatic moves, a position that is not ON the script is replaced by the position
     * just after the script node. ON positions and programmatic moves get null.
     */
    private PositionInfo getScriptPosition( PositionInfo newPosition, Action action )
        throws IllegalPositionException
    {
        if (action != PROGRAMMATIC)
        {
            if (newPosition.isDomPositionOn())//for script tag is ON position illegal
            {
                return null;
            }
            Node scriptNode = newPosition.getRelatedDomNode(); //script node
            PositionInfo scriptPosition = null;
            // Only an attached script yields an after-position; a script with no parent gives
            // null.
            if (scriptNode.getParentNode() != null)
            {
                DomPosition afterScript = DomPositionFactory.after(scriptNode);
                scriptPosition = getPositionManager().createDocumentPositionInfo(afterScript);
            }
            return scriptPosition;
        }
        return null;

    }


    /**
     * Same rule as for script, but limited to empty anchors that carry a name attribute.
     */
    private PositionInfo getAnchorPosition( PositionInfo newPosition, Action action )
        throws IllegalPositionException
    {
        if (action != PROGRAMMATIC)
        {
            if (newPosition.isDomPositionOn())
            {
                return null;
            }
            Node anchorNode = newPosition.getRelatedDomNode(); //anchor node
            // Example: an anchor with text children, or an empty anchor without a name attribute,
            // returns null here.
            if (anchorNode.getChildNodes().getLength() != 0 ||
                anchorNode.getAttributes().getNamedItemNS(null, "name") == null)
                return null;//anchor with childs is ok (anchor with name is ON location)

            PositionInfo anchorPosition = null;
            if (anchorNode.getParentNode() != null)
            {
                DomPosition afterAnchor = DomPositionFactory.after(anchorNode);
                anchorPosition = getPositionManager().createDocumentPositionInfo(afterAnchor);
            }
            return anchorPosition;
        }
        return null;

    }

    /**
     * Always returns null, so br positions pass through unchanged.
     */
    private PositionInfo getBrPosition( PositionInfo newPosition, Action action )
        throws IllegalPositionException
    {
        return null;
    }

    /**
     * Resolved through the current editor on each call, so it needs the editor set by
     * initExtension.
     */
    private PositionManager getPositionManager()
    {
        return _mEditor.getViewManager().getPositionManager();
    }
}
