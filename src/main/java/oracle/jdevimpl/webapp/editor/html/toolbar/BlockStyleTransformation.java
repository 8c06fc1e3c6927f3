package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.html.toolbar.TransformationUtil.TransformationRange;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Applies a block-level style over a DOM range by wrapping runs of inline siblings in the helper's
 * style element, leaving block children to be styled inside themselves. A
 * StyleTransformationHelper must be set before canTransform or doTransform is called, or both
 * throw IllegalStateException.
 */
public class BlockStyleTransformation implements Transformation {
	
	public void setStyleTransformationHelper( StyleTransformationHelper transHelper ){
		_mTransHelper = transHelper;
	}



	
	//Check if this Transformation can add style to the
	// specified DomRange
	public boolean canTransform( XmlView xmlView, DomRange range ) {
		// The helper supplies the style element and its metadata key, so nothing can be checked
		// without it.
		if( _mTransHelper == null ) throw new IllegalStateException();
		
		TransformationRange tRange = TransformationUtil.getTransformationRangeFromDomRange(range);
		Node startNode = tRange.getStartNode();
		int startOffset = tRange.getStartOffset();
		Node endNode = tRange.getEndNode();
		int endOffset = tRange.getEndOffset();
		
		WebAppMetadataResolver resolver = (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();
		// A collapsed range or one whose ends share a node is checked as offsets within a single
		// parent; otherwise the check runs from the lowest common ancestor.
		if( TransformationUtil.isCollapsed(range) || startNode == endNode ){
			return checkTransformWithin(xmlView, resolver, startNode, startOffset, endOffset);
		}else{
			Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);
			return checkTransformAcross(xmlView, resolver, commonAncestor, startNode, startOffset, endNode, endOffset);
		}
	}
	
