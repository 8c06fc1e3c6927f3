package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.util.Vector;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class implements inline remove style functionality.
 */
public class InlineUnStyleTransformation implements Transformation
{
    /**
     * Range to hand back from doTransform. It is rebuilt on every doTransform call and filled in
     * by the transform helpers, and a null start or end node means no helper managed to set that
     * end.
     */
    private TransformationUtil.TransformationRange _mRtnRange;
    /**
     * Whether the incoming range was collapsed. It is recorded by doTransform before any splitting
     * starts.
     */
    private boolean               _mCollapse;
    /**
     * Supplies the style test, the unstyle action and the metadata key. Both public entry points
     * throw IllegalStateException while it is null, so it must be set before either is called.
     */
    private StyleTransformationHelper _mHelper;

    /**
     * Must be called before canTransform or doTransform. Every style decision in this class goes
     * through this helper.
     */
    public void setStyleTransformationHelper(StyleTransformationHelper styleHelper)
    {
        this._mHelper = styleHelper;
    }

    /**
     * Read-only check that mirrors doTransform: the same range normalisation and the same
     * within/across split. Keep the two in step, or the toolbar state will disagree with what the
     * action does.
     */
    public boolean canTransform(XmlView xmlView, DomRange range)
    {
        if (_mHelper == null)
            throw new IllegalStateException();
        TransformationUtil.TransformationRange tRange = 
            TransformationUtil.getTransformationRangeFromDomRange(range);
        Node startNode = tRange.getStartNode();
        int startOffset = tRange.getStartOffset();
        Node endNode = tRange.getEndNode();
        int endOffset = tRange.getEndOffset();

        // A non-empty selection that ends at offset 0 of a text node selects nothing in that node.
        // The end is moved to the text node's position in its parent. For example, an end of
        // (text, 0) where the text is child 3 of its parent becomes (parent, 3). A collapsed range
        // keeps its original end.
        if (XmlDomUtils.isTextNode(endNode) && 
            startOffset != endOffset && 
            endOffset == 0)
        {
            // If collapsed or there is no selected text don't readjust the 
            // range.
            Node p = endNode.getParentNode();
            endOffset = DomUtils.getChildIndex(endNode);
            endNode = p;
        }
        
        WebAppMetadataResolver resolver = 
            (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();

        // After normalisation, identical start and end containers mean every offset is relative to
        // that one node.
        if (startNode == endNode)
        {
            // No spanning nodes
            return 
            checkTransformWithin(xmlView, resolver, startNode,
                                 startOffset, endOffset);                
        }
        else
        {
            // Spanning nodes - find lowest common ancestor... 
            Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, 
                                                                endNode);
            return 
            checkTransformAcross(xmlView, resolver, commonAncestor,
                                 startNode, startOffset,
                                 endNode, endOffset);
        }
    }

    /**
     * Removes the helper's style from the selected content and returns the range to select
     * afterwards. It returns the original range if the result range was lost but the original
     * nodes are still attached, or null if neither can be used. The document is modified in place.
     */
    public DomRange doTransform(XmlView xmlView, Document doc, DomRange range)
    {
        if (_mHelper == null)
            throw new IllegalStateException();
        TransformationUtil.TransformationRange tRange = 
            TransformationUtil.getTransformationRangeFromDomRange(range);
        Node startNode = tRange.getStartNode();
        int startOffset = tRange.getStartOffset();
        Node endNode = tRange.getEndNode();
        int endOffset = tRange.getEndOffset();

        // Same end normalisation as canTransform, so both methods see the same start and end.
        if (XmlDomUtils.isTextNode(endNode) && 
            startOffset != endOffset && 
            endOffset == 0)
        {
            // If collapsed or there is no selected text don't readjust the 
            // range.
            Node p = endNode.getParentNode();
            endOffset = DomUtils.getChildIndex(endNode);
            endNode = p;
        }
        
        // Reset the return range before transforming to avoid getting stale 
        // results.
        _mRtnRange = new TransformationUtil.TransformationRange();
        // Null start and end nodes act as "not set yet" markers. The helpers only fill an end
        // while it is still null, so the first value written wins.
        _mRtnRange.setStart(null, 0);
        _mRtnRange.setEnd(null, 0);
        WebAppMetadataResolver resolver = 
            (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();
        // Must be recorded from the untouched range before the transforms split or remove nodes.
        this._mCollapse = TransformationUtil.isCollapsed(range);
        
        if (startNode == endNode)
        {
            // No spanning nodes
            transformWithin(xmlView, resolver, doc, startNode, 
                            startOffset, endOffset);
        }
        else
        {
            // Spanning nodes - find lowest common ancestor... 
            Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, 
                                                                endNode);
            // The helpers work only through the DOM and _mRtnRange. The return value is decided
            // below from what they left behind.
            transformAcross(xmlView, resolver, doc, commonAncestor, 
                            startNode, startOffset, endNode, endOffset);
        }
        
        // A range partly in styled content: the side with no styled ancestor was not split, its end
        // stands as it was (the original range's other end may lie in split text).
        if (_mRtnRange.getStartNode() == null && _mRtnRange.getEndNode() != null)
            _mRtnRange.setStart(startNode, startOffset);
        if (_mRtnRange.getEndNode() == null && _mRtnRange.getStartNode() != null)
            _mRtnRange.setEnd(endNode, endOffset);

        // A missing end means the nodes that carried the result range were removed while unstyling.
        if (_mRtnRange.getStartNode() == null || 
            _mRtnRange.getEndNode() == null)
        {
            // If we made it here we were able to transform.
            // If the return range's start node or end node are null then we must 
            // have had alterations that caused the return ranges values to not 
            // be populated. 
            //
            // This can happen, for example, if we insert a ranged text as a 
            // sibling to a node that contained style content, but used the 
            // resulting text node as the return range value.  Removal of the 
            // parent node later in the transformation in that case would alter 
            // the return range by setting it's value to null.
            //
            // If we lose the parent then that should let us know that we made 
            // some changes.
            //
            // Give it a best effort and try to make some sense out of what we 
            // have, otherwise just leave it null
            if (startNode.getParentNode() != null && 
                endNode.getParentNode() != null && 
                range.getStart().getTargetNode() != null && 
                range.getStart().getTargetNode().getParentNode() != null && 
                range.getEnd().getTargetNode() != null && 
                range.getEnd().getTargetNode().getParentNode() != null)
            {
                // Return the original range for caret restoration.
                return range;
            }
            
            // The original endpoints are detached too, so there is no meaningful place for the
            // caret.
            return null;
        }
        else if (_mRtnRange.getStartNode().getOwnerDocument() == null || 
                 _mRtnRange.getEndNode().getOwnerDocument() == null)
        {
            // Probably this condition should not occur unless the user moved 
            // nodes around in the doTransform method which is definitely not 
            // desired.
            return null;
        }
        
        // Both result nodes are still owned by a document, so the collected positions can be
        // turned back into a DomRange.
        return TransformationUtil.getDomRangeFromTransformationRange(_mRtnRange);
    }
    
    
    /**
     * This method determines if the given node is within a node with style 
     * content. 
     * 
     * @return true - if the node of interest contains style content, otherwise 
     * false is returned.
     */
    private boolean checkTransformWithin(XmlView xmlView, WebAppMetadataResolver resolver,
                                         Node startNode, int startOffset, 
                                         int endOffset)
    {
        // Check if within the Style.  If so -> return true.
        if (isInsideStyleContent(xmlView, startNode))
        {
            // The node or a style-carrying ancestor, reached through parents that canBeParent
            // allows, already has the style, so unstyling is possible.
            return true;
        }
        else if (startOffset == endOffset)
        {
            // Found nothing if the nodes aren't the same or if we collapsed on 
            // a styled node.
            return false;
        }

        // Check if all children are styled.  If so they can be unstyled.
        boolean allChildrenSameAsStyleContent = false;
        // Offsets are child indexes only for containers. For a text node they are character
        // offsets, so a non-empty text selection outside any styled ancestor yields false.
        if (resolver.allowsChildren(startNode))
        {
            
            allChildrenSameAsStyleContent = true;
            // Every child in the half-open range [startOffset, endOffset) must carry the style
            // itself. A single unstyled child makes the whole range unavailable.
            for (int i = startOffset; i < endOffset; i++)
            {
                Node child = DomUtils.getChildAtIndex(startNode, i);
                if (!_mHelper.hasSameAttributeAsStyleContent(xmlView, child))
                {
                    allChildrenSameAsStyleContent = false;
                    break;
                }
            }
        }

        return allChildrenSameAsStyleContent;
    }
    
