package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An implementation of helpers needed to un-apply a style locally on
 * the first style elements found up a DOM tree, if possible.
 */
public class BlockUnStyleTransformation implements Transformation
{
  public BlockUnStyleTransformation() {
  }

  /**
   * API to inject a style transformation helper 
   */
  public void setStyleTransformationHelper(StyleTransformationHelper styleHelper) {
    _mHelper = styleHelper;
  }
  
  @Override
  public boolean canTransform(XmlView xmlView, 
                              DomRange range) {

    // The helper must be injected through setStyleTransformationHelper before any check or
    // transform; without it every style test would fail with a null dereference, so this fails
    // early instead.
    if (_mHelper == null) throw new IllegalStateException();
            
    TransformationUtil.TransformationRange trange =
          TransformationUtil.getTransformationRangeFromDomRange(range);
    Node startNode = trange.getStartNode();
    int startOffset = trange.getStartOffset();
    Node endNode = trange.getEndNode();
    int endOffset = trange.getEndOffset();
    
    WebAppMetadataResolver mdr = 
      (WebAppMetadataResolver) xmlView.getXmlMetadataResolver();

    // A range that starts and ends in one node only needs that node or an ancestor to be styled;
    // ranges spanning nodes are judged from their lowest common ancestor.
    if (startNode == endNode ) {
      return checkTransformWithin(xmlView, mdr, startNode, startOffset, endOffset);

    } else {

      Node lowestCommonAnc =
            DomUtils.lowestCommonAncestor(startNode, endNode);
      return checkTransformAcross(xmlView, mdr, 
                                  lowestCommonAnc, startNode, startOffset, endNode, endOffset);
    }
  }


  /**
   * @see Transformation#doTransform
   */
  @Override
  public DomRange doTransform(XmlView xmlView,
                              Document doc, 
                              DomRange range) {
    if (_mHelper == null) throw new IllegalStateException();

    TransformationUtil.TransformationRange trange =
          TransformationUtil.getTransformationRangeFromDomRange(range);
    Node startNode = trange.getStartNode();
    int startOffset = trange.getStartOffset();
    Node endNode = trange.getEndNode();
    int endOffset = trange.getEndOffset();
    
    // These fields carry state across one doTransform call, so they are reset at the start; a
    // value left over from an earlier call would otherwise decide the returned range.
    _mBackupRtnNode = null;
    _mBackupRtnOffset = -1;
    _mCollapse = TransformationUtil.isCollapsed(range);

    WebAppMetadataResolver mdr = 
      (WebAppMetadataResolver) xmlView.getXmlMetadataResolver();

    // since there could be multiple unstyling for the selected range,
    // some additional computation is needed to determine the return
    // range
    Node rtnStartNode = startNode;
    Node rtnEndNode = endNode;
    int rtnStartOffset = -1;
    int rtnEndOffset = -1;
    // When the range is collapsed in one node the positions are kept as they are. Otherwise an
    // element boundary is recorded as the child node itself, with offset -1, so it can be found
    // again after unstyling shifts child indexes.
    if (startNode == endNode && startOffset == endOffset) {
      rtnStartOffset = startOffset;
      rtnEndOffset = endOffset;
    } else {
      if (mdr.allowsChildren(startNode) && startNode.getFirstChild() != null)
        rtnStartNode = DomUtils.getChildAtIndex(startNode, startOffset);
      else
        rtnStartOffset = startOffset;
      // endOffset points past the last selected child, so the child at endOffset - 1 is the last
      // one selected; at 0 there is no such child and the raw offset is kept.
      if (mdr.allowsChildren(endNode) && endNode.getFirstChild() != null && endOffset > 0)
        rtnEndNode = DomUtils.getChildAtIndex(endNode, endOffset - 1);
      else
        rtnEndOffset = endOffset;
    }

    // initialize the backup return node for the case where
    // the traversal end up deleting all returning nodes, 
    // taking all the children of the selected range      
    Node specialRtnNode = null;

    if (startNode == endNode) {

      // A selection of exactly one child, such as offsets 2 to 3, covers a single element; when
      // that element survives the transform, the returned range wraps it again.
      if ((endOffset - startOffset) == 1 && mdr.allowsChildren(startNode))
        specialRtnNode = DomUtils.getChildAtIndex(startNode, startOffset);
      
      transformWithin(xmlView, mdr, doc, startNode, startOffset, endOffset);

    } else {
      Node lowestCommonAnc =  DomUtils.lowestCommonAncestor(startNode, endNode);
      transformAcross(xmlView, mdr, doc, lowestCommonAnc, startNode, startOffset, endNode, endOffset);      
    }

    DomRange rtnrange = null;
    // A node removed by unstyling has no parent, so each candidate return node is checked for
    // attachment before it is used.
    if (specialRtnNode != null && specialRtnNode.getParentNode() != null) {
      rtnrange = DomRange.create(DomPositionFactory.before(specialRtnNode),
                                 DomPositionFactory.after(specialRtnNode),
                                 DocumentTreeTraversal.INSTANCE);
    } else if (_mBackupRtnNode != null) {
      if (_mBackupRtnOffset != -1) {
        trange = new TransformationUtil.TransformationRange();
        trange.setStart(_mBackupRtnNode, _mBackupRtnOffset);
        trange.setEnd(_mBackupRtnNode, _mBackupRtnOffset);
        rtnrange = TransformationUtil.getDomRangeFromTransformationRange(trange);
      } else
        rtnrange = DomRange.create(DomPositionFactory.before(_mBackupRtnNode),
                                   DomPositionFactory.after(_mBackupRtnNode),
                                   DocumentTreeTraversal.INSTANCE);
    } else if (rtnStartNode.getParentNode() != null && rtnEndNode.getParentNode() != null) {
      // An offset of -1 marks a boundary stored as a node; it is turned back into a (parent,
      // index) position taken from the document after the change.
      if (rtnStartOffset == -1) {
        rtnStartOffset = DomUtils.getChildIndex(rtnStartNode);
        rtnStartNode = rtnStartNode.getParentNode();
      }
      if (rtnEndOffset == -1) {
        rtnEndOffset = DomUtils.getChildIndex(rtnEndNode) + 1;
        rtnEndNode = rtnEndNode.getParentNode();
      }
      trange = new TransformationUtil.TransformationRange();
      trange.setStart(rtnStartNode, rtnStartOffset);
      trange.setEnd(rtnEndNode, rtnEndOffset);
      rtnrange = TransformationUtil.getDomRangeFromTransformationRange(trange);
    }
    
    return rtnrange;
  }
  

