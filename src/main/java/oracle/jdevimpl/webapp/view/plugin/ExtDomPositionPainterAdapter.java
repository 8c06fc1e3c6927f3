/*
 * Lets an ExtDomPositionPainter act as a PositionPainter by passing bounds queries and painting
 * straight to the wrapped painter.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;

public class ExtDomPositionPainterAdapter extends PositionPainter {

  public ExtDomPositionPainterAdapter(ExtDomPositionPainter painter) {
    super();
    this.painter = painter;
  }


  public Rectangle getBounds() {
    return painter.getBounds();
  }


  protected void paint(Graphics2D g) {
    painter.paintPosition(g);
  }

  private ExtDomPositionPainter painter;
}
