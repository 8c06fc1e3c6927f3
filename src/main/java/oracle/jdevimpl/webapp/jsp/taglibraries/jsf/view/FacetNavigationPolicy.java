/*
 * Steers caret positions away from the spots directly before or after a JSF core facet element,
 * registering itself as a policy with the editor's position manager. getPrefferablePosition
 * answers only for such positions. Direct navigation goes to the facet's parent. Programmatic
 * moves go to the nearest non-facet sibling, searched first in the move's direction and then the
 * other way. When the siblings are all facets, they fall back to the parent. MOVE_UP and MOVE_DOWN
 * return null, as do the remaining actions, which leaves the choice to other policies.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.view.IllegalPositionException;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;

import org.w3c.dom.Node;

/**
 * FacetNavigationPolicy provides position preference for facet's parent node in cases when user navigates before/after the facet.
 * When a non-facet sibling of the facet exists, the position is placed next to it; facet siblings are skipped.
 */

public class FacetNavigationPolicy extends PositionNavigationPolicy implements EditorExtension {
  private PositionManager m_PositionManager;

  public void initExtension(Editor editor) {
    m_PositionManager = editor.getViewManager().getPositionManager();
    m_PositionManager.addPolicy(this);
  }

  public void releaseExtension(Editor editor) {
    // Relies on initExtension having stored the position manager; called first, this would fail on
    // the null field.
    m_PositionManager.removePolicy(this);
  }

  /**
   * Returns the preferred position for a position before or after a facet, or null if this policy has no preference.
   * Navigation with MOVE_UP or MOVE_DOWN is left to other policies.
   */
  public PositionInfo getPrefferablePosition(PositionInfo prevPosition, PositionInfo newPosition, Action action) throws IllegalPositionException {
    // Positions that do not touch a facet, and vertical moves, get no preference, signalled by
    // null.
    if (!isBeforeAfterFacet(newPosition) ||
      action == PositionNavigationPolicy.MOVE_DOWN ||
      action == PositionNavigationPolicy.MOVE_UP) 
    {
      return null;
    }
    if (action == PositionNavigationPolicy.DIRECTLY) {
      Node facetNode = newPosition.getDomPosition().getTargetNode();
      // The view positions are kept unchanged while the DOM target becomes the facet's parent
      // node.
      return m_PositionManager.createPositionInfo(facetNode.getParentNode(), newPosition.getViewPositions());
    } else if (action == PositionNavigationPolicy.PROGRAMMATIC) {
      boolean after = newPosition.getDomPosition().isAfter();
      Node facetNode = newPosition.getDomPosition().getTargetNode();
      // For an "after" position the forward search comes first. For example, with siblings
      // [facetA, facetB, X] and the caret after facetA, the loop skips facetB and returns the
      // position before X.
      if (after) {
        Node nonFacetSibling;
        for (nonFacetSibling = facetNode.getNextSibling(); nonFacetSibling != null && isFacet(nonFacetSibling); nonFacetSibling = nonFacetSibling.getNextSibling()) {
          // nothing, loop
        }
        if (nonFacetSibling != null) {
          return getPositionBefore(nonFacetSibling);
        }
        // attempt to search backward for other siblings
        for (nonFacetSibling = facetNode.getPreviousSibling(); nonFacetSibling != null && isFacet(nonFacetSibling); nonFacetSibling = nonFacetSibling.getPreviousSibling()) {
          // nothing, loop
        }
        if (nonFacetSibling != null) {
          return getPositionAfter(nonFacetSibling);
        }
        // Reached only when every sibling is a facet. A facet with no siblings at all falls
        // through to the final null.
        if (facetNode.getNextSibling() != null || facetNode.getPreviousSibling() != null) {
          return getPositionOn(facetNode.getParentNode());
        }
      } else {
        // Mirror of the "after" case: the backward search comes first, and a non-facet found there
        // yields the position after it.
        Node nonFacetSibling;
        // attempt to search backward for other siblings
        for (nonFacetSibling = facetNode.getPreviousSibling(); nonFacetSibling != null && isFacet(nonFacetSibling); nonFacetSibling = nonFacetSibling.getPreviousSibling()) {
          // nothing, loop
        }
        if (nonFacetSibling != null) {
          return getPositionAfter(nonFacetSibling);
        }
        for (nonFacetSibling = facetNode.getNextSibling(); nonFacetSibling != null && isFacet(nonFacetSibling); nonFacetSibling = nonFacetSibling.getNextSibling()) {
          // nothing, loop
        }
        if (nonFacetSibling != null) {
          return getPositionBefore(nonFacetSibling);
        }
        if (facetNode.getNextSibling() != null || facetNode.getPreviousSibling() != null) {
          return getPositionOn(facetNode.getParentNode());
        }
      }
    } else if (action == PositionNavigationPolicy.MOVE_LEFT) {
    } else if (action == PositionNavigationPolicy.MOVE_RIGHT) {
    } else if (action == PositionNavigationPolicy.MOVE_IN) {
    } else if (action == PositionNavigationPolicy.MOVE_OUT) {
    }
    return null;
  }
  
  /**
   * True only for a before or after position whose target node is a facet. A null position or any
   * other kind of position gives false.
   */
  private boolean isBeforeAfterFacet(PositionInfo newPosition) {  
    if (newPosition!=null) {
      DomPosition domPosition = newPosition.getDomPosition();
      if (domPosition.isBefore() || domPosition.isAfter()) {
        Node targetNode = domPosition.getTargetNode();
        return isFacet(targetNode);
      }
    }
    return false;
  }
  
  private PositionInfo getPositionBefore(Node targetNode) {
    DomPosition beforeNode = DomPositionFactory.before(targetNode);
    return m_PositionManager.createDocumentPositionInfo(beforeNode);
  }
  
  private PositionInfo getPositionAfter(Node targetNode) {
    DomPosition afterNode = DomPositionFactory.after(targetNode);
    return m_PositionManager.createDocumentPositionInfo(afterNode);
  }

  /**
   * Places the position on the node itself rather than beside it.
   */
  private PositionInfo getPositionOn(Node targetNode) {
    return m_PositionManager.createDocumentPositionInfo(targetNode);
  }
  
  /**
   * Matches on namespace URI and local name, so the prefix used in the page does not matter. Nodes
   * whose local name or namespace differs, such as non-element nodes, never count as facets.
   */
  private boolean isFacet(Node node) {
    return node.getNodeType()==Node.ELEMENT_NODE && "facet".equals(node.getLocalName()) && "http://java.sun.com/jsf/core".equals(node.getNamespaceURI());
  }
  
}
