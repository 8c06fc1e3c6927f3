/*
 * Projects a DOM node to shapes through the view manager. The base class caches the result of
 * calculateShapes; lines stay lines and other shapes become their bounding rectangles. When the
 * node has no shapes, null is returned and the base falls back to an empty rectangle.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Shape;
import java.awt.geom.Line2D;

import oracle.jdevimpl.webapp.editor.ViewManager;

import org.w3c.dom.Node;

/**
 * PositionHandle subclass for design time nodes.
 */
public class NodePositionHandle extends MultiGeneralPathPositionHandle
{
  private final Node m_Node;

  public NodePositionHandle(ViewManager viewManager, Node node)
  {
    super(viewManager);
    m_Node = node;
  }

  protected Shape[] calculateShapes()
  {
    ViewManager viewManager = getViewManager();
    Shape[] positionShapes = null;
    Shape[] nodeShapes = viewManager.getSourceNodeShapes(m_Node);
    if (nodeShapes != null && nodeShapes.length > 0)
    {
      positionShapes = new Shape[nodeShapes.length];
      for (int i = 0; i < nodeShapes.length; i++)
      {
        Shape shape = nodeShapes[i];
        // Lines are kept as they are, since the bounds of a horizontal or vertical line would have
        // zero height or width.
        if (shape instanceof Line2D)
        {
          positionShapes[i] = shape;
        }
        else
        {
          positionShapes[i] = shape.getBounds();
        }
      }
    }
    return positionShapes;
  }
}
