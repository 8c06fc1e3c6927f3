package oracle.jdevimpl.webapp.view.head;

import java.awt.Component;
import java.awt.Point;

import javax.swing.SwingUtilities;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.gui.swing.util.PointToModelFinder;

import org.w3c.dom.Node;

/**
 * PointToModelFinder which returns a DomPosition which is tracking the 
 * position between two elements within the parent DOM node's child list
 * 
 *
 */
public class HeadingPointToModelFinder implements PointToModelFinder {
  /**
   * Constructor
   * @param headingPanel - Component which manages the child list of heading nodes
   */
  public HeadingPointToModelFinder(HeadingGui.HeadingComponent headingPanel) {
    _headingPanel = headingPanel;
  }

  /**
   * Get the closest adjacent DomNode based on the x/y position of a view component
   * 
   * @param component The component which will be asked for target position
   * @param x The x position
   * @param y The y position
   * @return A DomNode which is the desired target node
   */
  public Node getNodeAt(Component component, int x, int y) {
    // work with the heading component since it is the real dom node manager
    DomPosition position = getClosestPosition(component, null, x, y);
    if (position == null)
      return null;
    return position.getTargetNode();
  }

  /**
   * Get the closest DomPosition based on the x/y position of a view component, with a
   * desired nearNode already defined.
   * @param component The component which will be asked for target position
   * @param nearNode The node which represents a dom location hint
   * @param x The x position
   * @param y The y position
   * @return A DomPosition which is near the nearNode and closest to x/y
   */
  public DomPosition getClosestPosition(Component component, Node nearNode, int x,
                                        int y) {
    // work with the heading component since it is the real dom node manager
    Point point = SwingUtilities.convertPoint(component, x, y, _headingPanel);
    return _headingPanel.getClosestPosition(point);
  }
  
  private HeadingGui.HeadingComponent _headingPanel;

}
