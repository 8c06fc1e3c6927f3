// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.Point;
import java.util.List;

/**
 * Helpers over the layers of a layer manager.
 */
public final class LayerUtils
{
  private LayerUtils()
  {
  }

  /**
   * The tool tip of the topmost region under the point among the active, enabled layers, or
   * null.
   */
  public static String getRegionToolTipText(LayerManager layerManager, Point point)
  {
    if (layerManager == null || point == null)
      return null;
    List<DesignerLayer> layers = layerManager.getLayers();
    for (int i = layers.size() - 1; i >= 0; i--)
    {
      DesignerLayer layer = layers.get(i);
      if (!layer.isEnabled() || !layer.isActive())
        continue;
      LayerMouseRegion[] regions = layer.getActiveRegions();
      if (regions == null)
        continue;
      for (int j = regions.length - 1; j >= 0; j--)
      {
        LayerMouseRegion region = regions[j];
        if (region != null && region.contains(point.x, point.y))
        {
          String text = region.getToolTipText();
          if (text != null && text.length() > 0)
            return text;
        }
      }
    }
    return null;
  }
}
