/*
 * Wraps a DOM range in the format element set by setFormat, and turns any element whose key is
 * among the keys from setFormatXmlKeys into that element instead of wrapping it. Both setters must
 * be called before canTransform or doTransform. doTransform splits the range into containers and
 * offsets and saves the endpoints it will return. It calls transformWithin when both ends share a
 * container, or transformAcross when they do not; transformAcross climbs from each end to the
 * lowest common ancestor and then formats the children between the two sides. transformWithin
 * recurses into block children and gathers each run of inline siblings into one new format
 * element. The backup fields are reset on every doTransform, set by the transformation steps, and
 * read at the end to choose the returned range.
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
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the transformation for making a region of
 * the XML document use a particular HTML style, such
 * as H1 or PRE.
 */
public class FormatTransformation implements Transformation
{
    /**
     * Element key that new format elements are created with and that converted elements become.
     */
    private XmlKey _mFormat;
    /**
     * Keys of elements that already count as format elements; a node with any of these keys is
     * converted in place rather than wrapped.
     */
    private XmlKey[] _mFormats;

    /**
     * Node the returned range falls back to when the saved endpoints may have left the tree, such
     * as the text inside a new element or a converted container.
     */
    private Node _mBackupRtnNode;
    /**
     * When true, doTransform uses the backup node even if the saved endpoints are still attached;
     * only the cursor case sets it.
     */
    private boolean _mUseBackupRtnNode;
    /**
     * Offset inside the backup node for a collapsed caret; -1 selects the whole backup node
     * instead.
     */
    private int _mBackupRtnOffset;

    /**
     * Records whether the incoming range was collapsed; the cursor case also sets it to true.
     */
    private boolean _mCollapse;

    public FormatTransformation()
    {
    }

    /**
     * Keys must be non-null and non-empty before a transform, or both entry points throw
     * IllegalStateException.
     */
    public void setFormatXmlKeys(XmlKey[] formatKeys)
    {
        _mFormats = formatKeys;
    }

    public void setFormat(XmlKey format)
    {
        _mFormat = format;
    }

    /**
     * Only checks that both setters were called; otherwise it always returns true and leaves
     * problem cases to doTransform.
     */
    public boolean canTransform(XmlView xmlView,DomRange range)
    {
        if ( (_mFormat == null) || (_mFormats == null) || (_mFormats.length == 0) )
            throw new IllegalStateException();
        // currently let transformation determine how to handle issues
        return true;
    }

