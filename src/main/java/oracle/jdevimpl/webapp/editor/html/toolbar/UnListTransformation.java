/*
 * Removes list formatting from a selection in an HTML DOM. canTransform accepts a selection that
 * lies inside, or is made up of, elements whose key equals the configured list key. doTransform
 * splits the tree around that list so that only the selected part is affected. It then moves that
 * part into a new blockquote and unwraps its li, ol and ul elements, so that runs of inline
 * content become p elements. Both public methods need setListMetaKey first, and setNamespace
 * supplies the namespace used to build every element key and new element. The helpers report a
 * fallback result position back to doTransform through the backup fields, which doTransform resets
 * at the start of each call.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UnListTransformation implements Transformation 
{
    /**
     * Key a node must carry to count as the list element being removed; isSameAsStyleContent
     * compares every node against it, and both public methods throw IllegalStateException while it
     * is null.
     */
    private XmlKey _mListMetaKey;
    /**
     * Namespace passed to TransformationUtil when building the li, ol, ul, blockquote and p keys
     * and when creating new blockquote and p elements.
     */
    private String _mNs;
    /**
     * Node the returned range falls back to when the original boundary nodes have left the
     * document; it is set to the new blockquote, or to the nbsp text placed inside an emptied
     * blockquote.
     */
    private Node _mBackupRtnNode;
    /**
     * Offset inside _mBackupRtnNode for a caret result; -1 means the fallback range selects the
     * whole node instead.
     */
    private int _mBackupRtnOffset;
    /**
     * Starts as whether the incoming range is collapsed and is forced to true when the result
     * becomes a caret in a placeholder nbsp.
     */
    private boolean _mCollapse;
    
    public void setListMetaKey(XmlKey listMetaKey)
    {
      _mListMetaKey = listMetaKey;  
    }
    
    public void setNamespace(String ns)
    {
        _mNs = ns;
    }
    
    /**
     * Works only on the range ends and the tree, without changing the document; a range within one
     * container goes to checkTransformWithin, and a range spanning containers is judged from their
     * lowest common ancestor.
     */
    public boolean canTransform(XmlView xmlView, DomRange range)
    {
        if (_mListMetaKey == null)
            throw new IllegalStateException();
        
        // Splits the DomRange into separate start and end node/offset pairs, so the two cases
        // below can compare the nodes directly.
        TransformationUtil.TransformationRange tRange = TransformationUtil.getTransformationRangeFromDomRange(range);
        Node startNode = tRange.getStartNode();
        int startOffset = tRange.getStartOffset();
        Node endNode = tRange.getEndNode();
        int endOffset = tRange.getEndOffset();
        
        WebAppMetadataResolver resolver =
            (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();

        if (startNode == endNode)
        {
            return checkTransformWithin(xmlView, resolver, startNode, startOffset, endOffset);
        }
        else
        {
            Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);
            return checkTransformAcross(xmlView, resolver, commonAncestor, startNode, startOffset, endNode, endOffset);
        }
    }
    
    /**
     * Records the boundaries as nodes before changing the tree, because the restructuring moves
     * children and would make plain offsets stale; after the change it rebuilds the range from
     * those nodes or from the fallback node.
     */
    public DomRange doTransform(XmlView xmlView, Document doc, DomRange range)
    {
        if (_mListMetaKey == null)
            throw new IllegalStateException();

        TransformationUtil.TransformationRange tRange = TransformationUtil.getTransformationRangeFromDomRange(range);
        Node startNode = tRange.getStartNode();
        int startOffset = tRange.getStartOffset();
        Node endNode = tRange.getEndNode();
        int endOffset = tRange.getEndOffset();
        
        WebAppMetadataResolver resolver = (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();
        // Clears the fallback from any earlier call; if no helper sets it again and the boundary
        // nodes are gone, the method returns null.
        _mBackupRtnNode = null;
        _mBackupRtnOffset = -1;
        _mCollapse = TransformationUtil.isCollapsed(range);
        
        // An offset left at -1 marks that the boundary is held as a node rather than as a
        // container and offset, and it is turned back into parent and index after the
        // transformation.
        Node rtnStartNode = startNode;
        Node rtnEndNode = endNode;
        int rtnStartOffset = -1;
        int rtnEndOffset = -1;
        
        // A caret within a single node keeps its container and offset unchanged.
        if (startOffset == endOffset && startNode == endNode)
        {
            rtnStartOffset = startOffset;
            rtnEndOffset = endOffset;
        }
        else
        {
            // For an element with children the start boundary is held as the child at startOffset,
            // e.g. (ul, 1) becomes the second child of the ul, so it stays attached to that
            // content when the list is unwrapped.
            if (resolver.allowsChildren(startNode) && startNode.getFirstChild() != null)
            {
                rtnStartNode = DomUtils.getChildAtIndex(startNode, startOffset);
            }
            else
            {
                rtnStartOffset = startOffset;
            }
            // An end offset of n lies after child n-1, so (ul, 2) is held as the child at index 1;
            // endOffset 0 has no preceding child and keeps the container and offset.
            if (resolver.allowsChildren(endNode) && endNode.getFirstChild() != null &&
                endOffset > 0)
            {
                rtnEndNode = DomUtils.getChildAtIndex(endNode,  endOffset - 1);
            }
            else
            {
                rtnEndOffset = endOffset;
            }
        }

        Node specialRtnNode = null;
        if (startNode == endNode)
        {
            // Exactly one child selected, e.g. (div, 3) to (div, 4): child 3 is remembered so the
            // result can select that same node again after it moves.
            if (endOffset - startOffset == 1 &&
                resolver.allowsChildren(startNode))
            {
                specialRtnNode = DomUtils.getChildAtIndex(startNode,  startOffset);
            }
            transformWithin(xmlView, resolver, doc, startNode, startOffset, endOffset);
        }
        else
        {
            Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);
            transformAcross(xmlView, resolver, doc, commonAncestor, startNode, startOffset, endNode, endOffset);
        }

        DomRange rtnrange = null;
        // A null parent means the remembered node was removed from the tree while the list was
        // unwrapped.
        if (specialRtnNode != null && specialRtnNode.getParentNode() != null)
        {
            //
            // A single node was selected and is still in the document, so
            // return a range selecting exactly this node.
            //
            rtnrange = DomRange.create(DomPositionFactory.before(specialRtnNode),
                                       DomPositionFactory.after(specialRtnNode),
                                       DocumentTreeTraversal.INSTANCE);
        }
        else if (rtnStartNode.getParentNode() == null || rtnEndNode.getParentNode() == null)
        {
            // With no fallback recorded, rtnrange stays null and the method returns null.
            if (_mBackupRtnNode == null)
            {
                // do nothing
            }
            else
            {
                // A recorded offset gives a caret inside the fallback node, such as offset 0 in
                // the nbsp text; otherwise the range spans the whole fallback node.
                if (_mBackupRtnOffset != -1)
                {
                    tRange = new TransformationUtil.TransformationRange();
                    tRange.setStart(_mBackupRtnNode, _mBackupRtnOffset);
                    tRange.setEnd(_mBackupRtnNode, _mBackupRtnOffset);
                    rtnrange = TransformationUtil.getDomRangeFromTransformationRange(tRange);
                }
                else
                {
                    rtnrange = DomRange.create(DomPositionFactory.before(_mBackupRtnNode),
                                               DomPositionFactory.after(_mBackupRtnNode), 
                                               DocumentTreeTraversal.INSTANCE);
                }
            }
            
            //
            // The original boundary nodes may no longer be in the DOM, e.g.
            // when list elements were unwrapped by _normalizeNode(). The
            // returned range is then based on the node recorded in
            // _mBackupRtnNode during the transformation.
            //
        }
        else
        {
            // A start held as a node turns into (parent, index of node), which is the position
            // just before it.
            if (rtnStartOffset == -1)
            {
                rtnStartOffset = DomUtils.getChildIndex(rtnStartNode);
                rtnStartNode = rtnStartNode.getParentNode();
            }
            // An end held as a node turns into (parent, index + 1), the position just after it;
            // e.g. a child at index 4 of a p gives (p, 5).
            if (rtnEndOffset == -1)
            {
                rtnEndOffset = DomUtils.getChildIndex(rtnEndNode) + 1;
                rtnEndNode = rtnEndNode.getParentNode();
            }
            
            tRange = new TransformationUtil.TransformationRange();
            tRange.setStart(rtnStartNode, rtnStartOffset);
            tRange.setEnd(rtnEndNode, rtnEndOffset);
            rtnrange = TransformationUtil.getDomRangeFromTransformationRange(tRange);
        }
        
        return rtnrange;
    }
    
    /***************************
     * Private, helper methods
     ***************************/
    private boolean checkTransformWithin
      (XmlView xmlView, WebAppMetadataResolver resolver, Node startNode,
       int startOffset, int endOffset)
    {
        // In case of inside styleContent including the case that styleContent is 
        // startNode, even for text node
        if (isInsideStyleContent(xmlView, startNode))
            return true;
        
        // Outside any list element, a caret or a text-node container offers no whole child to
        // test, so the selection cannot be unlisted.
        if (XmlDomUtils.isTextNode(startNode) || startOffset == endOffset)
            return false;
        
        // All selected children have to be styleContent
        boolean allChildrenSameAsStyleContent = true;
        // Each child in the half-open interval [startOffset, endOffset) must itself be a list
        // element, e.g. a selection covering two sibling lists and nothing else.
        for (int i = startOffset; i < endOffset; i++)
        {
            Node child = DomUtils.getChildAtIndex(startNode, i);
            if (!isSameAsStyleContent(xmlView, child))
            {
                allChildrenSameAsStyleContent = false;
                break;
            }
        }
        
        if (allChildrenSameAsStyleContent)
            return true;
        
        return false;
    }

    /**
     * Walks up from each end to the child of commonAncestor on its path; from the first list
     * element met on the way up, every sibling lying further into the selection must consist only
     * of list content, and then the children of commonAncestor between the two paths are checked
     * too.
     */
    private boolean checkTransformAcross
      (XmlView xmlView, WebAppMetadataResolver resolver, Node commonAncestor,
       Node startNode, int startOffset, Node endNode, int endOffset)
    {
        // In case of inside styleContent including the case that styleContent is 
        // commonAncestor
        if (isInsideStyleContent(xmlView, commonAncestor))
            return true;

        boolean leftStyleContentAncestorFound = false;
        Node start1 = startNode;
        while (start1 != null && start1 != commonAncestor && 
               start1.getParentNode() != commonAncestor)
        {
            // In following siblings
            Node nextSibling = null;
            // Below the first list ancestor the siblings are not checked, since they are text or
            // elements inside whatever list or content holds the endpoint.
            if (!leftStyleContentAncestorFound)
            {
                if (isSameAsStyleContent(xmlView, start1))
                {
                    leftStyleContentAncestorFound = true;
                    nextSibling = start1.getNextSibling();
                }
            }
            else
            {
                nextSibling = start1.getNextSibling();
            }
            
            // following siblings shall consist of styleContent
            while (nextSibling != null)
            {
                if (!nodeContainStyleContent(xmlView, resolver, nextSibling))
                    return false;
                nextSibling = nextSibling.getNextSibling();
            }
            // The loop ends when start1 is a child of commonAncestor, or is commonAncestor itself
            // when startNode was the common ancestor.
            start1 = start1.getParentNode();
        }
        
        boolean rightStyleContentAncestorFound = false;
        // Mirror of the left walk: from endNode upward, the siblings that come before, inside the
        // selection, must be list content.
        Node start2 = endNode;
        while (start2 != null && start2 != commonAncestor && 
               start2.getParentNode() != commonAncestor)
        {
            // In previous siblings
            Node prevSibling = null;
            if (!rightStyleContentAncestorFound)
            {
                if (isSameAsStyleContent(xmlView, start2))
                {
                    rightStyleContentAncestorFound = true;
                    prevSibling = start2.getPreviousSibling();
                }
            }
            else
            {
                prevSibling = start2.getPreviousSibling();
            }
            
            // previous siblings shall consist of styleContent
            while (prevSibling != null)
            {
                if (!nodeContainStyleContent(xmlView, resolver, prevSibling))
                    return false;
                prevSibling = prevSibling.getPreviousSibling();
            }
            start2 = start2.getParentNode();
        }
                    
        // When startNode is the common ancestor the walk never ran, so the boundary child at
        // startOffset stands in for the path child.
        if (start1 == commonAncestor)
        {
            start1 = DomUtils.getChildAtIndex(start1, startOffset);
        }
        if (start2 == commonAncestor)
        {
            // The end boundary lies after child endOffset-1; the value is clamped to 0 so an
            // offset of 0 still names the first child.
            if (--endOffset < 0)
                endOffset = 0;
            
            start2 = DomUtils.getChildAtIndex(start2, endOffset);
        }

        // Both nodes are now children of commonAncestor, so their indices bound the middle
        // children to check.
        int start1Offset = DomUtils.getChildIndex(start1);
        int start2Offset = DomUtils.getChildIndex(start2);
        // A left path that met a list element already counts as covered, so it is skipped; a right
        // path that met none is included, since start2Offset becomes an exclusive end; e.g. left
        // found at 1 and right not found at 4 checks children 2, 3 and 4.
        if (leftStyleContentAncestorFound)
            ++start1Offset;
        if (!rightStyleContentAncestorFound)
            ++start2Offset;
        
        if (start2Offset - start1Offset > 0)
        {
            Node parent = start1.getParentNode();
            for (int i = start1Offset; i < start2Offset; i++)
            {
                Node child = DomUtils.getChildAtIndex(parent,  i);
                if (!nodeContainStyleContent(xmlView, resolver, child))
                    return false;
            }
        }
        return true;
    }
    
    /**
     * Unlists a selection inside one container: it finds the enclosing ul/ol, splits that list so
     * only the selected block content stands apart, wraps that part in a blockquote and unwraps it
     * with _normalizeNode.
     */
    private void transformWithin
      (XmlView xmlView, WebAppMetadataResolver resolver, Document doc, 
        Node startNode, int startOffset, int endOffset)
    {
        XmlKey key = xmlView.getNodeXmlKey(startNode);
        // A non-list container whose selected children are all list content, e.g. a div holding
        // two selected lists, is handled by recursing into each selected child with that child's
        // whole content.
        if (!key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)) &&
            !isSameAsStyleContent(xmlView, startNode) &&
            nodeContainStyleContent(xmlView, resolver, startNode, startOffset, endOffset))
        {
            int count = endOffset - startOffset;
            Node child = DomUtils.getChildAtIndex(startNode, startOffset);
            // The next sibling is taken before recursing because the recursion moves and removes
            // nodes.
            while (count > 0 && child != null)
            {
                Node next = child.getNextSibling();
                int ccount = 0;
                if (resolver.allowsChildren(child))
                {
                    ccount = XmlDomUtils.getChildCount(child);
                }
                if (ccount > 0)
                {
                    transformWithin(xmlView, resolver, doc, child, 0, ccount);
                }
                child = next;
                --count;
            }
            return;
        }
        
        int startIndex = 0;
        int endIndex = 0;
        int index = -1;
        int count;
        Node splitFromNode = null;
        Node ulolParent = null;
        boolean ulolParentFound = true;
        Node ulolParentParent = null;
        Node liNode = null;
        
        // When the container is itself a ul or ol, the selected children are the items to split
        // out, and the split stops at the list's parent.
        if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)) ||
            key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)))
        {
            // A caret directly between list items selects no item, so the document is left
            // unchanged.
            if (startOffset == endOffset)
            {
                return;
            }
            splitFromNode = startNode;
            ulolParent = startNode;
            startIndex = startOffset;
            // endIndex is inclusive, so the exclusive offset is reduced by one and clamped at 0.
            endIndex = endOffset - 1;
            if (endIndex < 0)
                endIndex = 0;
            
            ulolParentParent = ulolParent.getParentNode();
        }
        else
        {
            Node parent = null;
            Node start = startNode;
            // Climbs from startNode to the enclosing li; the first block-level ancestor met
            // becomes the node to split, and index ends up as the position of the path child
            // directly under the li, or stays -1 if startNode is the li.
            while (start != null)
            {
                key = xmlView.getNodeXmlKey(start);
                if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)))
                {
                    liNode = start;
                    break;
                }
                parent = start.getParentNode();
                if (ModelQueryUtils.isBlock(resolver, start) ||
                    ModelQueryUtils.contiansBlockElement(resolver, start))
                {
                    boolean setSplitFromNodeIfNull = true;
                    if (start == startNode)
                    {
                        // A caret in a block starts the split at that block's own position in its
                        // parent, and the block itself is not taken as splitFromNode.
                        if (startOffset == endOffset)
                        {
                            startIndex = endIndex = DomUtils.getChildIndex(start);
                            setSplitFromNodeIfNull = false;
                        }
                        else
                        {
                            startIndex = startOffset;
                            endIndex = endOffset - 1;
                            if (endIndex < 0)
                                endIndex = 0;
                        }
                    }
                    if (splitFromNode == null && setSplitFromNodeIfNull)
                        splitFromNode = start;
                }
                else
                {
                    // Inline ancestors record their own position, so a block met further up is
                    // split at the child that leads to the selection.
                    startIndex = endIndex = DomUtils.getChildIndex(start);
                }
                if (parent != null)
                    index = DomUtils.getChildIndex(start);
                start = parent;
            }
            
            // A selection outside any li is not inside a list item, so there is nothing to unwrap.
            if (liNode == null)
                return;
            
            ulolParent = liNode.getParentNode();
            
            // Looks for the ul or ol that holds the li, passing only through foreign-content
            // wrappers; any other element in between ends the search with no list found.
            while (ulolParent != null)
            {
                key = xmlView.getNodeXmlKey(ulolParent);
                if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)) ||
                    key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)))
                {
                    break;
                }
                
                if (!XmlDomUtils.isForeignContent(ulolParent, xmlView.getContext().getGrammarProvider()))
                {
                    ulolParent = null;
                    break;
                }
                ulolParent = ulolParent.getParentNode();
            }
            
            // Without a real list, the li's parent still serves as the level the split stops
            // under, but no blockquote is added; only the li is unwrapped.
            if (ulolParent == null)
            {
                ulolParentFound = false;
                ulolParent = liNode.getParentNode();
            }
            
            // When no block lies between the selection and the li, the li itself is split, at the
            // path child, at the caret, or over the selected offsets.
            if (splitFromNode == null)
            {
                splitFromNode = liNode;
                if (index != -1)
                {
                    startIndex = index;
                    endIndex = index;
                }
                else if (startOffset == endOffset)
                {
                    startIndex = endIndex = startOffset;
                    count = XmlDomUtils.getChildCount(splitFromNode);
                    if (count > 0)
                    {
                        // A caret after the last child is clamped onto it, e.g. offset 3 in an li
                        // with 3 children gives index 2.
                        if (startIndex >= count)
                            startIndex = endIndex = count - 1;
                    }
                    else
                    {
                        // An empty li has no child to split at, so its parent is split at the li's
                        // own position instead.
                        splitFromNode = liNode.getParentNode();
                        startIndex = endIndex = DomUtils.getChildIndex(liNode);
                    }
                }
                else
                {
                    startIndex = startOffset;
                    endIndex = endOffset - 1;
                    if (endIndex < 0)
                        endIndex = 0;
                    
                }
            }
            
            ulolParentParent = ulolParent.getParentNode();
            
            key = xmlView.getNodeXmlKey(ulolParentParent);
            // A selection that starts in the li's first child takes the whole li, covering indices
            // 0 to childCount-1; inside a nested list, whose holder is another li, no split is
            // made at all.
            if (index == 0)
            {
                if (DomUtils.getChildIndex(splitFromNode) == 0 || 
                    splitFromNode == liNode)
                {
                    splitFromNode = liNode;
                    startIndex = 0;
                    endIndex = XmlDomUtils.getChildCount(splitFromNode) - 1;
                    if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)))
                        splitFromNode = null;
                }
            }
        }
        
        // The split points are widened outward over neighbouring inline siblings, so a line of
        // text is never cut in the middle; each scan stops at a block sibling.
        if (splitFromNode != null && XmlDomUtils.getChildCount(splitFromNode) > 0)
        {
            Node startChild = DomUtils.getChildAtIndex(splitFromNode, startIndex);
            Node curChild = startChild;
            // startChild trails one step behind curChild, so it ends at the leftmost inline
            // sibling, e.g. children [p, text, b, text] starting at the b move to the text at
            // index 1.
            while (curChild != null && !ModelQueryUtils.isBlock(resolver, curChild) && 
                   !ModelQueryUtils.contiansBlockElement(resolver, curChild))
            {
                startChild = curChild;
                curChild = curChild.getPreviousSibling();
            }

            Node endChild = DomUtils.getChildAtIndex(splitFromNode, endIndex);
            curChild = endChild;
            while (curChild != null && !ModelQueryUtils.isBlock(resolver, curChild) && 
                   !ModelQueryUtils.contiansBlockElement(resolver, curChild))            
            {
                endChild = curChild;
                curChild = curChild.getNextSibling();
            }
            
            // The list's index is read before splitting so that each piece can be placed beside
            // it.
            index = DomUtils.getChildIndex(ulolParent);
            // Cuts splitFromNode and its ancestors up to ulolParentParent before startChild for
            // the left piece and after endChild for the right piece.
            Node leftTree = ModelDomUtil.splitDeep(splitFromNode, 
                DomUtils.getChildIndex(startChild), ulolParentParent, false, true);
            Node rightTree = ModelDomUtil.splitDeep(splitFromNode, 
                DomUtils.getChildIndex(endChild) + 1, ulolParentParent, true, true);
            
            // The right piece is inserted first at index+1, so that inserting the left piece
            // afterwards at index does not shift the right piece's place.
            if (rightTree != null)
            {
                DomUtils.insertChildAtIndex(rightTree, ulolParentParent, index+1);
            }
            if (leftTree != null)
            {
                DomUtils.insertChildAtIndex(leftTree, ulolParentParent, index);
            }
        }
        
        if (ulolParentFound)
        {
            // The list is moved into a new blockquote at the list's old position, and unwrapping
            // its items then leaves their content inside the blockquote.
            Node bQuote = TransformationUtil.createNode(doc, _mNs, 
                HtmlMetadataKeys.BLOCKQUOTE_EL_NAME);
            index = DomUtils.getChildIndex(ulolParent);
            DomUtils.insertChildAtIndex(bQuote, ulolParent.getParentNode(), index);
            bQuote.appendChild(ulolParent);
            _mBackupRtnNode = bQuote;
            _normalizeNode(xmlView, resolver, doc, ulolParent);
            // If unwrapping left the blockquote empty, it gets an nbsp text so it remains visible,
            // and the result becomes a caret at offset 0 in that text.
            if (bQuote.getFirstChild() == null)
            {
                Node nbspNode = XmlDomUtils.createNbspTextNode(doc);
                bQuote.appendChild(nbspNode);
                _mBackupRtnNode = nbspNode;
                _mBackupRtnOffset = 0;
                
                _mCollapse = true;
            }
        }
        else if (liNode != null)
        {
            // With no enclosing list, only the li is unwrapped in place and no fallback is
            // recorded.
            _normalizeNode(xmlView, resolver, doc, liNode);
        }
    }

    /**
     * Unlists a selection whose ends lie in different containers, by finding the list element
     * above each end, splitting off what lies outside the selection, and unwrapping both lists and
     * everything between them.
     */
    private void transformAcross
      (XmlView xmlView, WebAppMetadataResolver resolver, Document doc, 
       Node commonAncestor, Node startNode, int startOffset, Node endNode, int endOffset)
    {
        boolean isBlock = ModelQueryUtils.isBlock(resolver, commonAncestor);
        boolean containBlock = ModelQueryUtils.contiansBlockElement(resolver, commonAncestor);
        // An inline common ancestor with no block content is treated as one selected child of its
        // parent.
        if (!isBlock && !containBlock)
        {
            int index = DomUtils.getChildIndex(commonAncestor);
            transformWithin(xmlView, resolver, doc, commonAncestor.getParentNode(), index, index + 1);
            return;
        }
        
        // A block whose content is all inline is handled as a selection of all of its children.
        if (isBlock && !containBlock)
        {
            transformWithin(xmlView, resolver, doc, commonAncestor, 0, 
                XmlDomUtils.getChildCount(commonAncestor));
            return;
        }
        
        // To begin search style node from start node up to commonAncestor
        Node parent = null;
        Node leftStyleAncestor = null;
        int leftStartIndex = -1;
        int rightEndIndex = -1;
        Node rightStyleAncestor = null;
        int index = 0;
        Node start = startNode;
 // index keeps the position of the previous node in its parent, so once a list ancestor is found,
 // leftStartIndex is where the path enters that list; if startNode is the list itself, the raw
 // startOffset is used.
 l1:    while (start != null)
        {
            if (!isSameAsStyleContent(xmlView, start))
            {
                parent = start.getParentNode();
                if (parent != null)
                    index = DomUtils.getChildIndex(start);
                start = parent;
            }
            else
            {
                leftStyleAncestor = start;
                if (start == startNode)
                    leftStartIndex = startOffset;
                else
                    leftStartIndex = index;
                
                break l1;
            }
        }
        
        // A start lying above the list, on a list element at startOffset, takes that whole list
        // from index 0; with no list found the document is left unchanged.
        if (leftStartIndex == -1)
        {
            if (resolver.allowsChildren(startNode) && startNode.getFirstChild() != null)
            {
                Node startChild = DomUtils.getChildAtIndex(startNode,  startOffset);
                if (isSameAsStyleContent(xmlView, startChild))
                {
                    leftStartIndex = 0;
                    leftStyleAncestor = startChild;
                }
            }
        
            if (leftStartIndex == -1)
                return;
        }
        
        start = endNode;
 // Same search from endNode; index + 1 makes the end exclusive, so the path child is included.
 l2:    while (start != null)
        {
            if (!isSameAsStyleContent(xmlView, start))
            {
                parent = start.getParentNode();
                if (parent != null)
                    index = DomUtils.getChildIndex(start);
                start = parent;
            }
            else
            {
                rightStyleAncestor = start;
                if (start == endNode)
                    rightEndIndex = endOffset;
                else
                    rightEndIndex = index + 1;
                
                break l2;
            }
        }

        if (rightEndIndex == -1)
        {
            // The end child at endOffset-1 is checked only for a valid offset; if it is a list,
            // the split point after its last child keeps the whole list.
            if (resolver.allowsChildren(endNode) && endNode.getFirstChild() != null &&
                endOffset <= XmlDomUtils.getChildCount(endNode) &&
                endOffset > 0)
            {
                Node endChild = DomUtils.getChildAtIndex(endNode,  endOffset - 1);
                if (isSameAsStyleContent(xmlView, endChild))
                {
                    rightStyleAncestor = endChild;
                    rightEndIndex = XmlDomUtils.getChildCount(endChild);
                }
            }
        
            if (rightEndIndex == -1)
                return;
        }
        
        // When one list contains the other, the method returns without changing anything.
        if ((leftStyleAncestor != rightStyleAncestor) &&
             (XmlDomUtils.isAncestor(rightStyleAncestor, leftStyleAncestor) || 
              XmlDomUtils.isAncestor(leftStyleAncestor, rightStyleAncestor)))
        {
            return;
        }
        
        // The right side is split first; when both ends are in the same list, splitting the left
        // side first would shift the children and make rightEndIndex stale.
        Node ancestorParent = rightStyleAncestor.getParentNode();
        Node rightSideTree = ModelDomUtil.splitDeep(rightStyleAncestor, rightEndIndex, 
            ancestorParent, true, true);
        // Pieces that are empty are dropped rather than leaving empty list copies in the tree.
        if (rightSideTree != null && !XmlDomUtils.isEmpty(resolver, rightSideTree))
        {
            DomUtils.insertChildAtIndex(rightSideTree, ancestorParent, DomUtils.getChildIndex(rightStyleAncestor) + 1);
        }
            
        ancestorParent = leftStyleAncestor.getParentNode();
        Node leftSideTree = ModelDomUtil.splitDeep(leftStyleAncestor, leftStartIndex, 
            ancestorParent, false, true);
        if (leftSideTree != null && !XmlDomUtils.isEmpty(resolver, leftSideTree))
        {
            DomUtils.insertChildAtIndex(leftSideTree, ancestorParent, DomUtils.getChildIndex(leftStyleAncestor));
        }
       
        // Since the splits, this list holds only the selected part.
        if (leftStyleAncestor == rightStyleAncestor)
        {
            // A single list ancestor: wrap it in a blockquote and unwrap
            // its list structure
            Node bQuote = TransformationUtil.createNode(doc, _mNs, 
                HtmlMetadataKeys.BLOCKQUOTE_EL_NAME);
            index = DomUtils.getChildIndex(leftStyleAncestor);
            DomUtils.insertChildAtIndex(bQuote, leftStyleAncestor.getParentNode(), index);
            bQuote.appendChild(leftStyleAncestor);
            _mBackupRtnNode = bQuote;
            _normalizeNode(xmlView, resolver, doc, leftStyleAncestor);
        }
        else
        {
            // Two list ancestors not related in an ancestor-descendant way:
            // wrap each in a blockquote, unwrap them, and then normalize the
            // nodes lying between them.

            // Remember the original neighbours before normalizing, since
            // normalization moves nodes around
            Node nextSibling = leftStyleAncestor.getNextSibling();
            // These neighbours are taken before wrapping, since the blockquote takes the list's
            // place and normalization removes the list nodes.
            Node prevSibling = rightStyleAncestor.getPreviousSibling();
    
            Node leftSAParent = leftStyleAncestor.getParentNode();
            Node rightSAParent = rightStyleAncestor.getParentNode();
            Node bQuote = TransformationUtil.createNode(doc, _mNs, 
                HtmlMetadataKeys.BLOCKQUOTE_EL_NAME);
            index = DomUtils.getChildIndex(leftStyleAncestor);
            DomUtils.insertChildAtIndex(bQuote, leftStyleAncestor.getParentNode(), index);
            bQuote.appendChild(leftStyleAncestor);
            _normalizeNode(xmlView, resolver, doc, leftStyleAncestor);
            bQuote = TransformationUtil.createNode(doc, _mNs, 
                HtmlMetadataKeys.BLOCKQUOTE_EL_NAME);
            index = DomUtils.getChildIndex(rightStyleAncestor);
            DomUtils.insertChildAtIndex(bQuote, rightStyleAncestor.getParentNode(), index);
            bQuote.appendChild(rightStyleAncestor);
            _normalizeNode(xmlView, resolver, doc, rightStyleAncestor);

            // With a shared parent, the nodes strictly between the two blockquotes are normalized,
            // from nextSibling through prevSibling.
            if (leftSAParent == rightSAParent)
            {
                // Both ancestors had the same parent
                if (nextSibling == rightStyleAncestor || prevSibling == leftStyleAncestor)
                {
                    // Nothing in between
                    return;
                }
    
                // Normalize every node from nextSibling up to prevSibling
                Node tmpChild = nextSibling;
f1:            while (tmpChild != null)
                {
                    // The next sibling is read before normalizing, because _normalizeNode may
                    // remove tmpChild.
                    Node nsb = tmpChild.getNextSibling();
                    _normalizeNode(xmlView, resolver, doc, tmpChild);
                    if (tmpChild == prevSibling)
                        break f1;
    
                    tmpChild = nsb;
                }
            }
            else
            {
                // Normalize following siblings on the way up from
                // leftStyleAncestor to common ancestor
                Node parent1 = leftSAParent;
                // Climbs from the left list's parent to the child of commonAncestor, normalizing
                // every following sibling at each level, then moves nextSibling to the sibling
                // after that top-level node.
                if (parent1 != commonAncestor)
                {
                    Node sib = nextSibling;
                    while (sib != null)
                    {
                        Node tmpNextSb = sib.getNextSibling();
                        _normalizeNode(xmlView, resolver, doc, sib);
                        sib = tmpNextSb;
                    }
    
                    while (parent1.getParentNode() != commonAncestor)
                    {
                        sib = parent1.getNextSibling();
                        while (sib != null)
                        {
                            Node tmpNextSb = sib.getNextSibling();
                            _normalizeNode(xmlView, resolver, doc, sib);
                            sib = tmpNextSb;
                        }
                        parent1 = parent1.getParentNode();
                    }
                    nextSibling = parent1.getNextSibling();
                }
                else
                {
                    // When the left list sits directly under the common ancestor, the list itself
                    // marks the left edge of the middle range.
                    parent1 = leftStyleAncestor;
                }
    
                // Normalize previous siblings on the way up from
                // rightStyleAncestor to common ancestor
                Node parent2 = rightSAParent;
                // Mirror climb from the right list, normalizing previous siblings at each level
                // and ending with prevSibling under the common ancestor.
                if (parent2 != commonAncestor)
                {
                    Node sib = prevSibling;
                    while (sib != null)
                    {
                        Node tmpNextSb = sib.getPreviousSibling();
                        _normalizeNode(xmlView, resolver, doc, sib);
                        sib = tmpNextSb;
                    }
    
                    while (parent2.getParentNode() != commonAncestor)
                    {
                        sib = parent2.getPreviousSibling();
                        while (sib != null)
                        {
                            Node tmpPrevSb = sib.getPreviousSibling();
                            _normalizeNode(xmlView, resolver, doc, sib);
                            sib = tmpPrevSb;
                        }
                        parent2 = parent2.getParentNode();
                    }
                    prevSibling = parent2.getPreviousSibling();
                }
                else
                {
                    parent2 = rightStyleAncestor;
                }
    
                // If no sibling between nextSibling and prevSibling, there is nothing to 
                // do here.
                if (nextSibling == parent2 || prevSibling == parent1)
                    return;
                
                // Normalize all nodes in between, starting with nextSibling
                Node tmpChild = nextSibling;          
    f6:          while (tmpChild != null)
                {
                    Node nsb = tmpChild.getNextSibling();
                    _normalizeNode(xmlView, resolver, doc, tmpChild);
                    if (tmpChild == prevSibling)
                        break f6;
                    
                    tmpChild = nsb;
                }
            }
        }
    }

    /**
     * True if the node or any ancestor is the list element; a null node returns false.
     */
    private boolean isInsideStyleContent(XmlView xmlView, Node node)
    {
        while (node != null)
        {
            if (isSameAsStyleContent(xmlView, node))
                return true;
            node = node.getParentNode();
        }
        return false;
    }

    private boolean isSameAsStyleContent(XmlView xmlView, Node node)
    {
        // Matching is by the key the view reports for the node, so any element with the same key
        // counts, whatever its tag.
        if (xmlView.getNodeXmlKey(node).equals(_mListMetaKey)) 
            return true;
        return false;
    }
    
    /**
     * True only if the node is a list element or every child is, recursively; text and empty
     * elements that are not list elements make it false, so a div holding a ul plus whitespace
     * text returns false.
     */
    private boolean nodeContainStyleContent
      (XmlView xmlView, WebAppMetadataResolver resolver, Node node)
    {
        if (isSameAsStyleContent(xmlView, node))
            return true;
        
        if (resolver.allowsChildren(node) && node.getFirstChild() != null)
        {
            // Some allowsChildren such as text return false.
            Node child = node.getFirstChild();
            while (child != null)
            {
                if (!nodeContainStyleContent(xmlView, resolver, child))
                    return false;
                child = child.getNextSibling();
            }
        }
        else
        {
            return false;
        }
        
        return true;
    }

    /**
     * Same test applied to the children in [startOffset, endOffset) of node; an empty range or a
     * node that takes no children gives false.
     */
    private boolean nodeContainStyleContent
      (XmlView xmlView, WebAppMetadataResolver resolver, Node node, 
        int startOffset, int endOffset)
    {
        int count = endOffset - startOffset;
        if (resolver.allowsChildren(node) && count > 0)
        {
            Node child = DomUtils.getChildAtIndex(node, startOffset);
            while (count > 0 && child != null)
            {
                Node next = child.getNextSibling();
                if (!nodeContainStyleContent(xmlView, resolver, child))
                    return false;
                child = next;
                --count;
            }
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Unwraps li, ol and ul nodes: the node's children move to its place in its parent, with each
     * run of inline children gathered into one new p, and the node is removed; it also recurses
     * through the children of any block node.
     */
    private void _normalizeNode
      (XmlView xmlView, WebAppMetadataResolver resolver, Document doc, Node parentNode) 
    {
        if (!resolver.allowsChildren(parentNode))
            return;
        
        final boolean isBlock = ModelQueryUtils.isBlock(resolver, parentNode);
        final boolean containBlock = 
            ModelQueryUtils.contiansBlockElement(resolver, parentNode);
        
        // Inline-only non-block nodes cannot contain lists to unwrap, so they are left as they
        // are.
        if (!isBlock && !containBlock)
            return;
  
        Node firstChild = null;
        // The first child is saved before children are moved, because the later recursion walks
        // from it.
        if (parentNode.getFirstChild() != null)
            firstChild = parentNode.getFirstChild();
        
        final XmlKey key = xmlView.getNodeXmlKey(parentNode);
        if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)) ||
            key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)) ||
            key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)))
        {
            Node pParentNode =  parentNode.getParentNode(); 
            
            // Children are inserted at the list node's index, which pushes the list node right;
            // e.g. a ul at 2 holding two li gives li at 2 and 3, with the ul at 4 until it is
            // removed.
            int index = DomUtils.getChildIndex(parentNode);
            Node pNode = null;
            boolean pInserted = false;
            
            // Move the children out of the list element, wrapping runs of
            // inline content into a paragraph
            Node tmpChild = firstChild;
            while (tmpChild != null)
            {
                Node nextChild = tmpChild.getNextSibling();
                if (XmlDomUtils.isForeignContent(tmpChild, xmlView.getContext().getGrammarProvider()) ||
                    ModelQueryUtils.isBlock(resolver, tmpChild) ||
                    ModelQueryUtils.contiansBlockElement(resolver, tmpChild))
                {
                    // A block or foreign child moves as is and ends the current paragraph, so the
                    // inline content after it starts a new p.
                    pNode = null;
                    pInserted = false;
                }
                else if (pNode == null && XmlDomUtils.isEmptyTextNode(tmpChild))
                {
                    // White space between items moves out as it is, not into a paragraph.
                }
                else
                {
                    if (pNode == null)
                        pNode = 
                            TransformationUtil.createNode(doc, _mNs, HtmlMetadataKeys.P_EL_NAME);
                    
                    // Appending to the p moves the child; tmpChild then stands for the p so that
                    // it is inserted only once, on its first use.
                    pNode.appendChild(tmpChild);
                    tmpChild = pNode;
                }
    
                if (tmpChild != pNode || 
                    (tmpChild == pNode && !pInserted))
                {
                    DomUtils.insertChildAtIndex(tmpChild, pParentNode, index);
                    ++index;
                    if (tmpChild == pNode)
                        pInserted = true;
                }
                
                tmpChild = nextChild;
            }
            
            // An empty li leaves a p holding an nbsp in its place, so the item does not vanish;
            // empty ul and ol are simply removed.
            if (firstChild == null && 
                key.equals(TransformationUtil.getXmlKey(_mNs, 
                    HtmlMetadataKeys.LI_EL_NAME)))
            {
                pNode = 
                    TransformationUtil.createNode(doc, _mNs, HtmlMetadataKeys.P_EL_NAME);
                pNode.appendChild(XmlDomUtils.createNbspTextNode(doc));
                DomUtils.insertChildAtIndex(pNode, pParentNode, index);
            }
            pParentNode.removeChild(parentNode);
                        
            // With no block children nothing is left to unwrap further down.
            if (!containBlock)
                return;
        }

        // An li is not descended into; its block children stay as moved.
        if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)))
            return;
        
        // Recursion starts from the saved first child, in its new position, and follows sibling
        // links from there.
        Node tmpChild = firstChild;
        while (tmpChild != null)
        {
            Node nextChild = tmpChild.getNextSibling();
            _normalizeNode(xmlView, resolver, doc, tmpChild);

            tmpChild = nextChild;
        }
    }
}