  /**
   * indicates if the Transformation range is within a node that
   * can be applied with a style
   */
  private boolean checkTransformWithin(XmlView xmlView, 
                                       WebAppMetadataResolver mdr,
                                       Node startNode,
                                       int startOffset,
                                       int endOffset) {
    return  isInsideStyleContent(xmlView, startNode);
  }

  /**
   * indicates if the Transformation range is for selections from
   * a node to another
   */
  private boolean checkTransformAcross(XmlView xmlView, 
                                       WebAppMetadataResolver mdr,
                                       Node commonAnc,
                                       Node startNode,
                                       int startOffset,
                                       Node endNode,
                                       int endOffset) {

    // If the common ancestor is already inside styled content, the whole selection can be unstyled
    // by removing that one ancestor.
    if (isInsideStyleContent(xmlView, commonAnc))
      return true;

    boolean aStyleContentAncestorFound = false;
    Node anc;
    Node tmpSibling;
    
    //check the left boundary
    for (anc = startNode; 
         anc != null && anc != commonAnc && anc.getParentNode() != commonAnc; 
         anc = anc.getParentNode()) {
      tmpSibling = null;  
      if (!aStyleContentAncestorFound) {
        // Once a styled ancestor is found, every sibling to its right up to the common ancestor
        // must be entirely styled; one unstyled sibling means local unstyling is not possible.
        if (_mHelper.hasSameAttributeAsStyleContent(xmlView, anc)) {
          aStyleContentAncestorFound = true;
          // if found, check for contents on the right side of the tree to decide if 
          // local unstyling is possible
          tmpSibling = anc.getNextSibling();
        }
      } else {
        tmpSibling = anc.getNextSibling();
      }
       
      while (tmpSibling != null) {
        if (!nodeContainStyleContent(xmlView, mdr, tmpSibling)) {
          return false;
        }        
        tmpSibling = tmpSibling.getNextSibling();
      }
    }

    boolean lastStyleContentAncestorFound = false;

    Node lastAnc;
    //check the right boundary
    for (lastAnc = endNode; 
         lastAnc != null && lastAnc != commonAnc && lastAnc.getParentNode() != commonAnc; 
         lastAnc = lastAnc.getParentNode()) {
      tmpSibling = null;
      
      if (!lastStyleContentAncestorFound) {
        if (_mHelper.hasSameAttributeAsStyleContent(xmlView, lastAnc)) {
          lastStyleContentAncestorFound = true;
          // if found, check for contents on the left side of the tree to decide if 
          // local unstyling is possible
          tmpSibling = lastAnc.getPreviousSibling();
        }
      } else {
        tmpSibling = lastAnc.getPreviousSibling();
      }
       
      while (tmpSibling != null) {
        if (!nodeContainStyleContent(xmlView, mdr, tmpSibling)) {
          return false;
        }        
        tmpSibling = tmpSibling.getPreviousSibling();
      }
    }

    // now decide where to start and end the check
    if (anc == commonAnc)
      anc = DomUtils.getChildAtIndex(anc, startOffset);
   
    if (lastAnc == commonAnc)
      lastAnc = DomUtils.getChildAtIndex(lastAnc, (endOffset - 1) < 0 ? 0 : (endOffset - 1));   

    int nindex = DomUtils.getChildIndex(anc);
    int last_nindex = DomUtils.getChildIndex(lastAnc);
    // A styled boundary child was already covered by the boundary walk, so it is left out of the
    // middle range: the start moves past it, and the end stays exclusive only when styled.
    if (aStyleContentAncestorFound)
      nindex++;

    if (!lastStyleContentAncestorFound)
      last_nindex++;
    
    // Every child strictly between the two boundaries must be entirely styled; for example indexes
    // 1 to 4 check children 1, 2 and 3.
    if (last_nindex - nindex > 0) {
      Node parent = anc.getParentNode();
      for (int i = nindex ; i < last_nindex; i++) {
        Node parentChild = DomUtils.getChildAtIndex(parent, i);
        if (!nodeContainStyleContent(xmlView, mdr, parentChild))
          return false;
      }                  
    }  
    
        
    return true;
  }

