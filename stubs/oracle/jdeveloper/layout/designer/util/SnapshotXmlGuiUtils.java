// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import oracle.jdeveloper.layout.designer.DesignerXmlGui;
import oracle.jdeveloper.layout.designer.GeometryManager;
import oracle.jdeveloper.layout.designer.SnapshotXmlGui;

import org.w3c.dom.Node;

/**
 * Takes pictures of what a designer GUI shows.
 */
public final class SnapshotXmlGuiUtils
{
  private SnapshotXmlGuiUtils()
  {
  }

  /** An image of the area where the GUI shows the node, or null if it does not show it. */
  public static Image createComponentSnapshot(SnapshotXmlGui<?> gui, Node node)
  {
    if (!(gui instanceof DesignerXmlGui) || node == null)
      return null;
    GeometryManager geometry = ((DesignerXmlGui)gui).getLayerManager().getGeometryManager();
    Rectangle bounds = (geometry == null) ? null : geometry.getNodeBounds(node);
    if (bounds == null || bounds.width <= 0 || bounds.height <= 0)
      return null;
    BufferedImage image =
      new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    try
    {
      g.translate(-bounds.x, -bounds.y);
      g.setClip(bounds);
      if (!gui.capture(g, bounds))
        return null;
    }
    finally
    {
      g.dispose();
    }
    return image;
  }
}
