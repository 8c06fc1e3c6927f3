// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

import oracle.jdeveloper.layout.designer.GeometryManager;

import org.w3c.dom.Node;

/**
 * A layer showing an icon region by some of the designer's nodes. On each layout it asks for
 * the nodes that may carry an icon and for each node's region, places the region by the node
 * and paints the regions' icons.
 */
public abstract class IconLayer extends DefaultLayer
{
  public IconLayer(String id, float zIndex)
  {
    super(id, zIndex);
    setActive(true);
  }

  /** The nodes that may carry an icon. */
  protected abstract Iterator<Node> getPotentialNodesWithIcons();

  /** The region shown by the node, or null for none. */
  protected abstract DefaultLayerRegion getRegionForNode(Node node);

  /** Places the region by the node: at the node's top right corner, inside the designer. */
  protected void positionRegion(DefaultLayerRegion region, Rectangle nodeBounds,
                                Shape[] nodeShapes, Area usedArea)
  {
    int w = region.width;
    int h = region.height;
    int x = nodeBounds.x + nodeBounds.width - w;
    int y = nodeBounds.y;
    Dimension size = getLayerManager().getDesignerSize();
    if (size != null)
    {
      x = Math.min(x, size.width - w);
      y = Math.min(y, size.height - h);
    }
    region.setLocation(Math.max(0, x), Math.max(0, y));
  }

  public Area reflowLayer(Area topLayersArea)
  {
    m_Regions.clear();
    Area used = new Area();
    LayerManager manager = getLayerManager();
    GeometryManager geometry = (manager == null) ? null : manager.getGeometryManager();
    if (geometry != null)
    {
      for (Iterator<Node> it = getPotentialNodesWithIcons(); it != null && it.hasNext(); )
      {
        Node node = it.next();
        Rectangle nodeBounds = geometry.getNodeBounds(node);
        if (nodeBounds == null)
          continue;
        DefaultLayerRegion region = getRegionForNode(node);
        if (region == null)
          continue;
        if (region.width <= 0 || region.height <= 0)
        {
          Icon icon = region.getIcon();
          if (icon != null)
            region.setSize(icon.getIconWidth(), icon.getIconHeight());
        }
        positionRegion(region, nodeBounds, geometry.getNodeShapes(node), topLayersArea);
        m_Regions.add(region);
        used.add(new Area(region.getBounds()));
      }
    }
    setBounds(used.isEmpty() ? null : used.getBounds());
    return used;
  }

  public LayerMouseRegion[] getActiveRegions()
  {
    return m_Regions.toArray(new LayerMouseRegion[m_Regions.size()]);
  }

  private final List<DefaultLayerRegion> m_Regions = new ArrayList<DefaultLayerRegion>();
}