    /**
     * This method determines if there are any transformations that can be made.
     * 
     * @return true - if the given range contains style
     */
    private boolean checkTransformAcross(XmlView xmlView, WebAppMetadataResolver resolver,
                                         Node commonAncestor,
                                         Node startNode, int startOffset, 
                                         Node endNode, int endOffset)
    {

        // Style on the common ancestor, or reached from it through allowed parents, covers both
        // ends of the selection.
        if (isInsideStyleContent(xmlView, commonAncestor))
        {
            // If common ancestor is within the style then return true;
            return true;
        }

        // When looking for our ancestor we need to make sure that everything 
        // under it has the same hierarchy of parents.  If we jumped over to a 
        // differently parented tree then we should also alter our start and 
        // end nodes (bold and end points) to be the top-most parent of that 
        // tree.
        
        // Check if there is an ancestor (from the start node) which is the 
        // same as style content.  If there is check if its siblings contain 
        // any style content.
        boolean leftStyleContentAncestorFound = false;
        Node nextSibling;
        Node start1 = startNode;
        // Walks from the start node up to the child of the common ancestor. Once a styled ancestor
        // is found, each level's following siblings must all contain style, because they lie
        // inside the selection on the left side.
        while (true)
        {
            // Stops one level below the common ancestor. The children of the common ancestor
            // itself are checked afterwards by index.
            if (start1 == null ||
                start1 == commonAncestor ||
                start1.getParentNode() == commonAncestor)
            {
                // We are done walking up the tree looking for a style content 
                // ancestor that is different from the common ancestor.
                // If the walked to node is the same as the common ancestor 
                // (could happen for example when common ancestor is a parent 
                // of the node without any other children) then break.
                // Do this instead of moving to the parent and breaking 
                // because if we are right under the common ancestor then we 
                // would include the common ancestor as a more shallowly 
                // parented node.
                break;
            }
            
            nextSibling = null;
            if (!leftStyleContentAncestorFound)
            {
                // Siblings are only examined from the first styled ancestor upward. Levels below
                // it are covered because the whole styled ancestor will be unstyled.
                if (_mHelper.hasSameAttributeAsStyleContent(xmlView, start1))
                {
                    // Found style content ancestor, starting from the first 
                    // sibling see if this ancestor node, children, or any 
                    // of it's other siblings contain style content.  If there 
                    // is any found we don't care since we will unset all style 
                    // content anyway.
                    leftStyleContentAncestorFound = true;
                    nextSibling = start1.getNextSibling();
                }
            }
            else
            {
                // Move onto next sibling
                nextSibling = start1.getNextSibling();
            }
            
            // Loop over the siblings
            while (nextSibling != null)
            {
                // Any following sibling without style anywhere below it means the selection is not
                // uniformly styled.
                if (!nodeContainStyleContent(xmlView, resolver, nextSibling))
                {
                    return false;
                }
                
                // No style content was found with current sibling.  Move to 
                // the next one.
                nextSibling = nextSibling.getNextSibling();
            }
            
            // We walked up the tree for the given start1 node and all of its 
            // siblings did not contain a style content ancestor under them, 
            // move up to the next tree
            start1 = start1.getParentNode();
        }

        // Check if there is an ancestor (from the end node) which is the same 
        // as style content.  If there is check if its siblings contain any 
        // style content.
        boolean rightStyleContentAncestorFound = false;
        Node start2 = endNode;
        // Mirror of the left walk. It goes from the end node upward and checks preceding siblings,
        // which are the selected content on the right side.
        while (true)        
        {
            if (start2 == null ||
                start2 == commonAncestor ||
                start2.getParentNode() == commonAncestor)
            {
                // We are done walking up the tree looking for a style content 
                // ancestor that is different from the common ancestor.
                // If the walked to node is the same as the common ancestor 
                // (could happen for example when common ancestor is a parent 
                // of the node without any other children) then break.
                // Do this instead of moving to the parent and breaking 
                // because if we are right under the common ancestor then we 
                // would include the common ancestor as a more shallowly 
                // parented node.
                break;
            }
            
            nextSibling = null;
            if (!rightStyleContentAncestorFound)
            {
                // The right side begins collecting siblings only after its own styled ancestor has
                // been found.
                if (_mHelper.hasSameAttributeAsStyleContent(xmlView, start2))
                {
                    // Found style content ancestor, starting from the first 
                    // sibling see if this ancestor node, children, or any 
                    // of it's other siblings contain style content.  If there 
                    // is any found we don't care since we will unset all style 
                    // content anyway.
                    rightStyleContentAncestorFound = true;
                    nextSibling = start2.getPreviousSibling();
                }
            }
            else
            {
                // Move onto next sibling
                nextSibling = start2.getPreviousSibling();
            }

            // Loop over the siblings
            while (nextSibling != null)
            {
                if (!nodeContainStyleContent(xmlView, resolver, nextSibling))
                {
                    return false;
                }
                
                // No style content was found with current sibling.  Move to 
                // the next one.
                nextSibling = nextSibling.getPreviousSibling();
            }
            
            // We walked up the tree for the given start2 node and all of its 
            // siblings did not contain a style content ancestor under them, 
            // move up to the next tree
            start2 = start2.getParentNode();
        }

        // Else we check everything in-between the two nodes for style content 
        // hierarchy.
        if (start1 == commonAncestor)
        {
            // if the start node is the ancestor take the child at the offset
            start1 = DomUtils.getChildAtIndex(start1, startOffset);
        }
        
        // The end offset is exclusive, so the last selected child is at endOffset - 1. For
        // example, offset 3 selects children 0 to 2 and uses child 2. An offset of 0 is clamped to
        // 0 and uses child 0.
        if (start2 == commonAncestor)
        {
            // if the end node is the ancestor take the child at the 
            // offset - 1 if the offset is greater than 0.  If the offset is 0 
            // then the selection landed on node at offset 0 and so that 
            // is the node that gets used.
            if (--endOffset < 0)
                endOffset = 0;
                
            start2 = DomUtils.getChildAtIndex(start2, endOffset);
        }

        // These are the positions of the two boundary subtrees among the common ancestor's
        // children. Start1 and start2 must share a parent here for the index range below to make
        // sense.
        int start1Offset = DomUtils.getChildIndex(start1);
        int start2Offset = DomUtils.getChildIndex(start2);
        // The left styled subtree was already accepted by the walk, so the range starts just after
        // it.
        if (leftStyleContentAncestorFound)
        {
            // Bump offset of start1Offset so we don't include the ancestor 
            // node which was found to be style content in our processing 
            // because we are going to remove it and doesn't care if its 
            // siblings contain style content (since we already saw and accepted 
            // the entire tree to the far left under the common ancestor)
            start1Offset++;
        }
        
        // Turns start2's index into an exclusive bound so that the right boundary subtree is
        // included. A styled right subtree was already accepted and is excluded.
        if (!rightStyleContentAncestorFound)
        {
            // Bump start2Offset to include the node which was visually selected 
            // in the process, style/unstyle happens only if a style is fully 
            // selected.
            start2Offset++;
        }

        // An empty or inverted span means the two boundary subtrees are adjacent or the same, and
        // nothing lies between them.
        if (start2Offset - start1Offset > 0)
        {
            // We have a tree inbetween that we need to check for style 
            // content.  Check all the nodes between the two trees that we 
            // currently have.
            boolean styleFound = false;
            // The common ancestor's children between the two boundary subtrees are scanned by
            // index.
            Node parent2 = start1.getParentNode();
            for (int i = start1Offset; i < start2Offset; i++)
            {
                Node child = DomUtils.getChildAtIndex(parent2, i);
                if (nodeContainStyleContent(xmlView, resolver, child))
                {
                    return true;
                }
            }
        }

        return true;
    }

    
    /**
     * This method unstyle a node within itself, meaning the style content is 
     * to be removed from the nodes of interest.
     * 
     * @param startOffset the selected offset from the start node
     * @param endOffset the selected offset from the end node
     */
    private void transformWithin(XmlView xmlView, WebAppMetadataResolver resolver, 
                                 Document doc, Node startNode, 
                                 int startOffset, int endOffset)
    {
        // Climbs while canBeParent allows. The last styled node seen becomes styleAncestor, so the
        // outermost qualifying ancestor is the one that gets split and unstyled.
        Node node = startNode;
        Node styleAncestor = null;
        while (node != null)
        {
            if (_mHelper.hasSameAttributeAsStyleContent(xmlView, node))
            {
                styleAncestor = node;
            }

            // The start node itself is still tested for style before this stop, so a node that
            // cannot be a parent can still be the style ancestor.
            if (!canBeParent(xmlView, node))
                break;
                
            node = node.getParentNode();
        }

        if (styleAncestor != null)
        {
            // Perform split followed by unstyle.
            
            // Before all this make sure that the style ancestor is not the same 
            // as the start node, if it is that might require some special case 
            // handling.
            Node styleAncestorParent = styleAncestor.getParentNode();

            // The whole content of the styled node is selected, so splitting is unnecessary: the
            // node is simply unstyled in place.
            if (startOffset != endOffset &&
                styleAncestor == startNode &&
                startOffset == 0 &&
                endOffset == XmlDomUtils.getChildCount(styleAncestor))
            {
                // Unstyle parent and keep
                Node startChild = null;
                // Boundary children are captured before unStyle because unstyling can move them up
                // and out of styleAncestor. Their new parent and index then give the result range.
                if (_mRtnRange.getStartNode() == null)
                {
                    startChild = DomUtils.getChildAtIndex(styleAncestor, 0);
                }
                
                Node endChild = null;
                if (_mRtnRange.getEndNode() == null)
                {
                    // endOffset is exclusive, so endOffset - 1 is the last selected child.
                    endChild = DomUtils.getChildAtIndex(styleAncestor, endOffset - 1);
                }
                    
                this.unStyle(xmlView, resolver, styleAncestor);
                
                // Now update the range
                if (startChild != null)
                    _mRtnRange.setStart(startChild.getParentNode(), 
                                        DomUtils.getChildIndex(startChild));

                // The end of the range goes after the last child, hence the + 1.
                if (endChild != null)
                    _mRtnRange.setEnd(endChild.getParentNode(), 
                                      DomUtils.getChildIndex(endChild) + 1);
                
                return;
            }

            Node startChild = null;
            Node endChild = null;
            // Only a container start node with a real selection has child nodes at the offsets
            // that can be used as anchors.
            if (startNode == styleAncestor && 
                startOffset != endOffset)
            {
                // Need to keep a reference for selection restore in case the 
                // style ancestor and empty tree are not inserted in the tree.
                if (_mRtnRange.getStartNode() == null)
                {
                    startChild = DomUtils.getChildAtIndex(startNode, startOffset);
                }
                
                if (_mRtnRange.getEndNode() == null)
                {
                    endChild = DomUtils.getChildAtIndex(startNode, endOffset - 1);
                }
            }

            
            // Decides the order of the two deep splits. It only changes for a caret, where both
            // splits happen at the same point.
            boolean leftTreeFirst = true;
            if (startOffset == endOffset)
            {
                // Workaround for right alignment with end offset.  If 
                // right align is performed right alignment ends up in the 
                // right tree since it is still within the caret position.  
                // So we reverse the order of ModelDomUtil.splitDeep() such 
                // that right tree is performed before the left tree.
                if (XmlDomUtils.isTextNode(startNode)) 
                {
                    // A caret at the very end of the text or container is split on the right
                    // first, so the caret content does not end up in the right tree.
                    if (startOffset == ((Text)startNode).getLength())
                    {
                        leftTreeFirst = false;
                    }
                }
                else if (resolver.allowsChildren(startNode))
                {
                    if (startOffset == XmlDomUtils.getChildCount(startNode))
                    {
                        leftTreeFirst = false;
                    }
                }
            }

            // Remember where the style ancestor sits in its parent
            int index = DomUtils.getChildIndex(styleAncestor);

            // Split.
            Node leftTree = null;
            
            // Splits off the content before startOffset up to styleAncestorParent. The call
            // returns the split-off subtree, or null, for the caller to re-insert.
            if (leftTreeFirst)
                leftTree = 
                ModelDomUtil.splitDeep(startNode, 
                                       startOffset, 
                                       styleAncestorParent,
                                       false,
                                       true);

            Node rightTree = null;
            
            // If the style ancestor was taken out of the tree by the split 
            // then there is nothing left to split on the right.
            if (styleAncestor.getParentNode() != null)
            {
                // After the left split the start node keeps only the content from startOffset
                // onward, so the right split offset becomes relative. For example, with offsets 2
                // and 7 the right split happens at 5.
                if (leftTreeFirst)
                    rightTree = 
                    ModelDomUtil.splitDeep(startNode, 
                                           endOffset - startOffset, 
                                           styleAncestorParent,
                                           true,
                                           true);
                else
                    rightTree = 
                        ModelDomUtil.splitDeep(startNode, 
                                               endOffset, 
                                               styleAncestorParent,
                                               true,
                                               true);
                   
            }

            // Right tree was split first, now split the left tree.
            if (!leftTreeFirst && styleAncestor.getParentNode() != null)
                leftTree = 
                ModelDomUtil.splitDeep(startNode, 
                                       startOffset, 
                                       styleAncestorParent,
                                       false,
                                       true);
            
            boolean rtnSet = false;
            // The left part goes back at styleAncestor's original index, which pushes the styled
            // remainder one position to the right.
            if (leftTree != null)
            {
                DomUtils.insertChildAtIndex(leftTree, 
                                            styleAncestorParent, index);
            }

            if (rightTree != null)
            {
                
                // The index is re-read because inserting the left tree shifted styleAncestor. If
                // the split took styleAncestor out whole, it is the right tree and goes back at
                // its own index, after the left tree if there is one.
                if (styleAncestor.getParentNode() != null)
                    index = DomUtils.getChildIndex(styleAncestor) + 1;
                else if (leftTree != null)
                    index++;

                DomUtils.insertChildAtIndex(rightTree, styleAncestorParent, index);
            }
            
            // A caret does not unstyle anything. Instead an empty copy of the styled chain is
            // built next to the split so the caret has an unstyled place to go.
            if (startOffset == endOffset)
            {
                // Specifically if the startOffset == endOffset then search 
                // for an empty left or right tree that were not inserted into 
                // the tree.  If some empty tree can be found then place text 
                // that the user has entered under it.  This way we keep the 
                // newly created tag as the return range value instead of 
                // discarding it.
                //
                // This case handles the case if the user pressed CTRL+B 
                // immediately before on the cursor immediately at the border 
                // between bold text and regular text back for-th.
                //
                // Compensate by appending an nbsp to the node chain.
                Node leafNode = null;
                Node rootNode = null;
                // Only one side was produced, so the caret lies at that side's inner edge.
                if (rightTree == null && leftTree != null)
                {
                    // Left tree is filled and right tree is empty
                    leafNode = XmlDomUtils.getRightMostDescendant(resolver, leftTree);
                    rootNode = leftTree;
                }
                else if (leftTree == null && rightTree != null)
                {
                    // Right tree is filled but left tree is empty
                    leafNode = XmlDomUtils.getLeftMostDescendant(resolver, rightTree);
                    rootNode = rightTree;
                }
                else
                {
                    // Both left and right tree are not null, see which one we 
                    // can find the node.
                    if (leftTree != null)
                    {
                        // Don't confuse with the removed leaf node name.
                        Node lln = 
                        XmlDomUtils.getRightMostDescendant(resolver, leftTree);
                        
                        // If the startNode is present in the left's right 
                        // descendants then the left's right final node is the 
                        // node we will use later.
                        // For example if deleting from the left tree we would 
                        // find the startNode under the left tree.
                        if (lln != null && lln == startNode)
                        {
                            leafNode = lln;
                            rootNode = leftTree;
                        }
                    }
                    
                    if (rightTree != null)
                    {
                        // Don't confuse with the removed leaf node name.
                        Node rrn = 
                        XmlDomUtils.getLeftMostDescendant(resolver, rightTree);
                        
                        // If the startNode is present in the right's left 
                        // descendants then the right's left final node is the 
                        // node we will use later.
                        // For example if deleting from the right tree we would 
                        // find the startNode under the right tree.
                        if (rrn != null && rrn == startNode)
                        {
                            leafNode = rrn;
                            rootNode = rightTree;
                        }            
                    }
                }

                // Create all the nodes from the leaf up to the root node, 
                // during the creation, insert each subsequent created node 
                // onto the parent node so that even if deep nodes should end 
                // up being removed by the XMLView we can be sure that the 
                // selection is set.  This means setting the selection should 
                // probably be done last so that at the very least if the 
                // selection set fails, across the board its attributes will 
                // most likely still be valid since the tree nodes would not 
                // have been removed (since we set selection as one of the last 
                // steps, normalization runs should have already taken place ).
                Node leafClone = null;
                Node middleRoot = null;
                // Copies each node from the leaf up to, but not including, the tree root, with
                // attributes and without children. A text leaf is replaced by a non-breaking-space
                // text node. If no leaf was found, leafNode is null and the loop stops at once.
                while (leafNode != rootNode)
                {
                    Node c = null;
                    if (XmlDomUtils.isTextNode(leafNode))
                    {
                        // Insert a text node
                        c = XmlDomUtils.createNbspTextNode(doc);
                    }
                    else
                    {
                        // Clone of leaf node and insert into the 
                        // target node, update target node to be the 
                        // clone of the new node for chaining the next node 
                        // in hierarchy to it.
                        c = XmlDomUtils.cloneWithAttributes(leafNode);
                    }
                    
                    // Each new copy wraps the chain built so far, so middleRoot stays the
                    // outermost copy and leafClone the innermost.
                    if (middleRoot != null)
                    {
                        c.appendChild(middleRoot);
                        middleRoot = c;
                    }
                    else
                    {
                        middleRoot = c;
                        leafClone = c;
                    }
                    leafNode = leafNode.getParentNode();
                }
                
                if (middleRoot != null)
                {
                    // Insert within the tree
                    int idx;
                    Node pa;
                    
                    // The chain sits between the two split parts. If the left tree exists, the
                    // chain goes right after it; otherwise it goes right before the right tree.
                    if (leftTree != null)
                    {
                        // Insert after the leftTree node
                        idx = DomUtils.getChildIndex(leftTree) + 1;
                        pa = leftTree.getParentNode();
                    }
                    else
                    {
                        // Insert before the rightTree node
                        idx = DomUtils.getChildIndex(rightTree);
                        pa = rightTree.getParentNode();
                    }
                    
                    DomUtils.insertChildAtIndex(middleRoot, pa, idx);

                    // Set as the selected range, for a collapsed range
                    _mRtnRange.setStart(leafClone, 0);
                    _mRtnRange.setEnd(leafClone, 0);

                    rtnSet = true;
                }
            }
            
            // Only a real selection unstyles. The middle remainder left in styleAncestor after the
            // splits is exactly the selected content.
            if (startOffset != endOffset)
            {
                // Do the unstyle which will effectively leave you an empty 
                // tree, only perform unstyle if there are characters that are 
                // selected.
                Node p = styleAncestor.getParentNode();

                this.unStyle(xmlView, resolver, styleAncestor);

                // Normalisation joins a selected text into the first text of its run, so the range
                // is set there, over the same characters.
                if (XmlDomUtils.isTextNode(startNode))
                {
                    Node joined = TransformationUtil.getJoinedText(startNode);
                    int at = TransformationUtil.getOffsetInJoinedText(startNode, 0);
                    _mRtnRange.setStart(joined, at);
                    _mRtnRange.setEnd(joined, at + ((Text)startNode).getLength());
                }
                
                // Normalisation only runs while the parent is still attached and owned by a
                // document.
                if (p.getParentNode() != null && p.getOwnerDocument() != null)
                    ModelDomUtil.normalize(p.getOwnerDocument(), p);
            }
                
            // Fallback chain: use the captured boundary children if they are still attached,
            // otherwise the whole start node if it is still in the document. Otherwise the end
            // stays null and doTransform decides.
            if (!rtnSet)
            {
                // No return range has been set prior to this method, and if 
                // this one has not been set yet either, then its null.  Set 
                // using the previous range references.
                if (_mRtnRange.getStartNode() == null)
                {
                    if (startChild != null && 
                        startChild.getParentNode() != null)
                    {
                        _mRtnRange.setStart(startChild.getParentNode(), 
                                            DomUtils.getChildIndex(startChild));
                    }
                    else if (startNode.getParentNode() != null && 
                             startNode.getOwnerDocument() != null)
                    {
                        _mRtnRange.setStart(startNode, 0);
                    }
                }
                
                if (_mRtnRange.getEndNode() == null)
                {
                    if (endChild != null && 
                        endChild.getParentNode() != null)
                    {
                        _mRtnRange.setEnd(endChild.getParentNode(), 
                                          DomUtils.getChildIndex(endChild) + 1);
                    }
                    else if (startNode.getParentNode() != null && 
                             startNode.getOwnerDocument() != null)
                    {
                        // A text node's end offset is its character length; a container's is its
                        // child count.
                        if (XmlDomUtils.isTextNode(startNode)) 
                        {
                            _mRtnRange.setEnd(startNode, ((Text)startNode).getLength());
                        }
                        else
                        {
                            _mRtnRange.setEnd(startNode, XmlDomUtils.getChildCount(startNode));
                        }
                    }
                }
            }
        }
        else
        {
            // No style found the parent hierarchy for this range, 
            // see if they have a style to keep...
            transformInside(xmlView, resolver, startNode, startOffset, endOffset);
        }
    }
    
    
    /**
     * This method looks over the spanning nodes for style content and removes 
     * the style content.
     * 
     * @param commonAncestor there is a common ancestor which is the common 
     * parent between the startNode and endNode, this is the lowest shared 
     * parent between the two nodes.
     * @param startNode spanning start node
     * @param startOffset start offset of the start node.
     * @param endNode spanning end node
     * @param endOffset end offset of the end node.
     */
    private void transformAcross(XmlView xmlView, WebAppMetadataResolver resolver, 
                                 Document doc, Node commonAncestor, 
                                 Node startNode, int startOffset, 
                                 Node endNode, int endOffset)
    {
        // First check if the common ancestor or one of its parents that can 
        // still contain it has style.
        Node node = commonAncestor;
        Node styleAncestor = null;
        while(node != null)
        {
            if (_mHelper.hasSameAttributeAsStyleContent(xmlView, node))
            {
                styleAncestor = node;
            }

            // Keep going up the parent list trying to find the first shells
            if (!this.canBeParent(xmlView, node))
                break;
                
            node = node.getParentNode();
        }
        
        // No shared styled ancestor. Each side is unstyled on its own, and then the children of
        // the common ancestor between the two sides.
        if (styleAncestor == null)
        {
            // No common ancestor has style
            
            // Check if there is an ancestor (from the start node) which is the 
            // same as style content.  If there is check if its siblings contain 
            // any style content.
            boolean leftStyleContentAncestorFound = false;
            Node parent = null;
            Node nextSibling;
            Node start1 = startNode;

            // Walks from the start node up to the common ancestor. At the first styled ancestor,
            // the part before the selection is split off and the styled node is unstyled.
            while (start1 != null)
            {
                if (start1 == commonAncestor)
                {
                    // We are done walking up the tree looking for a style content 
                    // ancestor that is different from the common ancestor.
                    break;
                }
        
                nextSibling = null;
                parent = start1.getParentNode();

                if (!leftStyleContentAncestorFound)
                {
                    // Only the first styled ancestor on this side is split and unstyled. Above it,
                    // whole following siblings are unstyled instead.
                    if (_mHelper.hasSameAttributeAsStyleContent(xmlView, start1))
                    {
                        // Keep a reference to the node so it can be used to 
                        // set the return value, since the unstyle operation 
                        // could mean that further work will set the return 
                        // value and leave the original without its value set.
                        Node startChild = null;
                        // When the start node is the styled node, its child at the start offset
                        // marks where the range starts once it is unstyled.
                        if (_mRtnRange.getStartNode() == null &&
                            startNode == start1)
                        {
                            startChild = DomUtils.getChildAtIndex(startNode, startOffset);
                        }
                        
                        // Found style content ancestor, starting from the first 
                        // sibling see if this ancestor node, children, or any 
                        // of it's other siblings contain style content.  If there 
                        // is any found we don't care since we will unset all style 
                        // content anyway.
                        leftStyleContentAncestorFound = true;
                        nextSibling = start1.getNextSibling();

                    
                        // Lead to tree
                        Node leftTree = 
                        ModelDomUtil.splitDeep(startNode, 
                                               startOffset, 
                                               parent,
                                               false,
                                               true);
                        
                        // Since the trees will be taken out and reinserted as 
                        // new nodes, preserve their hierarchy in place before 
                        // the insertion of it.
                        if (leftTree != null)
                        {
                            // Inserting at start1's index puts the unselected left part just
                            // before start1.
                            int idx = DomUtils.getChildIndex(start1);

                            // Sprinkle-in the tree.
                            DomUtils.insertChildAtIndex(leftTree, parent, idx);
                        }
                        
                        // Take the last node before unstyle operation, which 
                        // might remove the styled set... in which case the 
                        // last node from insertion will be considered the last 
                        // node.
                        Node tmpStart1 = null;
                        if (parent == commonAncestor)
                        {
                            // In this case we remove a style, which will merge 
                            // nodes that we will need and affect our selection 
                            // state.  
                            int count = XmlDomUtils.getChildCount(start1);
                            if (count > 0)
                            {
                                tmpStart1 = DomUtils.getChildAtIndex(start1, count - 1);
                            }
                            else
                            {
                                tmpStart1 = leftTree;
                            }   
                        }

                        boolean removed = this.unStyle(xmlView, resolver, start1);
                        if (parent == commonAncestor && removed)
                        {
                            // Some of the children were extracted out of the tree, 
                            // however the start1 and start2 node have become 
                            // disconnected in some situations.  If the common 
                            // ancestor is listed as the parent and we was removed 
                            // we have to select a different node in the LCA.
                            start1 = tmpStart1;
                        }

                        if (_mRtnRange.getStartNode() == null)
                        {
                            // We unset style earlier in this function and if 
                            // that is the last thing we did (for example if no 
                            // children were found) then the first return value 
                            // is null.  In this case then just set the return 
                            // value using the previous information from down below
                            if (startChild != null && 
                                startChild.getParentNode() != null)
                            {
                                _mRtnRange.setStart(startChild.getParentNode(), 
                                                    DomUtils.getChildIndex(startChild));
                            }
                            else 
                            {
                                // Fallback to the start of the original start node when no
                                // boundary child was captured.
                                _mRtnRange.setStart(startNode, 0);
                            }
                        }
                    }
                }
                else
                {
                    nextSibling = start1.getNextSibling();
                }
            
                // At the common ancestor's level the siblings are the in-between range, which is
                // handled by index after both walks.
                if (parent == commonAncestor)
                {
                    // Pull the parent up to the common ancestor to keep 
                    // hierarchy.
                    break;
                }

                Node tmpSibling;
                while (nextSibling != null)
                {
                    // The next sibling is read before transforming, because unstyling can remove
                    // or replace the current one.
                    tmpSibling = nextSibling.getNextSibling();
                    
                    // Always unstyle child nodes,  this will do nothing if 
                    // non-styled but up in the hierarchy.
                    if (resolver.allowsChildren(nextSibling))
                    {
                        // Every following sibling at this level is fully selected, so all of its
                        // content is unstyled.
                        transformInside(xmlView, 
                                        resolver, 
                                        nextSibling, 
                                        0, 
                                        XmlDomUtils.getChildCount(nextSibling));
                    }
                    else
                    {
                        // This is the case for text
                        transformInside(xmlView, 
                                        resolver, 
                                        nextSibling, 
                                        0, 
                                        0);
                    }
                    
                    // Move to the next sibling
                    nextSibling = tmpSibling;
                }
                
                // Move up and apply algorithm once again.
                start1 = parent;
            }
            
            // Check if there is an ancestor (from the end node) which is the same 
            // as style content.  If there is check if its siblings contain any 
            // style content.
            boolean rightStyleContentAncestorFound = false;
            // Mirror of the left walk for the end node, using preceding siblings and a right-side
            // split.
            Node start2 = endNode;
            
            while (true)        
            {
                if (start2 == null ||
                    start2 == commonAncestor)
                {
                    // We are done walking up the tree looking for a style content 
                    // ancestor that is different from the common ancestor.
                    break;
                }
                        
                nextSibling = null;
                parent = start2.getParentNode();
                
                if (!rightStyleContentAncestorFound)
                {
                    if (_mHelper.hasSameAttributeAsStyleContent(xmlView, start2))
                    {
                        // Keep a reference to the node so it can be used to 
                        // set the return value, since the unstyle operation 
                        // could mean that further work will set the return 
                        // value and leave the original without its value set.
                        Node endChild = null;
                        // As on the left, when the end node is the styled node.
                        if (_mRtnRange.getEndNode() == null &&
                            endNode == start2)
                        {
                            endChild = DomUtils.getChildAtIndex(endNode, endOffset - 1);
                        }
                        
                        // Found style content ancestor, starting from the first 
                        // sibling see if this ancestor node, children, or any 
                        // of it's other siblings contain style content.  If there 
                        // is any found we don't care since we will unset all style 
                        // content anyway.
                        rightStyleContentAncestorFound = true;
                        nextSibling = start2.getPreviousSibling();
                        
                        // The unselected content after endOffset is split off and placed just
                        // after start2, so it keeps its style.
                        Node rightTree = 
                        ModelDomUtil.splitDeep(endNode, 
                                               endOffset, 
                                               parent,
                                               true,
                                               true);
                        
                        // Since the trees will be taken out and reinserted as 
                        // new nodes, preserve their hierarchy in place before 
                        // the insertion of it.
                        if (rightTree != null)
                        {
                            int idx = DomUtils.getChildIndex(start2);

                            // Sprinkle-in the tree but into a sub-index.
                            DomUtils.insertChildAtIndex(rightTree, parent, 
                                                        idx + 1);
                        }
                        
                        Node tmpStart2 = null;
                        if (parent == commonAncestor)
                        {
                            tmpStart2 = DomUtils.getChildAtIndex(start2, 0);
                            if (tmpStart2 == null)
                            {
                                tmpStart2 = rightTree;
                            }
                        }
                    
                        boolean removed = this.unStyle(xmlView, resolver, start2);
                    
                        if (parent == commonAncestor && removed)
                        {
                            // Similar to above, if we have merged to the LCA we 
                            // must adjust the parent of the selected node.
                            start2 = tmpStart2;
                        }

                        if (_mRtnRange.getEndNode() == null)
                        {
                            // We unset style earlier in this function and if 
                            // that is the last thing we did (for example if no 
                            // children were found) then the first return value 
                            // is null.  In this case then just set the return 
                            // value using the previous information from down below
                            if (endChild != null && 
                                endChild.getParentNode() != null)
                            {
                                _mRtnRange.setEnd(endChild.getParentNode(), 
                                                  DomUtils.getChildIndex(endChild) + 1);
                            }       
                            else 
                            {
                                // The end falls back to the full extent of the original end node.
                                if (XmlDomUtils.isTextNode(endNode)) 
                                {
                                    _mRtnRange.setEnd(endNode, ((Text)endNode).getLength());
                                }
                                else
                                {
                                    _mRtnRange.setEnd(endNode, XmlDomUtils.getChildCount(endNode));
                                }
                            }
                        }
                    }
                }
                else
                {
                    nextSibling = start2.getPreviousSibling();
                }
                
                if (parent == commonAncestor)
                {
                    // Pull the parent up to the common ancestor to keep 
                    // hierarchy.
                    break;
                }
                
                Node tmpSibling;
                while (nextSibling != null)
                {
                    // The previous sibling is read first, because unstyling may change the current
                    // node.
                    tmpSibling = nextSibling.getPreviousSibling();
                    
                    // Always unstyle child nodes,  this will do nothing if 
                    // non-styled but up in the hierarchy.
                    if (resolver.allowsChildren(nextSibling))
                    {
                        transformInside(xmlView, 
                                        resolver, 
                                        nextSibling, 
                                        0, 
                                        XmlDomUtils.getChildCount(nextSibling));
                    }
                    else
                    {
                        // This is the case for text
                        transformInside(xmlView, 
                                        resolver, 
                                        nextSibling, 
                                        0, 
                                        0);
                    }
                
                    // Move to the previous sibling
                    nextSibling = tmpSibling;
                }
            
                // Move up and apply algorithm once again.
                start2 = parent;        
            }
            
            // Else we check everything in-between the two nodes for style content 
            // hierarchy.
            if (start1 == commonAncestor)
            {
                // if the start node is the ancestor take the child at the offset
                start1 = DomUtils.getChildAtIndex(start1, startOffset);
            }
        
            // endOffset is exclusive, so child endOffset - 1 is used, clamped to 0.
            if (start2 == commonAncestor)
            {
                // if the end node is the ancestor take the child at the offset
                if (--endOffset < 0)
                    endOffset = 0;
                
                start2 = DomUtils.getChildAtIndex(start2, endOffset);
            }
            
            // Assumes start1 and start2 ended as siblings under the common ancestor, so that both
            // indexes refer to the same parent.
            parent = start1.getParentNode();

            int start1Offset = DomUtils.getChildIndex(start1);
            int start2Offset = DomUtils.getChildIndex(start2);

            // The left boundary subtree was already unstyled by the walk.
            if (leftStyleContentAncestorFound)
            {
                // Bump offset of start1Offset so we don't include the ancestor 
                // node which was found to be style content in our processing.
                start1Offset++;
            }
        
            // This makes the right bound exclusive and includes start2, unless start2 was already
            // unstyled by the walk.
            if (!rightStyleContentAncestorFound)
            {
                // Bump start2Offset to include the node which was visually selected 
                // in the process, style/unstyle happens only if a style is fully 
                // selected.
                start2Offset++;
            }

            // Walks by sibling and a count rather than by index, because unstyling can change the
            // child indexes during the loop.
            if (start2Offset - start1Offset > 0)
            {
                // Unstyle all the nodes between the two trees.
                Node next;
                int count = start2Offset - start1Offset;
                Node child = DomUtils.getChildAtIndex(parent, start1Offset);
                while (child != null && 
                       count > 0)
                {
                    // Captured before transforming, because the child may be replaced while its
                    // style is removed.
                    next = child.getNextSibling();
                    
                    // Always unstyle child nodes,  this will do nothing if 
                    // non-styled but up in the hierarchy.
                    if (resolver.allowsChildren(child))
                    {
                        transformInside(xmlView, 
                                        resolver, 
                                        child, 
                                        0, 
                                        XmlDomUtils.getChildCount(child));
                    }
                    else
                    {
                        // This is the case for text
                        transformInside(xmlView, 
                                        resolver, 
                                        child, 
                                        0, 
                                        0);
                    }
                
                    --count;
                    child = next;
                }                
            }
            
            return;
        }
        
        // Keep references to the nodes in which we will be placing the 
        // the insertion cursor after the unstyle is performed when 
        // breaking the nodes apart.
        Node startChild = null;
        Node endChild = null;
        // A boundary child can only be captured when the endpoint is the styled node itself.
        // Offsets in a text node are not child indexes.
        if (_mRtnRange.getStartNode() == null &&
            startNode == styleAncestor)
        {
            startChild = DomUtils.getChildAtIndex(startNode, startOffset);
        }
        if (_mRtnRange.getEndNode() == null &&
            endNode == styleAncestor)
        {
            // endOffset is exclusive, so the last selected child is at endOffset - 1.
            endChild = DomUtils.getChildAtIndex(endNode, endOffset - 1);
        }

        // Take the tree from the select region and anything to the right 
        // should stay as a style hierarchy and anything to the left should 
        // be popped under the styleAncestor to pick up only the part of 
        // the selection that is retained.
        Node styleAncestorParent = styleAncestor.getParentNode();

        // The right split runs before the left one. Splitting the end first leaves startNode and
        // startOffset valid for the left split.
        Node rightTree = 
        ModelDomUtil.splitDeep(endNode, 
                                endOffset, 
                                styleAncestorParent,
                                true,
                                true);
        
        Node leftTree = 
        ModelDomUtil.splitDeep(startNode, 
                                startOffset, 
                                styleAncestorParent,
                                false,
                                true);
        
        // The split parts are inserted back into styleAncestor's parent, on either side of
        // styleAncestor, so that unStyle below touches only the middle.
        int index = DomUtils.getChildIndex(styleAncestor);
        if (leftTree != null)
        {
            DomUtils.insertChildAtIndex(leftTree, styleAncestorParent, index);
            
            // If the left tree was inserted then bump index by 2 so the 
            // middle content ends up between the two subtrees.
            index += 2;
        }
        else
        {
            index++;
        }
        
        if (rightTree != null)
            DomUtils.insertChildAtIndex(rightTree, styleAncestorParent, index);
        
        // Do the unstyle which will effectively leave you an empty 
        // tree.
        this.unStyle(xmlView, resolver, styleAncestor);
        
        if (_mRtnRange.getStartNode() == null)
        {
            // We unset style earlier in this function and if 
            // that is the last thing we did (for example if no 
            // children were found) then the first return value 
            // is null.  In this case then just set the return 
            // value using the previous information from down below
            if (startChild != null && 
                startChild.getParentNode() != null)
            {
                _mRtnRange.setStart(startChild.getParentNode(), 
                                    DomUtils.getChildIndex(startChild));
            }
            else 
            {
                _mRtnRange.setStart(startNode, 0);
            }
        }
        
        if (_mRtnRange.getEndNode() == null)
        {
            // We unset style earlier in this function and if 
            // that is the last thing we did (for example if no 
            // children were found) then the first return value 
            // is null.  In this case then just set the return 
            // value using the previous information from down below
            if (endChild != null && 
                endChild.getParentNode() != null)
            {
                _mRtnRange.setEnd(endChild.getParentNode(), 
                                  DomUtils.getChildIndex(endChild) + 1);
            }               
            else 
            {
                if (XmlDomUtils.isTextNode(endNode)) 
                {
                    _mRtnRange.setEnd(endNode, ((Text)endNode).getLength());
                }
                else
                {
                    _mRtnRange.setEnd(endNode, XmlDomUtils.getChildCount(endNode));
                }
            }
        }
    }

