// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.positions;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;

/**
 * Paints a box around the outline of a node's shapes.
 */
public class DefaultNodePainter extends AbstractExtDomPositionPainter
{
  public DefaultNodePainter(ExtDomPositionHandle handle)
  {
    super(handle);
  }

  public Rectangle getBounds()
  {
    Rectangle bounds = getHandle().getBounds();
    if (bounds == null)
      return new Rectangle();
    bounds = new Rectangle(bounds);
    bounds.grow(getLineWidth() + 1, getLineWidth() + 1);
    return bounds;
  }

  public void paintPosition(Graphics2D g)
  {
    g.setColor(getColor());
    g.setStroke(getStroke());
    Area area = getHandle().getArea();
    if (area != null && !area.isEmpty())
    {
      g.draw(area);
    }
    else
    {
      Rectangle bounds = getHandle().getBounds();
      if (bounds != null)
        g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
  }
}
