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

public class UnIndentTransformation
  implements Transformation {

  private Node _mBackupRtnNode;
  private int _mBackupStartOffset;
  private int _mBackupEndOffset;

  // namespace for elements to be removed
  private String _mNs;

  /**
   * @param ns Namespace for elements to be un-indented
   */
  public void setNamespace(String ns) {
    _mNs = ns;
  }

  public UnIndentTransformation() {
  }
  
  /**
   * @return The XmlKey of the indent element (BLOCKQUOTE)
   */
  public XmlKey getXmlKey() {
    return TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.BLOCKQUOTE_EL_NAME);
  }

  /**
   * Always allows the transformation.
   *
   * @param  xmlView
   * @param  range
   *
   * @return true
   */
  @Override
  public boolean canTransform(XmlView xmlView, DomRange range) {
    return true;
  }

  /**
   * Perform the outdent transformation.
   *
   * @param  xmlView
   * @param  doc
   * @param  range
   * @return The final range.
   */
  @Override
  public DomRange doTransform(XmlView xmlView, Document doc,
                              DomRange range) {
    TransformationUtil.isCollapsed(range);
    TransformationUtil.TransformationRange tRange = TransformationUtil.getTransformationRangeFromDomRange(range);
    Node startNode = tRange.getStartNode();
    int startOffset = tRange.getStartOffset();
    Node endNode = tRange.getEndNode();
    int endOffset = tRange.getEndOffset();

    WebAppMetadataResolver resolver =
      (WebAppMetadataResolver) xmlView.getXmlMetadataResolver();

    //used later to construct the final range.
    _mBackupRtnNode = null;
    _mBackupStartOffset = -1;
    _mBackupEndOffset = -1;
    Node rtnStartNode = startNode;
    Node rtnEndNode = endNode;
    int rtnStartOffset = -1;
    int rtnEndOffset = -1;

    // A collapsed range (caret) keeps its offsets as they are. Non-collapsed ranges are turned
    // into child nodes below, so the returned range can be rebuilt after the DOM is restructured.
    if ( startOffset == endOffset ) {
      //if collapsed stick with the original offsets
      rtnStartOffset = startOffset;
      rtnEndOffset = endOffset;
    } else {
      //see if we need to get the Child node at the given offset
      if ( resolver.allowsChildren(startNode) && 
           startNode.getFirstChild() != null ) {
        // An offset of -1 means "use the node, not an offset". The final range is later built from
        // the node's index in its parent.
        rtnStartNode = DomUtils.getChildAtIndex(startNode, startOffset);
      } else {
        //will use offset as start
        rtnStartOffset = startOffset;
      }
      if ( resolver.allowsChildren(endNode) && 
           endNode.getFirstChild() != null && endOffset > 0) {
        //get the "end" node not the "end"+1 node.
        rtnEndNode = DomUtils.getChildAtIndex(endNode, endOffset - 1);
      } else {
        //set offset
        rtnEndOffset = endOffset;
      }
    }

    //used later to construct the final range.
    Node specialRtnNode = null;
		if ( startNode == endNode ) {
      //used to connect final caret range
      if ( (endOffset - startOffset) == 1 && resolver.allowsChildren(startNode) ) {
        //start/end covers just one child.
        specialRtnNode = DomUtils.getChildAtIndex( startNode, startOffset );
      }
      transformWithin(xmlView, resolver, doc, startNode, startOffset, endOffset);
    } else {
      //common ancestor node; very useful when traversing the DOM
      Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);
      transformAcross(xmlView, resolver, doc, commonAncestor, 
                      startNode, startOffset, endNode, endOffset);
 		}

    DomRange rtnrange = null;
    // A null parent means the node was detached by a split or removal. In that case the next
    // fallback is tried.
    if ( specialRtnNode != null && specialRtnNode.getParentNode() != null ) {
      //specialRtnNode went throught transformation process
      //so, it is still in the DOM
      rtnrange = DomRange.create( DomPositionFactory.before(specialRtnNode), 
       DomPositionFactory.after(specialRtnNode), DocumentTreeTraversal.INSTANCE );
    } else if ( rtnStartNode.getParentNode() != null && 
                rtnEndNode.getParentNode() != null ) {
      //did not traverse, use originally set rtnStart/EndNodes
      if ( rtnStartOffset == -1 ) {
        //did not traverse, so no new Child was created or count changed
        //set startOffset based on the node
        rtnStartOffset = DomUtils.getChildIndex(rtnStartNode);
        //move up startNode's sibling
        rtnStartNode = rtnStartNode.getParentNode();
      }
      if ( rtnEndOffset == -1 ) {
        //did not traverse, so no new Child was created or count changed
        //set end offset based on node
        rtnEndOffset = DomUtils.getChildIndex(rtnEndNode) + 1;
        //move up endNode's sibling
        rtnEndNode = rtnEndNode.getParentNode();
      }
      tRange = new TransformationUtil.TransformationRange();
      tRange.setStart( rtnStartNode, rtnStartOffset);
      tRange.setEnd( rtnEndNode, rtnEndOffset );
      rtnrange = TransformationUtil.getDomRangeFromTransformationRange(tRange);
    } else if ( _mBackupRtnNode!=null && _mBackupRtnNode.getParentNode() != null ) {
      //went through somes of the traversal, but had to pick a backup node
      if ( _mBackupStartOffset != -1 && _mBackupEndOffset != -1 ) {
        //recieved according offsets, so use them
        tRange = new TransformationUtil.TransformationRange();
        tRange.setStart( _mBackupRtnNode, _mBackupStartOffset);
        tRange.setEnd( _mBackupRtnNode, _mBackupEndOffset );
        rtnrange = TransformationUtil.getDomRangeFromTransformationRange(tRange);
      } else {
        //just set the before/after range, since we don't have the offset
        rtnrange = DomRange.create( DomPositionFactory.before(_mBackupRtnNode), 
         DomPositionFactory.after(_mBackupRtnNode), DocumentTreeTraversal.INSTANCE );
      }
    }
    return rtnrange;
  }

  /**
   * Transform within the startNode/endNode that is not a common ancestor but 
   * shares a Block Parent with the current startNode/endNode
   * @param xmlView
   * @param resolver
   * @param doc
   * @param startNode
   * @param startOffset
   * @param endOffset
   */

  private void transformWithin(XmlView xmlView, WebAppMetadataResolver resolver,
                              Document doc, Node startNode, int startOffset, 
                              int endOffset ) {
  
    // Un-indenting inside the node itself is tried first. Only if that does nothing, or the node
    // is not block-level, does the search climb toward an enclosing BLOCKQUOTE or LI.
    if ( (!ModelQueryUtils.isBlock(resolver, startNode) && 
         !ModelQueryUtils.contiansBlockElement(resolver, startNode)) ||
         !transformInside(xmlView, resolver, doc, startNode, startOffset, endOffset ) ) {
      
      //need to traverse up the DOM so get parent
      Node parent = startNode;
      Node liNode = null;
      Node bqNode = null;
      Node splitFromNode = null;
      //even if theses are not used, preset to 0 and endIndex = startIndex
      int startIndex=0;
      int endIndex=0;
     
      //location of parent (from the parent.parent perspective)
      int index = -1;
      boolean bailOut = false;
      // Walks up from startNode until it finds a BLOCKQUOTE or LI, or an element that may not hold
      // a BLOCKQUOTE. The first block ancestor reached is recorded as the node to split from.
      while ( parent!=null ) {

        XmlKey key = xmlView.getNodeXmlKey(parent);

        if ( key.equals( getXmlKey() ) ) {
          //we found a "bq" parent
          bqNode = parent;
          break;
        } else if ( key.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME) )) {
          //we found an "li" parent
          liNode = parent;
          break;
        }
        boolean canBeParent = TransformationUtil.canBeParent(xmlView, getXmlKey(), parent);
        // A BLOCKQUOTE cannot be an ancestor above this point, so no indentation can be removed.
        if ( !canBeParent ) {
          //cannot find bq from here
          bailOut = true;
          break;
        }
        Node nParent = parent.getParentNode();
        
        if ( ModelQueryUtils.isBlock(resolver, parent) || 
             ModelQueryUtils.contiansBlockElement(resolver, parent) ) {
          boolean setSplitFromNodeIfNull = true;
          if ( parent == startNode ) {
            if ( startOffset == endOffset ) {
              // For a collapsed caret on a block, the block's own index is used. The block is not
              // recorded as the split node, so a higher block is used instead.
              startIndex = endIndex = DomUtils.getChildIndex(parent);
              //we are over defining right now; do not combine the two if statements
              setSplitFromNodeIfNull = false;
            } else {
              startIndex = startOffset;
              endIndex = endOffset - 1;
              // An endOffset of 0 gives -1, which is clamped to the first child.
              if ( endIndex < 0 ) {
                endIndex = 0;
              }
            }
          }
          if ( (splitFromNode==null && setSplitFromNodeIfNull) ) {
            //record last splitFromNode
            splitFromNode = (Node) parent;
          }
        } else {
          // A non-block ancestor collapses the range to its own position in the parent, so the
          // whole inline run it belongs to is split out.
          startIndex = endIndex = DomUtils.getChildIndex(parent);
        }
        // This holds the index of the last visited node within its parent. It stays -1 only if the
        // loop stopped on its first node.
        index = DomUtils.getChildIndex(parent);
        parent = nParent;
      }
      // No enclosing BLOCKQUOTE or LI can be reached, so the document is left unchanged.
      if ( bailOut ) return;
      
      if ( liNode != null || bqNode != null ) {
        if ( bqNode != null ) {       // BLOCKQUOTE PATH //
          // we will clean up the list elements inside the recordedNode range.
          if (splitFromNode == null) {
            //nothing found during travel (prob collapsed away from TextNode);
            //just use record/clean
            splitFromNode = bqNode;
            // The walk passed only inline nodes, so the position of the node directly under the
            // BLOCKQUOTE is used as a single-child range.
            if ( index != -1 ) {
              //backed-out of upwards search b/c this is non-block
              //so no range has been calculated yet; use index;
              startIndex = index;
              endIndex = index;
            } else {
              //block container but not block itself, so range is calculated
              if ( startOffset == endOffset ) {
                //middle point
                endIndex = startOffset;
                startIndex = startOffset;
                //this seems to be safer then it's parent.getChildCount()
                //which looks at all the children
                int count = XmlDomUtils.getChildCount(splitFromNode);
                // A caret after the last child is clamped onto the last child. For example, with 3
                // children and offset 3 the index becomes 2.
                if ( startIndex >= count ) {
                  startIndex = count - 1;
                  endIndex = startIndex;
                }
              } else {
                startIndex = startOffset;
                endIndex = endOffset - 1;
                if ( endIndex < 0 ) {
                  endIndex = 0;
                }
              }
            }
          }
          Node bqParent = bqNode.getParentNode();
          // A BLOCKQUOTE with no children needs no split; it is just removed below.
          if (splitFromNode.getFirstChild() != null) {
            Node startChild = DomUtils.getChildAtIndex( splitFromNode, startIndex );
            Node c = startChild;
            // The start is widened backward over inline siblings until the previous block. This
            // way a line of mixed text and inline elements is never cut in the middle.
            while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
                    !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
              startChild = c;
              c = c.getPreviousSibling();
            }
            Node endChild = DomUtils.getChildAtIndex( splitFromNode, endIndex );
            c = endChild;
            // The end is widened forward over inline siblings in the same way.
            while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
                    !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
              endChild = c;
              c = c.getNextSibling();
            }

            //we could grab the index along the while() loops above
            //but I felt cleaner if startIndex/endIndex retained the
            //parent's perspective...
            index = DomUtils.getChildIndex(bqNode);
            // Content before the selected children is split off into a copy up to the BLOCKQUOTE's
            // parent. Content after the selected children is split off below. Both copies stay
            // indented.
            Node leftTree = ModelDomUtil.splitDeep(splitFromNode, 
                                      DomUtils.getChildIndex(startChild),
                                      bqParent, false, true );
            Node rightTree = ModelDomUtil.splitDeep(splitFromNode,
                                     DomUtils.getChildIndex(endChild) + 1,
                                     bqParent, true, true  );
            // The right tree is inserted at index + 1 first, so that index still points at the
            // BLOCKQUOTE. Inserting the left tree at index then pushes the BLOCKQUOTE between the
            // two copies.
            if ( rightTree != null ) {
              DomUtils.insertChildAtIndex(rightTree, bqParent, index + 1);
            }
            if ( leftTree != null ) {
              DomUtils.insertChildAtIndex( leftTree, bqParent, index );
            }
          }
          // Removing the container unwraps only the selected middle part, which moves it out one
          // level.
          ModelDomUtil.removeContainer( bqNode );
        } else if ( liNode != null ) { // LI PATH //
          // if it is not within a bq, it may have
          // uls and ols and li which we just need
          // to look for, and obviously the li is "on"
          Node ulolParent = _getUlOlParent(xmlView, liNode);
          // An LI outside any UL/OL inside this content cannot be un-indented.
          if ( ulolParent == null ) return;
          if (splitFromNode == null) {
            //nothing found during travel (prob collapsed away from TextNode);
            //just use record/clean
            splitFromNode = liNode;
            if ( index != -1 ) {
              //backed-out of upwards search b/c this is non-block
              //so no range has been calculated yet; use index;
              startIndex = index;
              endIndex = index;
            } else {
              //block container but not block itself, so range is calculated
              if ( startOffset == endOffset ) {
                //middle point
                endIndex = startOffset;
                startIndex = startOffset;
                //this seems to be safer then it's parent.getChildCount()
                //which looks at all the children
                int count = XmlDomUtils.getChildCount(splitFromNode);
                if ( startIndex >= count ) {
                  startIndex = count - 1;
                  endIndex = startIndex;
                }
              } else {
                startIndex = startOffset;
                endIndex = endOffset - 1;
                if ( endIndex < 0 ) {
                  endIndex = 0;
                }
              }
            }
          }

          // The walk ended on the first child of the LI. The whole LI content is then taken as the
          // range, so the item is lifted out entirely instead of only partly.
          if ( index == 0 &&
               (splitFromNode == null ||
                DomUtils.getChildIndex(splitFromNode) == 0) ) {
            //is on an li; expand to li children
            splitFromNode = liNode;
            startIndex = 0;
            // A childless LI gives -1 here. _handleList then treats the LI itself as the single
            // node to split.
            endIndex = XmlDomUtils.getChildCount(splitFromNode) - 1;
          }
          _handleList(xmlView, 
                            resolver, 
                            doc, 
                            ulolParent, 
                            splitFromNode, 
                            startIndex, 
                            endIndex);
        }        
      }     
    }   
  }

  private void transformAcross(XmlView xmlView, WebAppMetadataResolver resolver,
                               Document doc, Node commonAncestor, 
                               Node startNode, int startOffset, 
                               Node endNode, int endOffset ) {

    boolean isBlock = ModelQueryUtils.isBlock( resolver, commonAncestor );
    boolean containBlock = ModelQueryUtils.contiansBlockElement( resolver, commonAncestor );

    // A common ancestor that is inline is handled as a single-child range in its parent. For
    // example, a span at index 3 becomes offsets 3 to 4.
    if ( !isBlock && !containBlock ) {
      //commonAncestor is not a block, go to the parent and traverse within
      int index = DomUtils.getChildIndex( commonAncestor );
      transformWithin( xmlView, resolver, doc, commonAncestor.getParentNode(),
                             index, index + 1 );
      return;
    } else if ( isBlock && !containBlock ) {
      //commonAncestor is not a container Block, so we can traverse inside
      transformWithin( xmlView, resolver, doc, commonAncestor,
                             0, XmlDomUtils.getChildCount(commonAncestor) );
      return;
    }

    //Do "transform across" stuff
    XmlKey key = xmlView.getNodeXmlKey(commonAncestor);
    // A common ancestor that is a UL, OL or LI goes to list handling instead.
    if ( !key.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME) ) &&
         !key.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME) ) &&
         !key.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME) ) ) {

      Node node = commonAncestor;
      Node styleAncestor = null;

      //before splitting/handling list, look for style elements already.
      // to see if we need to expand out the range even more
      // so, we will handle it as it would be if startNode and endNode
      // are to have numbered stylle along with the commonAncestor.
      // i.e. we won't start/end
      // by traversing up to this problem (if it exists)
      while ( node!=null ) {
        key = xmlView.getNodeXmlKey(node);
        if ( key.equals( getXmlKey() ) ) {
          styleAncestor = node;
          break;
        } else {
          boolean canBeParent = TransformationUtil.canBeParent(xmlView, getXmlKey(), node);
          if ( !canBeParent ) {
            break;
          }
        }
        node = node.getParentNode();
      }

      
      //traversed on the startNode side
      boolean leftHandled = false;
      Node leftSplitFromNode = null;
      //location of the previously visited node (from its parent's perspective)
      int index = 0;
      //even if theses are not used, preset to 0 and endIndex = startIndex
      int startIndex=0;
 
      Node parent = startNode;
      // The start side is walked up to the direct child of the common ancestor. A BLOCKQUOTE found
      // on the way is split so that only the content from the start onward is unwrapped.
      while ( parent!=null && parent!=commonAncestor ) {
        Node nParent = parent.getParentNode();
        if ( !leftHandled ){
          key = xmlView.getNodeXmlKey(parent);
          if ( styleAncestor==null && key.equals( getXmlKey() ) ) {
            //found in the midst of traveral
            if ( leftSplitFromNode == null ) {
              Node startChild = null;
              if ( startNode == parent ) {
                // On startNode itself, startOffset names the child. Higher up, index is the child
                // that was just climbed out of.
                startChild = DomUtils.getChildAtIndex( parent, startOffset );
              } else {
                startChild = DomUtils.getChildAtIndex( parent, index );
              }
              Node c = startChild;
              while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
                      !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
                startChild = c;
                c = c.getPreviousSibling();
              }
              leftSplitFromNode = parent;
              startIndex = DomUtils.getChildIndex(startChild);
            }
            if ( leftSplitFromNode != null ) {
              int pIndex = DomUtils.getChildIndex(parent);
              Node startChild = DomUtils.getChildAtIndex( leftSplitFromNode, startIndex );
              Node c = startChild;
              while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
                      !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
                startChild = c;
                c = c.getPreviousSibling();
              }
              Node leftTree = ModelDomUtil.splitDeep(leftSplitFromNode, 
                                        DomUtils.getChildIndex(startChild),
                                        nParent, false, true );
              if ( leftTree != null ) {
                // The left copy takes the BLOCKQUOTE's old index, which pushes the BLOCKQUOTE
                // after it before it is unwrapped.
                DomUtils.insertChildAtIndex( leftTree, nParent, pIndex);
              }
              ModelDomUtil.removeContainer( parent );
            }
            leftHandled = true;
          } else if ( ModelQueryUtils.isBlock(resolver, parent) || 
                      ModelQueryUtils.contiansBlockElement(resolver, parent) ) {
            // Only the block that holds the start offset uses that offset. Higher blocks keep the
            // index found at a lower level.
            if ( parent == startNode ) {
              startIndex = startOffset;
            }
            if ( leftSplitFromNode==null ) {
              //record last splitFromNode
              leftSplitFromNode = parent;
            }
          } else {
            startIndex = DomUtils.getChildIndex(parent);
          }
        }
        // The walk stops here, which leaves parent on the direct child of the common ancestor.
        // Later code relies on this.
        if ( nParent == commonAncestor ) {
          //stop at the direct child of the commonAncestor
          break;
        }
        index = DomUtils.getChildIndex(parent);
        parent = nParent;
      }

      
      //traversed on the endNode side
      boolean rightHandled = false;
      Node rightSplitFromNode = null;
      index = 0;
      //even if theses are not used, preset to 0 and endIndex = startIndex
      int endIndex=0;
      Node endParent = endNode;
      while ( endParent!=null && endParent!=commonAncestor ) {
        Node nParent = endParent.getParentNode();
        if ( !rightHandled ){
          key = xmlView.getNodeXmlKey(endParent);
          // This mirrors the start side. The BLOCKQUOTE is split after the end child, and the part
          // before it is unwrapped.
          if ( styleAncestor==null && key.equals( getXmlKey() ) ) {
            if ( rightSplitFromNode == null ) {
              //found in the midst of traveral
              Node endChild = null;
              if ( endNode == endParent ) {
                // End offsets are exclusive, so the last covered child is at endOffset - 1.
                endChild = DomUtils.getChildAtIndex( endParent, endOffset - 1 );
              } else {
                endChild = DomUtils.getChildAtIndex( endParent, index );
              }
              Node c = endChild;
              while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
                      !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
                endChild = c;
                c = c.getNextSibling();
              }
              rightSplitFromNode = endParent;
              endIndex = DomUtils.getChildIndex(endChild);
            }
            if ( rightSplitFromNode != null ) {
              int pIndex = DomUtils.getChildIndex(endParent);
              Node endChild = DomUtils.getChildAtIndex( rightSplitFromNode, endIndex );
              Node c = endChild;
              while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
                      !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
                endChild = c;
                c = c.getNextSibling();
              }
              Node rightTree = ModelDomUtil.splitDeep(rightSplitFromNode,
                                       DomUtils.getChildIndex(endChild) + 1,
                                       nParent, true, true  );
              if ( rightTree != null ) {
                // The right copy goes just after the BLOCKQUOTE, so it keeps the indentation for
                // content past the range.
                DomUtils.insertChildAtIndex(rightTree, nParent, pIndex+1);
              }
              ModelDomUtil.removeContainer( endParent );
            }
            rightHandled = true;
          } else if ( ModelQueryUtils.isBlock(resolver, endParent) || 
                      ModelQueryUtils.contiansBlockElement(resolver, endParent) ) {

            if ( endParent == endNode ) {
              //force end to be 1 less then original endOffset
              endIndex = endOffset-1;
              if ( endIndex<0 ) {
                endIndex = 0;
              }
            }
            if ( rightSplitFromNode==null ) {
              rightSplitFromNode = endParent;
            }
          } else {
            endIndex = DomUtils.getChildIndex(endParent);
          }
        }
        if ( nParent == commonAncestor ) {
          //stop at the direct child of the commonAncestor
          break;
        }
        index = DomUtils.getChildIndex(endParent);
        endParent = nParent;
      }
      
      
      //do this AFTER traversing up two sides
      if ( !leftHandled && !rightHandled ){
        //did not add to the split.

        if ( styleAncestor != null ) {
          //style element was not descendent of common ancestor
          //but since the splits above did not happen,
          //use commmon ancestor
          //if we did not pick up a special start node
          //from before, use commonAncestor's
          //start/end as single point.
          if ( leftSplitFromNode == null ) {
            // parent and endParent are the direct children of the common ancestor, because both
            // loops stop there. Their positions are used as the split points when no block was
            // recorded.
            leftSplitFromNode = parent.getParentNode();
            startIndex = DomUtils.getChildIndex(parent);
          }
          if ( rightSplitFromNode == null ) {
            rightSplitFromNode = endParent.getParentNode();
            endIndex = DomUtils.getChildIndex(endParent);
          }
          // The split points are widened over inline siblings, as in transformWithin, so a line
          // of mixed text and inline elements is never cut in the middle.
          Node c = DomUtils.getChildAtIndex( leftSplitFromNode, startIndex );
          while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
                  !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
            startIndex = DomUtils.getChildIndex(c);
            c = c.getPreviousSibling();
          }
          c = DomUtils.getChildAtIndex( rightSplitFromNode, endIndex );
          while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
                  !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
            endIndex = DomUtils.getChildIndex(c);
            c = c.getNextSibling();
          }
          
          Node sParent = styleAncestor.getParentNode();
          int insertIndex = DomUtils.getChildIndex( styleAncestor );
          //do split until we hit the styleAncestor's Parent
          Node leftTree =
            ModelDomUtil.splitDeep(leftSplitFromNode, startIndex,
                                   sParent, false, true );
          Node rightTree = 
            ModelDomUtil.splitDeep(rightSplitFromNode,
                                     endIndex + 1,
                                     sParent, true, true  );
          // As in transformWithin, the right tree is inserted first, so insertIndex still points
          // at the style element when the left tree goes in.
          if ( rightTree != null ) {
            DomUtils.insertChildAtIndex(rightTree, sParent, insertIndex + 1);
          }
          if ( leftTree != null ) {
            DomUtils.insertChildAtIndex( leftTree, sParent, insertIndex );
          }            
          //remove style element
          ModelDomUtil.removeContainer( styleAncestor );
        }

        return;
      }

      return;
    }
                              
    //list elements are handled here
    transformListAcross( xmlView, resolver, doc, commonAncestor, key,
                         startNode, startOffset, endNode, endOffset ); 
  }

   public void transformListAcross( XmlView xmlView,
                        WebAppMetadataResolver resolver, Document doc,
                        Node commonAncestor, XmlKey key,
                        Node startNode, int startOffset, 
                        Node endNode, int endOffset ) {
      //ul, ol, li: the children of the commonAncestor from the one holding
      //the start to the one holding the end are un-indented as one range
      int startIndex = startOffset;
      Node parent = startNode;
      Node inner = null;
      while ( parent != commonAncestor ) {
        startIndex = DomUtils.getChildIndex(parent);
        if ( parent.getParentNode() != commonAncestor ) inner = parent;
        parent = parent.getParentNode();
      }
      XmlKey innerKey = (inner == null) ? null : xmlView.getNodeXmlKey(inner);
      if ( innerKey != null &&
           ( innerKey.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME) ) ||
             innerKey.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME) ) ) ) {
        //the start is in a list nested in that child, which is not selected:
        //the nested list's items from the start on go out a level on their own,
        //and the range goes on after the child
        Node next = DomUtils.getChildAtIndex(commonAncestor, startIndex).getNextSibling();
        transformListAcross( xmlView, resolver, doc, inner, innerKey, startNode, startOffset,
                             inner.getLastChild(), 0 );
        if ( next == null ) return;
        startIndex = DomUtils.getChildIndex(next);
      }
      int endIndex = endOffset;
      parent = endNode;
      while ( parent != commonAncestor ) {
        endIndex = DomUtils.getChildIndex(parent) + 1;
        parent = parent.getParentNode();
      }
      transformWithin( xmlView, resolver, doc, commonAncestor, startIndex, endIndex );
   } 
   
   
  private boolean transformInside(XmlView xmlView, 
                   WebAppMetadataResolver resolver, Document doc,
                   Node startNode, int startOffset, int endOffset ) {

    // A collapsed range selects no child. Returning false makes transformWithin search the
    // ancestors instead.
    if ( startOffset == endOffset ) {
      return false;
    }
    XmlKey key = xmlView.getNodeXmlKey(startNode);
    if ( key.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME) ) ||
         key.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME) ) ) {
      //the whole list range is handled
      _handleList(xmlView, resolver, doc, startNode, startNode, startOffset, endOffset - 1);
      return true;
    }
    if ( key.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME) ) ) {
      Node ulolParent = _getUlOlParent(xmlView, startNode);
      if ( ulolParent != null ) {
        //expand to all li children
        _handleList(xmlView, resolver, doc, ulolParent, startNode, 0,
                    XmlDomUtils.getChildCount(startNode) - 1);
        return true;
      }
    }

    Node startChild = DomUtils.getChildAtIndex( startNode, startOffset );
    Node c = startChild;
    while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
            !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
      startChild = c;
      c = c.getPreviousSibling();
    }
    Node endChild = null;
    if ( endOffset > 0 ) {
      endChild = DomUtils.getChildAtIndex( startNode, endOffset - 1 );
    }
    c = endChild;
    while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
            !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
      endChild = c;
      c = c.getNextSibling();
    }

    // Number of children from start to end inclusive. For example, start index 2 and end index 4
    // give 3 children.
    int count = 0;
    if ( startChild != null && endChild != null ) {
      count = DomUtils.getChildIndex(endChild) + 1 - DomUtils.getChildIndex(startChild);
    }
    //remove the indentation from each child in the range
    boolean handled = false;
    c = startChild;
    while ( count > 0 && c != null ) {
      // The next sibling is taken first because unStyle may unwrap or move c.
      Node nextChild = c.getNextSibling();
      if ( unStyle(xmlView, resolver, doc, c) ) {
        handled = true;
      }
      c = nextChild;
      count = count - 1;
    }
    return handled;
  }

  private boolean unStyle(XmlView xmlView, WebAppMetadataResolver resolver,
                          Document doc, Node node ) {
    XmlKey key = xmlView.getNodeXmlKey(node);
    // This is a BLOCKQUOTE. Unwrapping it is the un-indent.
    if ( key.equals( getXmlKey() ) ) {
      ModelDomUtil.removeContainer( node );
      return true;
    }
    if ( key.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME) ) ||
         key.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME) ) ) {
      // A list is un-indented as a whole: its full child range goes through the list path in
      // transformInside.
      return transformInside(xmlView, resolver, doc, node, 0, XmlDomUtils.getChildCount(node));
    }
    if ( key.equals( TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME) ) ) {
      // An LI is passed as a one-child range in its own parent, using the LI's own index.
      int index = DomUtils.getChildIndex(node);
      return transformInside(xmlView, resolver, doc, node, index, index + 1);
    }
    //look for indentation among the children
    boolean handled = false;
    // Other elements are searched recursively, so a nested BLOCKQUOTE anywhere in the range is
    // unwrapped.
    if ( resolver.allowsChildren(node) ) {
      Node child = node.getFirstChild();
      while ( child != null ) {
        Node next = child.getNextSibling();
        if ( unStyle(xmlView, resolver, doc, child) ) {
          handled = true;
        }
        child = next;
      }
    }
    return handled;
  }

  private void reparentChildren(WebAppMetadataResolver resolver, 
                                Document doc, Node node, 
                                Node replacingNode, Node parentNode ) {

    // The insert position starts at the place of replacingNode. It grows by one for each moved
    // child, so the original order is kept.
    int index = DomUtils.getChildIndex(replacingNode);
    if ( node.getFirstChild() != null ) {
      Node child = node.getFirstChild();
      Node nextChild = null;
      // the <p> made for the run of non-block children just moved, if any
      Node pNode = null;
      // reparent children and wrap non-block elements
      //loop through children and decide what to do
      while(child!=null) {
        nextChild = child.getNextSibling();
        // The child is detached before it is wrapped or inserted. This keeps the captured
        // nextChild as the following item to process.
        node.removeChild(child);
        if ( !ModelQueryUtils.isBlock(resolver, child) && 
             !ModelQueryUtils.contiansBlockElement(resolver, child) ) {
          //wrap in <p>, one <p> for a run of non-block children (a line)
          if ( pNode != null ) {
            pNode.appendChild(child);
            child = nextChild;
            continue;
          }
          pNode = TransformationUtil.createNode(doc, 
                          resolver.getModel(), HtmlMetadataKeys.P_EL_NAME);
          pNode.appendChild(child);
          child = pNode;
        } else {
          pNode = null;
        }
        //this works since children are "moved"/reparented to the parent
        //before we continue through the while loop
        DomUtils.insertChildAtIndex( child, parentNode, index);
        index = index + 1;
        child = nextChild;
      }
    } else {
      //add a &npbs; p"
      Node pNode = TransformationUtil.createNode(doc, 
                      resolver.getModel(), HtmlMetadataKeys.P_EL_NAME);
      pNode.appendChild(XmlDomUtils.createNbspTextNode(doc));
      DomUtils.insertChildAtIndex(pNode, parentNode, index);
    }
  }

  private void reparentChildren(WebAppMetadataResolver resolver, 
                                Document doc, 
                                Node replacingNode, Node parentNode ) {

    //iterate in
    Node node = replacingNode.getFirstChild();
    // The next sibling is saved before the call, because the call moves this node's children out.
    while  (node != null) {
      Node nextSibling = node.getNextSibling();
      // White space between the items is no empty item.
      if (!XmlDomUtils.isEmptyTextNode(node))
        reparentChildren( resolver, doc, node, replacingNode, parentNode );
      node = nextSibling;
    }
  }

  private void _handleList(final XmlView xmlView,
                           final WebAppMetadataResolver resolver,
                           final Document doc,
                           final Node ulolParent,
                           Node splitFromNode,
                           final int startIndex,
                           final int endIndex) {
    Node ulolParentParent = ulolParent.getParentNode();
    XmlKey key = xmlView.getNodeXmlKey(ulolParentParent);
    Node rightTree = null;
    int index = 0;

    if (splitFromNode != null) {
      Node startChild = null;
      Node endChild = null;
      // A childless split node is itself the single node to split out. The split then happens in
      // its parent.
      if ( splitFromNode.getFirstChild() == null ) {
        startChild = endChild = splitFromNode;
        splitFromNode = splitFromNode.getParentNode();
      } else {
        startChild = DomUtils.getChildAtIndex(splitFromNode, startIndex);
        Node c = startChild;
        while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
                !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
          startChild = c;
          c = c.getPreviousSibling();
        }
        endChild = DomUtils.getChildAtIndex(splitFromNode, endIndex);
        c = endChild;
        while ( c != null && !ModelQueryUtils.isBlock(resolver, c) &&
                !ModelQueryUtils.contiansBlockElement(resolver, c) ) {
          endChild = c;
          c = c.getNextSibling();
        }
      }

      //ul, ol, li
      index = DomUtils.getChildIndex(ulolParent);
      // The list is split before and after the selected items, up to the list's parent. Items
      // outside the selection stay in copies of the list.
      Node leftTree =
        ModelDomUtil.splitDeep(splitFromNode, 
                               DomUtils.getChildIndex(startChild),
                               ulolParentParent, false, true);
      
      rightTree =
        ModelDomUtil.splitDeep(splitFromNode,
                               DomUtils.getChildIndex(endChild) + 1,
                               ulolParentParent, true, true  );
      // Inside a nested list (parent is LI), the right tree is not put here. It is inserted below,
      // after the lifted items, in the outer list.
      if ( rightTree != null && 
           !key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)) ) {
        DomUtils.insertChildAtIndex(rightTree, ulolParentParent, index + 1);
      }
      if ( leftTree != null ) {
        DomUtils.insertChildAtIndex( leftTree, ulolParentParent, index );
      }
    }

    if ( key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.LI_EL_NAME)) ) {
      Node uolParentParentParent = ulolParentParent.getParentNode();
      index = DomUtils.getChildIndex(ulolParentParent);
      // Nested list: the items are moved out of the enclosing LI into the outer list, right after
      // that LI. The backup range covers them. For example, with the LI at index 2 and 3 items,
      // they land at 3, 4 and 5, giving offsets 3 to 6.
      _mBackupRtnNode = uolParentParentParent;
      _mBackupEndOffset = index;
      _mBackupStartOffset = index;
      Node child = ulolParent.getFirstChild();
      if ( child != null) {
        // With no items, start and end both stay at the LI's index.
        _mBackupStartOffset = index + 1;
        while(child!=null) {
          Node next = child.getNextSibling();
          index = index + 1;
          DomUtils.insertChildAtIndex( child, uolParentParentParent, index);
          child = next;
        }
        _mBackupEndOffset = index + 1;
      }
      
      //remove struct from ul/ol
      ulolParentParent.removeChild(ulolParent);
      //insert the div from the split
      if ( rightTree != null ) {
        index = index + 1;
        DomUtils.insertChildAtIndex(rightTree, uolParentParentParent, index);
      }
      return;
    } else if ( key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)) ||
                key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)) ) {
      // Top-level list inside another list: the list is unwrapped into its parent. The backup
      // range is set to the unwrapped items.
      _mBackupRtnNode = ulolParent.getParentNode();

      _mBackupEndOffset = DomUtils.getChildIndex(ulolParent);
      _mBackupStartOffset = _mBackupEndOffset;

      Node startChild = ulolParent.getFirstChild();
      Node endChild = null;

      Node child = startChild;
      if (child != null ) {
        // The first and last items are captured before unwrapping. After removeContainer their new
        // indices give the range.
        int count = XmlDomUtils.getChildCount(ulolParent);
        count = count - 1;
        if (count < 0) count = 0;
        endChild = DomUtils.getChildAtIndex(ulolParent, count);
      }
      ModelDomUtil.removeContainer( ulolParent );
      if (startChild != null && endChild != null ) {
        _mBackupStartOffset = DomUtils.getChildIndex(startChild);
        //insert +1 offset
        _mBackupEndOffset = DomUtils.getChildIndex(endChild) + 1;
      }
      return;
    } else {
      //move outside of the transformation
      //and wrap in new block elements
      index = DomUtils.getChildIndex(ulolParent);
      // The following sibling is taken before reparenting. Its final index marks where the moved
      // content ends, or the child count is used when the list was last.
      Node next = ulolParent.getNextSibling();

      reparentChildren( resolver, doc, ulolParent, ulolParentParent);
      //remove container from ul/ol
      ulolParentParent.removeChild(ulolParent);
      //go to before the ul/ol
      _mBackupRtnNode = ulolParentParent;
      _mBackupStartOffset = index;
      if ( next != null ) {
        _mBackupEndOffset = DomUtils.getChildIndex(next);
      } else {
        _mBackupEndOffset = XmlDomUtils.getChildCount(ulolParentParent);
      }
      return;
    }
  }
  
  /**
   * Returns the nearest UL or OL ancestor, or null when none is found within the same grammar's
   * content.
   */
  private Node _getUlOlParent(XmlView xmlView, Node node) {
    Node ulolParent = node.getParentNode();
    while( ulolParent!=null ) {
      XmlKey key = xmlView.getNodeXmlKey(ulolParent);
      if ( key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.OL_EL_NAME)) ||
           key.equals(TransformationUtil.getXmlKey(_mNs, HtmlMetadataKeys.UL_EL_NAME)) ) {
        break;
      } else if ( !XmlDomUtils.isForeignContent(ulolParent, 
                     xmlView.getContext().getGrammarProvider()) ) {
        //crossing into other Document Content;
        //seems like it will never get to DOCUMENT, but to be safe,
        //check if null
        ulolParent = null;
        break;
      }
      ulolParent = ulolParent.getParentNode();
    }
    return ulolParent;
  }
}
