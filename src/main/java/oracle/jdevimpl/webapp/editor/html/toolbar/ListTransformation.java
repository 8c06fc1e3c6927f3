/*
 * Turns a selected range of an HTML document into a list of the type whose key is set through
 * setListMetaKey, and converts lists of the other type into that type. canTransform and
 * doTransform both reduce the DomRange to a start and end node with offsets. A range inside one
 * node goes to checkTransformWithin or transformWithin; otherwise the work happens under the
 * lowest common ancestor in checkTransformAcross or transformAcross. transformWithin recurses by
 * node kind: a p becomes an item, a list of the other type is split and retyped, inline runs are
 * gathered into li elements, and a block that cannot hold a list passes the work to its children
 * or its parent. While nodes move, the helpers record a fallback node in shared fields, and
 * doTransform uses it for the returned range when the endpoints it remembered have left the tree.
 * setListMetaKey must be called before either entry point, which otherwise throws
 * IllegalStateException.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.ElementDef;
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

public class ListTransformation implements Transformation {
    private boolean _mCollapse;
    /**
     * Namespace handed to TransformationUtil with every local name, both when building keys to
     * compare and when creating ol, ul and li elements.
     */
    private String _mNs;
    /**
     * When true, doTransform ignores the endpoints it remembered and returns the range around
     * _mBackupRtnNode. It is set only by the two paths that insert a brand-new list, at a caret or
     * into an empty container, where the selection held no content to keep.
     */
    private boolean _mSetBackupRtnNode;
    /**
     * Fallback node for the returned range, cleared at the start of each doTransform and filled
     * while nodes move. Some branches overwrite it; others assign it only while it is still null,
     * so the first li or list they create is kept.
     */
    private Node _mBackupRtnNode;
    /**
     * Key of the target list element. Its local name names every new list, and node keys are
     * compared with it to tell lists of the target type from lists of the other type.
     */
    private XmlKey _mListMetaKey;
    
    /**
     * Must be set before canTransform or doTransform is called.
     */
    public void setListMetaKey(XmlKey xmlkey) {
        _mListMetaKey = xmlkey;
    }
    
    /**
     * Read on every key lookup and element creation, so a new value takes effect for the next
     * transform.
     */
    public void setNamespace(String namespace) {
        _mNs = namespace;
    }
    
    /**
     * Check if the transformation can be done.
     */
    @Override
    public boolean canTransform(XmlView xmlView, DomRange domRange) {
        // Enforces the precondition that setListMetaKey has run.
        if (_mListMetaKey == null)
            throw new IllegalStateException();
        
        // Converting once gives plain node and offset pairs for the two checks below.
        TransformationUtil.TransformationRange range =
            TransformationUtil.getTransformationRangeFromDomRange(domRange);
        
        Node startNode = range.getStartNode();
        int startOffset = range.getStartOffset();
        Node endNode = range.getEndNode();
        int endOffset = range.getEndOffset();
        
        boolean canDo = false;
        
        WebAppMetadataResolver mr = (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();
        // A selection inside one node is checked over that node's child range; otherwise both ends
        // are traced up to their lowest common ancestor, where checkTransformAcross looks at what
        // lies between them.
        if (startNode == endNode) {
            canDo = checkTransformWithin(xmlView, mr, startNode,
                                         startOffset, endOffset);
        } else {
            // Find the common ancestor.
            Node commonAncestor = DomUtils.lowestCommonAncestor(startNode,
                                                                endNode);
    
            canDo = checkTransformAcross(xmlView, mr, commonAncestor, 
                                         startNode, startOffset, 
                                         endNode, endOffset);
        }
        return canDo;
    }
    
    /**
     * Do transformation.
     * 
     * @return The resulting domRange after the transformation.
     * @throws XmlCommitException
     */
    @Override
    public DomRange doTransform(XmlView xmlView, Document doc, DomRange domRange)
        throws XmlCommitException {
        // Same precondition as canTransform; nothing is modified before this check.
        if (_mListMetaKey == null)
            throw new IllegalStateException();

        _mCollapse = TransformationUtil.isCollapsed(domRange);
        
        TransformationUtil.TransformationRange range =
            TransformationUtil.getTransformationRangeFromDomRange(domRange);
        
        Node startNode = range.getStartNode();
        int startOffset = range.getStartOffset();
        Node endNode = range.getEndNode();
        int endOffset = range.getEndOffset();

        WebAppMetadataResolver mr = (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();
        
        // The backup fields are shared with the transform helpers, so they are reset here before
        // any helper can write them; values from an earlier call would otherwise leak into the
        // returned range.
        _mBackupRtnNode = null;
        _mSetBackupRtnNode = false;
        Node rtnStartNode = startNode;
        Node rtnEndNode = endNode;
        // -1 marks an endpoint held as a child node reference rather than an offset; the offset is
        // worked out only after the tree has been reshaped.
        int rtnStartOffset = -1;
        int rtnEndOffset = -1;
        // A collapsed range keeps its raw offsets against startNode and endNode.
        if (startOffset == endOffset) {
            rtnStartOffset = startOffset;
            rtnEndOffset = endOffset;
        } else {
            // When the start node has children, the child at startOffset is remembered instead of
            // the offset, because the transform moves children and a node reference stays valid
            // where an index would not.
            if (mr.allowsChildren(startNode) && 
                XmlDomUtils.getChildCount(startNode) > 0)
                rtnStartNode = DomUtils.getChildAtIndex(startNode, startOffset);
            else
                rtnStartOffset = startOffset;

            // endOffset is exclusive, so the last selected child is the one at endOffset - 1, and
            // the endOffset > 0 test keeps that index from going negative. For example, endOffset
            // 3 remembers child 2.
            if (mr.allowsChildren(endNode) && 
                XmlDomUtils.getChildCount(endNode) > 0 &&
                endOffset > 0)
                rtnEndNode = DomUtils.getChildAtIndex(endNode, endOffset - 1);
            else
                rtnEndOffset = endOffset;
        }
        
        Node specialRtnNode = null;
        if (startNode == endNode) {
            // When exactly one child is selected, that whole child is
            // returned as the resulting range.
            if (endOffset - startOffset == 1 &&
                mr.allowsChildren(startNode)) {
                // Captured before transformWithin runs, since the child may be moved into a new li
                // afterwards.
                specialRtnNode = DomUtils.getChildAtIndex(startNode, startOffset);
            }
            // handleFormatHere and bubbleUp are both true at the top level, so a caret may create
            // a fresh list and a block that cannot hold a list may pass the work to its parent.
            transformWithin(xmlView, mr, doc, startNode, startOffset,
                            endOffset, true, true);
        } else {
            // Find the common ancestor.
            Node commonAncestor = DomUtils.lowestCommonAncestor(startNode,
                                                                endNode);

            transformAcross(xmlView, mr, doc, commonAncestor, startNode, 
                            startOffset, endNode, endOffset);
        }
        
        DomRange rtnrange = null;
        // The single selected child is used first if it still has a parent; a detached child would
        // give a range with no location.
        if (specialRtnNode != null && specialRtnNode.getParentNode() != null) {
            rtnrange = DomRange.create(DomPositionFactory.before(specialRtnNode),
                                       DomPositionFactory.after(specialRtnNode),
                                       DocumentTreeTraversal.INSTANCE);
        } else if (!_mSetBackupRtnNode && 
            rtnStartNode.getParentNode() != null && 
            rtnEndNode.getParentNode() != null) {
            // Both remembered nodes must lead up to the owner document, because a node whose
            // ancestor was removed keeps a parent but is no longer in the tree.
            if (_isInDocument(rtnStartNode) &&
                _isInDocument(rtnEndNode)) {
                // Child references are turned back into parent and offset pairs from their current
                // positions: the start goes before its child and the end after its child. If the
                // end child now sits at index 4 of a new li, the end offset is 5.
                if (rtnStartOffset == -1) {
                    rtnStartOffset = DomUtils.getChildIndex(rtnStartNode);
                    rtnStartNode = rtnStartNode.getParentNode();
                }
                if (rtnEndOffset == -1) {
                    rtnEndOffset = DomUtils.getChildIndex(rtnEndNode) + 1;
                    rtnEndNode = rtnEndNode.getParentNode();
                }
                // A fresh TransformationRange is built from the recomputed pairs and converted
                // back to a DomRange.
                range = new TransformationUtil.TransformationRange();
                range.setStart(rtnStartNode, rtnStartOffset);
                range.setEnd(rtnEndNode, rtnEndOffset);

                rtnrange = TransformationUtil.getDomRangeFromTransformationRange(range);
            }
        } else if (_mBackupRtnNode != null && _mBackupRtnNode.getOwnerDocument() != null) {
            // Reached only when the backup was forced or a remembered endpoint has no parent, and
            // used only if the fallback still has an owner document. An endpoint that has a parent
            // but lies outside the document leaves the result null instead.
            rtnrange = DomRange.create(DomPositionFactory.before(_mBackupRtnNode),
                                       DomPositionFactory.after(_mBackupRtnNode),
                                       DocumentTreeTraversal.INSTANCE);
        }
        
        return rtnrange;
    }
    
    /**
     * Converts the children of node from startOffset up to endOffset, exclusive, by dispatching on
     * the kind of node: caret insert, inline content, p, ol or ul, li, a block that cannot hold a
     * list, or a container that can. handleFormatHere false turns off the caret insert and the
     * upward walk from inline content. bubbleUp false stops an empty range on a list-less block
     * from passing to the parent. Calls on children pass bubbleUp false, so recursion never climbs
     * back up.
     */
    private void transformWithin(XmlView xmlView, WebAppMetadataResolver mr,
                                 Document doc, Node node, 
                                 int startOffset, int endOffset,
                                 boolean handleFormatHere,
                                 boolean bubbleUp)
        throws XmlCommitException {
        // The key of node decides the branches below; it is reassigned later only inside the
        // container loop.
        XmlKey xmlkey = xmlView.getNodeXmlKey(node);
        
        // Check the trivial case.
        if (startOffset == endOffset && handleFormatHere &&
            !xmlkey.equals(TransformationUtil.getXmlKey(_mNs, 
                                                        HtmlMetadataKeys.LI_EL_NAME))  && 
            canHaveParent(mr, node)) {
            // Insert a new list with one item holding a non-breaking space.
            Node list = createListNode(doc, _mListMetaKey.getLocalName());
            // A caret that is not in an li, at a spot where a list may sit, gets a new list with
            // one item. The item holds a non-breaking space so it has content for the caret.
            Node liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
            Node nbspText = XmlDomUtils.createNbspTextNode(doc);
            liNode.appendChild(nbspText);
            list.appendChild(liNode);
            // The position is startOffset inside node itself, so the list appears exactly at the
            // caret.
            DomPosition pos = XmlDomUtils.createDomPosition(node, startOffset);
            
            xmlView.getBaseModel().insertNode(list, pos, false);
            // The space text becomes the forced result, so doTransform returns a range around it
            // and the selection lands inside the new item.
            _mBackupRtnNode = nbspText;
            _mSetBackupRtnNode = true;
            _mCollapse = true;
            return;
        }
        
        // Check to see if is block or contains block
        boolean isBlock = ModelQueryUtils.isBlock(mr, node);
        // These two tests pick the path: inline content walks up, a p is wrapped, lists are
        // retyped, and blocks are handled through their children or parent.
        boolean containBlock = ModelQueryUtils.contiansBlockElement(mr, node);
        
        if (!isBlock && !containBlock) {
            // Inline content: walk up through block ancestors that cannot
            // hold the list (stopping at a p tag) and transform there.
            if (handleFormatHere) {
                // The climb passes through block ancestors that cannot hold the list, stopping at
                // a p, at a non-block, or at the first ancestor where a list may be inserted;
                // child is the node directly under the stopping point. For a b inside a p, the
                // loop stops at the p at once, and the call below transforms the b's slot, which
                // for a block p takes the p branch and wraps the paragraph.
                Node pa = node.getParentNode(), child = node;
                while (pa != null && 
                       ModelQueryUtils.isBlock(mr, pa) && 
                       !xmlView.getNodeXmlKey(pa).equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.P_EL_NAME)) &&
                       !canHaveParent(mr, pa)) {
                    child = pa;
                    pa = pa.getParentNode();
                }
                // A null pa means the climb left the tree and nothing changes; otherwise child's
                // slot in pa is transformed as a one-node selection.
                if (pa != null) {
                    int index = DomUtils.getChildIndex(child);
                    transformWithin(xmlView, mr, doc, pa, index, index + 1,
                                    true, bubbleUp);
                }
            }
            return;
        }
        
        // A p is replaced by a list with one item that takes all of the p's children.
        if (xmlkey.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.P_EL_NAME))) {
            // Turn into <list><li>node content<li></list>
            Node list = createListNode(doc, _mListMetaKey.getLocalName());
            Node liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
            list.appendChild(liNode);
            // Overwrites any earlier fallback, so the new item becomes the return target when the
            // endpoints are lost.
            _mBackupRtnNode = liNode;
            
            ModelDomUtil.appendChildren(mr, node, liNode);
            
            // The list is inserted at the p's own index before the p is removed, so it takes the
            // p's place; removing first would lose that index.
            DomPosition pos = XmlDomUtils.createDomPosition(node.getParentNode(),
                                           DomUtils.getChildIndex(node));
            xmlView.getBaseModel().insertNode(list, pos, false);
            node.getParentNode().removeChild(node);
            return;
        } else if (xmlkey.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)) ||
                   xmlkey.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME))) {
            // If dealing with list type other than the current one, treat the
            // the list as a content block, split before and after if not first
            // or last part and replace that part with the appropriate list type.
            if (xmlkey == _mListMetaKey) return;
            
            // A list of the other type: the items from startOffset to endOffset are moved into a
            // new target-type list placed between what remains before and after them.
            Node parent = node.getParentNode();
            int index = DomUtils.getChildIndex(node);
            Node child = null;
            Node nextChild = null;
            int count = XmlDomUtils.getChildCount(node);
            // A split is made only when items follow the selection; the node splitDeep returns is
            // inserted right after node, so the trailing items keep the old type.
            if (endOffset != count) {
                Node splitList = ModelDomUtil.splitDeep(node, endOffset, parent, 
                                                        true, true);
                if (splitList != null)
                    DomUtils.insertChildAtIndex(splitList, parent, index + 1);
            }
             
            Node newListNode = createListNode(doc, _mListMetaKey.getLocalName());
            child  = DomUtils.getChildAtIndex(node, startOffset);
            // Moves at most endOffset - startOffset children, stopping early if node runs out.
            // nextChild is read before the move because removeChild clears the sibling link.
            for (count = endOffset - startOffset; count > 0 && child != null; 
                 count--, child = nextChild) {
                nextChild = child.getNextSibling();
                node.removeChild(child);
                newListNode.appendChild(child);
            }
            // index + 1 puts the new list right after node and ahead of any split-off tail. A
            // ul(a,b,c,d,e) with offsets 1 to 3 and the tail d, e split off ends as ul(a), the new
            // list (b,c), then ul(d,e).
            DomPosition pos = 
                XmlDomUtils.createDomPosition(parent, index + 1);
            xmlView.getBaseModel().insertNode(newListNode, pos, false);
            _mBackupRtnNode = newListNode;
            // With startOffset 0 every remaining item has moved out, so node is empty and is
            // removed; the new list then sits where node was.
            if (startOffset == 0)
                parent.removeChild(node);
            return;
        } else if (xmlkey.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME))) {
            // Need to special case this for the following situation:
            // <ul>
            //   <li>1</li>
            //   <li><indent/>
            //     2
            //   </li>
            //   <li>3</li>
            // </ul>
            // When 2 is styled, if we don't treat it this way, with the logic below
            // (if we are hanlding the list differently, as a content node), the
            // result will be the calling code creating the new list and inserting
            // it as the first child.  The result will be
            //
            //   <ul>
            //     <li>1</li>
            //     <ol><li><indent/>
            //     2
            //     </li></ol>
            //     <li>3</li>
            //   </ul>
            // 
            // Note, this implies that between a, li nodes, there are only content nodes.
            // This may not always be true if we enforce only allowed children, but can allow
            // li nodes to be inside DIVs.  For now, we don't allow this.
            XmlKey[] olul = { TransformationUtil.getXmlKey(_mNs,HtmlMetadataKeys.UL_EL_NAME),
                              TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME) };
            // handleHere stays true unless a selected child of the li is itself an ol or ul; then
            // the li is treated as ordinary content by the block code further down.
            boolean handleHere = true;
            Node ch = DomUtils.getChildAtIndex(node, startOffset);
            Node nt;
            for (int count = endOffset - startOffset; ch != null && count > 0; 
                 ch = nt, count--) {
                nt = ch.getNextSibling();
                XmlKey k = xmlView.getNodeXmlKey(ch);
                if (k != null && (k.equals(olul[0]) || k.equals(olul[1]))) {
                    handleHere = false;
                    break;
                }
            }
            // The li leaves its enclosing list and goes into a new target-type list placed right
            // after that list.
            if (handleHere) {
                // Check ancestor of node startNode
                Node listAncestor = XmlDomUtils.getAncestorOrNode(node,
                                                           olul,
                                                           null);
                // No enclosing ol or ul, or one that already has the target key, leaves the tree
                // unchanged.
                if (listAncestor == null) return;
                XmlKey k = xmlView.getNodeXmlKey(listAncestor);
                if (k.equals(_mListMetaKey)) return;

                // Items after the li are split off first, up to the list's parent, and the
                // returned tree is placed right after the list, so those items keep the old type.
                Node stParent = node.getParentNode();
                Node ancestorParent = listAncestor.getParentNode();
                Node splitList = null;
                int index = DomUtils.getChildIndex(node);
                // The li's index is compared with its parent's child count; a last child needs no
                // tail split.
                if (index != XmlDomUtils.getChildCount(stParent) - 1) {
                    splitList = ModelDomUtil.splitDeep(stParent, index + 1, 
                                                       ancestorParent, true, 
                                                       true);
                    if (splitList != null) {
                        index = DomUtils.getChildIndex(listAncestor);
                        DomUtils.insertChildAtIndex(splitList, ancestorParent, 
                                                    index + 1);        
                    }
                }
                
                // An li that is a direct child of the list is simply detached; one lying deeper is
                // split away with splitDeep up to the list.
                if (stParent == listAncestor) {
                    stParent.removeChild(node);
                    splitList = node;
                } else {
                    splitList = ModelDomUtil.splitDeep(stParent, 
                                                   DomUtils.getChildIndex(node),
                                                   listAncestor, true, true);
                }
                    
                // The new list is inserted at the list's index + 1, the same slot the tail took,
                // so it lands between the old list and its tail. ul(li0,li1,li2) with li1 selected
                // ends as ul(li0), a new list holding li1, then ul(li2).
                if (splitList != null) {
                    Node newListNode = createListNode(doc,
                                                      _mListMetaKey.getLocalName());
                    newListNode.appendChild(splitList);
                    index = DomUtils.getChildIndex(listAncestor);
                    DomPosition pos = XmlDomUtils.createDomPosition(ancestorParent,
                                                             index + 1);
                    xmlView.getBaseModel().insertNode(newListNode, pos, false);
                    _mBackupRtnNode = newListNode;
                }
                     
                // Remove the empty ol
                if (XmlDomUtils.isEmptyContainer(mr, listAncestor))
                    ancestorParent.removeChild(listAncestor);
            
                return;
            }

            // Fall through
        }
        
        // A block that cannot hold a list passes the work down: each selected child that takes
        // children is transformed over its whole content, with bubbleUp false so a child never
        // hands work back to this node.
        if (isBlock && !canHaveParent(mr, node)) {
            // It is a block
            int count = endOffset - startOffset;
            if (count > 0) {
                Node ch = DomUtils.getChildAtIndex(node, startOffset);
                Node nt;
                while (count > 0 && ch != null) {
                    nt = ch.getNextSibling();
                    if (mr.allowsChildren(ch)) {
                        int ccount = XmlDomUtils.getChildCount(ch);
                        transformWithin(xmlView, mr, doc, ch, 0, ccount, 
                                        true, false);
                    }
                    count--;
                    ch = nt;
                }
            } else if (bubbleUp) {
                // An empty range on such a block is retried as the block's own slot in its parent,
                // keeping handleFormatHere as given.
                Node parent = node.getParentNode();
                if (parent != null) {
                    int index = DomUtils.getChildIndex(node);
                    transformWithin(xmlView, mr, doc, parent, index, index + 1,
                                    handleFormatHere, bubbleUp);

                }
            }
            return;
        } else {
            // What remains is a block that can hold a list, or an inline node that contains
            // blocks; a node that takes no children has nothing to convert.
            if (!mr.allowsChildren(node)) return;
            int count = XmlDomUtils.getChildCount(node);
            // An empty container that may hold a list gets a list with one empty item appended,
            // and that item is forced as the result so the caret lands in it.
            if (count == 0) {
                if (canHaveParent(mr, node)) {
                    Node list = createListNode(doc, _mListMetaKey.getLocalName());
                    Node liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
                    list.appendChild(liNode);
                    DomPosition pos = XmlDomUtils.createDomPosition(node, 
                                                   XmlDomUtils.getChildCount(node));
                    xmlView.getBaseModel().insertNode(list, pos, false);
                    _mBackupRtnNode = liNode;
                    _mSetBackupRtnNode = true;
                }
                return;
            }
            
            // Widen the range over neighbouring inline children.
            Node startChild = DomUtils.getChildAtIndex(node, startOffset);
            Node endChild = null;
            Node curChild = null;
            // The loop starts on startChild itself and keeps the last inline node it sees, so a
            // block at startOffset stays the start and an inline one pulls in every inline node
            // before it. A startOffset equal to the child count gives null, and count stays 0.
            for (curChild = startChild; 
                 curChild != null &&
                 !ModelQueryUtils.isBlock(mr, curChild) &&
                 !ModelQueryUtils.contiansBlockElement(mr, curChild); 
                 curChild = curChild.getPreviousSibling())
                startChild = curChild;
            
            endChild = null;
            // endOffset is exclusive; endOffset 0 leaves endChild null, which also keeps count at
            // 0.
            if (endOffset > 0)
               endChild = DomUtils.getChildAtIndex(node, endOffset - 1);
            
            // Mirror of the start walk, moving forward over inline siblings.
            for (curChild = endChild; 
                 curChild != null && 
                 !ModelQueryUtils.isBlock(mr, curChild) &&
                 !ModelQueryUtils.contiansBlockElement(mr, curChild); 
                  curChild = curChild.getNextSibling())
                endChild = curChild;
            
            // count is the inclusive span, so a start at index 2 and an end at index 5 gives 4
            // children to process.
            count = 0;     
            if (startChild != null && endChild != null) {
                count = DomUtils.getChildIndex(endChild) + 1 - 
                        DomUtils.getChildIndex(startChild);    
            }
            boolean styleNodeReplaced = false;
            Node nextChild;
            Node listNode = null;
            Node liNode = null;
            int idx = DomUtils.getChildIndex(startChild);
            // The list is created here but inserted only at the index of the first child that
            // actually joins it.
            if (count > 0)
                listNode = createListNode(doc, _mListMetaKey.getLocalName());
            curChild = startChild;
            // nextChild is read before any move because moving curChild changes its siblings;
            // count bounds the walk to the widened span.
            while (count > 0 && curChild != null) {
                nextChild = curChild.getNextSibling();
                xmlkey = xmlView.getNodeXmlKey(curChild);
                // A p becomes an item on its own: its children go into a li and the p is removed.
                if (xmlkey.equals(TransformationUtil.getXmlKey(_mNs, 
                                    HtmlMetadataKeys.P_EL_NAME))) {
                    if (liNode == null) {
                        liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
                        // Append liNode to list.
                        listNode.appendChild(liNode);
                        if (_mBackupRtnNode == null) {
                            // Set _mBackupRtnNode to the first li node if
                            // it's not set yet.
                            _mBackupRtnNode = liNode;
                        }
                    } 
                    // The first child that joins places the list at that child's index, before the
                    // child is moved out of node.
                    if (styleNodeReplaced == false) {
                        idx = DomUtils.getChildIndex(curChild);
                        DomPosition pos = 
                            XmlDomUtils.createDomPosition(node, idx);
                        xmlView.getBaseModel().insertNode(listNode, pos, false);
                        styleNodeReplaced = true;
                    }
                    ModelDomUtil.appendChildren(mr, curChild, liNode);
                    if (curChild.getParentNode() != null)
                        node.removeChild(curChild);
                    // Clearing liNode makes the next inline content start a new item instead of
                    // joining the paragraph's.
                    liNode = null;     
                } else if (xmlkey.equals(TransformationUtil.getXmlKey(_mNs,
                                            HtmlMetadataKeys.UL_EL_NAME)) ||
                           xmlkey.equals(TransformationUtil.getXmlKey(_mNs,
                                            HtmlMetadataKeys.OL_EL_NAME))) {
                    // A ul or ol in the span hands its children to this list and is removed, so
                    // adjacent lists merge into one list of the target type.
                    if (styleNodeReplaced == false) {
                        idx = DomUtils.getChildIndex(curChild);
                        DomPosition pos = 
                            XmlDomUtils.createDomPosition(node, idx);
                        xmlView.getBaseModel().insertNode(listNode, pos, false);
                        styleNodeReplaced = true;
                    }

                    ModelDomUtil.appendChildren(mr, curChild, listNode);
                    if (curChild.getParentNode() != null)
                        node.removeChild(curChild);
                    liNode = null; 
                } else if (xmlkey.equals(TransformationUtil.getXmlKey(_mNs,
                                            HtmlMetadataKeys.LI_EL_NAME))) {
                    // An existing li is moved into the list unchanged.
                    if (styleNodeReplaced == false) {
                        idx = DomUtils.getChildIndex(curChild);
                        DomPosition pos = 
                            XmlDomUtils.createDomPosition(node, idx);
                        xmlView.getBaseModel().insertNode(listNode, pos, false);
                        styleNodeReplaced = true;
                    }
                    if (curChild.getParentNode() != null)
                    	node.removeChild(curChild);
                    listNode.appendChild(curChild);
                    liNode = null;     
                } else if (!canBeInside(xmlView, curChild)) {
                    // If we encounter a non-list content node inside a list, 
                    // we will break our list at that node.
                    if (liNode != null && XmlDomUtils.getChildCount(liNode) > 0) {
                        // A node that may not sit in an li ends the current list if the open item
                        // has content: an uninserted list goes in at this node's index, and a new
                        // list is started for what follows. The node itself stays in place. When
                        // no item is open or it is empty, nothing changes and later content joins
                        // the same list.
                        if (styleNodeReplaced == false) {
                            idx = DomUtils.getChildIndex(curChild);
                            DomPosition pos = 
                                XmlDomUtils.createDomPosition(node, idx);
                            xmlView.getBaseModel().insertNode(listNode, pos, false);
                        }
                        // Create a new list for next set of li nodes.
                        listNode = createListNode(doc, _mListMetaKey.getLocalName());
                        styleNodeReplaced = false;
                        liNode = null; 
                    }  
                } else {
                    // Inline content that fits in an li joins the open item, so a run such as
                    // text, b, text fills one li; a new li starts only after a p, a list, an li or
                    // a break.
                    if (styleNodeReplaced == false) {
                        idx = DomUtils.getChildIndex(curChild);
                        DomPosition pos = 
                            XmlDomUtils.createDomPosition(node, idx);
                        xmlView.getBaseModel().insertNode(listNode, pos, false);
                        styleNodeReplaced = true;
                    }
                    if (liNode == null) {
                        liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
                        // Append liNode to list.
                        listNode.appendChild(liNode);
                        if (_mBackupRtnNode == null) {
                            // Set _mBackupRtnNode to the first li node if
                            // it's not set yet.
                            _mBackupRtnNode = liNode;
                        }
                    } 
                    if (curChild.getParentNode() != null)
                        node.removeChild(curChild);
                    liNode.appendChild(curChild);
                }
                count--;
                curChild = nextChild;
            }
            // If no item set the fallback, the last list built here is used.
            if (_mBackupRtnNode == null && listNode != null)
                _mBackupRtnNode = listNode;
        }
    }
    
    /**
     * Handles a selection whose ends lie in different nodes. Each end is walked up to the child of
     * commonAncestor; parts inside a node that cannot go in an li are transformed in place, and
     * otherwise the inline run around the end becomes a split point. The parts beyond the split
     * points are cut off with splitDeep, and the container's children from startChild to endChild
     * are wrapped into one new list. Nested lists in the new items are then flattened with
     * normalizeNode.
     */
    private void transformAcross(XmlView xmlView, WebAppMetadataResolver mr,
                                 Document doc, Node commonAncestor, 
                                 Node startNode, int startOffset, 
                                 Node endNode, int endOffset) 
        throws XmlCommitException {
        
            // Classifying the ancestor first gives two short cuts below; only an ancestor that
            // contains blocks goes through the full walk.
            boolean isBlock = ModelQueryUtils.isBlock(mr, commonAncestor);
            boolean containBlock = ModelQueryUtils.contiansBlockElement(mr, commonAncestor);
            if (!isBlock && !containBlock) {
                // Treat as a regular node in the parent's content.
                int index = DomUtils.getChildIndex(commonAncestor);
                transformWithin(xmlView, mr, doc, commonAncestor.getParentNode(),
                                index, index + 1, true, true);
                return;
            } else if (isBlock && !containBlock) {
                // Treat as a content node.
                transformWithin(xmlView, mr, doc, commonAncestor, 0, XmlDomUtils.getChildCount(commonAncestor), true, true);
                return;
            } 
            
            // leftnonLiParentFound marks that some node on the start's path cannot go inside an li
            // or is a form; from there up, the left side is transformed piece by piece instead of
            // being split. leftSplitNode is the node where the left cut is made.
            Node curChildNode = null;
            boolean leftnonLiParentFound = false;
            Node leftSplitNode = null;
            Node start1 = startNode;
            Node parent;
            XmlKey liKey = TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME);
            // offset holds the index, within the current start1, of the child the walk came from.
            int offset = 0;
            while (start1 != null && start1 != commonAncestor) {
                XmlKey key = xmlView.getNodeXmlKey(start1);
                parent = start1.getParentNode();

                // Check if start1 is in a context of list.
                if (leftnonLiParentFound == false) {
                    // A non-li node that cannot sit in an li, or a form, is transformed from the
                    // selection point to its end right here, with both flags false so it neither
                    // creates a caret list nor bubbles up.
                    if (!key.equals(liKey) &&
                        (!canBeInside(xmlView, start1) ||
                         key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.FORM_EL_NAME)))) {
                        int count = XmlDomUtils.getChildCount(start1);
                        // At startNode the range begins at startOffset; higher up it begins at the
                        // child the walk came through, so that child and the ones after it are
                        // covered.
                        if (start1 == startNode) {
                            transformWithin(xmlView, mr, doc, start1, startOffset,
                                            count, false, false);
                        } else {
                            transformWithin(xmlView, mr, doc, start1, offset,
                                            count, false, false);
                        }
                        leftSplitNode = null;
                        leftnonLiParentFound = true;     
                    }   
                }
                // Until such a node is found, the lowest level that yields a candidate sets
                // leftSplitNode, and higher levels skip this once it is set.
                if (leftnonLiParentFound == false && leftSplitNode == null) {
                    curChildNode = null;
                    // For a block start1 the candidate is start1 itself above the start node, or
                    // at the start node the child at startOffset when that offset is in range.
                    if (ModelQueryUtils.isBlock(mr , start1)) {
                        if (start1 != startNode) 
                            curChildNode = start1;
                        else if (startOffset < XmlDomUtils.getChildCount(start1)) 
                            curChildNode = DomUtils.getChildAtIndex(start1, startOffset);
                    }
                    // A node that contains blocks replaces that candidate with its child at the
                    // current offset, so the run is looked for among its children.
                    if (ModelQueryUtils.contiansBlockElement(mr, start1)) {
                        if (startNode != start1) 
                            curChildNode = DomUtils.getChildAtIndex(start1, offset);
                        else 
                            curChildNode = DomUtils.getChildAtIndex(start1, startOffset);
                    }
                    // From the candidate the run is extended back over inline siblings;
                    // leftSplitNode ends on the first node of that run, or on the candidate itself
                    // if it is a block.
                    if (curChildNode != null) {
                        leftSplitNode = curChildNode;
                        while (curChildNode != null &&
                               !ModelQueryUtils.isBlock(mr, curChildNode) &&
                               !ModelQueryUtils.contiansBlockElement(mr, curChildNode)) {
                            leftSplitNode = curChildNode;
                            curChildNode = curChildNode.getPreviousSibling();
                        }
                    }
                }
                // Stopping here leaves start1 as the child of commonAncestor that holds the start.
                if (parent == commonAncestor) break;   
                // Once the start is inside a non-li node, every later sibling at this level is
                // handled: nodes that fit in an li become the split point unless they are empty
                // text, and any other node is transformed over its whole content and clears the
                // split point.
                if (leftnonLiParentFound) {
                    Node nextSib = start1.getNextSibling();
                    while (nextSib != null) {
                        if (canBeInside(xmlView, nextSib)) {
                            if (!XmlDomUtils.isEmptyTextNode(nextSib))
                                leftSplitNode = nextSib;
                        } else {
                            if (mr.allowsChildren(nextSib)) {
                                int count = XmlDomUtils.getChildCount(nextSib);
                                transformWithin(xmlView, mr, doc, nextSib, 
                                                0, count, false, false);
                            }
                            leftSplitNode = null;
                        }
                        nextSib = nextSib.getNextSibling();
                    }
                }
                
                // Records where start1 sits before moving up, so the parent level knows which
                // child the walk came from.
                offset = DomUtils.getChildIndex(start1);
                start1 = parent;
            }
            
            // The right side repeats the walk from endNode, mirrored: it looks at preceding
            // siblings and extends runs forward.
            boolean rightnonLiParentFound = false;
            Node rightSplitNode = null;
            Node start2 = endNode;
            offset = 0;
            while (start2 != null && start2 != commonAncestor) {
                parent = start2.getParentNode();
                XmlKey key = xmlView.getNodeXmlKey(start2);
                // Check if start2 is in a context of list.
                if (rightnonLiParentFound == false) {
                    if (!key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)) &&
                        (!canBeInside(xmlView, start2) ||
                         key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.FORM_EL_NAME)))) {
                        // At endNode the range is 0 to endOffset; higher up it is 0 to offset + 1,
                        // so the child the walk came through is included.
                        if (start2 == endNode) {
                            transformWithin(xmlView, mr, doc, start2, 0, endOffset, 
                                            false, false);
                        }
                        else {
                            transformWithin(xmlView, mr, doc, start2, 0, offset + 1,
                                            false, false);
                        }
     
                        rightSplitNode = null;
                        rightnonLiParentFound = true;
                    }
                } 
                // The candidate here is the child before endOffset at the end node, and the run is
                // extended forward to its last inline node.
                if (!rightnonLiParentFound && rightSplitNode == null) {
                    curChildNode = null;
                    if (ModelQueryUtils.isBlock(mr , start2)) {
                        if (start2 != endNode) 
                            curChildNode = start2;
                        else if (endOffset > 0) 
                            curChildNode = DomUtils.getChildAtIndex(start2, endOffset - 1);
                    }
                    
                    if (ModelQueryUtils.contiansBlockElement(mr, start2)) {
                        if (start2 != endNode) 
                            curChildNode = DomUtils.getChildAtIndex(start2, offset);
                        else 
                            curChildNode = DomUtils.getChildAtIndex(start2, endOffset - 1);
                    }
                    if (curChildNode != null) {
                        rightSplitNode = curChildNode;
                        while (curChildNode != null &&
                               !ModelQueryUtils.isBlock(mr, curChildNode) &&
                               !ModelQueryUtils.contiansBlockElement(mr, curChildNode)) {
                            rightSplitNode = curChildNode;
                            curChildNode = curChildNode.getNextSibling();
                        }
                    }
                }
                // As on the left, start2 stays the child of commonAncestor that holds the end.
                if (parent == commonAncestor) break;   
                if (rightnonLiParentFound) {
                    Node prevSib = start2.getPreviousSibling();
                    while (prevSib != null) {
                        if (canBeInside(xmlView, prevSib)) {
                            if (!XmlDomUtils.isEmptyTextNode(prevSib))
                                rightSplitNode = prevSib;
                        } else {
                            if (mr.allowsChildren(prevSib)) {
                                int count = XmlDomUtils.getChildCount(prevSib);
                                transformWithin(xmlView, mr, doc, prevSib, 
                                                0, count, false, false);
                            }
                            rightSplitNode = null;                      
                        }
                        prevSib = prevSib.getPreviousSibling();
                    }
                }
                // Index of start2 for the next level up.
                offset = DomUtils.getChildIndex(start2);
                start2 = parent;
            }
            // start1 is still commonAncestor only when startNode was the ancestor itself; the
            // child at startOffset then stands for the start. Likewise the end uses the child at
            // endOffset - 1, clamped at index 0.
            Node rtnStartChild = null;
            if (start1 == commonAncestor) 
                rtnStartChild = start1 = DomUtils.getChildAtIndex(start1, startOffset);
                
            Node rtnEndChild = null;
            if (start2 == commonAncestor) {
                if (--endOffset < 0) endOffset = 0;
                rtnEndChild = start2 = DomUtils.getChildAtIndex(start2, endOffset);
            }
                
            // With no split point and no non-li node on the path, the run around the start child
            // is used, widened back over inline siblings.
            if (leftSplitNode  == null && leftnonLiParentFound == false) {  
                    curChildNode = start1;
                    leftSplitNode = start1;
                    while (curChildNode != null &&
                           !ModelQueryUtils.isBlock(mr, curChildNode) &&
                           !ModelQueryUtils.contiansBlockElement(mr, curChildNode)) {
                        leftSplitNode = curChildNode;
                        curChildNode = curChildNode.getPreviousSibling();
                    }
            }
            // The same fallback for the end, widened forward.
            if (rightSplitNode == null && rightnonLiParentFound == false) {  
                    curChildNode = start2;
                    rightSplitNode = start2;
                    while (curChildNode != null &&
                           !ModelQueryUtils.isBlock(mr, curChildNode) &&
                           !ModelQueryUtils.contiansBlockElement(mr, curChildNode)) {
                        rightSplitNode = curChildNode;
                        curChildNode = curChildNode.getNextSibling();
                    }
            }
            
            Node startChild = null;
            Node endChild   = null;
            // When the ancestor is ordinary content that could go inside an li, and is neither
            // foreign content nor a form, the list is built one level up in its parent instead.
            if (!XmlDomUtils.isForeignContent(commonAncestor, xmlView.getContext().getGrammarProvider()) &&
                !xmlView.getNodeXmlKey(commonAncestor).equals(TransformationUtil.getXmlKey(_mNs,
                                                                        HtmlMetadataKeys.FORM_EL_NAME)) &&
                canBeInside(xmlView, commonAncestor))
                commonAncestor = commonAncestor.getParentNode();
                
            // A split point below the container cuts the tree there with splitDeep up to the
            // container; a non-empty result goes in at the index of start1 or of its parent, and
            // wrapping starts at that node. A split point already in the container is itself the
            // first node to wrap.
            if (leftSplitNode != null) {
                Node lsParent = leftSplitNode.getParentNode();
                if (lsParent != commonAncestor) {
                    int index = DomUtils.getChildIndex(leftSplitNode);
                    Node leftSplitTree = ModelDomUtil.splitDeep(lsParent, index, 
                                                                commonAncestor, 
                                                                false, true);
                    if (leftSplitTree != null &&
                        !XmlDomUtils.isEmpty(mr, leftSplitTree)) {
                        if (start1.getParentNode() == commonAncestor) {
                            DomUtils.insertChildAtIndex(leftSplitTree, commonAncestor, 
                                                        DomUtils.getChildIndex(start1));
                            startChild = start1;
                        } else {
                            DomUtils.insertChildAtIndex(leftSplitTree, commonAncestor, 
                                                        DomUtils.getChildIndex(start1.getParentNode()));
                            startChild = start1.getParentNode();
                        }                           
                    } else {
                        if (start1.getParentNode() == commonAncestor) 
                            startChild = start1;
                        else 
                            startChild = start1.getParentNode();
                    }
                } else {
                    startChild = leftSplitNode; 
                }
            } else {
                // No split point means the left side was transformed in place, so wrapping starts
                // just after start1.
                startChild = start1.getNextSibling();
            }
    
            // The right cut mirrors the left, at index + 1 so the split point stays on the
            // selected side, and the returned tree goes in just after start2 or its parent.
            if (rightSplitNode != null) {
                Node lsParent = rightSplitNode.getParentNode();
                if (lsParent != commonAncestor) {
                    int index = DomUtils.getChildIndex(rightSplitNode);
                    Node rightSplitTree = ModelDomUtil.splitDeep(lsParent, index + 1, 
                                                                 commonAncestor, 
                                                                 true, true);
            
                    if (rightSplitTree != null &&
                        !XmlDomUtils.isEmpty(mr, rightSplitTree)) {
                        if (start2.getParentNode() == commonAncestor) {
                            DomUtils.insertChildAtIndex(rightSplitTree, commonAncestor, 
                                                        DomUtils.getChildIndex(start2) + 1);
                            endChild = start2;
                        } else {
                            DomUtils.insertChildAtIndex(rightSplitTree, commonAncestor, 
                                                        DomUtils.getChildIndex(start2.getParentNode()) + 1);
                            endChild = start2.getParentNode();
                        }                           
                    } else {
                        if (start2.getParentNode() == commonAncestor) 
                            endChild = start2;
                        else 
                            endChild = start2.getParentNode();
                    }
                } else {
                    endChild = rightSplitNode; 
                }
            } else {
                // Likewise, wrapping ends just before start2 when the right side was transformed
                // in place.
                endChild = start2.getPreviousSibling();
            }
    
            // Fast end for cursor position only
            if (leftSplitNode == null && rightSplitNode == null && 
                (startChild == start2 || endChild == start1))
                return;
    
            // count is the inclusive span from startChild to endChild, taken before the list is
            // inserted; the walk follows siblings, so the index shift caused by the insertion does
            // not disturb it.
            int count = 0;     
            if (startChild != null && endChild != null) {
                count = DomUtils.getChildIndex(endChild) + 1 - 
                        DomUtils.getChildIndex(startChild);
 
                Node listNode = createListNode(doc, _mListMetaKey.getLocalName());
                // The list goes in at startChild's index, right before the first node to wrap.
                DomPosition pos = XmlDomUtils.createDomPosition(commonAncestor, DomUtils.getChildIndex(startChild));
                xmlView.getBaseModel().insertNode(listNode, pos, false);
                Node liNode = null;
                curChildNode = startChild;
                Node nextChild = null;
                while (count > 0 && curChildNode != null) {
                    nextChild = curChildNode.getNextSibling();
                    isBlock = ModelQueryUtils.isBlock(mr, curChildNode);
                    containBlock = ModelQueryUtils.contiansBlockElement(mr, curChildNode);
                    // The condition reduces to containBlock: any node holding blocks is broken
                    // into items by handleBlockElement, and the open item is closed.
                    if ((isBlock && containBlock) || (!isBlock && containBlock)) {
                        handleBlockElement(xmlView, mr, doc, curChildNode, listNode, 
                                           commonAncestor);
                        liNode = null;
                    } else if (isBlock && !containBlock) {
                        // A block with no blocks inside becomes one li of its own.
                        Node tmpliNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
                        commonAncestor.removeChild(curChildNode);
                        tmpliNode.appendChild(curChildNode);
                        listNode.appendChild(tmpliNode);
                        liNode = null;
                    } else if (liNode == null && XmlDomUtils.isEmptyTextNode(curChildNode)) {
                        // White space between blocks stays out of the list.
                    } else {
                        // Inline content joins the open li, opening a new one when needed; the
                        // first li made becomes the fallback if none is set.
                        if (liNode == null) {
                            liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
                            listNode.appendChild(liNode);
                            if (_mBackupRtnNode == null)
                                _mBackupRtnNode = liNode;
                        }
                        commonAncestor.removeChild(curChildNode);
                        liNode.appendChild(curChildNode);
                    }
                    count--;
                    curChildNode = nextChild;
                }
                
                // An empty list is left as it is; a non-empty one becomes the fallback if nothing
                // else set it.
                if (XmlDomUtils.getChildCount(listNode) > 0) {
                    if (_mBackupRtnNode == null)
                        _mBackupRtnNode = listNode;
                        
                    // After wrapping, any list found under a wrapped item is flattened into its
                    // surroundings. The saved return endpoints are moved onto what replaced them.
                    Node child = listNode.getFirstChild();
                    while (child != null) {
                        nextChild = child.getNextSibling();
                        if (ModelQueryUtils.contiansBlockElement(mr, child)) {
                            Node tChild = child.getFirstChild();
                            // Only the first child of each block-holding item is normalized, which
                            // flattens the first ol or ul found along its first-child chain.
                            normalizeNode(xmlView, mr, tChild, _mListMetaKey);
                            // Stretch initial rtnStartChild / rtnEndChild.
                            if (tChild == rtnStartChild) {
                                if (XmlDomUtils.getChildCount(child) > 0)
                                    rtnStartChild = child.getFirstChild();
                                else 
                                    rtnStartChild = child;
                            }
                            if (tChild == rtnEndChild) {
                                if (XmlDomUtils.getChildCount(child) > 0)
                                    rtnEndChild = child.getFirstChild();
                                else 
                                    rtnEndChild = child;
                            }
                            child = nextChild;
                        } else {
                            child = nextChild;
                        }
                    } 
                }
            }
    }
    
    /**
     * Breaks blockNode, which contains blocks, into li items appended to listNode. Inline children
     * collect into a run that ends when a block child comes. Each run or block is cut off with
     * splitDeep up to commonAncestor, at the index just after it, and the returned tree is wrapped
     * in a new li; a null return adds no item. Block-holding children other than li are handled by
     * recursion.
     */
    private void handleBlockElement(XmlView xmlView, 
                                    WebAppMetadataResolver mr, 
                                    Document doc, 
                                    Node blockNode, 
                                    Node listNode, 
                                    Node commonAncestor) {
        Node child;
        int count = 0;
        // A node that takes no children leaves count at 0, and nothing is added.
        if (mr.allowsChildren(blockNode))
            count = XmlDomUtils.getChildCount(blockNode);
        if (count > 0) {
            child = null;
            Node nextChild = null;
            Node prevChild = null;
            Node tmpPrevChild = null;
            Node liNode = null;
            boolean isBlock = false;
            boolean containBlock = false;
            Node splitNode = null;
            child = blockNode.getFirstChild();
            // prevChild is the last node of the open inline run, or null when none is open;
            // tmpPrevChild is the value it takes after this child.
            while (child != null) {
                nextChild = child.getNextSibling();
                isBlock = ModelQueryUtils.isBlock(mr, child);
                containBlock = ModelQueryUtils.contiansBlockElement(mr, child);
                if (!xmlView.getNodeXmlKey(child).equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)) &&
                    !canBeInside(xmlView, child)) {
                    // A non-li node that can't go in an li (a table's row) is not split off or into:
                    // it joins the run, so the node holding it goes whole into one li.
                    tmpPrevChild = child;
                } else if ((isBlock && containBlock) || (!isBlock && containBlock)) {
                    // The open run is flushed first by cutting just after its last node, so it
                    // becomes an item ahead of the block.
                    if (prevChild != null) {
                        splitNode = ModelDomUtil.splitDeep(blockNode, DomUtils.getChildIndex(prevChild) + 1,
                                                           commonAncestor, false, true);
                        if (splitNode != null) {
                            liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
                            liNode.appendChild(splitNode);
                            listNode.appendChild(liNode);
                        }
                    }
                    // An li child is cut off whole into a new li, and any list inside it of the
                    // other type is retyped afterwards.
                    if (xmlView.getNodeXmlKey(child).equals(TransformationUtil.getXmlKey(_mNs,
                                                               HtmlMetadataKeys.LI_EL_NAME))) {
                        splitNode = ModelDomUtil.splitDeep(blockNode, DomUtils.getChildIndex(child) + 1,
                                                           commonAncestor, false, true);
                        if (splitNode != null) {
                            liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
                            liNode.appendChild(splitNode);
                            listNode.appendChild(liNode);
                        }
                        
                        // Handle inner list if any. 
                        _handleInnerListIfAny(xmlView, mr, doc, child);
                    } else
                        handleBlockElement(xmlView, mr, doc, child, listNode, commonAncestor);
                    // A block child closes the run.
                    tmpPrevChild = null;
                } else if (isBlock && !containBlock) {
                    // The run is flushed, then the cut is made just after the block so it forms
                    // its own item.
                    if (prevChild != null) {
                        splitNode = ModelDomUtil.splitDeep(blockNode, DomUtils.getChildIndex(prevChild) + 1,
                                                           commonAncestor, false, true);
                        if (splitNode != null) {
                            liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
                            liNode.appendChild(splitNode);
                            listNode.appendChild(liNode);
                        }
                    }
                    splitNode = ModelDomUtil.splitDeep(blockNode, DomUtils.getChildIndex(child) + 1,
                                                       commonAncestor, false, true);
                    if (splitNode != null) {
                        liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
                        liNode.appendChild(splitNode);
                        listNode.appendChild(liNode);
                    }
                    tmpPrevChild = null;
                } else if (prevChild == null && XmlDomUtils.isEmptyTextNode(child)) {
                    // White space starts no run.
                    tmpPrevChild = null;
                } else {
                    // Inline content extends the run; a whitespace text only counts once a run is
                    // open.
                    tmpPrevChild = child;
                }
                
                prevChild = tmpPrevChild;
                child = nextChild;
            }
            // A run still open at the end of blockNode is flushed here.
            if (prevChild != null) {
                splitNode = ModelDomUtil.splitDeep(blockNode, DomUtils.getChildIndex(prevChild) + 1,
                                                   commonAncestor, false, true);
                if (splitNode != null) {
                    liNode = createListNode(doc, HtmlMetadataKeys.LI_EL_NAME);
                    liNode.appendChild(splitNode);
                    listNode.appendChild(liNode);
                }
            }
        }
    }
    
    /**
     * Retypes every ol or ul below blockNode whose key differs from the target list key: a new
     * target-type list takes over its children and replaces it in place. The walk recurses into
     * every child that contains blocks, a replacement included, so lists nested inside retyped
     * ones are handled too.
     */
    private void _handleInnerListIfAny(XmlView xmlView, 
                                      WebAppMetadataResolver mr, Document doc, 
                                      Node blockNode) {
        Node child;
        int count = 0;
        if (mr.allowsChildren(blockNode))
            count = XmlDomUtils.getChildCount(blockNode);

        if (count > 0) {
            child = null;
            Node nextChild = null;
            child = blockNode.getFirstChild();
            while (child != null) {
                nextChild = child.getNextSibling();
                XmlKey key = xmlView.getNodeXmlKey(child);
                if ((key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)) ||
                     key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME))) &&
                     !key.equals(_mListMetaKey)) {
                    Node newList = createListNode(doc,
                                                  _mListMetaKey.getLocalName());
                    // Children are moved one at a time, and next is read first since appendChild
                    // detaches ch from the old list.
                    if (mr.allowsChildren(child) && child.getFirstChild() != null) {
                        Node ch = child.getFirstChild();
                        Node next;
                        while (ch != null) {
                            next = ch.getNextSibling();
                            newList.appendChild(ch);
                            ch = next;
                        }
                    }
                    // child is pointed at the replacement so the block test and the recursion
                    // below look at the new list.
                    blockNode.replaceChild(newList, child);
                    child = newList;
                }
                boolean isBlock = ModelQueryUtils.isBlock(mr, child);
                boolean containBlock = ModelQueryUtils.contiansBlockElement(mr, child);
                // The condition reduces to containBlock.
                if ((isBlock && containBlock) || (!isBlock && containBlock))
                    _handleInnerListIfAny(xmlView, mr, doc, child);
        
                child = nextChild;
            }
        }
    }
    
    /**
     * Under parentNode, finds the first ol/ul along the first-child chain. The list is removed and
     * its content lifted into its parent: the content of its first li if one is found near the
     * top, or else the list's children.
     */
    private void normalizeNode(XmlView xmlView, WebAppMetadataResolver mr, 
                               Node parentNode, XmlKey listType) {
        // Nodes that take no children, and inline nodes, end the descent.
        if (!mr.allowsChildren(parentNode)) return; 
                   
        // Check to see if is block or contains block
        boolean isBlock = ModelQueryUtils.isBlock(mr, parentNode);
        boolean containBlock = ModelQueryUtils.contiansBlockElement(mr, parentNode);
            
        if (!isBlock && !containBlock) return;
        
        Node child = null;
        
        if (parentNode.getFirstChild() != null)
            child = parentNode.getFirstChild();
        
        XmlKey key = xmlView.getNodeXmlKey(parentNode);
        
        // Until a list is reached only the first child is followed, so the search stays on the
        // first-child chain.
        if (!key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)) &&
            !key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME))) {
            if (child != null)
                normalizeNode(xmlView, mr, child, listType);
        } else {
            // Peek down to see if we have only one li tree, fix it here.
            // Look for li node as child or grand child.
            Node liChild = null;
            XmlKey k = null;
            // White space before the first item is no content.
            while (child != null && XmlDomUtils.isEmptyTextNode(child))
                child = child.getNextSibling();
            // Looks for an li at the first non-space child or below it; the descent goes on only
            // through a form or through foreign content that has children, and stops at anything
            // else.
            for (Node ch = child; ch != null; ch = ch.getFirstChild()) {
                k = xmlView.getNodeXmlKey(ch);
                if (k.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME))) {
                    liChild = ch;
                    break; 
                }
                if ((!XmlDomUtils.isForeignContent(ch, xmlView.getContext().getGrammarProvider()) ||
                     !mr.allowsChildren(ch) ||
                     ch.getFirstChild() == null) &&
                    !k.equals(TransformationUtil.getXmlKey(_mNs,
                                        HtmlMetadataKeys.FORM_EL_NAME)))
                   break;
            }
            
             
            // The list's parent and index are taken before anything moves, since the lifted nodes
            // are placed relative to them.
            Node pParentNode = parentNode.getParentNode();
            int index = DomUtils.getChildIndex(parentNode);
            // With an li found, its children are lifted, and an empty li lifts nothing. Without
            // one, the list's children are lifted, starting from the first non-space child.
            if (liChild != null) {
                child = null;
                if (mr.allowsChildren(liChild) && liChild.getFirstChild() != null)
                    child = liChild.getFirstChild();
            }
            
            // Each node goes in at an increasing index in front of parentNode, keeping their
            // order: with parentNode at index 3 and two nodes, they land at 3 and 4 and parentNode
            // moves to 5.
            Node tmpChild = child;
            while (tmpChild != null) {
                Node nextChild = tmpChild.getNextSibling();
                // Move the children in front of parentNode in its parent.
                DomUtils.insertChildAtIndex(tmpChild, pParentNode, index);
                tmpChild = nextChild;
                index++;
            }
            // The list is removed along with whatever it still holds, such as leading space or
            // items other than the lifted li.
            pParentNode.removeChild(parentNode);            
        }
    }
    
    
    /**
     * Style content here means a node whose key equals the target list key, as tested by
     * isSameAsStyleContent.
     */
    private boolean checkTransformWithin(XmlView xmlView, 
                                         WebAppMetadataResolver mr,
                                         Node startNode,
                                         int startOffset,
                                         int endOffset) {
        // If start node is in StyleContent, return false,
        // If start node is in a Text node, return true,
        // If start offset equals end offset, return true
        // If all selected children are style content, return false
        // Else, true.
 
        if (isInsideStyleContent(xmlView, startNode)) 
            return false;
        
        // A text node is itself the selection, so there is something to convert.
        if (XmlDomUtils.isTextNode(startNode))
            return true;
            
        if (startOffset == endOffset)
            return true;
        
        boolean allChildrenSameAsStyleContent = true;
        // Selecting only lists of the target type, such as two ol children when making an ol,
        // gives false; one other child anywhere in the range gives true.
        for (int i = startOffset; i < endOffset; i++) {
            Node child = DomUtils.getChildAtIndex(startNode, i);
            if (!isSameAsStyleContent(xmlView, child)) {
                allChildrenSameAsStyleContent = false;
                break;
            }
        }
        
        if (allChildrenSameAsStyleContent) 
            return false;
        else 
            return true;
    } 
    
    private boolean checkTransformAcross(XmlView xmlView, 
                                         WebAppMetadataResolver mr,
                                         Node commonAncestor,
                                         Node startNode,
                                         int startOffset,
                                         Node endNode,
                                         int endOffset) {
        // If commonAncestor is inside StyleContent, return false.
        // Trace up towards the commonAncestor; if a following (left side) or
        // preceding (right side) sibling does not contain StyleContent,
        // return true.
        // Between the left and right nodes under the common ancestor, if a
        // node is not StyleContent or containing StyleContent, return true.
        // Return false

        if (isInsideStyleContent(xmlView, commonAncestor)) 
            return false;

        // Check ancestor of left and right node.
        Node start1 = startNode;
        boolean leftStyleContentAncestorFound = false;
        // The walk stops at the child of commonAncestor, so start1 ends on that child, or stays
        // commonAncestor when startNode is the ancestor.
        while (start1 != null && start1 != commonAncestor && 
               start1.getParentNode() != commonAncestor) {
            Node nextSibling = null;
            
            // Siblings are checked only from the first target-type list on the path upward; below
            // it the selection is still inside that list.
            if (leftStyleContentAncestorFound == false) {
                if (isSameAsStyleContent(xmlView, start1)) {
                    leftStyleContentAncestorFound = true;
                    nextSibling = start1.getNextSibling();
                }
            } else 
                nextSibling = start1.getNextSibling();
                
            // Any following sibling not made wholly of target lists means some selected content
            // can still be converted.
            while (nextSibling != null) {
                if (!nodeContainStyleContent(xmlView, mr, nextSibling)) 
                    return true;
                nextSibling = nextSibling.getNextSibling();
            }
            
            start1 = start1.getParentNode();
        }
        
        boolean rightStyleContentAncestorFound = false;
        Node start2 = endNode;
        while (start2 != null && start2 != commonAncestor && 
              start2.getParentNode() != commonAncestor) {
              
            Node prevSibling = null;
            
            if (rightStyleContentAncestorFound == false) {
                if (isSameAsStyleContent(xmlView, start2)) {
                    rightStyleContentAncestorFound = true;
                    prevSibling = start2.getPreviousSibling();
                }
            } else 
                prevSibling = start2.getPreviousSibling();
                
            while (prevSibling != null) {
                if (!nodeContainStyleContent(xmlView, mr, prevSibling)) 
                    return true;
                prevSibling = prevSibling.getPreviousSibling();
            }
            start2 = start2.getParentNode();
        }
        
        // An end lying directly in commonAncestor is replaced by the child at its offset; the end
        // uses endOffset - 1, clamped at 0.
        if (start1 == commonAncestor) 
            start1 = DomUtils.getChildAtIndex(start1, startOffset);

        if (start2 == commonAncestor) {
            if (--endOffset < 0) endOffset = 0;
            start2 = DomUtils.getChildAtIndex(start2, endOffset);
        }
        
            
        // The two top-level children bound the middle range checked below. A left side inside a
        // target list skips start1 itself, and a right side not inside one includes start2.
        // Indices 2 and 4 with only the left side found check children 3 and 4.
        int start1Offset = DomUtils.getChildIndex(start1);
        int start2Offset = DomUtils.getChildIndex(start2);
    
        if (leftStyleContentAncestorFound) start1Offset++;
        if (!rightStyleContentAncestorFound) start2Offset++;
        
   
        if (start2Offset - start1Offset > 0) {
            Node parent = start1.getParentNode();
            for (int  i = start1Offset; i < start2Offset; i++) {
                Node child = DomUtils.getChildAtIndex(parent, i);
                if (!nodeContainStyleContent(xmlView, mr,child)) 
                    return true;
            }
        }
        return false;
    }
    
    private XmlKey getMetaKey() {
        return _mListMetaKey;
    }
    
    /**
     * A node is style content when its key equals the target list key.
     */
    private boolean isSameAsStyleContent(XmlView xmlView, Node node) {     
        XmlKey xmlkey = xmlView.getNodeXmlKey(node);
        if (xmlkey.equals(_mListMetaKey))
            return true;
               
        return false;
    }
    
    /**
     * Every ol, ul or li created is made in _mNs.
     */
    private Node createListNode(Document doc, String localName) {
        return TransformationUtil.createNode(doc, _mNs, localName);
    }
    
    /**
     * True when an li may hold child directly, per TransformationUtil.canBeParent with the li key.
     */
    private boolean canBeInside(XmlView xmlView, Node child) {
        return TransformationUtil.canBeParent(xmlView, 
                                              TransformationUtil.getXmlKey(_mNs, 
                                                                           HtmlMetadataKeys.LI_EL_NAME), 
                                              child);
    }

    /**
     * Asks TransformationUtil.canHaveParent about parent with the target list key; the helpers use
     * it as the test for inserting a list directly under a node.
     */
    private boolean canHaveParent(WebAppMetadataResolver mr, Node parent) {
        return TransformationUtil.canHaveParent(mr, parent, getMetaKey());  
    }
    
    /**
     * Walks up from node while TransformationUtil.canBeAncestor accepts it for the list's element
     * definition. A target-type list on the way gives true, a list of the other type gives false,
     * and a missing element definition gives false at once. Text in an ol therefore counts as
     * inside when making an ol, but not when making a ul.
     */
    private boolean isInsideStyleContent(XmlView xmlView, Node node) {
        ElementDef eDef = (ElementDef)xmlView.getBaseModel().getGrammarComponent(getMetaKey());
        if (eDef == null) return false;
        
        XmlKey olKey = TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME);
        XmlKey ulKey = TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME);
        
        while (node != null) {
            if (isSameAsStyleContent(xmlView, node)) 
                return true;
            XmlKey key = xmlView.getNodeXmlKey(node);
            if (key.equals(olKey) || key.equals(ulKey)) 
                return false;
            if (TransformationUtil.canBeAncestor(xmlView, eDef, node)) {
                node = node.getParentNode();
            } else 
                break;
        }
        return false;
    }
    
    /**
     * True when node is a target list, or when it takes children, has at least one, and every
     * child passes this same test. A node with no children and a node with any failing child both
     * give false.
     */
    private boolean nodeContainStyleContent(XmlView xmlView, 
                                            WebAppMetadataResolver mr, 
                                            Node node) {
        if (isSameAsStyleContent(xmlView, node)) 
            return true;
        
        if (mr.allowsChildren(node)) {
            Node child = node.getFirstChild();
            if (child != null) {
                while (child != null) {
                    if (!nodeContainStyleContent(xmlView, mr, child))
                        return false;
                    child = child.getNextSibling();
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * A node counts as in the document only when its parent chain reaches its owner document; a
     * detached subtree, or a Document node itself, gives false.
     */
    private boolean _isInDocument(Node node) {
        if (node != null) {
            Node doc = node.getOwnerDocument();
            if (doc != null) {
                Node n = node;
                while (n != null) {
                    Node p = n.getParentNode();
                    if (p != null && p == doc) return true;
                    n = p;
                }
            }
        }
        
        return false;
    }
}
