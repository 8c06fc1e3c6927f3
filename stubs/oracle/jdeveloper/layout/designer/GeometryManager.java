// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer;

import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Node;

/**
 * Answers where the designer shows a source node.
 */
public abstract class GeometryManager
{
  /** The bounds of the node in the designer, or null if it is not shown. */
  public abstract Rectangle getNodeBounds(Node node);

  /** The shapes of the node in the designer, or null if it is not shown. */
  public abstract Shape[] getNodeShapes(Node node);
}
