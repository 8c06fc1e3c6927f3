/*
 * Removes every element whose XmlKey is in a configured set from a DOM selection, using
 * ModelDomUtil.removeContainer, and returns a range to reselect afterwards. doTransform is the
 * entry point: it turns the DomRange into node/offset ends, then calls transformWithin when both
 * ends share one container or transformAcross when they differ, and both hand whole subtrees to
 * transformInside. setFormatXmlKeys must be called with a non-empty array first, or canTransform
 * and doTransform throw IllegalStateException. _mBackupRtnNode and _mBackupRtnOffset are reset by
 * each doTransform call and may be set by transformWithin to give the returned range a fallback
 * position.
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
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * UnFormatTransformation is a transformation to remove a list of DOM elements
 * passed in via setFormatXmlKeys().
 */
public class UnFormatTransformation implements Transformation
{
    /**
     * Sets the node types that can be "un-formatted" by
     * this Transformation.
     * @param formatKeys the XmlKey of the node types that will be
     * "un-formatted".
     */
    public void setFormatXmlKeys(XmlKey[] formatKeys)
    {
        // The array is later read by isSameAsStyleContent; a null or empty array makes
        // canTransform and doTransform throw.
        _mFormats = formatKeys;
    }

    @Override
    public boolean canTransform(final XmlView xmlView,
                                final DomRange domRange
                               )
    {
        // The range is not inspected; once keys are configured the answer is always true.
        if(_mFormats == null || _mFormats.length == 0)
        {
            throw new IllegalStateException();
        }
        return true;
    }

