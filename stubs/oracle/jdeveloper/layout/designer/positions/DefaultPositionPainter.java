// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.positions;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Paints the outline of each shape of a position (a caret or an attribute position).
 */
public class DefaultPositionPainter extends AbstractExtDomPositionPainter
{
  public DefaultPositionPainter(ExtDomPositionHandle handle)
  {
    super(handle);
  }

  public Rectangle getBounds()
  {
    Rectangle bounds = getHandle().getBounds();
    if (bounds == null)
      return new Rectangle();
    bounds = new Rectangle(bounds);
    bounds.grow(getLineWidth(), getLineWidth());
    return bounds;
  }

  public void paintPosition(Graphics2D g)
  {
    Shape[] shapes = getHandle().getShapes();
    if (shapes == null)
    {
      Shape shape = getHandle().getShape();
      shapes = (shape == null) ? new Shape[0] : new Shape[] { shape };
    }
    g.setColor(getColor());
    g.setStroke(getStroke());
    for (Shape shape : shapes)
    {
      if (shape != null)
        g.draw(shape);
    }
  }
}