	//Do add style to the specified DomRange, return a DomRange in which the transformation
	//result could be located
	public DomRange doTransform( XmlView xmlView, Document doc, DomRange range )
	throws XmlCommitException{
		if( _mTransHelper == null ) throw new IllegalStateException();
		
		boolean collapsed = TransformationUtil.isCollapsed(range);
		TransformationRange tRange = TransformationUtil.getTransformationRangeFromDomRange(range);
		Node startNode = tRange.getStartNode();
		int startOffset = tRange.getStartOffset();
		Node endNode = tRange.getEndNode();
		int endOffset = tRange.getEndOffset();
		WebAppMetadataResolver resolver = (WebAppMetadataResolver)xmlView.getXmlMetadataResolver();
		/**
		 * When transforming upward, there might be non-text node inserted between
		 * current selection range boundaries. Therefore, reserve the current selection
		 * boundaries in case the current boundary positions are not suitable for return.
		 */
		_mBackupRtnNode = null;
		// -1 marks "no backup offset"; a backup node with offset -1 is returned as a range around
		// the whole node, not as a caret.
		_mBackupRtnOffset = -1;
		Node rtnStartNode = startNode;
		Node rtnEndNode = endNode;
		// -1 means the boundary is held as a child node rather than an offset, and is turned into
		// (parent, index) only after the transformation, because inserting style nodes can shift
		// indexes.
		int rtnStartOffset = -1;
		int rtnEndOffset = -1;
		if( startOffset == endOffset ){
			rtnStartOffset = startOffset;
			rtnEndOffset = endOffset;
		}else{
			if(!resolver.allowsChildren(startNode) ||
			   XmlDomUtils.getChildCount(startNode) <= startOffset ){
				rtnStartOffset = startOffset;
			}else{
				// The start child is remembered as a node so the returned range can still find it
				// after it has been moved into a new style element.
				rtnStartNode = DomUtils.getChildAtIndex(startNode, startOffset);
			}
			if(!resolver.allowsChildren(endNode) ||
			   XmlDomUtils.getChildCount(endNode) <= 0 ||
			   endOffset <= 0 ){
				rtnEndOffset = endOffset;
			}else{
				// The end offset is exclusive, so the last selected child is at endOffset-1;
				// endOffset 0 stays an offset because there is no child before it.
				rtnEndNode = DomUtils.getChildAtIndex(endNode, endOffset-1);
			}
		}
				
		Node specialRtnNode = null;
		if( collapsed || startNode == endNode ){
			// A selection of exactly one child, for example offsets 2 to 3, is returned as that
			// same node, provided it still has a parent after the transformation.
			if( (endOffset - startOffset) == 1 && resolver.allowsChildren(startNode) ){
				specialRtnNode = DomUtils.getChildAtIndex(startNode, startOffset);
			}					   		
			transformWithin( xmlView, resolver, doc, startNode, startOffset, endOffset, true );
		}else{
			Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);
			transformAcross( xmlView, resolver, doc, commonAncestor, startNode, startOffset, endNode, endOffset);
		}
		
		
		//Return a DomRange:
		//1. the first node within the specified DomRange if the first
		//	 node is an inserted alignment node (after transformation)
		//2. a collapsed DomRange at the text node if it exists
		//3. a range from startNode to endNode where the to-be-returned node might in turn has
		//	 the same attribute as the insert element (if transform upward) or there is no
		//	 suitable non-white space text node( if transform downward )
		DomRange rtnrange = null;
		// A node with no parent was removed during the transformation, so it cannot anchor the
		// result.
		if( specialRtnNode != null && specialRtnNode.getParentNode() != null ){		  
			rtnrange = 
				DomRange.create(DomPositionFactory.before(specialRtnNode), 
												DomPositionFactory.after(specialRtnNode), 
												DocumentTreeTraversal.INSTANCE);
		}else if( _mBackupRtnNode != null ){
			if( _mBackupRtnOffset != -1 ){
				tRange = new TransformationRange();
				tRange.setStart(_mBackupRtnNode, _mBackupRtnOffset);
				tRange.setEnd(_mBackupRtnNode, _mBackupRtnOffset);
				rtnrange = TransformationUtil.getDomRangeFromTransformationRange(tRange);
			}else{
				rtnrange = 
					DomRange.create(DomPositionFactory.before(_mBackupRtnNode), 
													DomPositionFactory.after(_mBackupRtnNode), 
													DocumentTreeTraversal.INSTANCE);
			}
		}else if( rtnStartNode.getParentNode() != null && 
				  rtnEndNode.getParentNode() != null ){
			if( rtnStartOffset == -1 ){
				rtnStartOffset = DomUtils.getChildIndex(rtnStartNode);
				rtnStartNode = rtnStartNode.getParentNode();
			}
			if( rtnEndOffset == -1 ){
				rtnEndOffset = DomUtils.getChildIndex(rtnEndNode) + 1;
				rtnEndNode = rtnEndNode.getParentNode();
			}
			tRange = new TransformationRange();
			tRange.setStart(rtnStartNode, rtnStartOffset);
			tRange.setEnd(rtnEndNode, rtnEndOffset);
			rtnrange = TransformationUtil.getDomRangeFromTransformationRange(tRange);
		}
				