    /**
     * Unstyles children in the half-open range [startOffset, endOffset) depth-first, then the node
     * itself if it carries the style. Non-container nodes skip straight to the self check.
     */
    private void transformInside(XmlView xmlView, WebAppMetadataResolver resolver, 
                                 Node node, int startOffset, int endOffset)
    {
        if (resolver.allowsChildren(node))
        {
            // Recursively do unstylisation of sub-tree
            int count = endOffset - startOffset;
            Node nextChild;
            Node child = DomUtils.getChildAtIndex(node, startOffset);
            // Uses a count plus a sibling walk, because unstyling a child can unwrap it and shift
            // the indexes of later children.
            while (count > 0 && 
                   child != null)
            {
                nextChild = child.getNextSibling();
                if (resolver.allowsChildren(child))
                {
                    transformInside(xmlView, 
                                    resolver, 
                                    child, 
                                    0, 
                                    XmlDomUtils.getChildCount(child));
                }
                else
                {
                    transformInside(xmlView, 
                                    resolver, 
                                    child, 
                                    0, 
                                    0);
                }
        
                --count;
                child = nextChild;
            }                
        }        

        // Unset style
        if (_mHelper.hasSameAttributeAsStyleContent(xmlView, node))
        {
            this.unStyle(xmlView, resolver, node);
        }
    }
    
    
    /**
     * Returns true if the node of interest can be a parent for the style 
     * content.
     * 
     * @param node node to be inspected.
     * 
     * @return true - can be parent, otherwise false.
     */
    private boolean canBeParent(XmlView xmlView,  Node node)
    {
        // Whether style found on or above this node still applies to content below it. The
        // ancestor walks stop where this is false.
        return TransformationUtil.canBeParent(xmlView, _mHelper.getMetadataKey(), node);
    }
    
