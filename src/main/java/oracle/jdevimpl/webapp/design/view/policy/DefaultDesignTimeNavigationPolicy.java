package oracle.jdevimpl.webapp.design.view.policy;

import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.TextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.view.IllegalPositionException;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;

import org.w3c.dom.Node;

/**
 * Design-time navigation policy that corrects a caret position proposed by the view. It maps it
 * onto a matching source DOM position and view position, or rejects it by returning null. Each
 * Action (PROGRAMMATIC, DIRECTLY, MOVE_*) has its own mapping path.
 */
public class DefaultDesignTimeNavigationPolicy 
                                extends DesignTimePositionNavigationPolicy {
    

    /**
     * Priority is derived from 0.9 through higherPriority, so this policy is ranked relative to
     * other PositionNavigationPolicy implementations.
     */
    @Override
    public float getPriority() {
        return PositionNavigationPolicy.higherPriority(0.9F);
    }
    
    /**
     * Returns null when the proposed position must not be used. Every other path returns a
     * PositionInfo pairing a DOM position with a view position. The MOVE_* paths dereference
     * prevPosition, so callers must supply it for those actions.
     */
    @Override
    public PositionInfo getPrefferablePosition(PositionInfo prevPosition, 
                                               PositionInfo newPosition, 
                                               PositionNavigationPolicy.Action action) 
                                                throws IllegalPositionException {
        // A null proposal has nothing to correct, so the result is null.
        if( newPosition == null ){
            return null;
        }
        
        LayoutXmlView editorView = getView();  
        PositionManager positionManager = getEditor().getViewManager().getPositionManager();
        EditPosition viewPosition = newPosition.getViewPosition();
        
        ONode viewContent = viewPosition.getNode();
        DomPosition domPosition = newPosition.getDomPosition();
        Node docContent = newPosition.getRelatedDomNode();
        Node prevDocContent = prevPosition == null ? null : prevPosition.getRelatedDomNode();
   
        // newViewPosition starts out equal to viewPosition. A branch that builds a different
        // EditPosition detaches it before returning, and the identity check below relies on this.
        EditPosition newViewPosition = viewPosition;
        PositionInfo positionInfo = newPosition;
        PositionInfo newPositionInfo = null;
       
        /**
         * Early exit - this node should not be selectable
         */
        if( !accept( viewContent, docContent, newViewPosition, prevDocContent, prevPosition, action) ){
            // Rejected positions get one exception: an element that allows children, has no
            // children, and is rendered as a single non-breaking space. The caret then goes to the
            // start of that element, so empty containers stay enterable.
            if(docContent != null ){
                try{
                    // The tree traversal and metadata resolver are read under the view read lock.
                    // The finally block releases it even on the early return.
                    editorView.acquireReadLock();
                    if (editorView.getXmlMetadataResolver().allowsChildren(docContent) &&
                    editorView.getTreeTraversal().getChildCount(docContent) == 0 
                        && viewContent != null && viewContent instanceof TextContent) {
                        String value = ((TextContent)viewContent).getText();
                        // trim() does not strip U+00A0, so a text of exactly one non-breaking
                        // space passes the length check and the charAt(0) test. The element must
                        // also be detached or have no first inline attribute.
                        if (value != null && value.trim().length() == 1 && value.charAt(0) == '\u00a0'
                        && (docContent.getParentNode() == null 
                        || MetadataUtils.getFirstInlineAttribute(getView().getWebAppMetadataResolver(), docContent) == null)) {
                            DomPosition newDomPosition = XmlDomUtils.createPositionAtStart(docContent);
                            positionInfo = positionManager.createPositionInfo(newDomPosition, newViewPosition);
                            // Here newViewPosition has not been reassigned, so this detach never
                            // runs. It is kept in step with the other exits that detach derived
                            // positions.
                            if (newViewPosition != viewPosition) {
                                  newViewPosition.detach();
                            }
                        return positionInfo;
                        }
                    }
                }finally{
                    editorView.releaseReadLock();
                }
            }
            // Any other rejected position is refused outright.
            return null;
        }

        /**
         * Continue normally for accepted node type
         */
        editorView.acquireReadLock();
        try{
            
            // PROGRAMMATIC: the DOM position is authoritative, and the view position is recomputed
            // from it. Content type 2 is left unchanged, so newPositionInfo stays null and null is
            // returned.
            if(action == PositionNavigationPolicy.PROGRAMMATIC){
                if(viewContent.getOContentType() != 2 ){
                    // calculate view Position from docPosition
                    newViewPosition = _getViewPositionFromDocPosition( docContent, newPosition);
                    // No view mapping exists for this source node, so the position is refused.
                    if( newViewPosition == null ){
                        return null;
                    }
                    /**
                     * If original position is on tag then create PositionInfo
                     * with the same type of position - PositionInfo.ON
                     */
                    if(newPosition.isDomPositionOn()){
                        newPositionInfo = positionManager.createPositionInfo(newPosition.getRelatedDomNode(), 
                                                                             newViewPosition);
                        return newPositionInfo;                        
                    }
                    newPositionInfo = positionManager.createPositionInfo(newPosition.getDomPosition(), 
                                                                         newViewPosition);
                 }
            }else if(action == PositionNavigationPolicy.DIRECTLY  ){
                /**
                 * Normalize the view position and calculate the docPosition from it
                 */
               newViewPosition = _getNormalizedViewPosition( newPosition.isDomPositionOn(), viewContent, viewPosition );
               if(newViewPosition == null){
                  return null;
               }
                newPositionInfo = _getDocPositionFromViewPosition( newViewPosition, 
                                                                   newPosition );
                  // A normalized position built from scratch is released once the PositionInfo has
                  // been made from it. The caller's original viewPosition is never detached here.
                  if (newViewPosition != viewPosition) {
                      newViewPosition.detach();
                  }
                return newPositionInfo;
            }else  if(action == PositionNavigationPolicy.MOVE_RIGHT ||
                              action == PositionNavigationPolicy.MOVE_DOWN ){
                // MOVE_RIGHT from a position ON a tag enters the tag. The caret goes before its
                // first visible child if there is one, otherwise inside the tag if it allows
                // children, otherwise after the tag.
                if(action == PositionNavigationPolicy.MOVE_RIGHT){
                 if(prevPosition.isDomPositionOn()){
                     Node tagNode = prevPosition.getRelatedDomNode();
          
                     /**
                     * Find the next visible child
                     */
                     Node child = editorView.getTreeTraversal().getFirstChild(tagNode);
                     while (child != null) {
                         if (positionManager.isSourceNodeVisible(child)) {
                             break;
                         }
                         child = editorView.getTreeTraversal().getNextSibling(child);
                     }

                     if (child != null) {
                         DomPosition beforeFirstChildPosition = DomPositionFactory.before(child);
                         return positionManager.createDocumentPositionInfo(beforeFirstChildPosition);
                     } else if (editorView.getXmlMetadataResolver().
                                                allowsChildren(tagNode)){
                         DomPosition insidePosition = DomPositionFactory.inside(tagNode);
                         return positionManager.createDocumentPositionInfo(insidePosition);
                     } else {
                         DomPosition afterTagPosition = DomPositionFactory.after(tagNode);
                         return positionManager.createDocumentPositionInfo(afterTagPosition);
                     }
                   }else{
                       /**
                        * Flatten the position if possible
                        */
                        XmlDomUtils.Position pos = XmlDomUtils.flatten(editorView.getTreeTraversal(), 
                                                                            prevPosition.getDomPosition());
                        if (pos.node != null && pos.index != -1) {

                          Node nodeToTheRight = DomUtils.getChildAtIndex(editorView.getTreeTraversal(), pos.node, pos.index);
                          while (nodeToTheRight != null) {
                            if (positionManager.isSourceNodeVisible(nodeToTheRight)) {
                              break;
                            }
                            nodeToTheRight = editorView.getTreeTraversal().getNextSibling(nodeToTheRight);
                          }
                          if (nodeToTheRight != null) {
                            return positionManager.createDocumentPositionInfo(nodeToTheRight);
                          } else {
                            DomPosition afterTagPosition = DomPositionFactory.after(pos.node);
                            return positionManager.createDocumentPositionInfo(afterTagPosition);
                          }
                        }   
                    }
                }

                // Get docPosition ( source level ) for the prev Position - for non-rendering commands
                // this is realized in _getDocPositionOnRightOrDown 
                newPosition = _getDocPositionOnRightOrDown( prevDocContent, prevPosition, 
                                                            docContent, domPosition, newViewPosition);
                newViewPosition = _getViewPositionFromDocPosition( docContent, newPosition);
                
                if(newViewPosition == null){
                    return null;
                }
                // check if the new position is docPosition - set it explicitely
                if(newPosition.isDomPositionOn()){
                    newPositionInfo = positionManager.createPositionInfo(newPosition.getRelatedDomNode(), 
                                                                         newViewPosition);
                    return newPositionInfo;                        
                }
                newPositionInfo = positionManager.createPositionInfo(newPosition.getDomPosition(), 
                                                                     newViewPosition);              
         
            }else if(action == PositionNavigationPolicy.MOVE_LEFT ||
                              action == PositionNavigationPolicy.MOVE_UP){
                // MOVE_LEFT mirrors MOVE_RIGHT. From ON a tag the caret goes before the tag.
                // Otherwise the previous position is flattened and the caret enters the nearest
                // visible node to the left at its end.
                if (action == PositionNavigationPolicy.MOVE_LEFT) {
                    //Special case - move left with previous position on Tag Start - jump before the tag
                    if (prevPosition.isDomPositionOn() ) {
                        Node tagNode = prevPosition.getRelatedDomNode();
                        DomPosition beforeTagPosition = DomPositionFactory.before(tagNode);
                        return positionManager.createDocumentPositionInfo(beforeTagPosition);
                    }
              
                    /**
                    * Flatten position to node representation if possible
                    */
                    XmlDomUtils.Position pos = XmlDomUtils.flatten(editorView.getTreeTraversal(), 
                                                                   prevPosition.getDomPosition());
                    if (pos.node != null && pos.index != -1) {
                        // Index 0 means there is no left sibling, so the caret selects the parent
                        // node itself.
                        if (pos.index == 0) {
                            return positionManager.createDocumentPositionInfo(pos.node);
                        } else {
                            Node nodeToTheLeft = DomUtils.getChildAtIndex(editorView.getTreeTraversal(), pos.node, pos.index - 1);
                            while (nodeToTheLeft != null) {
                              if (positionManager.isSourceNodeVisible(nodeToTheLeft)) {
                                break;
                              }
                              nodeToTheLeft = editorView.getTreeTraversal().getPreviousSibling(nodeToTheLeft);
                            }

                            // The caret enters the left node after its last visible child. If it
                            // has none, the caret goes inside it when it allows children,
                            // otherwise onto the node.
                            if (nodeToTheLeft != null) {
                              Node child = editorView.getTreeTraversal().getLastChild(nodeToTheLeft);
                              while (child != null) {
                                if (positionManager.isSourceNodeVisible(child)) {
                                  break;
                                }
                                child = editorView.getTreeTraversal().getPreviousSibling(child);
                              }

                              if (child != null) {
                                DomPosition afterLastChildPosition = DomPositionFactory.after(child);
                                return positionManager.createDocumentPositionInfo(afterLastChildPosition);
                              } else if (editorView.getXmlMetadataResolver().
                                                      allowsChildren(nodeToTheLeft)) {
                                DomPosition insidePosition = DomPositionFactory.inside(nodeToTheLeft);
                                return positionManager.createDocumentPositionInfo(insidePosition);
                              } else {
                                return positionManager.createDocumentPositionInfo(nodeToTheLeft);
                              }
                            }
                            // else continue with default move
                        }            
                    }
                }
                // Get docPosition ( source level ) for the prev Position - for non-rendering commands
                // this is realized in _getDocPositionOnLeftOrUp 
                newPosition = _getDocPositionOnLeftOrUp(prevDocContent, prevPosition, 
                                                             docContent, domPosition, newViewPosition);
             
                newViewPosition = _getViewPositionFromDocPosition( docContent, newPosition);
                
                if( newViewPosition == null ){
                    return null;
                }
                // check if the new position is docPosition - set it explicitely
                if(newPosition.isDomPositionOn() ){
                    newPositionInfo = positionManager.createPositionInfo(newPosition.getRelatedDomNode(), 
                                                                         newViewPosition);
                    return newPositionInfo;                                                                               
                }
                newPositionInfo = positionManager.createPositionInfo(newPosition.getDomPosition(), 
                                                                     newViewPosition);      
            }
        }finally{
            editorView.releaseReadLock();
        }
       
        // This is reached by PROGRAMMATIC and the generic MOVE_* paths. It can still be null for
        // PROGRAMMATIC on content type 2, or for an unrecognised action.
        return newPositionInfo;
    }
    
    /**
     * Determine whether view position content should be accepted as valid.
     */
    protected boolean accept(ONode viewContent, Node docContent, EditPosition newViewPosition,
                            Node prevDocContent, PositionInfo prevPosition, PositionNavigationPolicy.Action action) {
        if( viewContent == null || viewContent.getSourceNode() == null ){
            return false;
        }
        
        if ( viewContent.getAttributeValue("ora_jdev_include") != null) {
            return false;
        }
        
        if("jsp:tagPageRoot".equals(viewContent.getSourceNode().getNodeName()) ){
            return false;
        }
       
        // Whether the previous DOM node is foreign is computed once, because several of the rules
        // below use it.
        boolean prevDocContentFrgn = prevDocContent!=null?
                        XmlDomUtils.isForeignContent(prevDocContent, 
                                                     getGrammarProvider()) : false;

        /**
         * Do not accept the position if move left/up, the previous position was on a foreign
         * tag and the parent of that tag is not foreign
         */
        if( (action == PositionNavigationPolicy.MOVE_LEFT ||
            action == PositionNavigationPolicy.MOVE_UP ) && prevDocContent != null && 
            prevDocContentFrgn && prevPosition.isDomPositionOn()){
            Node parent = prevDocContent.getParentNode();
            if( parent != null && !XmlDomUtils.isForeignContent(parent, 
                                                                getGrammarProvider())){
                return false;
            }
        }
        
        /*
         * For trusted parent - direct child view nodes are acceptable
         * if their source node is foreign
         */
        if ( viewContent.getFlag((short) 3) && 
             XmlDomUtils.isForeignContent(viewContent.getSourceNode(), 
                                          getGrammarProvider() )) {
            return true;
        }

        if ( viewContent.getFlag((short) 4) ) {
            Node sourceNode = viewContent.getSourceNode();
            // Nodes recognised as action renderers are never caret targets, even when foreign.
            if (DesignTimeUtil.isReallyActionRenderer((OViewDocument)(viewContent.getDocument()), sourceNode)) {
                return false;
            }

            // only foreign render nodes are accepted
            if ( ! XmlDomUtils.isForeignContent(sourceNode, getGrammarProvider() )) {
                return false;  
            }
            // text nodes should never be on Render position (instead put the Position on parent)
            if( ModelQueryUtils.isTextNode(docContent)){
                return false;
            }
            // Find correct parent if position is on comment or text - they should not be accepted
            ONode testViewContent = viewContent;

            // Comment and text view nodes are judged by their parent, so their own attributes do
            // not decide acceptance.
            if(ModelQueryUtils.isCommentNode(viewContent) || ModelQueryUtils.isTextNode(viewContent) ) {
                testViewContent = viewContent.getParent();
            }
           /**
            * Template view nodes are accepted only when the position is inside
            * and the node is an insertion placeholder
            */
           if( testViewContent.getAttributeValue("oracle.template.viewnode") !=null) {
               if( newViewPosition != null && newViewPosition.isIn() &&
                    testViewContent.getAttribute("dte_insertion")!=null){
                    return true;
               }else{
                   return false;
               }
           }
           if( testViewContent.getAttributeValue("oracle.custom.sourcenode") !=null) {
               return false;
           }

            // all other foreign renders are accepted + comment/text childs
            return true;
        }
        
        /**
         * Do not accept rendered positions when previous position was not
         * a foreign one
         */
        if( (prevDocContent != null && ! prevDocContentFrgn || prevDocContent == null) &&
             viewContent.getOContentType() == 2){
            return false;
        }
        
        /**
         * Accept text node as start position if move down or move right - but only
         * when the position is on the parent foreign node
         */
        if( (action == PositionNavigationPolicy.MOVE_RIGHT ||
            action == PositionNavigationPolicy.MOVE_DOWN ) && prevDocContent != null && prevDocContentFrgn &&
           getView().getXmlMetadataResolver().allowsChildren(prevDocContent)){
            return true;
        }
        /**
         * Accept text node as a start position if move left or move up and prev DocPosition
         * is foreign
         */
        if((action == PositionNavigationPolicy.MOVE_LEFT ||
           action == PositionNavigationPolicy.MOVE_UP ) && prevDocContent != null && prevDocContentFrgn){
               return true;
           
        }
        
        // Anything not matched above is refused.
        return false;
    }
    
    /**
     * Maps a DOM position onto a view position. When one source node has several top view nodes,
     * the last one is used. ON maps onto that node. IN/AFTER maps to an offset inside the children
     * placeholder. Returns null when no mapping exists. The result of getViewNodesFromSourceNode
     * is assumed to be non-null here, and a list result is assumed to be non-empty.
     */
    private EditPosition _getViewPositionFromDocPosition( Node sourceNode, PositionInfo docPosition ){
       
       ONode viewNode = null;
       ONode viewNode2 = null;
       
       OViewDocument viewDocument = getEditor().getViewDocument();
       Object viewObject = viewDocument.getViewNodesFromSourceNode(sourceNode);
       if (viewObject instanceof ONode) {
           viewNode = (ONode) viewObject;
           viewNode2 = viewNode;
       } else {
           List<ONode> viewList = (List<ONode>) viewObject;
           viewNode = viewList.get(0);
           viewNode2 = viewList.get(viewList.size() - 1);
       }
       //viewNode is the top node for this source node and viewNode 2 is the last top node for this source node

       /**
        * Check if original position is ON or IN
        */
       if( docPosition.isDomPositionOn()){
           // An ON position is kept only if the view node is attached to a parent and belongs to
           // the current view document.
           if( viewNode2 != null &&  viewNode2.getParent()!= null && viewNode2.getDocument() == viewDocument ){
               return viewDocument.createPosition( viewNode2 );
           }
            return null;
       }
       
       /**
        * Continue with original dom position
        */
       
       Node docContent = docPosition.getRelatedDomNode();
       // docOffset is a 1-based count of the source children to walk over. The child's index is
       // taken, and AFTER adds one to it. For example, AFTER the child at index 1 gives 2, so the
       // caret lands after the second source child.
       int docOffset = DomUtils.getChildIndex( getView().getTreeTraversal(), docContent ); 

       /**
        * Take into account document position as well - if it is after 
        * increase docOffset by 1
        */
       if( docPosition.getDomPosition().isAfter()){
           docOffset = docOffset + 1;
       }

       /**
        * Node is text node - return
        */
       if( sourceNode.getNodeType() == Node.TEXT_NODE ){
           // Text source nodes always map to offset 0 of their view node.
           return viewDocument.createPosition( 0, viewNode2);
       }
       
       /**
        * Return if viewNode may not have children
        */
       if( ! viewNode2.mayHaveChildren()){
            return viewDocument.createPosition(viewNode2); 
       }
       
        /**
        * Get View Node placeholder
        */
        int viewOffset = 0;
        ONode node = viewNode2;    
        ONode placeHolderNode = _getPlaceHolderForChildren( viewNode2, sourceNode );
        if(placeHolderNode == null){
            return null;
        }
        /**
        * Find the cursor container inside the placeholder if possible
        */
        
        ONode cursorContainer = _getCursorContainerNode( placeHolderNode, sourceNode);
        ONode childInsertionPlaceHolderNode = cursorContainer == null ? placeHolderNode : cursorContainer;
        
        if(childInsertionPlaceHolderNode==null){
            return null;
        }
        // Get ViewNodes that refer to the childern of docContent node and contain the docOffset as child position 
        node = childInsertionPlaceHolderNode;
        int count = node.getChildCount();
        int index=0;
        ONode previousChildNode=null;
        for ( index = 0; index < count; index++) {
            ONode childViewNode = node.getChildAt( index );
            childViewNode = _actualChildViewNode(childViewNode);

            // Zero can only be seen on the first pass. That happens when the original offset was
            // 0, which means the start of the container.
            if( docOffset == 0){
               return viewDocument.createPosition( 0, childInsertionPlaceHolderNode);
            }
            if( previousChildNode==null || childViewNode.getSourceNode()!=previousChildNode.getSourceNode()) {
                docOffset--;
                if( docOffset == 0){
                    EditPosition position;
                    // On the last view child, the placeholder's last offset is used rather than a
                    // computed value.
                    if( index+1 == count ){
                        position = viewDocument.createPosition( childInsertionPlaceHolderNode.getLastOffset(), childInsertionPlaceHolderNode );
                    }else{
                        viewOffset++;
                        position = viewDocument.createPosition( viewOffset , childInsertionPlaceHolderNode);

                    }
                    return position;
                }
                previousChildNode=childViewNode;
            }
            viewOffset++;
        }
        // If docOffset is never used up, the caret goes after all walked children.
        return viewDocument.createPosition( viewOffset , childInsertionPlaceHolderNode);
    } 
    

    /**
     * Return new docPosition from actual View Position and original document Position
     */
    private PositionInfo _getDocPositionFromViewPosition( EditPosition newViewPosition, PositionInfo orignalPositionInfo){
        Node sourceNode =  orignalPositionInfo.getRelatedDomNode();
        PositionManager positionManager = getEditor().getViewManager().getPositionManager();
        
       /**
        * If source node allow children and previous position is not ON then create dom position inisde source node
        */
        if(  getView().getXmlMetadataResolver().allowsChildren(sourceNode) && !newViewPosition.isOn()){
            if(newViewPosition.getOffset() == 0){
                return positionManager.createPositionInfo(XmlDomUtils.createPositionAtStart(sourceNode),
                                  newViewPosition);            
            }
            return positionManager.createPositionInfo( orignalPositionInfo.getDomPosition(),
                                                       newViewPosition);            
            
        }
        /**
        * if source node doesn't allow children - prev doc position is on tag node
        */
        return positionManager.createPositionInfo( sourceNode, newViewPosition);            
    }

    
    
    /**
    * Normalize direct view position Position
    */
   private EditPosition _getNormalizedViewPosition(boolean initiallySetOnSourceNode, ONode content, EditPosition viewPosition ){

       OViewDocument viewDocument = (OViewDocument)content.getDocument();
       
       /**
        * Get the first direct trusted child of the get
        */
        while( content != null && content.getFlag((short) 3) && content.getChildCount() > 0 ){
            content = content.getChildAt(0);
        }

        /**
        * If content is not allowing children then just create a view position
        */
        Node sourceNode = content.getSourceNode();
        if(! getView().getXmlMetadataResolver().allowsChildren(sourceNode) ){
           return  viewDocument.createPosition( content );
        }
        
        ONode viewNode = null;
        ONode viewNode2 = null;

        Object viewObject = viewDocument.getViewNodesFromSourceNode(sourceNode); // this is a top view node
        if (viewObject instanceof ONode) {
            viewNode = (ONode) viewObject;
            viewNode2=(ONode) viewNode;
        } else {
            List viewList = (List) viewObject;
            viewNode = (ONode) viewList.get(0);
            viewNode2 = (ONode) viewList.get(viewList.size() - 1);
        }
        //viewNode2  - the last top view node for this source node
       
        /**
        * Take a view node and return a view Position
        */
       if( content == viewDocument ){
            return viewDocument.createPosition(viewNode2.getLastOffset(), viewNode2);
       }
                
        /**
        * Check if view structure contains a placeholder for children - if not just get new Position
        */
        boolean placeHolderReferenceNodeExists = _getPlaceHolderReferenceNodeExists(viewNode2.getForeignSourceDomNode());

        if( !placeHolderReferenceNodeExists ){

            /**
            * If position was initially set ON the source node then don't access the view position, just return
            * since not accepted  (null)
            */
           if( initiallySetOnSourceNode )
               return null;               

           /**
            * If old viewPosition is Inside content then return Inside
            * of the original
            */
           if( viewPosition.isAfter() ){
              return viewDocument.createPosition( viewPosition.getOffset()+1, viewPosition.getNode());
           }
           if (viewPosition.isBefore()) {
              return viewPosition.getOffset() == 0 ? 
                        viewDocument.createPosition(viewPosition.getOffset(), viewPosition.getNode()) :
                        viewDocument.createPosition(viewPosition.getOffset()-1, viewPosition.getNode());
           }
           return viewDocument.createPosition( viewPosition.getNode());
        }
        
       /**
        * Else 
        * Get placeholder node
        */
        ONode childInsertionPlaceHolderNode = _getPlaceHolderForChildren( viewNode2, sourceNode );
        if(childInsertionPlaceHolderNode == null){
            return null;
        }
             
        /**
        * Find actual Position with respect to placeStructure
        */
        if( viewPosition.isOn() && viewPosition.getModifiers() == 0){
           return viewDocument.createPosition( childInsertionPlaceHolderNode );
        }

        int normalizedViewContentIndex;
        ONode cursorContainer = null;
        // When the clicked content lies under the placeholder, its index is taken in the cursor
        // container, falling back to the placeholder. The index -1 maps to offset 0. AFTER+IN
        // moves one past the index, but not past the last offset.
        if (ModelQueryUtils.isAncestor(content, childInsertionPlaceHolderNode)) {
          cursorContainer = _getCursorContainerNode(childInsertionPlaceHolderNode, sourceNode);
          if (cursorContainer == null) {
            cursorContainer = childInsertionPlaceHolderNode;
          }

          normalizedViewContentIndex = _getNormalizedViewContentIndex(cursorContainer, viewPosition, content);

          if( normalizedViewContentIndex == -1){
            return viewDocument.createPosition(0, cursorContainer);
          }else if (viewPosition.isAfter() && viewPosition.isIn() ){
            if( normalizedViewContentIndex == cursorContainer.getLastOffset()){
                return viewDocument.createPosition(normalizedViewContentIndex, cursorContainer);
            }else{
                return viewDocument.createPosition(normalizedViewContentIndex+1, cursorContainer);
            }
        } else if (content.getOContentType() == 2) {
            return viewDocument.createPosition(cursorContainer);
        }
          return viewDocument.createPosition(normalizedViewContentIndex, cursorContainer);
        }

        // else place structure is ahead of the actual position
        int compareIndex = ModelUtil.compare(childInsertionPlaceHolderNode, 0, content, 0);
        if( compareIndex < 0){
            normalizedViewContentIndex =  _getNormalizedViewContentIndex( viewNode2, viewPosition, content );
            if( normalizedViewContentIndex == -1){
                return viewDocument.createPosition(0, viewNode2);
            }else if (viewPosition.isAfter() ){
                int modifier = 8; 
                
                if( normalizedViewContentIndex == viewNode2.getLastOffset() ){
                    modifier = 4;
                }
                return viewDocument.createPosition(normalizedViewContentIndex, viewNode2, modifier); 
            }
            return viewDocument.createPosition(normalizedViewContentIndex, viewNode2);            
        }

      /**
        * If old viewPosition is Inside content then return Inside
        * of the original else on
        */
       if( initiallySetOnSourceNode )
           return null;
              
       // Otherwise, AFTER goes to the placeholder start. IN keeps its offset while it is below the
       // placeholder's child count. Everything else goes ON the placeholder.
       if( viewPosition.isAfter() ){
          return viewDocument.createPosition( 0 , childInsertionPlaceHolderNode); 
       }else if( viewPosition.isIn() ){
           if(viewPosition.getOffset()<=childInsertionPlaceHolderNode.getChildCount()-1){
              return viewDocument.createPosition( viewPosition.getOffset() , childInsertionPlaceHolderNode);           
           }
       }
       //if previous before then actual position should be on content node or after
       
       return viewDocument.createPosition( childInsertionPlaceHolderNode );
   }

    /**
     * Returns navigated Document Position for move down and right
     */
    private PositionInfo _getDocPositionOnRightOrDown( Node prevDocContent, PositionInfo prevDomPosition,
                                                       Node docContent, DomPosition domPosition,
                                                       EditPosition viewPosition){
        PositionManager positionManager = getEditor().getViewManager().getPositionManager();

        // This branch, and the foreign checks below, dereference prevDocContent. The MOVE actions
        // therefore need a previous related DOM node.
        if( !XmlDomUtils.isForeignContent(prevDocContent, getGrammarProvider()) ){
       
            /**
            * Previous content is not foreign - if it is a child of docContent and the
            * previous position was not on it, move after it
            */
           if( prevDocContent.getParentNode() == docContent && !prevDomPosition.isDomPositionOn() ){       
               /**
                * Take view offset and increase by one 
                */
               int offset = DomUtils.getChildIndex(getView().getTreeTraversal(), prevDocContent);
               if(domPosition.isAfter()){
                   offset++;
               }
               DomPosition docPosition = XmlDomUtils.createDomPosition( docContent, (offset+1));
               
               return positionManager.createPositionInfo( docPosition, 
                                                          viewPosition);
           }
        }else{
            
            /**
            * Previous content is foreign and docContent is not
            */
            if( !XmlDomUtils.isForeignContent(docContent, getGrammarProvider())){
              if( !getView().getBaseModel().getXmlMetadataResolver().allowsChildren(prevDocContent) &&
                  prevDomPosition.isDomPositionOn()){
                  return positionManager.createPositionInfo( prevDocContent, viewPosition );
              }
              if( docContent.getNodeType() == Node.TEXT_NODE ){
                  return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContent, 0 ),
                                                             viewPosition);
              }
              if( prevDocContent.getNodeType() == Node.DOCUMENT_NODE ){
                  return getView().getBaseModel().getXmlMetadataResolver().allowsChildren(docContent) ?
                      positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContent, 0 ),
                                                          viewPosition) :
                      positionManager.createPositionInfo( docContent, viewPosition );
              }
              // Leaving foreign content: the caret goes after the previous node within its parent.
              // If that node is at the parent's last offset, the caret goes ON the parent instead.
              Node prevDocContentParent = prevDocContent.getParentNode();
              int offset = DomUtils.getChildIndex( getView().getTreeTraversal(), prevDocContent );
              int lastOffset = XmlDomUtils.getLastOffset( getView().getTreeTraversal(), prevDocContentParent );
              return lastOffset == offset ?
                  positionManager.createPositionInfo(prevDocContentParent, viewPosition ):
                  positionManager.createPositionInfo(DomPositionFactory.createDomPosition( prevDocContentParent, offset+1 ),
                                      viewPosition);
            }
              
              /**
               * If foreign prevDoc Content is same as docContent then Doc Position
               * is calculated from the parent of prevDocContent
               */  
              if( docContent == prevDocContent ){
                  Node prevDocContentParent = prevDocContent.getParentNode();
                  int offset = DomUtils.getChildIndex( getView().getTreeTraversal(), prevDocContent );
                  int lastOffset = XmlDomUtils.getLastOffset( getView().getTreeTraversal(), prevDocContentParent );
                  
                  return lastOffset == offset ? 
                      positionManager.createPositionInfo(prevDocContentParent, viewPosition ):
                      positionManager.createPositionInfo(DomPositionFactory.createDomPosition( prevDocContentParent, offset ),  
                                          viewPosition);
                      
              }

              /**
               * If doc Content doesn't allow children then docPosition stays the same
               */
              if( !getView().getBaseModel().getXmlMetadataResolver().allowsChildren(prevDocContent) ||
                      DomUtils.getChildIndex(getView().getTreeTraversal(), docContent)==-1){
                  
                  /**
                  * Same doc position parent and previous position on the tag
                  */
                  if( docContent.getParentNode() == prevDocContent.getParentNode() && 
                      prevDomPosition.isDomPositionOn()){ 
                      if( getView().getBaseModel().getXmlMetadataResolver().allowsChildren(prevDocContent)){
                          return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( prevDocContent, 0 ),  
                                                                     viewPosition);
                      }
                      
                      Node docContentParent = docContent.getParentNode();
                      int offset = DomUtils.getChildIndex(getView().getTreeTraversal(), docContent );
                      return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContentParent, offset ),  
                                                                 viewPosition);
                  }
               
                  /**
                   * If prev position was inside foreign node that allows children and doc position is set
                   * to last child position then move inside prev position to existing doc position and position
                   * cursor inisde non-foreign position
                   */
                  if( prevDomPosition.getDomPosition().isInside() && 
                      getView().getBaseModel().getXmlMetadataResolver().allowsChildren(docContent) &&
                      DomUtils.getChildIndex( getView().getTreeTraversal(), prevDocContent ) > 0 ){
           
                      int offset = DomUtils.getChildIndex( getView().getTreeTraversal(), prevDocContent );
                      return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContent, offset+1 ),  
                                                                 viewPosition);
                  }
               
               /**
                * Else go inside - otherwise the Position will remain the same 
                */  
                  if( prevDomPosition.isDomPositionOn() && 
                      getView().getBaseModel().getXmlMetadataResolver().allowsChildren(prevDocContent) && _mayHaveChildren(prevDocContent)) {
                      return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( prevDocContent, 0 ),  
                                                                 viewPosition);
                  }

                  /**
                 * When original docPosition was inside and the parent of prevDocContent is foreign
                 * we need to set it after prevDocContent
                 */
                  if( prevDomPosition.getDomPosition().isInside() && 
                     XmlDomUtils.isForeignContent(prevDocContent.getParentNode(), getGrammarProvider())){
                       Node prevDocContentParent = prevDocContent.getParentNode();
                       int offset = DomUtils.getChildIndex(getView().getTreeTraversal(), prevDocContent);
                       return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( prevDocContentParent, offset+1 ),  
                                                                  viewPosition);
                  }

                  /**
                   * docContent is the parent of prevDocContent - set the position after prevDocContent
                   */
                  if( prevDocContent.getParentNode() == docContent ){
                       Node prevDocContentParent = prevDocContent.getParentNode();
                       int offset = DomUtils.getChildIndex(getView().getTreeTraversal(), prevDocContent);
                       return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( prevDocContentParent, offset+1 ),  
                                                               viewPosition);
                  }
                  
                  if ( docContent.getNodeType() == Node.DOCUMENT_NODE) {
                      Node prevDocContentParent = prevDocContent.getParentNode();
                      int offset = DomUtils.getChildIndex(getView().getTreeTraversal(), prevDocContent);
                      DomPosition docPosition= XmlDomUtils.createDomPosition( prevDocContentParent, offset+1 );
                   
                      return positionManager.createPositionInfo(docPosition,viewPosition);
 
                  }
                  
                   //else go after while traversing up the tree
                  Node docContentParent = docContent.getParentNode();
                  // Fallback: an index of 0 selects the parent. Any other index places the caret
                  // at that index in the parent.
                  int offset = DomUtils.getChildIndex(getView().getTreeTraversal(), docContent);
               
                  return 0 == offset? 
                      positionManager.createPositionInfo( docContentParent,viewPosition) :  
                      positionManager.createPositionInfo(DomPositionFactory.createDomPosition( docContentParent, offset ),  
                                              viewPosition);
               }
        }
 
        return prevDomPosition;           
    }
    
    /**
     * Returned doc position for navigating left or up
     */
    private PositionInfo _getDocPositionOnLeftOrUp(Node prevDocContent, PositionInfo prevDomPosition,
                                                   Node docContent, DomPosition domPosition,
                                                   EditPosition viewPosition ){
        

        PositionManager positionManager = getEditor().getViewManager().getPositionManager();
        /**
         * PrevDocContent is not foreign then we just need to create new docPosition before of original 
         * content or on parent
         */
        if( !XmlDomUtils.isForeignContent(prevDocContent, getGrammarProvider()) ){


            /**
             * If docContent allows children then select an inside position
             * with respect to prevDocContent
             */
            if( getView().getBaseModel().getXmlMetadataResolver().allowsChildren(docContent)) {
                // Entering the parent from a child puts the caret before that child. Entering a
                // child from its parent puts it at the child's end. A deeper ancestor relation
                // uses the end of docContent's parent.
                if( docContent == prevDocContent.getParentNode()){
                    int index = DomUtils.getChildIndex(getView().getTreeTraversal(), prevDocContent);                
                    return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContent, index ),  
                                            viewPosition);
                }else if( prevDocContent == docContent.getParentNode()){
                    int lastOffset = XmlDomUtils.getLastOffset(getView().getTreeTraversal(), docContent );
                    return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContent, lastOffset ),  
                                            viewPosition);
                }else if( XmlDomUtils.isAncestor( getView().getTreeTraversal(), docContent, prevDocContent)){
                    Node parent = docContent.getParentNode();
                    int lastOffset = XmlDomUtils.getLastOffset(getView().getTreeTraversal(), parent );
                    return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( parent, lastOffset ),  
                                            viewPosition);
                }
                
                return positionManager.createPositionInfo( docContent,viewPosition);
            
            }
            /**
            * docContent doesn't allow children
            */
            if( docContent.getParentNode() == prevDocContent){
                return positionManager.createPositionInfo( docContent,viewPosition);
            }
            
            /**
             * Find docposition with respect to the lowest ancestor of the parent of docContent and contentContent
             */
            Node commonAncestor = DomUtils.lowestCommonAncestor(getView().getTreeTraversal(), docContent, prevDocContent );
            Node parent = docContent.getParentNode();
            if( commonAncestor == prevDocContent){
                int lastOffset = XmlDomUtils.getLastOffset( getView().getTreeTraversal(), parent );
                return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( parent, lastOffset ),  
                                        viewPosition);
            }else if( commonAncestor == docContent){
                int lastOffset = XmlDomUtils.getLastOffset(getView().getTreeTraversal(), docContent );
                return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContent, lastOffset ),  
                                        viewPosition);
            }else if( commonAncestor == parent ){
                return positionManager.createPositionInfo( docContent, viewPosition );
            }else if( commonAncestor != null && DomUtils.getChildIndex(getView().getTreeTraversal(), parent) != -1 ){
                return positionManager.createPositionInfo( DomPositionFactory.after(commonAncestor), viewPosition  );
            }
            
            return positionManager.createPositionInfo( docContent, viewPosition);
            
        }

        /**
         * prevDocContent is foreign and docContent is not
         */
        if( !XmlDomUtils.isForeignContent( docContent, getGrammarProvider() )){
            

            /**
             * If prevDocContent is document then set the position at the end of docContent
             */
            if( prevDocContent.getNodeType() == Node.DOCUMENT_NODE ){                
                int lastOffset = XmlDomUtils.getLastOffset(getView().getTreeTraversal(), docContent );
                return getView().getBaseModel().getXmlMetadataResolver().allowsChildren(docContent) ? 
                    positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContent, lastOffset ),  
                                     viewPosition) :
                    positionManager.createPositionInfo(docContent,  viewPosition);  
            }
            
            /**
             * If docContent is a child of prevDocContent then set the position at the end of docContent
             */
            if ( docContent.getParentNode() == prevDocContent) {
                int lastOffset = XmlDomUtils.getLastOffset(getView().getTreeTraversal(), docContent);
                return getView().getBaseModel().getXmlMetadataResolver().allowsChildren(docContent) ?
                                                   positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContent, lastOffset ), 
                                                                   viewPosition)
                                                                   :
                                                   positionManager.createPositionInfo(docContent,  viewPosition); 
            }

            Node parent = prevDocContent.getParentNode();
            int offset = DomUtils.getChildIndex(getView().getTreeTraversal(), prevDocContent);
            return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( parent, offset ), viewPosition );
         
        }

        /**
         * When both are foreign then we can do elaborate calculation of the new docPosition
         */

        /**
         * Move to the previous sibling of prevDocContent
         */
        if( docContent == prevDocContent ){
            int offset = DomUtils.getChildIndex(getView().getTreeTraversal(), prevDocContent);
            if( offset == 0 ){
               return positionManager.createPositionInfo(docContent, viewPosition); 
            }
            Node previousSibling = prevDocContent.getPreviousSibling();
            if( getView().getBaseModel().getXmlMetadataResolver().allowsChildren(previousSibling)){               
                DomPosition lastInnerLocation = XmlDomUtils.createPositionAtEnd(previousSibling);

                return positionManager.createPositionInfo(lastInnerLocation, viewPosition);
            }
            return positionManager.createPositionInfo(previousSibling, viewPosition);        
        }

        /**
        * If parent of docContent is same as parent of prevDocContent we only need
        * to take prevDocContent index as current doc index
        */
      
       if( docContent.getParentNode() == prevDocContent.getParentNode() && 
           prevDomPosition.isDomPositionOn() ){
          Node parent = docContent.getParentNode();
          int offset = DomUtils.getChildIndex(getView().getTreeTraversal(), prevDocContent);
          return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( parent, offset ),
                                          viewPosition);
       }

       /**
        * If docContent is the parent of prevDocContent then take the index of prevDocContent as the new doc position
        */  
       if( docContent == prevDocContent.getParentNode() ){
           int offset = DomUtils.getChildIndex(getView().getTreeTraversal(), prevDocContent);
           return positionManager.createPositionInfo(DomPositionFactory.createDomPosition( docContent, offset ), viewPosition);           
       } 
       
       if( docContent.getParentNode() == prevDocContent ){
           int lastOffset = XmlDomUtils.getLastOffset(getView().getTreeTraversal(), docContent );
           return getView().getBaseModel().getXmlMetadataResolver().allowsChildren(docContent) && _mayHaveChildren(docContent) ?
                           positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContent, lastOffset ),  viewPosition) :
                           positionManager.createPositionInfo(docContent, viewPosition);           
        }

       /**
        * Find docposition with respect to the lowest ancestor of the parent of docContent and contentContent
        */
       Node commonAncestor = DomUtils.lowestCommonAncestor(getView().getTreeTraversal(), docContent, prevDocContent );
       Node parent = docContent.getParentNode();
       if( commonAncestor == prevDocContent){
           int lastOffset = XmlDomUtils.getLastOffset( getView().getTreeTraversal(), parent );
           return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( parent, lastOffset ),  
                                   viewPosition);
       }else if( commonAncestor == docContent){
           int lastOffset = XmlDomUtils.getLastOffset(getView().getTreeTraversal(), docContent );
           return positionManager.createPositionInfo( DomPositionFactory.createDomPosition( docContent, lastOffset ),  
                                   viewPosition);
       }else if( commonAncestor == parent ){
           return positionManager.createPositionInfo( docContent, viewPosition );
       }else if( commonAncestor != null && DomUtils.getChildIndex(getView().getTreeTraversal(), parent) != -1 ){
           // Unlike the non-foreign branch, this places the caret after parent, not after the
           // common ancestor.
           return  positionManager.createPositionInfo( DomPositionFactory.after(parent), viewPosition );
       }
        
        return prevDomPosition;           
    }
    
    /*
    * Get normalized viewContent index from viewContent , viewPosition and view node ( placeholder ) 
    * with respect to the view Content original position
    */
    private int _getNormalizedViewContentIndex( ONode lastTopViewNode, EditPosition viewPosition, ONode viewContent ){

        if( ! lastTopViewNode.mayHaveChildren()){
            return -1;
        }
        
        if( lastTopViewNode.getChildCount() == 0 ){
           return 0; 
        }
        
        if( viewContent == lastTopViewNode ){
            if( viewPosition.isIn() && viewContent.mayHaveChildren() ){
                return (viewPosition.getOffset()+1) == viewContent.getChildCount() ? viewContent.getLastOffset() :  viewPosition.getOffset();
            }else{
                return -1;
            }
        }
        
        //First test if the viewContent is in the child range of the lastTopViewNode
        int normalizedViewContentIndex = lastTopViewNode.indexOf( viewContent );
        if( normalizedViewContentIndex != -1){
            return normalizedViewContentIndex;            
        }else{
          
            // viewContent climbs to the child of lastTopViewNode that contains it. If it is not a
            // descendant, the climb stops at the root and indexOf yields -1.
            while(viewContent.getParent() != null && viewContent.getParent() != lastTopViewNode){
             viewContent = viewContent.getParent();
            }
            
            return lastTopViewNode.indexOf( viewContent );
        }
    }

    /**
     * Returns true if the last top view node of the source node may have children
     */
    private boolean _mayHaveChildren( Node sourceNode ) {
       

       OViewDocument viewDocument = getEditor().getViewDocument();
       Object viewObject = viewDocument.getViewNodesFromSourceNode(sourceNode);
       ONode viewNode = null;

       if (viewObject instanceof ONode) {
           viewNode = (ONode) viewObject;
       } else {
           List viewList = (List) viewObject;
           viewNode = ((ONode)viewList.get(viewList.size()-1));
       }
       //viewNode is a  last top node for this source node
       
       return viewNode.mayHaveChildren();
    
    }
    
    /**
     * True only if the source node's last top view node has a children placeholder, and that
     * placeholder passes ModelQueryUtils.isAncestor when called with (placeholder, viewNode). Null
     * or empty mappings give false.
     */
    private boolean _getPlaceHolderReferenceNodeExists( Node sourceNode ){

       OViewDocument viewDocument = getEditor().getViewDocument();
       Object viewObject = viewDocument.getViewNodesFromSourceNode(sourceNode);
       if( viewObject == null ){
           return false;
       }
       ONode viewNode = null;

       if (viewObject instanceof ONode) {
           viewNode = (ONode) viewObject;
       }else{
           List viewList = (List) viewObject;
           if( viewList.isEmpty()){
               return false;
           }
           viewNode =  (ONode)viewList.get(viewList.size() - 1);
       }
                
        if( !viewNode.mayHaveChildren() ){
           return false;
        }
       
        // Get ViewNodes that refer to the childern of docContent node
        ONode placeHolder = _getPlaceHolderForChildren( viewNode, sourceNode ); 
        if(placeHolder==null){
            return false;
        }
        return ModelQueryUtils.isAncestor(placeHolder, viewNode);
    }

    /**
     * An insertion node is returned only if it may have children, and either is empty or its
     * same-source root subtree comes from one source node. Otherwise the result is null. A view
     * node without a foreign source node never has a placeholder.
     */
    private ONode _getPlaceHolderForChildren(ONode viewNode, Node sourceNode){

        if( viewNode.getForeignSourceDomNode() == null ){
            return null;
        }    
        
        //TODO - what is the best value for placeHolderLocation - ?
        ONode placeHolderInsertionNode = DesignTimeUtil.getPlaceHolderInsertionNode(viewNode, "dte_insertion", sourceNode);

        if(placeHolderInsertionNode != null  && placeHolderInsertionNode.mayHaveChildren() ){
            ONode placeHodlerRoot = ModelUtil.findAncestorFromSameSource(placeHolderInsertionNode);
            if( placeHolderInsertionNode.getChildCount() == 0 )
                return placeHolderInsertionNode;
            if( ModelQueryUtils.isSubtreeGeneratedBySingleNode(placeHodlerRoot)){
                return placeHolderInsertionNode;
            }
        }
        
        return null;
    }
    /**
     * Returns the node that should contain the cursor inside the placeholder insertion node:
     * the visible generated list leaf of the source node if it may have children,
     * otherwise the placeholder insertion node itself
     */
    private ONode _getCursorContainerNode(ONode placeHolderInsertionNode, Node sourceNode){

        if( placeHolderInsertionNode==null || !placeHolderInsertionNode.mayHaveChildren() ){
            return null;
        }
        
        ONode placeHodlerRoot = ModelUtil.findAncestorFromSameSource(placeHolderInsertionNode);
        if( placeHolderInsertionNode.getChildCount() == 0 )
            return placeHolderInsertionNode;
        if( ModelQueryUtils.isSubtreeGeneratedBySingleNode(placeHodlerRoot)){
            ONode visibleLeaf = getEditor().getViewManager().getPositionManager().getVisibleGeneratedListLeaf(sourceNode);
            if(visibleLeaf != null && visibleLeaf.mayHaveChildren() ){
                return visibleLeaf;
            }
            return placeHolderInsertionNode;
        }
        
        return null;
    }

    /**
     * Traverse the view tree downwards starting from childViewNode until we reach actual 
     * non-foreign view node
     */
    private ONode _actualChildViewNode(ONode childViewNode){   
       if( childViewNode.getFlag( (short) 3 ) ){
           while( childViewNode.getFlag( (short) 3 )){
               if( !childViewNode.mayHaveChildren() || childViewNode.getChildCount() == 0){
                   return childViewNode;
               }
               if(childViewNode.getChildCount()>0){
                   childViewNode = childViewNode.getChildAt(0);                   
               }
           }
           return childViewNode;
       }else{
           return childViewNode;
       }
    }

    private GrammarProvider getGrammarProvider() {
       return getEditor().getXmlViewContext().getGrammarProvider();
    }  
    
    private LayoutXmlView getView() {
      return getEditor().getXmlViewContext().getXmlView();
    }  

}
