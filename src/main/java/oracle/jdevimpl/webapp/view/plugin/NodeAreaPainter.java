/*
 * Fills the handle's enclosing shape in the painter's color; with no handle or shape, getBounds
 * returns null and paint draws nothing.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * PositionPainter subclass that fills the shape of a position.
 */
public class NodeAreaPainter extends PositionPainter
{
  public NodeAreaPainter()
  {
  }

  public Rectangle getBounds()
  {
    Shape shape = getShape();
    if (shape != null)
    {
      return shape.getBounds();
    }
    return null;
  }

  protected void paint(Graphics2D g)
  {
    Shape shape = getShape();
    if (shape != null)
    {
      g.setColor(getColor());
      g.fill(shape);
    }
  }
}
