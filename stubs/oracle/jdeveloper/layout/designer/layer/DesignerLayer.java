// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import oracle.bali.xml.model.XmlModelEvent;

/**
 * A layer of the layout designer: painted over the design view in z-order, laid out after each
 * reflow of the design and handed the designer's mouse events and view changes by its
 * {@link LayerManager}.
 */
public interface DesignerLayer
{
  String getId();

  /** The order in which the layer gets mouse events (higher first). */
  float getZIndex();

  /** The order in which the layer is painted (higher later). */
  float getPaintZIndex();

  boolean isActive();

  boolean isEnabled();

  Rectangle getBounds();

  LayerMouseRegion[] getActiveRegions();

  void installLayer(LayerManager layerManager);

  void releaseLayer(LayerManager layerManager);

  /** Lays the layer out; gets the area used by the layers laid out before and returns its own. */
  Area reflowLayer(Area topLayersArea);

  /** The design has been laid out again. */
  void designReflown();

  void handleViewChange(XmlModelEvent event);

  void designerHideShownChanged(boolean shown);

  void paintLayer(Component c, Graphics g, Rectangle bounds);

  void processMouseEvent(MouseEvent e);

  boolean handleCanceledGesture();
}