    /**
     * Returns the range to select afterwards, or null when the saved endpoints are detached and no
     * backup node was recorded.
     */
    public DomRange doTransform(XmlView xmlView,Document doc,DomRange range)throws XmlCommitException
    {
        if ( (_mFormat == null) || (_mFormats == null) || (_mFormats.length == 0) )
            throw new IllegalStateException();

        TransformationUtil.TransformationRange tRange = TransformationUtil.getTransformationRangeFromDomRange(range);
        Node startNode = tRange.getStartNode();
        int startOffset = tRange.getStartOffset();
        Node endNode = tRange.getEndNode();
        int endOffset = tRange.getEndOffset();

        WebAppMetadataResolver resolver = (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();

        // Per-call state is reset here because transformWithin and changeToNewFormat write it and
        // the end of this method reads it.
        _mCollapse = TransformationUtil.isCollapsed(range);
        _mBackupRtnNode = null;
        _mUseBackupRtnNode = false;
        _mBackupRtnOffset = -1;
        
        Node rtnStartNode  = startNode;
        Node rtnEndNode;
        rtnEndNode = endNode;
        int rtnStartOffset = -1;
        int rtnEndOffset   = -1;
        // Equal offsets keep both ends as container plus offset, since there is no child span to
        // remember.
        if (startOffset == endOffset)
        {
            rtnStartOffset = startOffset;
            rtnEndOffset   = endOffset;
        }
        else
        {
            // A child node is remembered instead of an offset because moving children into new
            // elements shifts indices; the offset stays -1 to mark this. For example, start (p, 2)
            // saves p's child 2.
            if (resolver.allowsChildren(startNode) && (startNode.getFirstChild() != null))
            {
               rtnStartNode = DomUtils.getChildAtIndex(startNode, startOffset);
            }
            else
            {
               rtnStartOffset = startOffset;
            }

            // The end offset is exclusive, so the last child inside is endOffset - 1; an offset of
            // 0 has no such child and stays an offset.
            if (resolver.allowsChildren(endNode) && (endNode.getFirstChild() != null) && (endOffset > 0))
            {
               rtnEndNode = DomUtils.getChildAtIndex(endNode, endOffset - 1);
            }
            else
            {
               rtnEndOffset   = endOffset;
            }
        }


        Node specialRtnNode = null;

        if(startNode == endNode)
        {
            // A range covering exactly one child, such as offsets 3 to 4, remembers that child so
            // it can be reselected after formatting.
            if (((endOffset - startOffset) == 1) && resolver.allowsChildren(startNode))
            {
                specialRtnNode = DomUtils.getChildAtIndex(startNode, startOffset);
            }

            transformWithin(xmlView,resolver,doc,startNode,startOffset,endOffset,true, 0);
        }
        else
        {
            // Different containers are handled relative to their lowest common ancestor.
            Node commonAncestor = DomUtils.lowestCommonAncestor(startNode,endNode);
            transformAcross(xmlView,resolver,doc,commonAncestor,startNode,startOffset,endNode,endOffset);
        }

        DomRange rtnrange = null;

        // The single remembered child wins as long as it is still attached; a converted node has
        // been removed and falls through.
        if (specialRtnNode != null && (specialRtnNode.getParentNode() != null))
        {
           rtnrange = DomRange.create(DomPositionFactory.before(specialRtnNode),  DomPositionFactory.after(specialRtnNode), DocumentTreeTraversal.INSTANCE);
        }
        else if ((rtnStartNode.getParentNode() != null) && (rtnEndNode.getParentNode() != null) && !_mUseBackupRtnNode)
        {
           // -1 marks an end saved as a node; it becomes the parent plus the child index. The end
           // index is one past the node's own index, so the end sits after that node.
           if (rtnStartOffset == -1)
           {
              rtnStartOffset = DomUtils.getChildIndex(rtnStartNode);
              rtnStartNode   = rtnStartNode.getParentNode();
           }
           if (rtnEndOffset == -1)
           {
              rtnEndOffset = DomUtils.getChildIndex(rtnEndNode) + 1;
              rtnEndNode   = rtnEndNode.getParentNode();
           }
           tRange = new TransformationUtil.TransformationRange();
           tRange.setStart(rtnStartNode,rtnStartOffset);
           tRange.setEnd(rtnEndNode,rtnEndOffset);
           rtnrange = TransformationUtil.getDomRangeFromTransformationRange(tRange);
        }
        else if (_mBackupRtnNode != null)
        {
           // A recorded offset gives a collapsed caret, for example offset 0 in the
           // non-breaking-space text of a new element.
           if (_mBackupRtnOffset != -1)
           {
               tRange = new TransformationUtil.TransformationRange();
               tRange.setStart(_mBackupRtnNode,_mBackupRtnOffset);
               tRange.setEnd(_mBackupRtnNode,_mBackupRtnOffset);
               rtnrange = TransformationUtil.getDomRangeFromTransformationRange(tRange);
           }
           else
           {
              rtnrange = rtnrange = DomRange.create(DomPositionFactory.before(_mBackupRtnNode),  DomPositionFactory.after(_mBackupRtnNode), DocumentTreeTraversal.INSTANCE);
           }
        }
         
        return rtnrange;
    }

    /*
     * If handle within is false, we assume the range spans exactly whatever startNode is and can be empty
     * if start and end offset are equal.
     */
    private boolean transformWithin(XmlView xmlView, WebAppMetadataResolver resolver, Document doc, Node startNode , int startOffset, int endOffset, boolean handleWithin, int whichTree)throws XmlCommitException
    {

        // cursor case
        if ((startOffset == endOffset) && (handleWithin && canHaveParent(resolver, startNode)))
        {
            // A cursor inside a container that may hold the format element gets a new element at
            // that point. The element contains a non-breaking-space text node, so it is not empty
            // and the caret has a text position inside it.
            Node styleNode = getStyleSupportedNode(xmlView,doc,null);
            Node nbspText  = XmlDomUtils.createNbspTextNode(doc);
            styleNode.appendChild(nbspText);
            DomPosition pos = XmlDomUtils.createDomPosition(startNode,startOffset);
            xmlView.getBaseModel().insertNode(styleNode, pos, false);
            _mBackupRtnNode  = nbspText;
            _mBackupRtnOffset = 0;
            _mUseBackupRtnNode = true;
            _mCollapse = true;
            return true;
        }


        // if the start node is not allowed to contain block elements, we assume we can apply style to
        // startNode and stop processing
        if (!ModelQueryUtils.isBlock(resolver, startNode) && !ModelQueryUtils.contiansBlockElement(resolver, startNode))
        {
            // Inline content that holds no blocks is formatted by moving up to its parent and
            // treating it as the single child [index, index+1]. This repeats until a block or
            // block-holding node is reached. For text in b in p, the calls go to b, then to p with
            // b's index. With handleWithin false it returns false, so transformAcross knows
            // nothing was done.
            if (handleWithin && startNode.getParentNode() != null && TransformationUtil.canBeParent(xmlView, getMetaElement(), startNode))
            {
                int index = DomUtils.getChildIndex(startNode);
                return transformWithin(xmlView,resolver,doc,startNode.getParentNode(),index,index+1,true,whichTree);
            }
            else
            {
                return false;
            }
        }

        // An existing format container is converted rather than wrapped. The new node becomes the
        // backup return node, because the old node leaves the tree.
        if (isSameAsStyleContent(xmlView,startNode))
        {
            Node newNode = changeToNewFormat(xmlView,resolver,doc,startNode);
            _mBackupRtnNode = newNode;
            _mBackupRtnOffset = startOffset;
            return true;
        }

        // up to here we know the start node is block or can contain block elements //

        // if it does not have children we return without processing //
        if (!resolver.allowsChildren(startNode))
            return false;

        // An empty container gets an empty format element at offset 0, but only if the container
        // may hold one.
        if (startNode.getFirstChild() == null)
        {
            if (canHaveParent(resolver, startNode))
            {
                DomPosition pos = XmlDomUtils.createDomPosition(startNode,0);
                xmlView.getBaseModel().insertNode(getStyleSupportedNode(xmlView,doc,null), pos, false);
                return true;
            }
            else
                return false;
        }
        
        // knowledge: the startNode's children can contain block elements or is block.  we should apply
        // the transformation to all children that are either not block or are not allowed to have block
        // as children//
        
        // initialize curChild and count, and adjust for range
        Node startChild = DomUtils.getChildAtIndex(startNode,startOffset);
        // The start moves left over adjacent inline siblings, so a format covers the whole inline
        // run, stopping at the first block or block-holding sibling. Children [text, b, div] with
        // startOffset 1 give startChild = text.
        Node curChild   = startChild;

        // adjust range for start
        while(curChild != null)
        {
            if (ModelQueryUtils.isBlock(resolver, curChild) || ModelQueryUtils.contiansBlockElement(resolver, curChild))
                break;
                
            startChild = curChild;
            curChild = curChild.getPreviousSibling();
        }

        // adjust for end
        Node endChild = null;
        // endChild is the last child inside the exclusive end offset, widened right over inline
        // siblings in the same way.
        if (endOffset > 0)
            endChild = DomUtils.getChildAtIndex(startNode,endOffset - 1);

        curChild  = endChild;
        while(curChild != null)
        {
            if (ModelQueryUtils.isBlock(resolver, curChild) || ModelQueryUtils.contiansBlockElement(resolver, curChild))
                break;
            endChild = curChild;
            curChild = curChild.getNextSibling();
        }

        boolean styleNodeReplaced = false;
        Node styleNode = null;
        Node nextChild;
        int count = 0;

        // The count is fixed before any moves, because inserting format elements changes indices.
        // Children 1 through 3 give a count of 3.
        if ((startChild != null) && (endChild != null))
            count = (DomUtils.getChildIndex(endChild) + 1) - DomUtils.getChildIndex(startChild);

        curChild = startChild;
        // Each child is converted, processed recursively, skipped, or appended to the open format
        // element. A converted child or a block child closes the open element, so the next inline
        // run gets a new one.
        while (count > 0 && curChild  != null)
        {
            count--;
            // The next sibling is taken first, because appending curChild to the format element
            // changes its siblings.
            nextChild = curChild.getNextSibling();
            
            if (isSameAsStyleContent(xmlView, curChild))
            {
                changeToNewFormat(xmlView, resolver, doc, curChild);
                styleNode = null;
                styleNodeReplaced = false;
            }
            else if (ModelQueryUtils.isBlock(resolver, curChild) || ModelQueryUtils.contiansBlockElement(resolver, curChild))
            {
               // block so process recursively
               int cnt = 0;
               if (resolver.allowsChildren(curChild))
                  cnt = XmlDomUtils.getChildCount(curChild);
               if (cnt > 0)
                  transformWithin(xmlView,resolver,doc,curChild,0, cnt,true,whichTree);
               styleNode = null;
               styleNodeReplaced = false;
            }
            else if (styleNode == null && XmlDomUtils.isEmptyTextNode(curChild))
            {
                // White space starts no format element (it sits between blocks).
            }
            else
            {
                if (styleNode == null)
                    styleNode = getStyleSupportedNode(xmlView,doc,null);

                // The new element is inserted once, at the index of the first child of the run,
                // before that child is moved into it.
                if (!styleNodeReplaced)
                {
                    int childIndex = DomUtils.getChildIndex(curChild);
                    DomPosition pos = XmlDomUtils.createDomPosition(startNode,childIndex);
                    xmlView.getBaseModel().insertNode(styleNode, pos, false);
                    styleNodeReplaced = true;
                }
                Node parentNode = curChild.getParentNode();
                if (parentNode != null)
                   parentNode.removeChild(curChild);
                styleNode.appendChild(curChild);
            }
            curChild = nextChild;
        }

        return true;
    } 



   /**
    * Applies the format to a range whose start and end lie in different
    * nodes below the common ancestor.
    */
    private void transformAcross(XmlView xmlView, WebAppMetadataResolver resolver, Document doc, Node commonAncestor, Node startNode, int startOffset, Node endNode, int endOffset)throws XmlCommitException
    {
        // check if it can handle it within common ancestor

        if (!ModelQueryUtils.isBlock(resolver, commonAncestor) && !ModelQueryUtils.contiansBlockElement(resolver, commonAncestor))
        {
            // An inline common ancestor is formatted as a whole through its parent, which may
            // climb further as transformWithin does.
            int index = DomUtils.getChildIndex(commonAncestor);
            transformWithin(xmlView, resolver, doc, commonAncestor.getParentNode(), index, index + 1, true, 0);
            return;
        }

        // start at startOffset and go up to commonAncestor to do transformation //
        int startOff = 0;
        int endOff   = 0;
        int offset   = 0;
        boolean leftStyleSet = false;
        Node leftNode = startNode;
        Node leftParent;
        while (leftNode != null && leftNode != commonAncestor)
        {
            if (!leftStyleSet)
            {
                startOff = 0;
                // On the first level the span starts at startOffset; higher up it starts at the
                // index of the child the walk came from.
                if (leftNode == startNode)
                    startOff = startOffset;
                // we assume we should apply style from curent child to end of child
                else
                    startOff = offset;

                if (resolver.allowsChildren(leftNode))
                    endOff = XmlDomUtils.getChildCount(leftNode);
                else
                    endOff = startOff + 1;

                // The converted node replaces leftNode, so the parent lookup below starts from the
                // node still in the tree.
                if (isSameAsStyleContent(xmlView, leftNode))
                {
                    Node newNode = changeToNewFormat(xmlView, resolver, doc, leftNode);
                    leftNode = newNode;
                    leftStyleSet = true;
                    
                }
                else
                {
                   if (transformWithin(xmlView, resolver, doc, leftNode, startOff, endOff, false, -1))
                      leftStyleSet = true;
                }
            }
            else
            {
                // we assume we can and should apply style //
                int count = XmlDomUtils.getChildCount(leftNode);
                // Once a level is formatted, only the siblings right of the child the walk came
                // from remain. Coming from child 2 of 5 formats children 3 and 4; a last child
                // leaves nothing.
                int fromIndex = offset + 1;
                if (fromIndex <= count - 1)
                {
                    transformWithin(xmlView, resolver, doc, leftNode, fromIndex, count, true, -1);
                }
            }

            // The walk stops with leftNode as the common ancestor's child on the start side,
            // recording each node's index before moving up.
            leftParent = leftNode.getParentNode();
            if (leftParent ==  commonAncestor)
               break;
            else if (leftParent != null)
               offset = DomUtils.getChildIndex(leftNode);
            leftNode = leftParent;
        } 

        // The right pass mirrors the left: each level runs from 0 up to the end position,
        // including the child the walk came from (offset + 1).
        offset   = 0;
        boolean rightStyleSet = false;
        Node rightNode = endNode;
        Node rightParent;
        while (rightNode != null && rightNode != commonAncestor)
        {
            if (!rightStyleSet)
            {
                endOff = 0;
                startOff = 0;
                if (rightNode == endNode)
                    endOff = endOffset;
                else
                    endOff = offset + 1;
                if (isSameAsStyleContent(xmlView, rightNode))
                {
                    Node newNode = changeToNewFormat(xmlView, resolver, doc, rightNode);
                    rightNode = newNode;
                    rightStyleSet = true;
                }
                else
                {
                   if (transformWithin(xmlView, resolver, doc, rightNode, startOff, endOff, false, 1))
                       rightStyleSet = true;
                }
            }
            else
            {
                // Once a level is formatted, only siblings left of the child the walk came from
                // remain; offset 3 formats children 0 to 2.
                if (offset > 0)
                {
                    transformWithin(xmlView, resolver, doc, rightNode, 0, offset, true, 1);
                }
            }

            rightParent = rightNode.getParentNode();
            if (rightParent == commonAncestor)
               break;
            else if (rightParent != null)
               offset = DomUtils.getChildIndex(rightNode);
            rightNode = rightParent;
        }

        // adjust for it leftNode/rightNode == commonAncestor //
        if (leftNode == commonAncestor)
        {
            leftNode  = DomUtils.getChildAtIndex(leftNode, startOffset);
        }
       if (rightNode == commonAncestor)
       {
            if (--endOffset < 0)
                endOffset = 0;
            rightNode = DomUtils.getChildAtIndex(rightNode, endOffset);
        }

        // The middle pass covers the common ancestor's children between the two sides. A side that
        // was formatted is excluded; a side that was not is included so the middle pass handles
        // it.
        Node startChild  = null;
        if (!leftStyleSet)
        {
            startChild = leftNode;
        }
        else
        {
            startChild = leftNode.getNextSibling();
            if (startChild == rightNode)
                startChild = null;
        }

        Node endChild = null;
        if (!rightStyleSet)
        {
            endChild = rightNode;
        }
        else
        {
            endChild = rightNode.getPreviousSibling();
            if (endChild == leftNode)
                endChild = null;
        }

        // Nothing lies between two already formatted sides.
        if (startChild == null && endChild == null)
            return;

        startNode     = commonAncestor;
        // If only one boundary child remains, the middle covers just that child.
        if (endChild == null)
        {
            startOffset = DomUtils.getChildIndex(startChild);
            endOffset = startOffset + 1;
        }
        else if (startChild == null)
        {
            startOffset = DomUtils.getChildIndex(endChild);
            endOffset = startOffset + 1;
        }
        else
        {
            // Both bounds present: indices 2 and 4 give the exclusive span [2, 5).
            startOffset = DomUtils.getChildIndex(startChild);
            endOffset   = DomUtils.getChildIndex(endChild);
            endOffset++;
        }
        transformWithin(xmlView, resolver, doc, startNode, startOffset, endOffset, true, 0);
    }


    public XmlKey getMetaElement()
    {
       return _mFormat;
    }

    /**
     * Compares the node's key with each configured format key in turn; this decides convert versus
     * wrap throughout.
     */
    public boolean isSameAsStyleContent(XmlView xmlView, Node node)
    {
        XmlKey key = xmlView.getNodeXmlKey(node);
        for (int i = 0; i< _mFormats.length; i++)
        {
            if (_mFormats[i].equals(key))
               return true;
        }
        return false;
    }

    /**
     * Returns the node unchanged if it already has the target key, and returns null, with the old
     * node kept, if no element can be created. Otherwise it moves all children in order into a new
     * element, copies the attributes, puts the new element in the old one's place and removes the
     * old one.
     */
    public Node changeToNewFormat(XmlView xmlView, WebAppMetadataResolver resolver,  Document doc, Node styleNode)throws XmlCommitException
    {
        if (xmlView.getNodeXmlKey(styleNode).equals(getMetaElement()))
        {
            return styleNode;
        }
        Node newNode = null;
        newNode = TransformationUtil.createNode(doc,getMetaElement());
        if (newNode == null) 
           return newNode;

        Node cRef;
        // The child count bounds the move loop to the children present at the start.
        int count = 0;
        if (resolver.allowsChildren(styleNode))
            count = XmlDomUtils.getChildCount(styleNode);
        // move the children of the old node into the new one
        if (count > 0) 
        {
           cRef = styleNode.getFirstChild();
           Node nextChild;
           while (cRef != null && count > 0)
           {
              nextChild = cRef.getNextSibling();
              styleNode.removeChild(cRef);
              newNode.appendChild(cRef); 
              cRef = nextChild;
              count--;
           }
        }
        ModelDomUtil.copyAttributes((Element)styleNode, (Element)newNode);
        // The new node is inserted at the old node's index, which pushes the old node one place
        // right; removing the old node then leaves the new one at that index.
        DomPosition pos = XmlDomUtils.createDomPosition(styleNode.getParentNode(),DomUtils.getChildIndex(styleNode));
        xmlView.getBaseModel().insertNode(newNode, pos, false);
        styleNode.getParentNode().removeChild(styleNode);
        return newNode;
    }

    /**
     * Every call in this class passes null, so a new format element is always created here.
     */
    public Node getStyleSupportedNode(XmlView xmlView,Document doc,Node node)
    {
        if ((node != null) &&  isSameAsStyleContent(xmlView,node))
           return node;

        return TransformationUtil.createNode(doc,getMetaElement()); 
    }

    /**
     * Tells whether the given node may hold the format element as a child.
     */
    private boolean canHaveParent(WebAppMetadataResolver resolver, Node parent)
    {
        return TransformationUtil.canHaveParent(resolver, parent, getMetaElement());
    }

}
