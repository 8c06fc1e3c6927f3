// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.positions;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;

/**
 * Where the designer shows a position: its shapes, their outline and bounds.
 */
public interface ExtDomPositionHandle
{
  Area getArea();

  Rectangle getBounds();

  Shape getShape();

  Shape[] getShapes();
}