    /**
     * Is the given node within a node with style content or is it a node 
     * with style content.
     * 
     * @param node node to be inspected.
     * 
     * @return true if the node or one of its ancestors has style content.
     */
    private boolean isInsideStyleContent(XmlView xmlView, Node node)
    {
        Node parent = node;
        while (parent != null)
        {
            // The node is tested before the stop check, so a node that cannot be a parent can
            // still be the one carrying the style.
            if (_mHelper.hasSameAttributeAsStyleContent(xmlView, parent))
            {
                return true;
            }
            
            // Keep going trying to find the first shell parent and 
            // check its parent for style.
            if (!canBeParent(xmlView, parent))
                break;
            
            parent = parent.getParentNode();
        }
        
        return false;
    }
    
    /**
     * This method will check if the given node has children in which 
     * all the nodes have style content.
     * 
     * @param node The node has children to be checked for style content.
     * 
     * @return boolean true if child has style content, otherwise false.
     */
    private boolean nodeContainStyleContent(XmlView xmlView, 
                                            WebAppMetadataResolver resolver, Node node)
    {
       // True when the node carries the style, is white space (which needs none: the style
       // transformation starts none for it), or is a container whose descendants all contain
       // style. An empty container or any other non-styled leaf yields false.
       if (_mHelper.hasSameAttributeAsStyleContent(xmlView, node) ||
           XmlDomUtils.isEmptyTextNode(node))
       {
           return true;
       }
       else if (resolver.allowsChildren(node))
       {
           // Else it allows children and yet is not the same as style content, 
           // need to recurse and check for children of this node having style 
           // content.
           int count = XmlDomUtils.getChildCount(node);
           if (count > 0)
           {
               for (int i = 0; i < count; i++)
               {
                   Node child = DomUtils.getChildAtIndex(node, i);
                   if (!nodeContainStyleContent(xmlView, resolver, child))
                       return false;
               }
               
               return true;
           }

           else
           {
               return false;
           }
       }
       else
       {
           return false;
       }
    }

    
    /**
     * This method unsets style content if it is found starting with the node 
     * given, first recursing into its children.
     * 
     * @param node the node to unstyle together with its children.
     * 
     * @return boolean true - if the node itself was unstyled, otherwise false 
     * is returned.
     */
    private boolean unStyle(XmlView xmlView, WebAppMetadataResolver resolver, 
                            Node node)
    {   
        // Step 1. Obtain all the children of the node
        int count = 0;
        if (resolver.allowsChildren(node))
            count = XmlDomUtils.getChildCount(node);
        
        if (count > 0)
        {
            // The children are copied first, because unstyling a child can restructure the live
            // child list while it is being walked.
            Vector childVector = new Vector();
            for (int i = 0; i < count; i++)
            {
                // Add child to a temporary list
                childVector.add(DomUtils.getChildAtIndex(node, i));
            }
            
            count = childVector.size();
            for (int i = 0; i < count; i++)
            {
                unStyle(xmlView, resolver, (Node)childVector.get(i));
            }
        }
        
        // The unstyle test uses isSameAsStyleContent, which may differ from the
        // hasSameAttributeAsStyleContent test used in the searches.
        if (_mHelper.isSameAsStyleContent(xmlView, node))
        {
            return _mHelper.unStyleNode(xmlView, node);
        }
        
        return false;
    }
}
