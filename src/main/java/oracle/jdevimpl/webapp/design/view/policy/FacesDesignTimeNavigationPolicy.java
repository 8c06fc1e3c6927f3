package oracle.jdevimpl.webapp.design.view.policy;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.view.IllegalPositionException;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;

import org.w3c.dom.Node;

/**
 * Moves positions that land in collection and template-row rendering back onto their source DOM
 * nodes.
 */
public class FacesDesignTimeNavigationPolicy extends DesignTimePositionNavigationPolicy {
  public float getPriority() {
    // Raises priority two steps above 0.9.
    return (higherPriority(higherPriority(0.9f)));
  }
  
  public PositionInfo getPrefferablePosition(PositionInfo prevPosition,
                                             PositionInfo newPosition,
                                             Action action) throws IllegalPositionException {
    // Returning null means this policy offers no preferred position and leaves the choice to other
    // policies.
    if (newPosition == null) {
      return null;
    }
    PositionManager positionManager = getEditor().getViewManager().getPositionManager();
    
    EditPosition viewPosition = newPosition.getViewPosition();
    DomPosition docPosition = newPosition.getDomPosition();
      
    ONode viewContent = viewPosition.getNode();
    Node docContent = docPosition.getTargetNode();
    // Programmatic placement beside a column element is redirected into the column when its
    // rendered template row has an empty span.
    if (action == PROGRAMMATIC && "column".equals(docContent.getLocalName()) && !newPosition.isDomPositionOn()) {
      //move the position into the empty span that was created in the template, if it exists
      //the empy span will be the first child of the template row
      ONode testNode;
      // Text and comment nodes carry no attributes, so the template marker is read from their
      // parent.
      if (ModelQueryUtils.isCommentNode(viewContent) || ModelQueryUtils.isTextNode(viewContent)) {
        testNode = (ONode)viewContent.getParent();
      } else {
        testNode = viewContent;
      }
      boolean inTemplateRow = testNode.getAttributeValue("oracle.template.viewnode") != null;
      
      if (inTemplateRow) {
        ONode possibleEmptySpan = viewContent;
        // A td holding a single child is unwrapped so that a span inside the cell can be tested.
        if (possibleEmptySpan.getOContentType() == Node.ELEMENT_NODE && possibleEmptySpan.getContentInfo() != null && "td".equals(viewContent.getContentInfo().getName()) && possibleEmptySpan.getChildCount() == 1) {
          possibleEmptySpan = possibleEmptySpan.getChildAt(0);
        }
        
        // A span with at most one child is treated as empty; the caret goes to offset 0 inside it.
        if (possibleEmptySpan.getOContentType() == Node.ELEMENT_NODE && possibleEmptySpan.getContentInfo() != null && "span".equals(possibleEmptySpan.getContentInfo().getName()) && possibleEmptySpan.getChildCount() <= 1) {
          EditPosition newViewPosition = viewContent.getDocument().createPosition(0, possibleEmptySpan);
          PositionInfo positionInfo = positionManager.createPositionInfo(DomPositionFactory.inside(docContent), newViewPosition); 
          // The temporary view position is detached once the PositionInfo has been built from it.
          newViewPosition.detach();
          return positionInfo;
        }
      }
    }
    
    // Nodes with a custom source mapping take precedence over template-row handling.
    Node sourceNode = collectionSelectionSource(viewContent, docContent, action);
    if (sourceNode != null) {
      //if insertion mode was activated right before this call and iterator / collection
      //related tag was just inserted than postion should point inside 'tag' element thus
      //we need to ignore the call of this policy -> return null;
      if (viewPosition.isIn() && viewContent.getAttribute("dte_insertion") != null) {
        return null;
      }        
      return (positionManager.createPositionInfo(sourceNode, viewPosition));
    }
    
    Node templateSourceNode = collectionTemplateRowSelectionSource(viewContent, docContent, action);
    if (templateSourceNode != null) {
      EditPosition newViewPosition = viewPosition;
      PositionInfo positionInfo = newPosition;
      String sourceName = templateSourceNode.getLocalName();
      boolean column = "column".equals(sourceName);
      // A column that the position is on is left alone; every other template source is adjusted.
      if (!column || (column && !viewPosition.isOn())) {
        //additional check is necessary if the template had more than one node and the stilted DOM
        //contains inner info about cursor placement, anyway stilt does not know it
        boolean viewContentSourceNodeIsColumn = "column".equals(viewContent.getSourceNode().getLocalName());
        if (viewContentSourceNodeIsColumn && ModelQueryUtils.isTextNode(viewContent)) {
          // Text of at most one character is treated as placeholder text, and the DOM position
          // moves to offset 0 of the target.
          if (((OTextContent)viewContent).getTextLength() <= 1) {
            positionInfo =
                positionManager.createPositionInfo(DomPositionFactory.createDomPosition(docContent, 0), newViewPosition);
            return positionInfo;
          }
        } else if (viewContentSourceNodeIsColumn && viewContent.getOContentType() == Node.ELEMENT_NODE
                                                        && viewContent.getContentInfo() != null
                                                        && "span".equals(viewContent.getContentInfo().getName())) {             
          if (viewContent.getChildCount() <= 1) {
            newViewPosition = viewContent.getDocument().createPosition(0, viewContent);
            positionInfo = positionManager.createPositionInfo(DomPositionFactory.inside(docContent), newViewPosition);
            newViewPosition.detach();
            return positionInfo;
          }
        } else {
            EditPosition newViewPositions[] = newPosition.getViewPositions();
            if (newViewPositions != null && newViewPositions.length > 0 && action == DIRECTLY) {
                if (newPosition.isDomPositionOn()) {
                    ONode viewNode = (ONode)newViewPositions[0].getNode();
                    // The position goes just after the first view node, offset 1, when the DOM
                    // position is on a node.
                    newViewPosition = viewNode.getDocument().createPosition(viewNode, 1);
                    positionInfo = positionManager.createPositionInfo(newPosition.getRelatedDomNode(), newViewPosition);
                } else {
                    newViewPosition = newViewPositions[0].copy();
                    positionInfo = positionManager.createPositionInfo(docPosition, newViewPosition);
                }
                // Detach only positions created here; the caller's original viewPosition is left
                // attached.
                if (newViewPosition != viewPosition) {
                    newViewPosition.detach();
                }
                return positionInfo;
            }
        }                                                         
      }
      // Template content that matches none of the cases yields no preference.
      return null;
    }

    return null;
  }
  
