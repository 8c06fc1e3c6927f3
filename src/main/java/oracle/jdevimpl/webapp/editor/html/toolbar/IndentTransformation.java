/*
 * Indents an HTML selection in an editor DOM by moving selected content into blockquote elements,
 * while list items are nested into a ul or ol under the item before them. doTransform turns the
 * range into node and offset pairs and passes a single-node selection to transformWithin and a
 * wider one to transformAcross at the lowest common ancestor. Both cut ancestor chains with
 * ModelDomUtil.splitDeep and fall back on the transformInside overloads and handleInnerList. Caret
 * inserts leave a node in the backup fields, which doTransform clears at each call and reads to
 * build the returned range.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Indent handler - this provides the implementation for indenting.
 * When there are selected text, it nests as many text as possible, which means it
 * does not create a new BlockQuote element between two lists. The list elements are
 * nested in place
 */
public class IndentTransformation implements Transformation 
{
    /**
     * Places no condition on the view or range, so indent is offered for every selection,
     * including a caret.
     */
    @Override
    public boolean canTransform(XmlView xmlView, DomRange range) 
    {
        return true;
    }

    /**
     * Works in three steps: record where the result range should end up, restructure the DOM, then
     * rebuild a range. The returned range is chosen in priority order: a single selected element
     * still in the tree, then the backup node left by a caret insert, then the recorded endpoints;
     * if none applies the result is null.
     */
    @Override
    public DomRange doTransform(XmlView xmlView, Document doc, DomRange range) throws XmlCommitException
    {
        // The helpers below work on (node, child-or-character offset) pairs, so the DomRange is
        // converted once up front.
        TransformationUtil.TransformationRange tRange = TransformationUtil.getTransformationRangeFromDomRange(range);
        
        Node startNode = tRange.getStartNode();
        int startOffset = tRange.getStartOffset();
        Node endNode = tRange.getEndNode();
        int endOffset = tRange.getEndOffset();

        WebAppMetadataResolver resolver = (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();
        // Per-call state is reset here; the backup fields must start empty so that a node
        // remembered by an earlier call is never reused as this call's result.
        _mCollapse = TransformationUtil.isCollapsed(range);
        _mBackupRtnNode = null;
        _mBackupRtnOffset = -1;

        Node rtnStartNode = startNode;
        Node rtnEndNode = endNode;
        // An offset of -1 marks an endpoint held as a node rather than a position; it is turned
        // into parent plus index only after the transform, once the node has reached its new
        // place.
        int rtnStartOffset = -1;
        int rtnEndOffset = -1;

        // Equal offsets keep the raw positions, which is how a caret or an empty range is carried
        // through.
        if (startOffset == endOffset)
        {
            rtnStartOffset = startOffset;
            rtnEndOffset = endOffset;
        }
        else
        {
            // When the start is an element with children, its offset names a child; that child is
            // remembered instead, because it may be moved into a blockquote and the old offset
            // would then point at the wrong place.
            if (resolver.allowsChildren((rtnStartNode)) && rtnStartNode.getFirstChild() != null)
            {
                rtnStartNode = DomUtils.getChildAtIndex(rtnStartNode, startOffset);
            }
            else
                rtnStartOffset = startOffset;

            // The end offset is exclusive, so the last selected child is at endOffset - 1; an end
            // offset of 3 remembers child 2. With endOffset 0 no child of the end node is selected
            // and the raw offset is kept.
            if (resolver.allowsChildren(rtnEndNode) && rtnEndNode.getFirstChild() != null && endOffset > 0)
            {
                rtnEndNode = DomUtils.getChildAtIndex(rtnEndNode, endOffset - 1);
            }
            else
                rtnEndOffset = endOffset;
        }

        Node specialRtnNode = null;

        if (startNode == endNode)
        {
            // Exactly one child is selected, such as offsets 2 to 3 in an element: that child is
            // reselected afterwards wherever it ends up.
            if ((endOffset - startOffset) == 1 && resolver.allowsChildren(startNode))
            {
                // Single elements
                specialRtnNode = DomUtils.getChildAtIndex(startNode, startOffset);
            }

            transformWithin(xmlView, resolver, doc, startNode, startOffset, endOffset);
        }
        else
        {
            // Different end nodes are handled at their lowest common ancestor, which bounds every
            // split made on their behalf.
            Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);

            transformAcross(xmlView, resolver, doc, commonAncestor, startNode, startOffset, endNode, endOffset);
        }

        DomRange rtnrange = null;

        // The parent check skips a node that the transform left detached, since no range can be
        // built around it.
        if (specialRtnNode != null && specialRtnNode.getParentNode() != null)
        {
            rtnrange = DomRange.create(DomPositionFactory.before(specialRtnNode),
                                       DomPositionFactory.after(specialRtnNode),
                                       DocumentTreeTraversal.INSTANCE);
        }
        else if (_mBackupRtnNode != null)
        {
            // Go through the queue of the backup Rtn nodes.
            if (_mBackupRtnOffset != -1)
            {
                // A backup offset gives a caret inside the backup node, e.g. offset 0 of the
                // non-breaking-space text put into a new blockquote; an offset of -1 selects the
                // whole node instead.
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
        else if (rtnStartNode.getParentNode() != null &&
                 rtnEndNode.getParentNode() != null)
        {
            // Node endpoints become positions in their current parent now that the tree has
            // changed: the start sits before its node and the end after it, so an end node at
            // child index 2 gives end offset 3.
            if (rtnStartOffset == -1)
            {
                rtnStartOffset = DomUtils.getChildIndex(rtnStartNode);
                rtnStartNode = rtnStartNode.getParentNode();
            }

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

        // Null comes back when neither special node applies and an endpoint has lost its parent.
        return rtnrange;
    }

    /**
     * Indents a range whose two ends lie in startNode. It climbs from startNode while a blockquote
     * may wrap the node and the node is neither a blockquote nor a form, noting the deepest
     * block-level node on the way (splitFromNode), the child offsets of the selection, and the
     * nearest blockquote just before or after the path. At the node where the climb stops it nests
     * a list item, indents inside that node, or cuts the inline run around the selection out of
     * splitFromNode and moves it into a new or neighbouring blockquote.
     */
    @SuppressWarnings("unused")
    private void transformWithin(XmlView xmlView, WebAppMetadataResolver resolver, Document doc,
                                 Node startNode, int startOffset, int endOffset) throws XmlCommitException
    {
        // A caret, or a block for which canHaveParent reports false, is first tried in place; the
        // climb below runs only when transformInside reports that it did nothing.
        if ((startOffset == endOffset ||
             (ModelQueryUtils.isBlock(resolver, startNode) &&
              !canHaveParent(resolver, startNode))) &&
            transformInside(xmlView, resolver, doc, startNode, startOffset, endOffset))
        {
            return;
        }

        boolean checkBeforeIndent = false;
        boolean checkAfterIndent = false;

        Node beforeIndentNode = null;
        Node afterIndentNode = null;

        Node splitFromNode = null;
        int startIndex = 0;
        int endIndex = 0;

        // index ends as the child position, inside the node where the climb stops, of the subtree
        // that leads down to the selection.
        int index = 0;

        Node start = startNode;

        while (start != null)
        {
            XmlKey key = xmlView.getNodeXmlKey(start);
            boolean canBeInside = canBeInside(xmlView, start);

            // The climb continues while canBeInside holds and the node is not a blockquote or a
            // form, so an existing blockquote or form is where restructuring happens.
            if (canBeInside &&
                !key.equals(getMetadataKey()) && !key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.FORM_EL_NAME)))
            {
                Node parent = start.getParentNode();

                if (ModelQueryUtils.isBlock(resolver, start) ||
                    ModelQueryUtils.contiansBlockElement(resolver, start))
                {
                    // On startNode itself the selected children form the range, held inclusively:
                    // offsets 1 to 4 give startIndex 1 and endIndex 3.
                    if (start == startNode)
                    {
                        startIndex = startOffset;
                        endIndex = endOffset - 1;
                    }

                    // Only the deepest block-level node becomes the split point; neighbour
                    // blockquotes noted below it are forgotten, so merging only looks at siblings
                    // of splitFromNode or of nodes above it.
                    if (splitFromNode == null)
                    {
                        splitFromNode = start;

                        afterIndentNode = null;
                        beforeIndentNode = null;
                    }
                }
                else
                {
                    // An inline node on the path stands for the whole selection at the next level
                    // up, so the range becomes its own position in its parent.
                    if (parent != null)
                    {
                        startIndex = endIndex = DomUtils.getChildIndex(start);
                    }
                }

                // Looks for a blockquote right before the current node, so the moved content can
                // join it instead of starting a new one; the first one found is kept.
                Node tmpNode = start.getPreviousSibling();
                // White space between the blocks does not keep them apart.
                while (XmlDomUtils.isEmptyTextNode(tmpNode))
                    tmpNode = tmpNode.getPreviousSibling();

                if (tmpNode != null && beforeIndentNode == null &&
                    xmlView.getNodeXmlKey(tmpNode).equals(getMetadataKey()))
                {
                    beforeIndentNode = tmpNode;
                }

                tmpNode = start.getNextSibling();
                while (XmlDomUtils.isEmptyTextNode(tmpNode))
                    tmpNode = tmpNode.getNextSibling();

                if (tmpNode != null && afterIndentNode == null &&
                    xmlView.getNodeXmlKey(tmpNode).equals(getMetadataKey()))
                {
                    afterIndentNode = tmpNode;
                }

                // Recorded before moving up, so at the stopping node index is the position of the
                // child just climbed from.
                if (parent != null)
                    index = DomUtils.getChildIndex(start);

                start = parent;
            }
            else
            {
                boolean handleAsInnerList = false;

                // An li reached through its first child, or the li that is startNode itself (where
                // index is still 0), is indented whole by nesting it under the previous item,
                // provided the split point, if any, is also the first child of its parent.
                if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)) && index == 0 &&
                    (splitFromNode == null || DomUtils.getChildIndex(splitFromNode) == 0))
                {
                    handleAsInnerList = true;
                }

                if (handleAsInnerList)
                {
                    handleInnerList(xmlView, resolver, doc, start, true);
                }
                else
                {
                    // The climb stopped at startNode at once, so the selection is indented
                    // directly within it.
                    if (start == startNode)
                    {

                        transformInside(xmlView, resolver, doc, startNode, startOffset, endOffset);
                    }
                    else if (splitFromNode == null)
                    {
                        transformInside(xmlView, resolver, doc, start, startIndex, endIndex + 1);
                    }
                    else
                    {
                        // A block was met: the run of inline siblings around the selection inside
                        // splitFromNode is widened both ways until a block or block-holding
                        // sibling, so a partly selected line is indented whole. With children
                        // [text, b, div, i, text] and the selection on i, the run grows from i to
                        // the final text.
                        Node curChild = splitFromNode;

                        Node startChild = DomUtils.getChildAtIndex(curChild, startIndex);

                        curChild = startChild;

                        while (curChild != null)
                        {
                            if (ModelQueryUtils.isBlock(resolver, curChild) ||
                                ModelQueryUtils.contiansBlockElement(resolver, curChild))
                            {
                                break;
                            }

                            startChild = curChild;

                            curChild = curChild.getPreviousSibling();
                        }

                        Node endChild = DomUtils.getChildAtIndex(splitFromNode, endIndex);
                        curChild = endChild;

                        while (curChild != null)
                        {
                            if (ModelQueryUtils.isBlock(resolver, curChild) ||
                                ModelQueryUtils.contiansBlockElement(resolver, curChild))
                            {
                                break;
                            }

                            endChild = curChild;
                            curChild = curChild.getNextSibling();
                        }

                        // splitDeep cuts the chain from splitFromNode up to start at the run's
                        // edges: leftTree receives what came before startChild and rightTree what
                        // came after endChild, as separate trees that are put back into start
                        // below, or null when nothing was cut; the run is then the child of start
                        // at index.
                        Node leftTree =
                            ModelDomUtil.splitDeep(splitFromNode, DomUtils.getChildIndex(startChild),
                                                   start, false, true);

                        Node rightTree =
                            ModelDomUtil.splitDeep(splitFromNode,
                                                   DomUtils.getChildIndex(endChild) + 1, start, true,
                                                   true);

                        Node child = DomUtils.getChildAtIndex(start, index);

                        Node bqNode = null;
                        boolean append = true;

                        boolean usingExistingBqNode = true;

                        // An existing neighbour blockquote is reused only when nothing is left
                        // between it and the run: an empty left side lets the preceding blockquote
                        // take the run at its end, an empty right side lets the following one take
                        // it at its front.
                        if (leftTree == null && beforeIndentNode != null)
                        {
                            bqNode = beforeIndentNode;
                        }
                        else if (rightTree == null && afterIndentNode != null)
                        {
                            bqNode = afterIndentNode;
                            append = false;
                        }
                        else
                        {
                            bqNode = getStyleSupportedNode(xmlView, doc, null);
                            usingExistingBqNode = false;
                        }

                        boolean handled = false;
                        // Content moved into an existing blockquote must arrive as blocks: an
                        // inline child holding blocks is split into block pieces by the
                        // handleBlockElement helpers, and a plain inline child is first wrapped in
                        // a new p. A new blockquote takes the child as it is.
                        if (usingExistingBqNode)
                        {
                            boolean isBlock = ModelQueryUtils.isBlock(resolver, child);
                            boolean containBlock = ModelQueryUtils.contiansBlockElement(resolver, child);
  
                            if (!isBlock && containBlock)
                            {
                                if (append)
                                {
                                    handleBlockElementThroughAppend(resolver, doc, child, bqNode, start);
                                }
                                else
                                {
                                    handleBlockElementThroughPrepend(resolver, doc, child, bqNode, start);
                                }
                                handled = true;        
                            }
                            else
                            {
                                if (!isBlock)
                                {
                                    Node pNode = createPNode(doc);
                                    pNode.appendChild(child);

                                    child = pNode;
                                }
                            }
                        }

                        if (!handled)
                        {
                            if (append)
                            {
                                bqNode.appendChild(child);
                            }
                            else
                            {
                                DomUtils.insertChildAtIndex(child, bqNode, 0);
                            }
                        }

                        // Only a new blockquote goes in through the base model, at index, where
                        // the run used to be; moving child into it already took the child out of
                        // start.
                        if (!usingExistingBqNode)
                        {
                            DomPosition pos = XmlDomUtils.createDomPosition(start, index);

                            xmlView.getBaseModel().insertNode(bqNode, pos, false);
                        }

                        // Insert positions follow from what now sits at index: a new blockquote
                        // occupies index, so the right part goes at index + 1; with a reused
                        // blockquote child has left start, so the right part takes index. The left
                        // part goes in last at index, pushing the rest one place on.
                        if (rightTree != null)
                        {
                            if (!usingExistingBqNode)
                            {
                                DomUtils.insertChildAtIndex(rightTree, start, index + 1);
                            }
                            else
                            {
                                DomUtils.insertChildAtIndex(rightTree, start, index);
                            }
                        }

                        if (leftTree != null)
                        {
                            DomUtils.insertChildAtIndex(leftTree, start, index);
                        }
                    }
                }

                // Restructuring happens at the first stopping node only; the loop never goes past
                // it.
                break;
            }
        }
    }

    /**
     * Indents between two offsets of startNode and reports false when it changed nothing, so
     * callers can try another way. A caret nests an li, inserts a blockquote holding a
     * non-breaking space at the caret, or wraps startNode itself; a range is handled only inside a
     * block that may have a blockquote below it.
     */
    private boolean transformInside(XmlView xmlView, WebAppMetadataResolver resolver, Document doc,
                                    Node startNode, int startOffset, int endOffset) throws XmlCommitException
    {
        if (startOffset == endOffset)
        {
            XmlKey key = xmlView.getNodeXmlKey(startNode);

            if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)))
            {
                handleInnerList(xmlView, resolver, doc, startNode, false);
            }
            else if (canHaveParent(resolver, startNode))
            {
                // insert bqNode, select it and return
                Node bqNode = getStyleSupportedNode(xmlView, doc, null);

                // The non-breaking space gives the new blockquote content and a spot for the
                // caret, which doTransform places at offset 0 of this text.
                Node txtNode = XmlDomUtils.createNbspTextNode(doc);

                bqNode.appendChild(txtNode);

                // Indent is inserted through the baseModel
                DomPosition pos = XmlDomUtils.createDomPosition(startNode, startOffset);

                xmlView.getBaseModel().insertNode(bqNode, pos, false);

                _mBackupRtnNode = txtNode;
                _mBackupRtnOffset = 0;

                _mCollapse = true;
            }
            else if (!XmlDomUtils.isTextNode(startNode) && canBeInside(xmlView, startNode))
            {
                Node bqNode = getStyleSupportedNode(xmlView, doc, null);

                DomPosition pos = XmlDomUtils.createDomPosition(startNode.getParentNode(),
                                                                DomUtils.getChildIndex(startNode));

                xmlView.getBaseModel().insertNode(bqNode, pos, false);

                // The blockquote is inserted at startNode's position in its parent and then
                // startNode is moved into it.
                bqNode.appendChild(startNode);

                // The new blockquote becomes the result; offset 0 makes doTransform place a caret
                // at its start.
                _mBackupRtnNode = bqNode;
                _mBackupRtnOffset = 0;

                _mCollapse = true;
            }
            else if (XmlDomUtils.isTextNode(startNode))
            {
                // A caret in text that took none of the branches above is left to the caller's
                // ancestor walk.
                return false;
            }
        }
        else
        {
            if (ModelQueryUtils.isBlock(resolver, startNode))
            {
                // canBeAncestor must allow a blockquote somewhere under startNode, else nothing
                // here can be indented.
                if (!TransformationUtil.canBeAncestor(xmlView, startNode, getMetadataKey()))
                {
                    return false;
                }

                // List the start and end node
                Node startChild = DomUtils.getChildAtIndex(startNode, startOffset);

                Node rtnStartNode = startChild;

                // As in transformWithin, the selection widens over neighbouring inline children
                // until a block or block-holding child, so whole lines move.
                Node curChild = startChild;

                while (curChild != null)
                {
                    if (ModelQueryUtils.isBlock(resolver, curChild) ||
                        ModelQueryUtils.contiansBlockElement(resolver, curChild))
                    {
                        break;
                    }

                    startChild = curChild;

                    curChild = curChild.getPreviousSibling();
                }

                Node endChild = null;

                // endOffset is exclusive; 0 selects no child and leaves endChild null.
                if (endOffset > 0)
                    endChild = DomUtils.getChildAtIndex(startNode, endOffset - 1);

                curChild = endChild;
                Node rtnEndNode = endChild;

                while (curChild != null)
                {
                    if (ModelQueryUtils.isBlock(resolver, curChild) ||
                        ModelQueryUtils.contiansBlockElement(resolver, curChild))
                    {
                        break;
                    }

                    endChild = curChild;
                    curChild = curChild.getNextSibling();
                }

                // count is the number of children in the widened run, inclusive at both ends:
                // indices 2 through 5 give 4. Zero means there was no child to take.
                int count = 0;

                if (startChild != null && endChild != null)
                {
                    count =
                            DomUtils.getChildIndex(endChild) + 1 - DomUtils.getChildIndex(startChild);
                }

                if (count == 0)
                {
                    return false;
                }

                boolean handleAsInnerList = false;

                XmlKey key = xmlView.getNodeXmlKey(startNode);

                // Inside ul or ol each selected child is an item to nest, not content to wrap.
                if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)) ||
                    key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)))
                {
                    handleAsInnerList = true;
                }
                else if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)) &&
                         startChild.getPreviousSibling() == null)
                {
                    // A run that starts at the li's first child means the item itself is indented,
                    // so the whole li is nested under the previous item.
                    handleInnerList(xmlView, resolver, doc, startNode, false);

                    return true;
                }

                if (handleAsInnerList && count > 0)
                {
                    // The next sibling is read before handleInnerList moves startChild; the rest
                    // of the run then follows into the list that call returned, which with false
                    // as last argument is placed in the tree. nextChild is read before each move
                    // because moving changes the sibling links.
                    curChild = startChild.getNextSibling();

                    Node newOlUlNode =
                        handleInnerList(xmlView, resolver, doc, startChild, false);

                    count--;

                    while (count > 0 && curChild != null)
                    {
                        Node nextChild = curChild.getNextSibling();

                        startNode.removeChild(curChild);

                        newOlUlNode.appendChild(curChild);

                        curChild = nextChild;

                        count--;
                    }
                }
                else
                {
                    Node indentNode = null;
                    Node pNode = null;
                    boolean indentNodeReplaced = false;
                    boolean mergingWithExistingBqNode = false;
                    boolean append = true;
                    int prependAt = 0;

                    // A blockquote directly before the run takes it at its end; failing that, one
                    // directly after takes it at its front. Unlike transformWithin, white space
                    // between them is not skipped here.
                    Node tmpNode = startChild.getPreviousSibling();

                    if (tmpNode != null && xmlView.getNodeXmlKey(tmpNode).equals(getMetadataKey()))
                    {
                        indentNode = tmpNode;
                        indentNodeReplaced = true;
                        mergingWithExistingBqNode = true;
                    }
                    else
                    {
                        tmpNode = endChild.getNextSibling();

                        if (tmpNode != null && xmlView.getNodeXmlKey(tmpNode).equals(getMetadataKey()))
                        {
                            indentNode = tmpNode;
                            indentNodeReplaced = true;
                            mergingWithExistingBqNode = true;
                            append = false;
                        }
                    }

                    curChild = startChild;

                    // Each pass moves one child of the run. A nested ul or ol, or a child that
                    // cannot go in a blockquote, ends the current blockquote, so the next
                    // wrappable child starts a new one.
                    while (count > 0 && curChild != null)
                    {
                        Node nextChild = curChild.getNextSibling();

                        key = xmlView.getNodeXmlKey(curChild);

                        if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)) ||
                            key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)))
                        {
                            handleInnerList(xmlView, resolver, doc, curChild, false);

                            indentNode = null;
                            indentNodeReplaced = false;
                            mergingWithExistingBqNode = false;
                        }
                        else if (canBeInside(xmlView, curChild))
                        {
                            // Joining an existing blockquote: consecutive plain inline children
                            // are gathered into one new p, which alone goes into the blockquote;
                            // an inline child holding blocks is split into block pieces and ends
                            // that p.
                            if (mergingWithExistingBqNode)
                            {
                                boolean isBlock = ModelQueryUtils.isBlock(resolver, curChild);
                                boolean containBlock =
                                    ModelQueryUtils.contiansBlockElement(resolver, curChild);

                                if (!isBlock)
                                {
                                    if (containBlock)
                                    {
                                        if (append)
                                        {
                                            handleBlockElementThroughAppend(resolver, doc, curChild, indentNode, startNode);
                                        }
                                        else
                                        {
                                            handleBlockElementThroughPrepend(resolver, doc, curChild, indentNode, startNode);  
                                        }

                                        curChild = null;
                                        pNode = null;
                                    }
                                    else if (pNode == null)
                                    {
                                        pNode = createPNode(doc);
                                        pNode.appendChild(curChild);

                                        curChild = pNode;
                                    }
                                    else
                                    {
                                        pNode.appendChild(curChild);

                                        curChild = null;
                                    }
                                }
                                
                                if (curChild != null)
                                {
                                    if (append)
                                    {
                                        indentNode.appendChild(curChild);
                                    }
                                    else
                                    {
                                        // The content goes in front of the following blockquote's
                                        // own children, after what was put there before it.
                                        DomUtils.insertChildAtIndex(curChild, indentNode, prependAt++);
                                    }
                                }
                            }
                            else
                            {
                                // Without a neighbour to join, one new blockquote is created for
                                // the run and inserted through the base model at the first moved
                                // child's index; later children of the run are moved into it.
                                if (indentNode == null)
                                {
                                    indentNode = getStyleSupportedNode(xmlView, doc, null);
                                }

                                if (!indentNodeReplaced)
                                {
                                     // Insert indentNode node into new tree and remove curChild
                                    int idx = DomUtils.getChildIndex(curChild);

                                    DomPosition pos = XmlDomUtils.createDomPosition(startNode, idx);

                                    xmlView.getBaseModel().insertNode(indentNode, pos, false);

                                    indentNodeReplaced = true;
                                }

                                startNode.removeChild(curChild);

                                indentNode.appendChild(curChild);
                            }
                        }
                        else
                        {
                            // A child that cannot sit in a blockquote is indented inside instead,
                            // across all its children (none if it takes no children).
                            int ccount = 0;
                            if (resolver.allowsChildren(curChild))
                                ccount = XmlDomUtils.getChildCount(curChild);
                            transformInside(xmlView, resolver, doc, curChild, 0, ccount);

                            indentNode = null;
                            indentNodeReplaced = false;
                            mergingWithExistingBqNode = false;            
                        }

                        curChild = nextChild;
                        count--;
                    }
                }
            }
            else
            {
                return false;
            }
        }

        return true;
    }
    /**
     * Indents a range whose ends lie in different nodes under commonAncestor. Each end is followed
     * up to the ancestor's child on its path to find where the selected content starts and ends;
     * nodes that cannot go in a blockquote have their own content indented instead. The nearest
     * node at or above commonAncestor that cannot be inside a blockquote, or is a form or
     * blockquote, becomes splitAncestorNode; chains are cut there and each top-level piece between
     * the ends moves into a blockquote inserted in it.
     */
    private void transformAcross(XmlView xmlView, WebAppMetadataResolver resolver, Document doc,
                                 Node commonAncestor, Node startNode,
                                 int startOffset, Node endNode, int endOffset) throws XmlCommitException
    {
        // An inline common ancestor with no blocks is indented as a single node, as if it alone
        // were selected in its parent.
        if (!ModelQueryUtils.isBlock(resolver, commonAncestor) &&
                 !ModelQueryUtils.contiansBlockElement(resolver, commonAncestor))
        {
            // Split at the common ancestor
            int index = DomUtils.getChildIndex(commonAncestor);

            transformWithin(xmlView, resolver, doc, commonAncestor.getParentNode(), index, index + 1);
            return;
        }

        XmlKey key = xmlView.getNodeXmlKey(commonAncestor);

        // Lists are handled separately
        if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)) ||
            key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)) ||
            key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)))
        {
            transformListAcross(xmlView, resolver, doc, commonAncestor, key, startNode, startOffset, endNode, endOffset);

            return;
        }

        // Left side: climb from startNode to the child of commonAncestor on its path, choosing
        // leftSplitFromNode and startIndex as transformWithin does; an li that fails the first
        // test still counts as a split point.
        boolean leftSideHandled = false;

        int startIndex = 0;

        int index = 0;

        Node leftSplitFromNode = null;
        Node start = startNode;
        Node parent;

        while (start != null && start != commonAncestor)
        {
            parent = start.getParentNode();

            if (!leftSideHandled)
            {
                key = xmlView.getNodeXmlKey(start);
                boolean canBeInside = canBeInside(xmlView, start);

                if (canBeInside &&
                    !key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.FORM_EL_NAME)))
                {
                    if (ModelQueryUtils.isBlock(resolver, start) ||
                        ModelQueryUtils.contiansBlockElement(resolver, start))
                    {
                        if (start == startNode)
                        {
                            startIndex = startOffset;
                        }

                        if (leftSplitFromNode == null)
                        {
                            leftSplitFromNode = start;
                        }
                    }
                    else
                    {
                        startIndex = DomUtils.getChildIndex(start);
                    }
                }
                else if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)))
                {
                    if (leftSplitFromNode == null)
                    {
                        leftSplitFromNode = start;
                        if (start == startNode)
                        {
                             startIndex = startOffset;
                        }
                        else
                        {
                            startIndex = index;
                        }
                    }
                }
                else
                {
                    // All previous nodes will remain as is.
                    // This node needs to be transformed.

                    transformInside(xmlView, resolver, doc, start);
                    leftSplitFromNode = null;
                    leftSideHandled = true;
                }
            }
            else if (leftSplitFromNode == null)
            {
                int count = 0;

                if (resolver.allowsChildren(start))
                    count = XmlDomUtils.getChildCount(start);

                // index is the path child's position from the level below, so scanning starts just
                // after it; path child 2 scans from 3.
                int off = index + 1;
                for (int i = off; i < count; i++)
                {
                    Node child = DomUtils.getChildAtIndex(start, i);
                    boolean canBeInside = canBeInside(xmlView, child);

                    if (!canBeInside)
                    {
                        transformInside(xmlView, resolver, doc, child);
                    }
                    else if (!XmlDomUtils.isEmptyTextNode(child))
                    {
                        leftSplitFromNode = start;
                        startIndex = i;
                        break;
                    }
                }
            }

            // The climb stops on the child of commonAncestor, leaving start there for the pass
            // below; when startNode is commonAncestor the loop never runs and start stays the
            // ancestor.
            if (parent == commonAncestor)
            {
                break;
            }

            index = DomUtils.getChildIndex(start);
            start = parent;
        }

        // The right side mirrors the left: endIndex is inclusive, and scanning after a handled end
        // runs backwards from the path child.
        boolean rightSideHandled = false;
        index = 0;

        int endIndex = 0;
        Node start1 = start;
        Node rightSplitFromNode = null;

        start = endNode;

        while (start != null && start != commonAncestor)
        {
            parent = start.getParentNode();

            if (!rightSideHandled)
            {
                key = xmlView.getNodeXmlKey(start);
                boolean canBeInside = canBeInside(xmlView, start);

                if (canBeInside &&
                    !key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.FORM_EL_NAME)))
                {
                    if (ModelQueryUtils.isBlock(resolver, start) ||
                        ModelQueryUtils.contiansBlockElement(resolver, start))
                    {
                        if (start == endNode)
                        {
                            // endOffset is exclusive, so the last selected child is endOffset - 1,
                            // clamped to 0 when the range ends before the first child.
                            endIndex = endOffset - 1;

                            if (endIndex < 0)
                                endIndex = 0;
                        }

                        if (rightSplitFromNode == null)
                        {
                            rightSplitFromNode = start;
                        }
                    }
                    else
                    {
                        endIndex = DomUtils.getChildIndex(start);
                    }
                }
                else if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)))
                {
                    if (rightSplitFromNode == null)
                    {
                        rightSplitFromNode = start;
                        if (start == endNode)                            
                        {
                            endIndex = endOffset - 1;
                        }
                        else
                        {
                            endIndex = index;
                        }
                    }
                }
                else
                {
                    transformInside(xmlView, resolver, doc, start);
                    rightSplitFromNode = null;
                    rightSideHandled = true;
                }
            }
            else if (rightSplitFromNode == null)
            {
                int off = index - 1;
                for (int i = off; i >= 0; i--)
                {
                    Node child = DomUtils.getChildAtIndex(start, i);

                    boolean canBeInside = canBeInside(xmlView, child);
                    if (!canBeInside)
                    {
                        transformInside(xmlView, resolver, doc, child);
                    }
                    else if (!XmlDomUtils.isEmptyTextNode(child))
                    {
                        rightSplitFromNode = start;
                        endIndex = i;
                        break;
                    }
                }
            }

            if (parent == commonAncestor)
            {
                break;
            }

            index = DomUtils.getChildIndex(start);
            start = parent;
        }

        // An end that is commonAncestor itself is replaced by the child it points at; the end
        // offset is exclusive, so offset 3 gives child 2.
        if (start1 == commonAncestor)
        {
            start1 = DomUtils.getChildAtIndex(start1, startOffset);
        }

        if (start == commonAncestor)
        {
            endOffset--;
            if (endOffset < 0)
            {
                endOffset = 0;
            }

            start = DomUtils.getChildAtIndex(start, endOffset);
        }

        // keepLookingAtLeft false means the edge is the sibling just after a handled subtree, so
        // the run starts exactly there and is not widened.
        boolean keepLookingAtLeft = true;

        if (leftSplitFromNode == null)
        {
            // An unhandled side with no split point takes start1 itself, the top-level child, as
            // its run edge.
            if (!leftSideHandled)
            {
                leftSplitFromNode = start1.getParentNode();
                startIndex = DomUtils.getChildIndex(start1);
            }
            else
            {
                // A handled side moves on to the next top-level sibling, unless that sibling is
                // the right edge.
                Node nextSibling = start1.getNextSibling();

                if (nextSibling != null && nextSibling != start)
                {
                    leftSplitFromNode = nextSibling.getParentNode();
                    startIndex = DomUtils.getChildIndex(nextSibling);

                    keepLookingAtLeft = false;
                    start1 = nextSibling;
                }
            }
        }

        boolean keepLookingAtRight = true;

        if (rightSplitFromNode == null)
        {
            if (!rightSideHandled)
            {
                rightSplitFromNode = start.getParentNode();
                endIndex = DomUtils.getChildIndex(start);
            }
            else
            {
                Node prevSibling = start.getPreviousSibling();

                if (prevSibling != null && prevSibling != start1)
                {
                    rightSplitFromNode = prevSibling.getParentNode();
                    endIndex = DomUtils.getChildIndex(prevSibling);

                    keepLookingAtRight = false;
                    start = prevSibling;
                }
            }
        }

        if (leftSplitFromNode == null && rightSplitFromNode == null)
        {
            // We have nothing more to do
            return;
        }

        // A side still lacking a split point takes the neighbour next to its edge, toward the
        // other side.
        if (leftSplitFromNode == null)
        {
            Node nextSib = start1.getNextSibling();
            leftSplitFromNode = nextSib.getParentNode();
            startIndex = DomUtils.getChildIndex(nextSib);
            start1 = nextSib;

            keepLookingAtLeft = false;
        }

        if (rightSplitFromNode == null)
        {
            Node prevSib = start.getPreviousSibling();
            rightSplitFromNode = prevSib.getParentNode();
            endIndex = DomUtils.getChildIndex(prevSib);
            start = prevSib;

            keepLookingAtRight = false;
        }

        Node tmpNode;

        // Climbs from commonAncestor to the first node that cannot be inside a blockquote, or is a
        // form or blockquote; new blockquotes go there. index ends as the position within it of
        // the child leading down to commonAncestor, or -1 when commonAncestor is that node.
        index = -1;
        Node splitAncestorNode = commonAncestor;
        tmpNode = commonAncestor;

        while (tmpNode != null)
        {
            splitAncestorNode = tmpNode;

            key = xmlView.getNodeXmlKey(tmpNode);

            boolean canBeInside = canBeInside(xmlView, tmpNode);

            if (!canBeInside ||
                (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.FORM_EL_NAME))) ||
                key.equals(getMetadataKey()))
            {
                break;
            }

            tmpNode = tmpNode.getParentNode();

            if (tmpNode != null)
                index = DomUtils.getChildIndex(splitAncestorNode);
        }

        Node startChild = null;

        // The run edges widen over inline siblings as in transformWithin, unless the edge was
        // fixed above.
        if (leftSplitFromNode != null)
        {
            startChild = DomUtils.getChildAtIndex(leftSplitFromNode, startIndex);

            if (keepLookingAtLeft)
            {
                Node curChild = startChild;

                while (curChild != null)
                {
                    if (ModelQueryUtils.isBlock(resolver, curChild) ||
                        ModelQueryUtils.contiansBlockElement(resolver, curChild))
                    {
                        break;
                    }

                    startChild = curChild;

                    curChild = curChild.getPreviousSibling();
                }
            }
        }

        Node endChild = null;

        if (rightSplitFromNode != null)
        {
            endChild = DomUtils.getChildAtIndex(rightSplitFromNode, endIndex);

            if (keepLookingAtRight)
            {
                Node curChild = endChild;

                while (curChild != null)
                {
                    if (ModelQueryUtils.isBlock(resolver, curChild) ||
                        ModelQueryUtils.contiansBlockElement(resolver, curChild))
                    {
                        break;
                    }

                    endChild = curChild;

                    curChild = curChild.getNextSibling();
                }
            }
        }

        Node leftTree = null;

        // No cut is needed when the split point is splitAncestorNode itself, since the run then
        // already sits directly in it.
        if (leftSplitFromNode != null && leftSplitFromNode != splitAncestorNode)
        {
            leftTree =
                    ModelDomUtil.splitDeep(leftSplitFromNode, DomUtils.getChildIndex(startChild),
                                           splitAncestorNode, false, true);
        }

        Node rightTree = null;

        if (rightSplitFromNode != null && rightSplitFromNode != splitAncestorNode)
        {
            rightTree =
                    ModelDomUtil.splitDeep(rightSplitFromNode,
                                           DomUtils.getChildIndex(endChild) + 1, splitAncestorNode,
                                           true, true);
        }

        // With commonAncestor below splitAncestorNode the cut-off parts go on either side of the
        // path child at index; otherwise they go after start and before start1. Putting the left
        // part in shifts the path child one on, hence index++.
        if (rightTree != null)
        {
            int leftIndex = index;

            if (leftIndex == -1)
            {
                leftIndex = DomUtils.getChildIndex(start);
            }

            DomUtils.insertChildAtIndex(rightTree, splitAncestorNode, leftIndex + 1);
        }

        if (leftTree != null)
        {
            int rightIndex = index;

            if (index == -1)
            {
                rightIndex = DomUtils.getChildIndex(start1);
            }

            DomUtils.insertChildAtIndex(leftTree, splitAncestorNode, rightIndex);

            if (index != -1)
            {
                index++;
            }
        }

        // When commonAncestor lies below splitAncestorNode, each top-level child leaves with the
        // part of the ancestor chain that splitDeep cuts off up to it; when it is
        // splitAncestorNode, children are simply removed from it and index starts at start1's
        // position.
        boolean splitAndAdd = true;

        if (index == -1)
        {
            splitAndAdd = false;
            index = DomUtils.getChildIndex(start1);
        }

        Node bqNode = null;
        boolean bqInserted = false;

        Node splitTree = null;
        Node curChild = start1;

        // Walks from start1 through start. Consecutive wrappable pieces share one blockquote
        // inserted once at index; a piece that cannot be in one is put back at index and indented
        // internally, and the next wrappable piece starts a new blockquote. nextChild is read
        // before the piece moves.
        while (curChild != null)
        {
            Node nextChild = curChild.getNextSibling();

            if (splitAndAdd)
            {
                splitTree = ModelDomUtil.splitDeep(commonAncestor, DomUtils.getChildIndex(curChild) + 1,
                                                   splitAncestorNode, false, true);

            }
            else
            {
                splitAncestorNode.removeChild(curChild);
                splitTree = curChild;
            }

            key = xmlView.getNodeXmlKey(curChild);

            if (canBeInside(xmlView, curChild) && !key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.FORM_EL_NAME)))
            {
                if (bqNode == null)
                {
                    bqNode = getStyleSupportedNode(xmlView, doc, null);
                }

                if (!bqInserted)
                {
                    DomPosition pos = XmlDomUtils.createDomPosition(splitAncestorNode, index);

                    xmlView.getBaseModel().insertNode(bqNode, pos, false);

                    bqInserted = true;
                }

                if (splitTree != null)
                {
                    bqNode.appendChild(splitTree);
                }
            }
            else
            {
                DomUtils.insertChildAtIndex(splitTree, splitAncestorNode, index);

                // Need to transform this split tree;
                transformInside(xmlView, resolver, doc, curChild);
                bqNode = null;
                bqInserted = false;
            }

            if (curChild == start)
            {
                break;
            }

            curChild = nextChild;

            index++;
        }
    }

    /**
     * Indents all of node's content: each run of consecutive children that may sit in a blockquote
     * moves into one new blockquote inserted where the run began, and every other child is handled
     * recursively, which also ends the run. An empty node gets a blockquote holding a non-breaking
     * space at its end when allowed. Returns true when something was moved below, and true for any
     * empty node.
     */
    private boolean transformInside(XmlView xmlView, WebAppMetadataResolver resolver, Document doc,
                                    Node node) throws XmlCommitException
    {
        if (node.getFirstChild() == null)
        {
            if (canHaveParent(resolver, node))
            {
                Node bqNode = getStyleSupportedNode(xmlView, doc, null);

                bqNode.appendChild(XmlDomUtils.createNbspTextNode(doc));

                // Indent is inserted through the baseModel
                DomPosition pos =
                    XmlDomUtils.createDomPosition(node, XmlDomUtils.getChildCount(node));

                xmlView.getBaseModel().insertNode(bqNode, pos, false);
            }

            return true;
        }

        Node child = node.getFirstChild();
        Node nextChild;

        Node bqNode = null;
        boolean bqReplaced = false;

        boolean handled = false;
        while (child != null)
        {
            nextChild = child.getNextSibling();

            if (canBeInside(xmlView, child))
            {
                handled = true;

                if (bqNode == null)
                {
                    bqNode = getStyleSupportedNode(xmlView, doc, null);
                }

                if (!bqReplaced)
                {
                    // The blockquote goes in at the first child's index; removing that child then
                    // leaves the blockquote in its place.
                    int index = DomUtils.getChildIndex(child);

                    // Indent is inserted through the baseModel
                    DomPosition pos = XmlDomUtils.createDomPosition(node, index);

                    xmlView.getBaseModel().insertNode(bqNode, pos, false);

                    bqReplaced = true;
                }

                node.removeChild(child);

                bqNode.appendChild(child);
            }
            else
            {
                if (transformInside(xmlView, resolver, doc, child))
                    handled = true;
                bqNode = null;
                bqReplaced = false;
            }

            child = nextChild;
        }

        return handled;
    }

    /**
     * Nests the list items between two ends whose common ancestor is a list. For ul or ol it finds
     * the nearest li above each end, lifts each past foreign-content wrappers, and moves every
     * sibling from the left item through the right one into a new list of the enclosing kind,
     * appended to the item before the left one or put at the left item's old place. A common li is
     * nested as one item.
     */
    private void transformListAcross(XmlView xmlView, WebAppMetadataResolver resolver, Document doc, Node commonAncestor, XmlKey key, Node startNode, int startOffset, Node endNode, int endOffset)
    {
        // We got to handle UL/OL/LI
        if (!key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)))
        {
            // We need to get the first li on each side.
            Node leftLiNode = null;

            Node start = startNode;
            Node parent;

            while (start != null && start != commonAncestor)
            {
                key = xmlView.getNodeXmlKey(start);

                if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)))
                {
                    leftLiNode = start;
                    break;
                }

                parent = start.getParentNode();

                start = parent;
            }

            // No li on one side, or one li inside the other, leaves the range unchanged.
            if (leftLiNode == null)
            {
                return;
            }

            Node rightLiNode = null;

            start = endNode;

            while (start != null && start != commonAncestor)
            {
                key = xmlView.getNodeXmlKey(start);

                if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)))
                {
                    rightLiNode = start;
                    break;
                }

                parent = start.getParentNode();

                start = parent;
            }

            if (rightLiNode == null)
            {
                return;
            }

            if (XmlDomUtils.isAncestor(leftLiNode, rightLiNode) ||
                XmlDomUtils.isAncestor(rightLiNode, leftLiNode))
            {
                return;
            }

            // The previous item is looked up before the items move, since it decides where the new
            // list goes.
            Node prevLiNode = XmlDomUtils.getPrevLi(resolver, leftLiNode);

            Node ulolParent;

            parent = leftLiNode.getParentNode();
            // Climbs while the parent is foreign content according to the grammar provider, so the
            // node moved is the one sitting directly in the list.
            while (parent != null && XmlDomUtils.isForeignContent(parent, xmlView.getContext().getGrammarProvider()))
            {
                leftLiNode = parent;
                parent = parent.getParentNode();
            }

            parent = rightLiNode.getParentNode();
            while (parent != null && XmlDomUtils.isForeignContent(parent, xmlView.getContext().getGrammarProvider()))
            {
                rightLiNode = parent;
                parent = parent.getParentNode();
            }

            Node newUlOlNode = null;
            // The new list copies the kind of the nearest ul or ol at or above the left item; ul
            // is used when none is found.
            ulolParent = leftLiNode;

            while (ulolParent != null)
            {
                key = xmlView.getNodeXmlKey(ulolParent);

                if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)))
                {
                    newUlOlNode = TransformationUtil.createNode(doc, xmlView, HtmlMetadataKeys.UL_EL_NAME);
                }
                else if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)))
                {
                    newUlOlNode = TransformationUtil.createNode(doc, xmlView, HtmlMetadataKeys.OL_EL_NAME);
                }

                if (newUlOlNode != null)
                    break;

                ulolParent = ulolParent.getParentNode();
            }

            int index = -1;

            Node node = null;

            if (newUlOlNode == null)
            {
                newUlOlNode = TransformationUtil.createNode(doc, xmlView, HtmlMetadataKeys.UL_EL_NAME);
            }

            if (prevLiNode == null)
            {
                node = leftLiNode.getParentNode();

                // The index is taken before the items leave, so the new list takes the left item's
                // place.
                index = DomUtils.getChildIndex(leftLiNode);
            }
            else
            {
                index = -1;
                node = prevLiNode;
            }

            start = leftLiNode;
            Node next;

            // Moves siblings in order, reading the next sibling before each move. The walk ends at
            // the right item, or after the last sibling.
            while (start != null)
            {
                next = start.getNextSibling();

                start.getParentNode().removeChild(start);

                newUlOlNode.appendChild(start);

                if (start == rightLiNode)
                {
                    break;
                }

                start = next;
            }

            if (index == -1)
            {
                node.appendChild(newUlOlNode);
            }
            else
            {
                DomUtils.insertChildAtIndex(newUlOlNode, node, index);
            }

        }
        else
        {
            handleInnerList(xmlView, resolver, doc, commonAncestor, false);
        }
    }

    /**
     * Nests one list item. It climbs from node to the nearest ul or ol, noting the position in it
     * of the child on the path. If an earlier item exists, that child moves into a new list of the
     * same kind appended to the earlier item, or, with fromTxmWithin set and that item already
     * ending in such a list, into that list. Otherwise node is wrapped in a new list, ul by
     * default, at its own place. The new list is returned; it stays out of the tree only in the
     * joining case.
     */
    private Node handleInnerList(XmlView xmlView, WebAppMetadataResolver resolver, Document doc, Node node, boolean fromTxmWithin)
    {
        Node ulolParent = node;
        Node newUlOlNode = null;
        int index = 0;

        XmlKey key = null;

        while (ulolParent != null)
        {
            key = xmlView.getNodeXmlKey(ulolParent);

            if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)))
            {
                newUlOlNode = TransformationUtil.createNode(doc, xmlView, HtmlMetadataKeys.UL_EL_NAME);
            }
            else if (key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)))
            {
                newUlOlNode = TransformationUtil.createNode(doc, xmlView, HtmlMetadataKeys.OL_EL_NAME);
            }

            if (newUlOlNode != null)
                break;

            if (ulolParent.getParentNode() != null)
                index = DomUtils.getChildIndex(ulolParent);

            ulolParent = ulolParent.getParentNode();
        }

        Node prevLiNode = XmlDomUtils.getPrevLi(resolver, node);
        Node curChild = null;

        if (newUlOlNode != null && prevLiNode != null)
        {
            curChild = DomUtils.getChildAtIndex(ulolParent, index);

            ulolParent.removeChild(curChild);

            boolean txmed = false;

            if (fromTxmWithin && resolver.allowsChildren(prevLiNode))
            {
                int count = XmlDomUtils.getChildCount(prevLiNode);

                Node last = DomUtils.getChildAtIndex(prevLiNode, count - 1);
                // White space after the previous item's list does not keep the item out of it.
                while (XmlDomUtils.isEmptyTextNode(last) && last.getPreviousSibling() != null)
                    last = last.getPreviousSibling();

                // key still holds the kind of list found above, so only a trailing list of the
                // same kind is joined.
                if (key != null && key.equals(xmlView.getNodeXmlKey(last)))
                {
                    last.appendChild(curChild);
                    txmed = true;
                }
            }

            if (!txmed)
            {
                newUlOlNode.appendChild(curChild);

                prevLiNode.appendChild(newUlOlNode);
            }
        }
        else
        {
            if (newUlOlNode == null)
            {
                newUlOlNode = TransformationUtil.createNode(doc, xmlView, HtmlMetadataKeys.UL_EL_NAME);
            }

            curChild = node;
            ulolParent = node.getParentNode();
            index = DomUtils.getChildIndex(curChild);

            ulolParent.removeChild(curChild);

            newUlOlNode.appendChild(curChild);

            DomUtils.insertChildAtIndex(newUlOlNode, ulolParent, index);
        }

        return newUlOlNode;
    }

    /**
     * Caret node recorded by an insert path for doTransform's result; cleared at every doTransform
     * call.
     */
    private Node _mBackupRtnNode;
    /**
     * Caret offset within _mBackupRtnNode, or -1 to select the whole node.
     */
    private int _mBackupRtnOffset;
    /**
     * Set from the incoming range and forced true by the caret insert paths.
     */
    private boolean _mCollapse;

    /**
     * Namespace used for every element key compared here and for each created p element.
     */
    private String _mNs;

    public IndentTransformation()
    {
    }

    public void setNamespace(String ns)
    {
        _mNs = ns;
    }

    /**
     * True when a blockquote may be the parent of child; this decides what can be moved into one.
     */
    private boolean canBeInside(XmlView xmlView, Node child)
    {
         return (TransformationUtil.canBeParent(xmlView, getMetadataKey(), child));
    }

    /**
     * Key of a blockquote in the current namespace, used both to recognise existing blockquotes
     * and in the parent checks.
     */
    public XmlKey getMetadataKey()
    {
        return TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.BLOCKQUOTE_EL_NAME);
    }

    /**
     * Creates a fresh blockquote when node is null; a non-null node yields null, and every call
     * here passes null.
     */
    public Node getStyleSupportedNode(XmlView xmlView, Document doc, Node node)
    {
        if (node == null)
        {
            return TransformationUtil.createNode(doc, xmlView, HtmlMetadataKeys.BLOCKQUOTE_EL_NAME);            
        }

        return null;
    }

    /**
     * Delegates with the blockquote key; the caret paths use it to decide whether a blockquote can
     * be inserted at that spot.
     */
    private boolean canHaveParent(WebAppMetadataResolver resolver, Node parent)
    {
        return (TransformationUtil.canHaveParent(resolver, parent, getMetadataKey()));
    }

    /**
     * Moves the content of blockNode, an inline element holding blocks, to the end of bqNode as a
     * series of blocks. Going forward, a run of plain inline children is cut off up to stopNode
     * before the next block and wrapped in a p, each block child is cut off on its own, and an
     * inline child holding blocks is handled recursively. Cuts are made from the front, so pieces
     * arrive in document order.
     */
    private void handleBlockElementThroughAppend(WebAppMetadataResolver resolver, Document doc, Node blockNode, Node bqNode, Node stopNode)
    {
        int count = 0;

        if (resolver.allowsChildren(blockNode))
            count = XmlDomUtils.getChildCount(blockNode);

        if (count == 0)
        {
            return;
        }

        XmlKey key = null;
        Node child = null; 
        Node nextChild = null;
        Node prevChild = null;
        Node tmpPrevChild = null;
        Node insertingNode = null;
        boolean isBlock = false;
        boolean containBlock = false;
        Node splitNode = null;

        child = blockNode.getFirstChild();

        while (child != null)
        {
            nextChild = child.getNextSibling();
            isBlock = ModelQueryUtils.isBlock(resolver, child);
            containBlock = ModelQueryUtils.contiansBlockElement(resolver, child);
            
            // prevChild is the last child of the current inline run; a block or block-holding
            // child first flushes that run, then resets it.
            if (!isBlock && containBlock)
            {
                if (prevChild != null)
                {
                    splitNode = ModelDomUtil.splitDeep(blockNode, (DomUtils.getChildIndex(prevChild) + 1), 
                                                         stopNode, false, true);

                    if (splitNode != null)
                    {
                        if (!ModelQueryUtils.isBlock(resolver, splitNode) && 
                            !ModelQueryUtils.contiansBlockElement(resolver, child))
                        {
                            insertingNode = createPNode(doc);
                            insertingNode.appendChild(splitNode);
                        }
                        else
                        {
                            insertingNode = splitNode;
                        }

                        bqNode.appendChild(insertingNode);
                    }
                }

                handleBlockElementThroughAppend(resolver, doc, child, bqNode, stopNode);
                tmpPrevChild = null;
            }
            else
            {
                if (isBlock)
                {
                    if (prevChild != null)
                    {
                        splitNode = ModelDomUtil.splitDeep(blockNode, (DomUtils.getChildIndex(prevChild) + 1), stopNode, false, true);

                        if (splitNode != null)
                        {
                            if (!ModelQueryUtils.isBlock(resolver, splitNode) && 
                                !ModelQueryUtils.contiansBlockElement(resolver, child))
                            {
                                insertingNode = createPNode(doc);
                                insertingNode.appendChild(splitNode);
                            }
                            else
                            {
                                insertingNode = splitNode;
                            }

                            bqNode.appendChild(insertingNode);
                        }
                    }

                    // The block itself is cut off right after it, so it leaves as its own piece.
                    splitNode = ModelDomUtil.splitDeep(blockNode, (DomUtils.getChildIndex(child) + 1), stopNode, false, true);

                    if (splitNode != null)
                        bqNode.appendChild(splitNode);

                    tmpPrevChild = null;
                }
                else
                {
                    tmpPrevChild = child;
                }
            }

            prevChild = tmpPrevChild;
            child = nextChild;
        }

        // Flushes an inline run left after the last block.
        if (prevChild != null)
        {
            splitNode = ModelDomUtil.splitDeep(blockNode, (DomUtils.getChildIndex(prevChild) + 1), stopNode, false, true);

            if (splitNode != null)
            {
                if (!ModelQueryUtils.isBlock(resolver, splitNode) && 
                    !ModelQueryUtils.contiansBlockElement(resolver, child))
                {
                    insertingNode = createPNode(doc);
                    insertingNode.appendChild(splitNode);
                }
                else
                {
                    insertingNode = splitNode;
                }

                bqNode.appendChild(insertingNode);
            }
        }
    }

    /**
     * Mirror of handleBlockElementThroughAppend for a blockquote that follows: children are walked
     * from last to first, each piece is cut from the split index to the end, and pieces are
     * inserted at index 0 of bqNode, so they end up in document order ahead of what it held.
     */
    private void handleBlockElementThroughPrepend(WebAppMetadataResolver resolver, Document doc, Node blockNode, Node bqNode, Node stopNode)
    {
        int count = 0;

        if (resolver.allowsChildren(blockNode))
            count = XmlDomUtils.getChildCount(blockNode);

        if (count == 0)
        {
            return;
        }

        XmlKey key = null;
        Node child = null; 
        Node nextChild = null;
        Node prevChild = null;
        Node tmpNextChild = null;
        Node insertingNode = null;
        boolean isBlock = false;
        boolean containBlock = false;
        Node splitNode = null;

        // count was checked above, so the last child exists.
        child = DomUtils.getChildAtIndex(blockNode, (count - 1));

        while (child != null)
        {
            prevChild = child.getPreviousSibling();
            isBlock = ModelQueryUtils.isBlock(resolver, child);
            containBlock = ModelQueryUtils.contiansBlockElement(resolver, child);
            
            if (!isBlock && containBlock)
            {
                if (nextChild != null)
                {
                    splitNode = ModelDomUtil.splitDeep(blockNode, (DomUtils.getChildIndex(nextChild)), 
                                                         stopNode, true, true);

                    if (splitNode != null)
                    {
                        if (!ModelQueryUtils.isBlock(resolver, splitNode) && 
                            !ModelQueryUtils.contiansBlockElement(resolver, child))
                        {
                            insertingNode = createPNode(doc);
                            insertingNode.appendChild(splitNode);
                        }
                        else
                        {
                            insertingNode = splitNode;
                        }

                        DomUtils.insertChildAtIndex(insertingNode, bqNode, 0);
                    }
                }

                handleBlockElementThroughPrepend(resolver, doc, child, bqNode, stopNode);
                tmpNextChild = null;
            }
            else
            {
                if (isBlock)
                {
                    if (nextChild != null)
                    {
                        splitNode = ModelDomUtil.splitDeep(blockNode, (DomUtils.getChildIndex(nextChild)), stopNode, true, true);

                        if (splitNode != null)
                        {
                            if (!ModelQueryUtils.isBlock(resolver, splitNode) && 
                                !ModelQueryUtils.contiansBlockElement(resolver, child))
                            {
                                insertingNode = createPNode(doc);
                                insertingNode.appendChild(splitNode);
                            }
                            else
                            {
                                insertingNode = splitNode;
                            }

                            DomUtils.insertChildAtIndex(insertingNode, bqNode, 0);
                        }
                    }

                    splitNode = ModelDomUtil.splitDeep(blockNode, (DomUtils.getChildIndex(child)), stopNode, true, true);

                    if (splitNode != null)
                        DomUtils.insertChildAtIndex(splitNode, bqNode, 0);

                    tmpNextChild = null;
                }
                else
                {
                    tmpNextChild = child;
                }
            }

            // nextChild is the first child of the current inline run, reached last since the walk
            // goes backwards.
            nextChild = tmpNextChild;
            child = prevChild;
        }

        if (nextChild != null)
        {
            splitNode = ModelDomUtil.splitDeep(blockNode, (DomUtils.getChildIndex(nextChild)), stopNode, true, true);

            if (splitNode != null)
            {
                if (!ModelQueryUtils.isBlock(resolver, splitNode) && 
                    !ModelQueryUtils.contiansBlockElement(resolver, child))
                {
                    insertingNode = createPNode(doc);
                    insertingNode.appendChild(splitNode);
                }
                else
                {
                    insertingNode = splitNode;
                }

                DomUtils.insertChildAtIndex(insertingNode, bqNode, 0);
            }
        }
    }

    /**
     * Creates a p element in the current namespace, used to turn loose inline content into a block
     * inside a blockquote.
     */
    private Node createPNode(Document doc)
    {
        Node node = null;
        node = TransformationUtil.createNode(doc, _mNs, HtmlMetadataKeys.P_EL_NAME);

        return node;
    }
}