  /**
   * performs the transformation for the case where the selection
   * is within a node
   */
  private void transformWithin(XmlView xmlView, 
                               WebAppMetadataResolver mdr,
                               Document doc,
                               Node startNode,
                               int startOffset,
                               int endOffset) {

    // attempt local style removal, if posible
    Node styleNode = startNode;
    Node aStyleAnc = null;
    while (styleNode != null) {
      if (_mHelper.hasSameAttributeAsStyleContent(xmlView, styleNode)) {
        aStyleAnc = styleNode;
        break;
      }
      // The upward search stops at the first node that cannot be a parent of the style element,
      // because a style ancestor above it could not be removed locally.
      if (!TransformationUtil.canBeParent(xmlView, _mHelper.getMetadataKey(), styleNode)) {
        aStyleAnc = null;
        break;
      }
      styleNode = styleNode.getParentNode();
    }

    if (aStyleAnc != null) {
      _mHelper.unStyleNode(xmlView, aStyleAnc);
    } else {
      transformInside(xmlView, mdr, startNode, startOffset, endOffset);
    }

  }

  /**
   * performs the transformation for the case where the selection
   * is for more than one node
   * NOTE: the attempt here is to locally unstyle as much as possible
   */
  private void transformAcross(XmlView xmlView, 
                               WebAppMetadataResolver mdr,
                               Document doc,
                               Node commonAnc,
                               Node startNode,
                               int startOffset,
                               Node endNode,
                               int endOffset) {

    // attempt local style removal, if posible
    Node styleNode = commonAnc;
    Node aStyleAnc = null;
    
    while (styleNode != null) {
      if (_mHelper.hasSameAttributeAsStyleContent(xmlView, styleNode)) {
        aStyleAnc = styleNode;
        break;
      }
      if (!TransformationUtil.canBeParent(xmlView, _mHelper.getMetadataKey(), styleNode)) {
        aStyleAnc = null;
        break;
      }
      styleNode = styleNode.getParentNode();
    }

    // A style element enclosing the whole selection is removed at once and nothing else is
    // visited.
    if (aStyleAnc != null) {
      _mHelper.unStyleNode(xmlView, aStyleAnc);
      return;
    }

    boolean aStyleContentAncestorFound = false;
    boolean aStyleContentAncestorRemoved = false;
    // left side
    Node tmpSibling;
    Node anc = startNode;
    Node parent = null;
    
    while (anc != null && anc != commonAnc) {
      tmpSibling = null;
      parent = anc.getParentNode();
      if (!aStyleContentAncestorFound) {
        if (_mHelper.hasSameAttributeAsStyleContent(xmlView, anc)) {
          aStyleContentAncestorFound = true;
          
          Node lastChild = null;
          // The next sibling is read before unStyleNode, which may remove anc from the tree and
          // leave its links unusable.
          tmpSibling = anc.getNextSibling();
          // if found then get the last content on the left side of the
          // tree
          if (parent == commonAnc) {
            // If anc is a direct child of the common ancestor and gets removed, its children move
            // up into its place; the last of them, or the next sibling when it has none, becomes
            // the left boundary for the middle pass.
            int count = XmlDomUtils.getChildCount(anc);
            if (count > 0)
              lastChild = DomUtils.getChildAtIndex(anc, count - 1);
            else
              lastChild = anc.getNextSibling();
          }
          // remove, if possible, the style attributes for this ancestor
          // we want to try to maximize what could be unstyled locally
          boolean removed = _mHelper.unStyleNode(xmlView, anc);
          if (parent == commonAnc && removed) {
            aStyleContentAncestorRemoved = true;            
            anc = lastChild;
          }
        }
      } else {
        tmpSibling = anc.getNextSibling();
      }
       
      if (parent == commonAnc)
        break;
      
      Node tTmpSibling;
      // The next sibling is saved before each transformInside call because unstyling can replace
      // tmpSibling with its children.
      while (tmpSibling != null) {
        tTmpSibling = tmpSibling.getNextSibling();
        if (mdr.allowsChildren(tmpSibling))
          transformInside(xmlView, mdr, tmpSibling, 0, XmlDomUtils.getChildCount(tmpSibling));
        else
          transformInside(xmlView, mdr, tmpSibling, 0, 0);
        tmpSibling = tTmpSibling;
      }
          
      anc = parent;
    }

    // right side
    boolean lastStyleContentAncestorFound = false;
    Node lastAnc = endNode;
    
    while (lastAnc != null && lastAnc != commonAnc) {
      tmpSibling = null;
      parent = lastAnc.getParentNode();
      
      if (!lastStyleContentAncestorFound) {
        if (_mHelper.hasSameAttributeAsStyleContent(xmlView, lastAnc)) {
          lastStyleContentAncestorFound = true;
          
          Node firstChild = null;
          tmpSibling = lastAnc.getPreviousSibling();
          // if found then get the first content on the right side of the
          // tree
          if (parent == commonAnc) {
            firstChild = DomUtils.getChildAtIndex(lastAnc, 0);
            if (firstChild == null)
              firstChild = lastAnc.getPreviousSibling();
          }
          // remove, if possible, the style attributes for this ancestor
          // we want to try to maximize what could be unstyled locally
          boolean removed = _mHelper.unStyleNode(xmlView, lastAnc);
          if (parent == commonAnc && removed)  {
            // Both sides can reach the same styled child; once it is removed, the left boundary is
            // cleared so the middle pass is skipped.
            if (anc == lastAnc) 
              anc = null;
            lastAnc = firstChild;
          }
        }
      } else {
        tmpSibling = lastAnc.getPreviousSibling();
      }

      if (parent == commonAnc)
        break;

      Node tTmpSibling;
      while (tmpSibling != null) {
        tTmpSibling = tmpSibling.getPreviousSibling();
        if (mdr.allowsChildren(tmpSibling))
          transformInside(xmlView, mdr, tmpSibling, 0, XmlDomUtils.getChildCount(tmpSibling));
        else
          transformInside(xmlView, mdr, tmpSibling, 0, 0);
        tmpSibling = tTmpSibling;
      }

      lastAnc = parent;
    }

    // A boundary cleared above means there is no valid middle span left to process.
    if (anc == null || lastAnc == null)
      return;
    
    // if anc is the common anc, start from its child at the offset
    if (anc == commonAnc)
      anc = DomUtils.getChildAtIndex(anc, startOffset);

    if (lastAnc == commonAnc)
      lastAnc = DomUtils.getChildAtIndex(lastAnc, (endOffset - 1) < 0 ? 0 : (endOffset - 1));

    parent = anc.getParentNode();
    int nindex = DomUtils.getChildIndex(anc);
    int last_nindex = DomUtils.getChildIndex(lastAnc);
    
    // A left boundary that was already removed is itself an unprocessed child, so the start only
    // moves past it when it still exists.
    if (aStyleContentAncestorFound && !aStyleContentAncestorRemoved)
      nindex++;

     if (!lastStyleContentAncestorFound)
       last_nindex++;
    
    // traverse the list of nodes between the left side and right side of
    // the tree
    if (last_nindex - nindex > 0) {
      int count = last_nindex - nindex;      
      Node parentChild = DomUtils.getChildAtIndex(parent, nindex);
      Node tmpChild;        
      // Nodes are stepped by saved sibling links with a count rather than by index, since
      // unstyling a node changes how many children the parent has.
      while (parentChild != null && count > 0) {
        tmpChild = parentChild.getNextSibling();
        if (mdr.allowsChildren(parentChild))
          transformInside(xmlView, mdr, parentChild, 0, XmlDomUtils.getChildCount(parentChild));
        else
          transformInside(xmlView, mdr, parentChild, 0, 0);
          
        parentChild = tmpChild;
        count--;
      }  
    }
  }