    @Override
    public DomRange doTransform(final XmlView xmlView,
                                final Document doc,
                                final DomRange domRange
                               )
    {
        // The same precondition is checked again because doTransform may be reached without
        // canTransform being called first.
        if(_mFormats == null || _mFormats.length == 0)
        {
            throw new IllegalStateException();
        }
        // For a container node the offsets are child indexes; for a text node they are used as
        // character offsets, as the joined-text mapping further down shows.
        TransformationUtil.TransformationRange tRange =
            TransformationUtil.getTransformationRangeFromDomRange(domRange);
        Node startNode = tRange.getStartNode();
        int startOffset = tRange.getStartOffset();
        Node endNode = tRange.getEndNode();
        int endOffset = tRange.getEndOffset();

        // The cast assumes the view's resolver is a WebAppMetadataResolver; any other resolver
        // raises ClassCastException here.
        WebAppMetadataResolver resolver =
            (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();

        // The fallback position is per call, so it is cleared before any transformWithin can set
        // it again.
        _mBackupRtnNode = null;
        _mBackupRtnOffset = -1;
        Node rtnStartNode = startNode;
        Node rtnEndNode = endNode;
        // An offset of -1 means that end is held as a node, meaning before the start node or after
        // the end node, rather than node plus offset; it is turned back into parent plus index
        // before the range is built.
        int rtnStartOffset = -1;
        int rtnEndOffset = -1;

        // A collapsed range keeps both offsets as they are, so the result is the same caret
        // position in the original nodes.
        if(startOffset == endOffset)
        {
            rtnStartOffset = startOffset;
            rtnEndOffset = endOffset;
        } else {
            // For a non-empty container the start is held as the child at startOffset, because
            // unwrapping can shift child indexes while the node reference stays valid; for example
            // (P, 2) becomes the third child of P.
            if(resolver.allowsChildren(startNode) &&
               startNode.getFirstChild() != null)
            {
                rtnStartNode = DomUtils.getChildAtIndex(startNode, startOffset);
            } else {
                rtnStartOffset = startOffset;
            }
            // The end offset is exclusive, so the last covered child is at endOffset - 1, e.g. (P,
            // 3) gives the child at index 2; with endOffset 0 no child precedes the end, so the
            // offset is kept.
            if(resolver.allowsChildren(endNode) &&
               endNode.getFirstChild() != null &&
               endOffset > 0)
                {
                rtnEndNode = DomUtils.getChildAtIndex(endNode, endOffset - 1);
            } else {
                rtnEndOffset = endOffset;
            }
        }


        Node specialRtnNode = null;
        if(startNode == endNode)
        {
            // A range such as (P, 1) to (P, 2) covers exactly one child, which is remembered so
            // that, if it survives, the result selects that node whole.
            if(endOffset - startOffset == 1 &&
               resolver.allowsChildren(startNode))
            {
                // startOffset and endOffset is only 1 node apart,
                // could be an Element.
                specialRtnNode = DomUtils.getChildAtIndex(startNode, startOffset);
            }
            // They are within one parent
            transformWithin(xmlView, resolver, doc, startNode, startOffset,
                            endOffset, true, 0);
        } else {
            // Both ends are processed relative to the deepest node that contains them, and only
            // that subtree is normalized afterwards.
            Node commonAncestor =
                DomUtils.lowestCommonAncestor(startNode, endNode);
            transformAcross(xmlView, resolver, doc, commonAncestor,
                            startNode, startOffset, endNode, endOffset);
            // Normalisation joins an end's text into the first text of its run, so that end is
            // taken there, at the same character.
            if(rtnStartOffset != -1 && XmlDomUtils.isTextNode(rtnStartNode))
            {
                rtnStartOffset = TransformationUtil.getOffsetInJoinedText(rtnStartNode, rtnStartOffset);
                rtnStartNode = TransformationUtil.getJoinedText(rtnStartNode);
            }
            if(rtnEndOffset != -1 && XmlDomUtils.isTextNode(rtnEndNode))
            {
                rtnEndOffset = TransformationUtil.getOffsetInJoinedText(rtnEndNode, rtnEndOffset);
                rtnEndNode = TransformationUtil.getJoinedText(rtnEndNode);
            }
            ModelDomUtil.normalize(doc, commonAncestor);
        }
        DomRange rtnrange = null;

        // The result is chosen in priority order: the single covered node if it is still attached,
        // then the fallback position recorded by transformWithin, then the computed ends if both
        // are still attached; otherwise null is returned. A null parent means the node was the one
        // removed.
        if(specialRtnNode != null &&
           specialRtnNode.getParentNode() != null)
        {
            rtnrange =
                DomRange.create(DomPositionFactory.before(specialRtnNode),
                                DomPositionFactory.after(specialRtnNode),
                                DocumentTreeTraversal.INSTANCE);
        } else if(_mBackupRtnNode != null) {
            // The fallback is a collapsed caret at the index the removed empty element had in its
            // parent.
            if(_mBackupRtnOffset != -1) {
                tRange = new TransformationUtil.TransformationRange();
                tRange.setStart(_mBackupRtnNode, _mBackupRtnOffset);
                tRange.setEnd(_mBackupRtnNode, _mBackupRtnOffset);
                rtnrange =
                    TransformationUtil.getDomRangeFromTransformationRange(tRange);
            } else {
                rtnrange =
                    DomRange.create(DomPositionFactory.before(_mBackupRtnNode),
                                    DomPositionFactory.after(_mBackupRtnNode),
                                    DocumentTreeTraversal.INSTANCE);
            }
        } else if(rtnStartNode.getParentNode() != null &&
                  rtnEndNode.getParentNode() != null)
        {
            // A start held as a node becomes its parent plus its index, and an end held as a node
            // becomes its parent plus its index + 1; e.g. an end node at index 2 in P gives (P,
            // 3).
            if(rtnStartOffset == -1)
            {
                rtnStartOffset = DomUtils.getChildIndex(rtnStartNode);
                rtnStartNode = rtnStartNode.getParentNode();
            }
            if(rtnEndOffset == -1)
            {
                rtnEndOffset = DomUtils.getChildIndex(rtnEndNode) + 1;
                rtnEndNode = rtnEndNode.getParentNode();
            }
            tRange = new TransformationUtil.TransformationRange();
            tRange.setStart(rtnStartNode, rtnStartOffset);
            tRange.setEnd(rtnEndNode, rtnEndOffset);
            rtnrange =
                TransformationUtil.getDomRangeFromTransformationRange(tRange);
        }

        return rtnrange;
    }

    /**
     * Removes matching elements inside one container. A text node, or an inline element that does
     * not match, climbs to its parent with the one-child range [index, index + 1], dropping any
     * character offsets, but only when handleFormatHere is set; otherwise it returns false. For
     * example, text inside a matching B element climbs to B, which is then removed whole. A
     * matching node is removed whatever the offsets. A block, or a container holding blocks, has
     * its range widened over neighbouring inline children, which are then cleaned. whichTree is
     * only passed along.
     */
    private boolean transformWithin(XmlView xmlView,
                                    WebAppMetadataResolver resolver,
                                    Document doc,
                                    Node startNode, int startOffset,
                                    int endOffset, boolean handleFormatHere,
                                    int whichTree)
    {
        if(XmlDomUtils.isTextNode(startNode))
        {
            // The startNode is a text node.
            if(handleFormatHere)
            {
                // If handleFormatHere is true, it is ok to format here.
                int index = DomUtils.getChildIndex(startNode);
                transformWithin(xmlView, resolver, doc,
                                startNode.getParentNode(), index,
                                index + 1, true, whichTree);
                return true;
            } else {
                // Not ok to format here.
                return false;
            }
        } else {
            if(isSameAsStyleContent(xmlView, startNode))
            {
                Node startChild = null;
                Node endChild = null;
                // When a collapsed caret sits in an empty matching container, the parent and the
                // container's index are recorded, so the caret can be placed where the element was
                // once it is removed.
                if(startOffset == endOffset &&
                   resolver.allowsChildren(startNode) &&
                   startNode.getFirstChild() == null)
                {
                    _mBackupRtnNode = startNode.getParentNode();
                    _mBackupRtnOffset = DomUtils.getChildIndex(startNode);
                }
                ModelDomUtil.removeContainer(startNode);
                return true;
            } else if(ModelQueryUtils.isBlock(resolver, startNode) ||
                      ModelQueryUtils.contiansBlockElement(resolver, startNode))
            {
                // A block with no children falls through to the final return false, leaving it
                // unchanged.
                if(resolver.allowsChildren(startNode) &&
                   startNode.getFirstChild() != null)
                {
                    Node startChild =
                        DomUtils.getChildAtIndex(startNode, startOffset);
                    Node curChild = startChild;
                    while(curChild != null &&
                          !ModelQueryUtils.isBlock(resolver, curChild) &&
                          !ModelQueryUtils.contiansBlockElement(resolver, curChild))
                    {
                        startChild = curChild;
                        curChild = curChild.getPreviousSibling();
                    }
                    Node endChild = null;
                    // Because the end is exclusive, the last covered child is taken at endOffset -
                    // 1.
                    if(endOffset > 0)
                    {
                        endChild = DomUtils.getChildAtIndex(startNode, endOffset - 1);
                    }
                    curChild = endChild;
                    // The end is moved forward over inline siblings in the same way, so the run
                    // ends at the last inline child before a block.
                    while(curChild != null &&
                          !ModelQueryUtils.isBlock(resolver, curChild) &&
                          !ModelQueryUtils.contiansBlockElement(resolver, curChild))
                    {
                        endChild = curChild;
                        curChild = curChild.getNextSibling();
                    }
                    // The count is inclusive of both ends: B at index 1 and text at index 3 give 3
                    // + 1 - 1 = 3 children to visit.
                    int count =
                        DomUtils.getChildIndex(endChild) + 1 - DomUtils.getChildIndex(startChild);
                    Node nextChild;
                    curChild = startChild;
                    while(count > 0 && curChild != null)
                    {
                        // The next sibling is read before any removal, so the walk goes on with
                        // the node that originally followed curChild, and the count of original
                        // children still applies.
                        nextChild = curChild.getNextSibling();
                        // Inline children that do not match are left as they are and not descended
                        // into; only block-level children are cleaned recursively over all their
                        // children.
                        if(isSameAsStyleContent(xmlView, curChild))
                        {
                            ModelDomUtil.removeContainer(curChild);
                        } else if(resolver.allowsChildren(curChild) &&
                                  (ModelQueryUtils.isBlock(resolver, curChild) ||
                                   ModelQueryUtils.contiansBlockElement(resolver, curChild)))
                        {
                                transformWithin(xmlView, resolver, doc,
                                                curChild, 0, XmlDomUtils.getChildCount(curChild),
                                                true, whichTree);
                        }
                        curChild = nextChild;
                        count--;
                    }
                    return true;
                }
            } else {
                // An inline element that does not match is handled through its parent, the same
                // way as a text node.
                if(handleFormatHere)
                {
                    // If handleFormatHere is true, it is ok to format here.
                    int index = DomUtils.getChildIndex(startNode);
                    transformWithin(xmlView, resolver, doc,
                                    startNode.getParentNode(), index,
                                    index + 1, true, whichTree);
                    return true;
                } else {
                    // Not ok to format here.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Clears matching elements from a range whose ends lie in different branches below
     * commonAncestor. If a matching element is found at or above commonAncestor, removing it
     * covers the whole range. Otherwise the left path from startNode and the right path from
     * endNode are climbed separately. On each path the first matching node is removed, and the
     * siblings on the range side of the path are cleaned from that level upward. Finally the
     * children of commonAncestor between the two paths are cleaned.
     */
    private void transformAcross(XmlView xmlView,
                                 WebAppMetadataResolver resolver,
                                 Document doc,
                                 Node commonAncestor,
                                 Node startNode, int startOffset,
                                 Node endNode, int endOffset)
    {
        // The search starts at commonAncestor itself, so the common ancestor can be the element
        // removed.
        Node styleAncestor = commonAncestor;
        // Do we find a transformation range that is within a
        // styleAncestor?
        while(styleAncestor != null &&
              !isSameAsStyleContent(xmlView, styleAncestor))
        {
            styleAncestor = styleAncestor.getParentNode();
        }
        if(styleAncestor == null)
        {
            // No styleAncestor was found above, which means
            // there are no DOM node elements that is an
            // ancestor of multiple children elements that
            // is within the transformation range.
            // So we need to handle the start DOM node element
            // and the end DOM node element separately.
            boolean leftStyleContentAncestorFound = false;
            Node leftStart = startNode;
            Node nextSibling;
            Node parent = null;
            // Siblings at the level just below commonAncestor are not handled here; the loop
            // breaks there and they are left to the middle step.
            while(leftStart != null && leftStart != commonAncestor) {
                nextSibling = null;
                parent = leftStart.getParentNode();
                if(!leftStyleContentAncestorFound)
                {
                    if(isSameAsStyleContent(xmlView, leftStart))
                    {
                        leftStyleContentAncestorFound = true;
                        // Save the next sibling of FORMAT node before
                        // it's removed from the DOM tree because we will
                        // need to replace the children of the current
                        // FORMAT node with new nodes.
                        // Note: We actually just need to replace
                        // the following top part children within the
                        // transformation range from the next sibling
                        // of the FORMAT node.
                        nextSibling = leftStart.getNextSibling();
                        // Get the last child of the FORMAT node on the
                        // left stack, or its next sibling if there isn't
                        // any, because we will need it to update the leftStart.
                        Node leftReplacement = null;
                        // The last child of the left element is kept as the new left position. For
                        // P = [B(x, y), text, I] with B matching, x and y take B's place,
                        // leftStart becomes y at index 1, and the middle step then starts at index
                        // 2 with text.
                        if(parent == commonAncestor)
                        {
                            int count = 
                                XmlDomUtils.getChildCount(leftStart);
                            if(count > 0)
                            {
                                leftReplacement =
                                    DomUtils.getChildAtIndex(leftStart, count - 1);
                            } else {
                                leftReplacement = leftStart.getNextSibling();
                            }
                        }
                        ModelDomUtil.removeContainer(leftStart);
                        if(parent == commonAncestor)
                        {
                            leftStart = leftReplacement;
                        }
                    }
                } else {
                    // Until a matching node has been met on the way up, nextSibling stays null, so
                    // following siblings at those lower levels are not cleaned; from the matching
                    // node upward, every following sibling at each level is cleaned.
                    nextSibling = leftStart.getNextSibling();
                }
                if(parent == commonAncestor)
                {
                    break;
                }
                while(nextSibling != null) 
                {
                    // The next sibling is read first because transformInside may remove the
                    // current one.
                    Node tmpSibling = nextSibling.getNextSibling();
                    if(resolver.allowsChildren(nextSibling))
                    {
                        transformInside(xmlView, resolver, nextSibling,
                                        0, XmlDomUtils.getChildCount(nextSibling));
                    } else {
                        // A node that cannot hold children is passed with (0, 0), so only the node
                        // itself is checked against the keys.
                        transformInside(xmlView, resolver, nextSibling, 0, 0);
                    }
                    nextSibling = tmpSibling;
                }
                leftStart = parent;
            }
            boolean rightStyleContentAncestorFound = false;
            Node rightStart = endNode;
            Node prevSibling;
            // Mirrors the left climb, using preceding siblings instead of following ones.
            while(rightStart != null && rightStart != commonAncestor) {
                prevSibling = null;
                parent = rightStart.getParentNode();
                if(!rightStyleContentAncestorFound)
                {
                    if(isSameAsStyleContent(xmlView, rightStart))
                    {
                        rightStyleContentAncestorFound = true;
                        // Save the previous sibling of FORMAT node before
                        // it's removed from the DOM tree because we will
                        // need to replace the children of the current
                        // FORMAT node with new nodes.
                        // Note: We actually just need to replace
                        // the preceding top part children within the
                        // transformation range from the previous sibling
                        // of the FORMAT node.
                        prevSibling = rightStart.getPreviousSibling();
                        // Get the first child of the top FORMAT node on the
                        // right stack or the previous sibling of the FORMAT
                        // node on the right stack if there isn't any.
                        // We will need it to update the rightStart
                        // because the FORMAT node will be removed.
                        Node rightReplacement = null;
                        if(parent == commonAncestor)
                        {
                            // The first child of the right element becomes the new right position.
                            // For P = [I, text, U(a, b)] with U matching, a sits at index 2, and
                            // the middle run stops just before it.
                            rightReplacement = rightStart.getFirstChild();
                            if(rightReplacement == null)
                            {
                                rightReplacement = rightStart.getPreviousSibling();
                            }
                        }
                        ModelDomUtil.removeContainer(rightStart);
                        if(parent == commonAncestor)
                        {
                            // If the left position is the element just removed, leftStart is
                            // cleared so the middle step is skipped rather than run on a detached
                            // node.
                            if(leftStart == rightStart)
                            {
                                leftStart = null;
                            }
                            rightStart = rightReplacement;
                        }
                    }
                } else {
                    prevSibling = rightStart.getPreviousSibling();
                }
                if(parent == commonAncestor)
                {
                    break;
                }
                while(prevSibling != null) 
                {
                    Node tmpSibling = prevSibling.getPreviousSibling();
                    if(resolver.allowsChildren(prevSibling))
                    {
                        transformInside(xmlView, resolver, prevSibling,
                                        0, XmlDomUtils.getChildCount(prevSibling));
                    } else {
                        transformInside(xmlView, resolver, prevSibling, 0, 0);
                    }
                    prevSibling = tmpSibling;
                }
                rightStart = parent;
            }
                        
            if(leftStart != null && rightStart != null)
            {

                // When startNode was commonAncestor itself, the left side is the child at
                // startOffset.
                if(leftStart == commonAncestor)
                {
                    leftStart =
                        DomUtils.getChildAtIndex(leftStart, startOffset);
                }
                // The end offset is exclusive, so the child at endOffset - 1 is used, clamped to
                // 0; e.g. endOffset 3 gives the child at index 2.
                if(rightStart == commonAncestor)
                {
                    if(--endOffset < 0)
                    {
                        endOffset = 0;
                    }
                    rightStart =
                        DomUtils.getChildAtIndex(rightStart, endOffset);
                }

                parent = leftStart.getParentNode();
                int leftStartOffset = DomUtils.getChildIndex(leftStart);
                int rightStartOffset = DomUtils.getChildIndex(rightStart);
                // Without a removal on the left, the left path child is itself part of the middle
                // run and is cleaned whole; after a removal the run starts just after its last
                // promoted child.
                if(leftStyleContentAncestorFound)
                {
                    leftStartOffset++;
                }
                // On the right side the path child is included (index + 1) unless a matching
                // element was removed there, in which case the run stops before its first promoted
                // child.
                if(!rightStyleContentAncestorFound)
                {
                    rightStartOffset++;
                }
                if(rightStartOffset - leftStartOffset > 0)
                {
                    // There is children node between leftStart
                    // and rightStart.
                    // Call transformInside on each one of them
                    // to remove the FORMAT node in the DOM tree.
                    Node child;
                    Node next;
                    // For leftStartOffset 2 and rightStartOffset 5, the children at indexes 2, 3
                    // and 4 are visited, with each next sibling read before its node may be
                    // removed.
                    int count = rightStartOffset - leftStartOffset;
                    child = DomUtils.getChildAtIndex(parent, leftStartOffset);
                    while(child != null && count > 0)
                    {
                        next = child.getNextSibling();
                        if(resolver.allowsChildren(child))
                        {
                            transformInside(xmlView, resolver, child,
                                            0,
                                            XmlDomUtils.getChildCount(child));
                        } else {
                            transformInside(xmlView, resolver, child, 0, 0);
                        }
                        child = next;
                        count--;
                    }
                } 
            }

        } else {
            styleAncestor.getParentNode();
            // One matching element contains both ends, so removing it alone clears the whole
            // range.
            ModelDomUtil.removeContainer(styleAncestor);
        }
    }

    /**
     * A matching node is removed and its descendants are not examined. Otherwise the endOffset -
     * startOffset children from startOffset onward are visited recursively. Every caller passes 0
     * and the full child count, or (0, 0) for a childless node, so in practice whole subtrees are
     * cleaned.
     */
    private void transformInside(XmlView xmlView,
                                 WebAppMetadataResolver resolver,
                                 Node node,
                                 int startOffset,
                                 int endOffset)
    {
        if(isSameAsStyleContent(xmlView, node))
        {
            ModelDomUtil.removeContainer(node);
        } else {
            // Call transformInside() recursively on each child node.        
            if(resolver.allowsChildren(node))
            {
                Node child;
                Node next;
                int count = endOffset - startOffset;
                child = DomUtils.getChildAtIndex(node, startOffset);
                while(count > 0 && child != null)
                {
                    next = child.getNextSibling();
                    if(resolver.allowsChildren(child))
                    {
                        transformInside(xmlView, resolver, child,
                                        0,
                                        XmlDomUtils.getChildCount(child));
                    } else {
                        transformInside(xmlView, resolver, child, 0, 0);
                    }
                    child = next;
                    count--;
                }
            }
        }
    }

    public boolean isSameAsStyleContent(XmlView xmlView,
                                        Node node)
    {
        // This is a linear scan of the configured keys using XmlKey.equals; it dereferences
        // _mFormats, so calling it before setFormatXmlKeys throws NullPointerException.
        XmlKey key = xmlView.getNodeXmlKey(node);
        for(int i = 0; i < _mFormats.length; i++)
        {
            if(_mFormats[i].equals(key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys of the element kinds to remove, set only through setFormatXmlKeys.
     */
    private XmlKey[] _mFormats;
    /**
     * This holds the parent of an empty matching element that transformWithin removed at a
     * collapsed caret, or null.
     */
    private Node _mBackupRtnNode;
    /**
     * This holds the index that removed element had in _mBackupRtnNode, or -1 when no fallback was
     * recorded.
     */
    private int _mBackupRtnOffset;
}
