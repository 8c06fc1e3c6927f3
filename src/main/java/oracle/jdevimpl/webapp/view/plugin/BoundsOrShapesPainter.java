/*
 * Paints a position either as plain bounds or as its separate shapes, using the color, stroke and
 * XOR settings from BoundsPainter.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Painter that will either paint a bounds or a set of shapes.
 */
public class BoundsOrShapesPainter extends BoundsPainter {

  protected void paint(Graphics2D g) {
    if (g == null) {
      return;
    }
    
    Shape[] shapes = getShapes();
    // A null array or a lone Rectangle goes to super.paint, which also draws resize handles; one
    // Line2D, or several shapes of any kind, are drawn here instead.
    if ((shapes != null) && (shapes.length != 1 || !(shapes[0] instanceof Rectangle))) {
      // If we have a shape paint that
      g.setColor(getColor());
      Stroke oldStroke = g.getStroke();
      Stroke localStroke = getStroke();
      if (localStroke != null) {
        g.setStroke(localStroke);
      }
      if (isXORMode()) {
        g.setXORMode(getXORAltColor());
      }

      if ((shapes != null) && (shapes.length > 1)) {
        for ( int i=0; i< shapes.length ; i++) {
          g.draw(shapes[i]);
        }
      } else {
        // Reached for a single shape that is not a Rectangle; getShape supplies it.
        g.draw(getShape());
      }

      if (isXORMode()) {
        g.setPaintMode();
      }
      g.setStroke(oldStroke);
    } else {
      super.paint(g);
    }
  }
  
}