  /**
   * Performs the style removal on the inside of a node that could possible contain
   * style applied to the tree or to itself directly.
   */
  private void transformInside(XmlView xmlView, 
                               WebAppMetadataResolver mdr,
                               Node node,
                               int startOffset,
                               int endOffset) {

    // remove style if the current node is an instance of a style element 
    if (_mHelper.hasSameAttributeAsStyleContent(xmlView, node)) {
      _mHelper.unStyleNode(xmlView, node);
    } else if (mdr.allowsChildren(node)) {
      // Offsets select children from startOffset up to, but not including, endOffset; a span of 0
      // visits nothing.
      int count = endOffset - startOffset;      
      Node tmpNode = DomUtils.getChildAtIndex(node, startOffset);
      Node nextNode;        
      while (count > 0 && tmpNode != null) {
        nextNode = tmpNode.getNextSibling();
         
        if (mdr.allowsChildren(tmpNode))
          transformInside(xmlView, mdr, tmpNode, 0, XmlDomUtils.getChildCount(tmpNode));
        else
          transformInside(xmlView, mdr, tmpNode, 0, 0);
           
        tmpNode = nextNode;
        count--;
      }      
    }
  }

  /**
   * indicates if the node or any of its children contain styles
   */
  private boolean nodeContainStyleContent(XmlView xmlView, 
                                          WebAppMetadataResolver mdr,
                                          Node node) {

    if (_mHelper.hasSameAttributeAsStyleContent(xmlView, node))
      return true;

    // A container counts as styled only when all of its children are; one that is empty or cannot
    // have children counts as unstyled, so an empty element blocks local unstyling.
    if (mdr.allowsChildren(node)) {
      int count = XmlDomUtils.getChildCount(node);
      if (count > 0) {
        for (int i = 0; i < count; i++) {
          Node child = DomUtils.getChildAtIndex(node, i);
          if (!nodeContainStyleContent(xmlView, mdr, child))
            return false;
        }
        return true;
      }  
    }
    return false;
  }

  /**
   * indicates if the node itself or a parent is a style element
   */
  private boolean isInsideStyleContent(XmlView xmlView, Node node) {
    Node parent = node;
    while (parent != null) {
      if (_mHelper.hasSameAttributeAsStyleContent(xmlView, parent)) {
        return true;
      }
      if (!TransformationUtil.canBeParent(xmlView, _mHelper.getMetadataKey(),  parent)) {
        return false;
      }
      parent = parent.getParentNode();
    }
    return false;    
  }

  private StyleTransformationHelper  _mHelper;
  
  /**
   * whether the range passed to doTransform was collapsed
   */
  private boolean _mCollapse;


  /**
   * used as a backup to return the range
   */
  private Node _mBackupRtnNode;
  private int _mBackupRtnOffset;            
}
