/*
 * Draws the handle's outline using the stored stroke and color, in XOR mode where available.
 * setLineWidth builds a dashed BasicStroke when no stroke is set or the BasicStroke width differs
 * from the request; a stroke of any other kind is kept. Bounds come straight from the handle, with
 * no padding for the line width.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * PositionPainter subclass painting the outline shape of a position with
 * a dashed stroke.
 */
public class ShapePainter extends PositionPainter
{
  public ShapePainter()
  {
  }

  public void setLineWidth(int lineWidth)
  {
    Stroke stroke = getStroke();
    // The width is compared after truncating to int: an existing width of 2.0 with a request of 2
    // keeps the stroke, while a request of 3 builds a new one.
    boolean createNewStroke = (stroke == null);
    if (!createNewStroke)
    {
      if (stroke instanceof BasicStroke)
      {
        createNewStroke =
            lineWidth != (int)((BasicStroke)stroke).getLineWidth();
      }
    }
    
    if (createNewStroke)
    {
      // A single dash value makes dash and gap equal, for example 3 pixels on and 3 off.
      float[] dash = new float[] {(float)getDash()};
      setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_BEVEL, 0,
                                dash, 0));
    }

    super.setLineWidth(lineWidth);
  }

  public final Rectangle getBounds()
  {
    // Requires an installed handle.
    return getPositionHandle().getBounds();
  }

  protected void paint(Graphics2D g)
  {
    if (g == null)
    {
      return;
    }

    g.setColor(getColor());
    Stroke oldStroke = g.getStroke();
    Stroke localStroke = getStroke();
    if (localStroke != null)
    {
      g.setStroke(localStroke);
    }
    if (isXORMode())
    {
      g.setXORMode(getXORAltColor());
    }

    g.draw(getShape());

    if (isXORMode())
    {
      g.setPaintMode();
    }
    // Restores the previous stroke after drawing.
    g.setStroke(oldStroke);
  }
}
