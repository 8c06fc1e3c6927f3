// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * An XML GUI whose component can paint (capture) an area of itself into a graphics.
 */
public interface SnapshotXmlGui<T extends Component>
{
  T getComponent();

  /** Paints the given area of the GUI into the graphics; false if it could not. */
  boolean capture(Graphics g, Rectangle area);
}
