// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.positions;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints a position of the designer.
 */
public abstract class ExtDomPositionPainter
{
  /** The area the painter paints in. */
  public abstract Rectangle getBounds();

  public abstract void paintPosition(Graphics2D g);
}