		return rtnrange;
	}
	
	
	
	
	/*
	 * Implementation helper functions
	 */
	private boolean transformWithin( XmlView xmlView, 
									 WebAppMetadataResolver resolver, 
									 Document doc, 
									 Node startNode, 
									 int startOffset, 
									 int endOffset,
									 boolean handleAlignHere) 
	throws XmlCommitException {
				
		// An empty selection gets a new style element holding a non-breaking space, so the caret
		// has a text position inside it; that text node becomes the backup return position at
		// offset 0.
		if( startOffset == endOffset && handleAlignHere &&
			canHaveParent(resolver, startNode) ){
			//Insert a style node holding a non-breaking space text node
			//in order for future cursor positioning
			Node styleNode = _mTransHelper.getStyleSupportedNode(xmlView, doc, null);
			Node nbspText = XmlDomUtils.createNbspTextNode(doc);
			styleNode.appendChild(nbspText);
			DomPosition pos = XmlDomUtils.createDomPosition(startNode, startOffset);
			xmlView.getBaseModel().insertNode( styleNode, pos, false );
			_mBackupRtnNode = nbspText;
			_mBackupRtnOffset = 0;
			return true;
		}else if( ModelQueryUtils.isBlock(resolver, startNode) || 
				  ModelQueryUtils.contiansBlockElement(resolver, startNode) ){
			// If the whole content is selected and the block itself already supports the style,
			// nothing is inserted.
			if( startOffset == 0 && 
				endOffset == XmlDomUtils.getChildCount(startNode) &&
				_mTransHelper.getStyleSupportedNode( xmlView, doc, startNode) != null )
			{
				return true;
			}
			
			if(! resolver.allowsChildren(startNode) ){
				return false;
			}
			int count = XmlDomUtils.getChildCount(startNode);
			// An empty block that accepts the style element gets an empty style element inserted
			// as its only child.
			if(count == 0){
				if( canHaveParent(resolver, startNode) ){
					DomPosition pos = XmlDomUtils.createDomPosition(startNode, 0);
					xmlView.getBaseModel().insertNode( _mTransHelper.getStyleSupportedNode(xmlView, doc, null),
													   pos, 
													   false );
					return true;
				}else{
					return false;
				}
			}
			
			//calculate the range including only inline siblings
			Node startChild = DomUtils.getChildAtIndex(startNode, startOffset);
			// The walk widens the selection backward through inline siblings so that one
			// paragraph-like run is wrapped whole. It stops at the first block, or
			// block-containing, sibling.
			Node curChild = startChild;
			while(curChild != null && 
				  !ModelQueryUtils.isBlock(resolver, curChild) &&
				  !ModelQueryUtils.contiansBlockElement(resolver, curChild) ){
				startChild = curChild;
				curChild = curChild.getPreviousSibling();
			}
			
			Node endChild = null;
			// With endOffset 0 there is no end child, so count stays 0 and no child is wrapped.
			if( endOffset > 0 ){
				endChild = DomUtils.getChildAtIndex(startNode, endOffset-1);
			}
			curChild = endChild;
			// The walk widens the end forward through the following inline siblings.
			while(curChild != null && 
				  !ModelQueryUtils.isBlock(resolver, curChild) &&
			   	  !ModelQueryUtils.contiansBlockElement(resolver, curChild) ){
				endChild = curChild;
				curChild = curChild.getNextSibling();
			}
			
			//If the changed range (only inline siblings) covers all children
			//and the node already supports the style, return directly
			boolean alignNodeReplaced = false;
			Node alignNode = null;
			count = 0;
			if(startChild != null && endChild != null ){
				// The run length is inclusive of both ends; for example, children at indexes 1 to
				// 3 give 3.
				count = DomUtils.getChildIndex(endChild)+1 - DomUtils.getChildIndex(startChild); 
			}
			
			if( count == XmlDomUtils.getChildCount(startNode) &&
				_mTransHelper.getStyleSupportedNode(xmlView, doc, startNode) != null ){
				return true;
			}
			
			curChild = startChild;
			// Consecutive wrappable children are moved into one shared style element. A child that
			// already has the style, or that cannot go inside the style element, ends the current
			// run so the next wrappable child starts a new one.
			while( count > 0 && curChild != null ){
				Node nextChild = curChild.getNextSibling();
				if( _mTransHelper.getStyleSupportedNode(xmlView, doc, curChild) != null ){
					//there is already a node inside the block element that has the
					//same attribute as the style element, so no operation needed here
					alignNode  = null;
					alignNodeReplaced = false;
				}else if(!canBeInside( xmlView, curChild ) ){
					int ccount = 0;
					if( resolver.allowsChildren(curChild) ){
						ccount = XmlDomUtils.getChildCount(curChild);
					}
					if(  ccount > 0 ){
						// A child that cannot be wrapped, such as a block, is styled recursively
						// across all of its own children.
						transformWithin( xmlView, resolver, doc, curChild, 0, ccount, true );
					}
					alignNode  = null;
					alignNodeReplaced = false;
				}else if( alignNode == null && XmlDomUtils.isEmptyTextNode(curChild) ){
					// White space starts no style element (it sits between blocks).
				}else{
					if( alignNode == null ){
						alignNode = _mTransHelper.getStyleSupportedNode(xmlView, doc, null);
					}
					if( !alignNodeReplaced ){
						int idx = DomUtils.getChildIndex(curChild);
						DomPosition pos = XmlDomUtils.createDomPosition( startNode, idx );
						// The new style element is inserted at the first wrapped child's index
						// before that child is moved. Later children of the same run are appended
						// to it without another insert.
						xmlView.getBaseModel().insertNode(alignNode, pos, false);
						alignNodeReplaced = true;
					}
					Node p = curChild.getParentNode();
					if( p != null ){
						p.removeChild(curChild);
					}
					// nextSibling was read before the move, because after the move curChild's
					// siblings are those inside alignNode.
					alignNode.appendChild(curChild);
				}
				count--;
				curChild = nextChild;
			}
			
			return true;
		}else if( handleAlignHere && 
				  startNode.getParentNode() != null &&
			      canBeInside( xmlView, startNode ) ){
			int index = DomUtils.getChildIndex(startNode);
			// An inline node is not styled by itself; its parent is styled over that one child,
			// which in turn widens to the surrounding inline run.
			return transformWithin( xmlView, resolver, doc, startNode.getParentNode(), index, index+1, true);
		}else{
			return false;
		}		
	}
	
	private void transformAcross( XmlView xmlView, 
								  WebAppMetadataResolver resolver, 
								  Document doc, 
								  Node commonAncestor, 
								  Node startNode, 
								  int startOffset, 
								  Node endNode, 
								  int endOffset)
	throws XmlCommitException{
		int startOff = 0;
		int endOff = 0;
		if( ModelQueryUtils.isBlock(resolver, commonAncestor) || 
				  ModelQueryUtils.contiansBlockElement(resolver, commonAncestor) ){
			//walk up to the lowest siblings that is to be applied with align, then
			//use transformWithin to do the transformation from the nearest common ancestor
			Node start1 = startNode;
			int offset = 0;
			boolean leftAlignSet = false;
			// Climbs from the start boundary toward the common ancestor. At the first level where
			// transformWithin succeeds, that level is styled from the boundary to its end, and at
			// each higher level only the siblings after the climbed-from child are styled.
			while( start1 != null && start1 != commonAncestor ){
				if( !leftAlignSet ){
					//Apply the style at start position
					startOff = 0;
					// A text node is styled as a whole from offset 0, since its offset counts
					// characters, not children.
					if(!XmlDomUtils.isTextNode(start1)){
						if( start1 == startNode ){
							startOff = startOffset;
						}else{
							startOff = offset;
						}
					}
					if( resolver.allowsChildren(start1) ){
						endOff = XmlDomUtils.getChildCount(start1);
					}else{
						// A node without children still gets a one-item span so transformWithin
						// can act on it.
						endOff = startOff+1;
					}
					
					// handleAlignHere is false so an inline boundary does not walk up to its
					// parent here; the climb of this loop does that instead.
					boolean handled = transformWithin( xmlView, resolver, doc, start1, startOff, endOff, false );
					if( handled ){
						leftAlignSet = true;
					}
				}else{
					//Arriving here means one or more siblings after start1 (or
					//its descendant) have already been styled.
					//Apply the style to all the following siblings
					int count = XmlDomUtils.getChildCount(start1);
					int off = offset+1;
					// Styles siblings only when at least one follows the climbed-from child, for
					// example offset 1 among 3 children styles indexes 2 to 2.
					if( off <= (count-1) ){
						transformWithin( xmlView, resolver, doc, start1, off, count, true );
					}
				}
				
				if( start1.getParentNode() == commonAncestor ){
					break;
				}
				
				//select next parent
				if( start1.getParentNode() != null ){
					offset = DomUtils.getChildIndex(start1);
				}
				start1 = start1.getParentNode();
			}
			
			//Right alignment
			Node start2 = endNode;
			offset = 0;
			boolean rightAlignSet = false;
			while( start2 != null && start2 != commonAncestor ){
				if( !rightAlignSet ){
					//Apply the style at end position
					endOff = 0;
					startOff = 0;
					if(!XmlDomUtils.isTextNode(start2)){
						if( start2 == endNode ){
							endOff = endOffset;
						}else{
							// One past the climbed-from child's index, so that child is included
							// in the exclusive end.
							endOff = offset+1;
						}
					}
					boolean handled = transformWithin( xmlView, resolver, doc, start2, startOff, endOff, false );
					if( handled ){
						rightAlignSet = true;
					}
				}else{
					//Arriving here means one or more siblings before start2 (or
					//its descendant) have already been styled.
					//Apply the style to all the preceding siblings
					if( offset > 0 ){
						transformWithin( xmlView, resolver, doc, start2, 0, offset, true );
					}
				}
				
				if( start2.getParentNode() == commonAncestor ){
					break;
				}
				
				//select next parent
				if( start2.getParentNode() != null ){
					offset = DomUtils.getChildIndex(start2);
				}
				start2 = start2.getParentNode();
			}
			
			// When a boundary is a direct child position of the ancestor, the child at that offset
			// stands for it; the end offset is exclusive, hence the decrement clamped at 0.
			if( start1 == commonAncestor ){
				start1 = DomUtils.getChildAtIndex(start1, startOffset);
			}
			if( start2 == commonAncestor ){
				endOffset--;
				if( endOffset < 0 ){
					endOffset = 0;
				}
				start2 = DomUtils.getChildAtIndex(start2, endOffset);
			}
			
			Node startChild = null;
			// Boundary subtrees that were already styled are left out of the middle span, and the
			// span becomes empty when they are adjacent.
			if(!leftAlignSet){
				startChild = start1;
			}else{
				startChild = start1.getNextSibling();
				if( startChild == start2 ){
					startChild = null;
				}
			}
			
			Node endChild = null;
			if(!rightAlignSet){
				endChild = start2;
			}else{
				endChild = start2.getPreviousSibling();
				if( endChild == start1 ){
					endChild = null;
				}
			}
			
			if( startChild != null || endChild != null ){
				startNode = commonAncestor;
				
				// When only one side remains, a single child is styled; transformWithin then
				// widens it to its inline run.
				if( endChild == null ){
					startOffset = DomUtils.getChildIndex(startChild);
					endOffset = startOffset+1;
				}else if( startChild == null ){
					startOffset = DomUtils.getChildIndex(endChild);
					endOffset = startOffset+1;
				}else{
					startOffset = DomUtils.getChildIndex(startChild);
					endOffset = DomUtils.getChildIndex(endChild);
					endOffset++;
				}
				
				transformWithin( xmlView, resolver, doc, startNode, startOffset, endOffset, true );
			}
		}else{
			// An inline common ancestor is styled as one child of its parent.
			int index = DomUtils.getChildIndex(commonAncestor);
			transformWithin( xmlView, resolver, doc, commonAncestor.getParentNode(), index, index+1, true);
		}
	}
		
	//Check if a node can be placed inside the style element
	private boolean canBeInside( XmlView xmlView, Node child ){
		return TransformationUtil.canBeParent(xmlView, _mTransHelper.getMetadataKey(), child);
	}
	
	//Check if the style element can be placed inside a node
	private boolean canHaveParent( WebAppMetadataResolver resolver , Node parent){	
		return TransformationUtil.canHaveParent(resolver, parent, _mTransHelper.getMetadataKey());
	}
	
	//Check if could add style to node specified by startNode, startOffset, endOffset
	private boolean checkTransformWithin(XmlView xmlView,
									     WebAppMetadataResolver resolver,
									     Node startNode, 
									     int startOffset, 
										 int endOffset){
		// Nothing can be added where the node or an ancestor up to the nearest valid container
		// already carries the style.
		if( isInsideStyleContent( xmlView, startNode ) ){
				return false;
		}
		
		if(XmlDomUtils.isTextNode(startNode)){
			return true;
		}
		
		if( startOffset == endOffset ){
			return true;
		}
		
		boolean allChildrenSameAsStyleContent = true;
		// The transform is refused only when every selected child already has the style's
		// attribute.
		for( int i=startOffset; i<endOffset; i++ ){
			Node child = DomUtils.getChildAtIndex(startNode, i);
			if( !_mTransHelper.hasSameAttributeAsStyleContent( xmlView, child ) ){
				allChildrenSameAsStyleContent = false;
				break;
			}
		}
		
		if( allChildrenSameAsStyleContent ){
			return false;
		}
		
		return true;
	}
	
	
	//Check if could add style in a range
	private boolean checkTransformAcross(XmlView xmlView,
										 WebAppMetadataResolver resolver,
									     Node commonAncestor, 
									     Node startNode, 
									     int startOffset,  
									     Node endNode, 
									     int endOffset){
		if( isInsideStyleContent( xmlView, commonAncestor ) ){
				return false;
		}
		
		//Check if there are any siblings after start and any siblings before end
		//have elements that not has the same attributes as the style content
		Node start1;
		boolean leftStyleContentAncestorFound = false;
		// The loop stops at the child of the common ancestor, so afterwards start1 is that child
		// unless the start node is the ancestor itself.
		for( start1=startNode; start1!= null && start1!=commonAncestor && start1.getParentNode() != commonAncestor; 
			 start1 = start1.getParentNode() ){
			Node nextSibling = null;
			if( !leftStyleContentAncestorFound ){
				// Once the boundary path enters a node that already has the style, the siblings
				// after it at each higher level must all hold the style too, or styling is
				// possible.
				if( _mTransHelper.hasSameAttributeAsStyleContent( xmlView, start1 ) ){
					leftStyleContentAncestorFound = true;
					nextSibling = start1.getNextSibling();
				}
			}else{
				nextSibling = start1.getNextSibling();
			} 
				
			while( nextSibling != null){
				if(!nodeContainStyleContent(xmlView, resolver, nextSibling) ){
					return true;
				}
				nextSibling = nextSibling.getNextSibling();
			}
		}
		
		Node start2;
		boolean rightStyleContentAncestorFound = false;
		for( start2=endNode; start2!= null && start2!=commonAncestor && start2.getParentNode() != commonAncestor; 
			 start2 = start2.getParentNode() ){
			Node prevSibling = null;
			if( !rightStyleContentAncestorFound ){
				if( _mTransHelper.hasSameAttributeAsStyleContent( xmlView, start2 ) ){
					rightStyleContentAncestorFound = true;
					prevSibling = start2.getPreviousSibling();
				}
			}else{
				prevSibling = start2.getPreviousSibling();
			} 
				
			while( prevSibling != null ){
				if(!nodeContainStyleContent(xmlView, resolver, prevSibling) ){
					return true;
				}
				prevSibling = prevSibling.getPreviousSibling();
			}
		}
		
		if( start1 == commonAncestor ){
			start1 = DomUtils.getChildAtIndex(start1, startOffset);
		}
		if( start2 == commonAncestor ){
			endOffset--;
			if( endOffset < 0 ){
				endOffset = 0;
			}
			start2 = DomUtils.getChildAtIndex(start2, endOffset);
		}
		
		int start1Offset = DomUtils.getChildIndex(start1);
		int start2Offset = DomUtils.getChildIndex(start2);
		// A styled boundary child is skipped from the middle check; an unstyled end child is
		// included, making the end exclusive.
		if( leftStyleContentAncestorFound ){
			start1Offset += 1;
		}
		if( !rightStyleContentAncestorFound ){
			start2Offset += 1;
		}
		
		//Check if there are nodes that don't has the same attributes
		//as style content
		if( start2Offset - start1Offset > 0 ){
			Node parent = start1.getParentNode();
			for( int i=start1Offset; i<start2Offset; i++ ){
				Node child = DomUtils.getChildAtIndex(parent, i);
				if(!nodeContainStyleContent(xmlView, resolver, child) ){
					return true;
				}
			}
		}
		
		return false;
	}
	
	private boolean isInsideStyleContent( XmlView xmlView, Node node ){
		ElementDef eDef = (ElementDef)xmlView.getBaseModel().getGrammarComponent(_mTransHelper.getMetadataKey());
		if( eDef == null ){
			return false;
		}
		
		// Stops at the first ancestor that may contain the style element, since style above it
		// would not apply here.
		while( node != null ){
			if( _mTransHelper.hasSameAttributeAsStyleContent(xmlView, node) ){
				return true;
			}
			
			if(TransformationUtil.canBeAncestor(xmlView, eDef, node)){
				break;
			}
			node = node.getParentNode();
		}
		
		return false;
	}
	
	private boolean nodeContainStyleContent( XmlView xmlView, WebAppMetadataResolver resolver, Node node){
		// A node counts as styled if it has the attribute itself or, recursively, all of its
		// children do; an empty or childless unstyled node does not.
		if( _mTransHelper.hasSameAttributeAsStyleContent( xmlView, node ) ){
			//same attribute as style element content
			return true;
		}else if( resolver.allowsChildren(node) ){
			int count = XmlDomUtils.getChildCount(node);
			if(count > 0){
				for( int i=0; i<count; i++ ){
					Node child = DomUtils.getChildAtIndex(node, i);
					if( !nodeContainStyleContent( xmlView, resolver, child ) ){
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	private StyleTransformationHelper	_mTransHelper;
	private Node						_mBackupRtnNode;
	private int							_mBackupRtnOffset;
	
}