  protected Node collectionSelectionSource(ONode viewContent, Node docContent, Action action) {
    if (viewContent == null || viewContent.getSourceNode() == null) {
      return null;
    }

    Node sourceNode = viewContent.getSourceNode();

    //in a case when the view content node is a child of <list> or <iterate> or <c:forEach> node
    //the info about collection samplers is stored in parent comment node
    if (ModelQueryUtils.isCommentNode(viewContent) || ModelQueryUtils.isTextNode(viewContent) ||
        ModelQueryUtils.isCommentNode(sourceNode) || ModelQueryUtils.isTextNode(sourceNode)) {
      // After this step, viewContent is the node whose attributes describe the collection.
      viewContent = (ONode)viewContent.getParent();
    }
    //if this attribute is set it means that it points to source DOM childNode of sampler's childNode
    //therefore i need to return null, because the latter policy should be applied
    if (viewContent.getAttributeValue("oracle.template.viewnode") != null) {
      return null;
    }

    // The attribute only flags the mapping; the actual node is stored in the node's properties
    // under the same key.
    String sourceAddress = viewContent.getAttributeValue("oracle.custom.sourcenode");
    if (sourceAddress != null) {
      Node customSourceNode =
        (Node)(viewContent.getProperties().getProperty("oracle.custom.sourcenode"));
      return (customSourceNode);
    }
    return null;
  }

  protected Node collectionTemplateRowSelectionSource(ONode viewContent,
                                                      Node docContent,
                                                      Action action) {
    if (viewContent == null || viewContent.getSourceNode() == null) {
      return null;
    }
    
    Node sourceNode = viewContent.getSourceNode();

    //in a case when the view content node is a child of <list> or <iterate> or <c:forEach> node
    //the info about collection samplers is stored in parent comment node
    if (ModelQueryUtils.isCommentNode(viewContent) || ModelQueryUtils.isTextNode(viewContent) ||
        ModelQueryUtils.isCommentNode(sourceNode) || ModelQueryUtils.isTextNode(sourceNode)) {
      viewContent = (ONode)viewContent.getParent();
    }

    // As with the custom source node, the attribute signals that a node is stored in the
    // properties.
    String address = viewContent.getAttributeValue("oracle.template.viewnode");
    if (address != null) {
      Node templateViewNode =
        (Node)(viewContent.getProperties().getProperty("oracle.template.viewnode"));
      return (templateViewNode);
    }
    return null;
  }
}
