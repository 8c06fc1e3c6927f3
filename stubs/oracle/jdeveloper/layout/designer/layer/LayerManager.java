// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlModelListener;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.jdeveloper.layout.designer.DesignerXmlGui;
import oracle.jdeveloper.layout.designer.GeometryManager;
import oracle.jdeveloper.layout.designer.LayoutPointToModelFinder;

/**
 * Keeps the layers of one designer GUI by z-index, hands them the designer's mouse events (top
 * layer first, until one consumes the event), paints them in paint z-order, lays them out and
 * forwards the designer view's model events to them.
 */
public abstract class LayerManager
{
  /**
   * Layer whose index lies above this one paint outside the designer's own rendering (when the
   * designer lets layers bleed over it).
   */
  public static final float BLEEDING_LAYER_INDEX = 50000f;

  protected LayerManager(DesignerLayer baseLayer, DesignerXmlGui designerGui)
  {
    m_DesignerGui = designerGui;
    m_GuiShown = designerGui.isShown();
    m_View = designerGui.getView();
    m_ViewListener = new XmlModelAdapter()
    {
      public void modelChanged(XmlModelEvent event)
      {
        handleModelChangeEvent(event);
      }
    };
    if (m_View != null)
    {
      m_View.addModelListener(m_ViewListener);
    }
    if (baseLayer != null)
    {
      addLayer(baseLayer);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // The designer
  //////////////////////////////////////////////////////////////////////////////

  public DesignerXmlGui getDesignerGui()
  {
    return m_DesignerGui;
  }

  public XmlView getDesignerView()
  {
    return m_View;
  }

  /** The size of the whole designed area. */
  public abstract Dimension getDesignerSize();

  /** The visible part of the designed area. */
  public Dimension getDesignerVisibleSize()
  {
    return getDesignerSize();
  }

  public Rectangle getDesignerVisibleBounds()
  {
    Component c = (m_DesignerGui == null) ? null : m_DesignerGui.getComponent();
    if (c instanceof JComponent)
    {
      Rectangle visible = ((JComponent)c).getVisibleRect();
      if (visible != null && !visible.isEmpty())
        return visible;
    }
    return new Rectangle(getDesignerVisibleSize());
  }

  public abstract LayoutPointToModelFinder getPointToModelFinder();

  public abstract GeometryManager getGeometryManager();

  public void setDesignerCursor(Cursor cursor)
  {
    Component c = (m_DesignerGui == null) ? null : m_DesignerGui.getComponent();
    if (c != null)
      c.setCursor(cursor);
  }

  public boolean isGuiShown()
  {
    return m_GuiShown;
  }

  /** The designer GUI was shown or hidden. */
  public void designerHideShownChanged(boolean shown)
  {
    m_GuiShown = shown;
    for (DesignerLayer layer : getLayers())
    {
      layer.designerHideShownChanged(shown);
    }
    if (shown)
    {
      relayoutLayers();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Layers
  //////////////////////////////////////////////////////////////////////////////

  /** Adds the layer in z-order and installs it. */
  public void addLayer(DesignerLayer layer)
  {
    if (layer == null || m_Layers.contains(layer))
      return;
    int i = 0;
    while (i < m_Layers.size() && m_Layers.get(i).getZIndex() <= layer.getZIndex())
      i++;
    m_Layers.add(i, layer);
    layer.installLayer(this);
    if (m_Active)
      relayoutLayers();
  }

  public void removeLayer(DesignerLayer layer)
  {
    if (m_Layers.remove(layer))
    {
      Rectangle bounds = layer.getBounds();
      layer.releaseLayer(this);
      repaintLayer(layer, bounds);
    }
  }

  /** The layers from the lowest z-index to the highest. */
  public List<DesignerLayer> getLayers()
  {
    return Collections.unmodifiableList(new ArrayList<DesignerLayer>(m_Layers));
  }

  /** Marks the manager as ready: from now on added layers are laid out at once. */
  protected void activate()
  {
    m_Active = true;
  }

  protected boolean isActive()
  {
    return m_Active;
  }

  /** Releases every layer and stops listening to the view. */
  protected void release()
  {
    if (m_View != null)
    {
      m_View.removeModelListener(m_ViewListener);
    }
    for (DesignerLayer layer : getLayers())
    {
      layer.releaseLayer(this);
    }
    m_Layers.clear();
    m_Active = false;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Layout
  //////////////////////////////////////////////////////////////////////////////

  /** Lays the layers out again and repaints what they use. */
  public void relayoutLayers()
  {
    relayoutLayersImpl(true);
  }

  protected void relayoutLayersImpl(boolean requestRepaint)
  {
    Area usedArea = new Area();
    for (DesignerLayer layer : getLayers())
    {
      if (!layer.isEnabled())
        continue;
      Area area = layer.reflowLayer(usedArea);
      if (area != null && !area.isEmpty())
        usedArea.add(area);
    }
    if (requestRepaint)
      repaintEditor(usedArea.isEmpty() ? null : usedArea.getBounds());
  }

  /** The layout of the design is no longer valid. */
  protected void layoutModelInvalidated()
  {
    m_LayoutValid = false;
  }

  /** The design has been laid out: the layers are told and laid out again. */
  protected void layoutModelValidated()
  {
    m_LayoutValid = true;
    for (DesignerLayer layer : getLayers())
    {
      layer.designReflown();
    }
    relayoutLayers();
  }

  protected boolean isLayoutModelValid()
  {
    return m_LayoutValid;
  }

  /** Whether a model event changes the layout of the design. */
  protected boolean causesLayoutModelChange(XmlModelEvent event)
  {
    return event.isDomDocumentChanged() || event.isDomTreeChanged();
  }

  /** Hands a change of the designer's view to every layer. */
  protected void handleModelChangeEvent(XmlModelEvent event)
  {
    for (DesignerLayer layer : getLayers())
    {
      layer.handleViewChange(event);
    }
    if (causesLayoutModelChange(event))
    {
      layoutModelInvalidated();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Mouse events
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Hands the event to the active, enabled layers from the top z-index down until one consumes
   * it (through the event or {@link #consumeDispatchedEvent}).
   */
  public void dispatchMouseEvent(MouseEvent e)
  {
    boolean outer = !m_Dispatching;
    m_Dispatching = true;
    m_DispatchedEventConsumed = false;
    try
    {
      List<DesignerLayer> layers = getLayers();
      for (int i = layers.size() - 1; i >= 0; i--)
      {
        DesignerLayer layer = layers.get(i);
        if (!layer.isEnabled() || !layer.isActive())
          continue;
        layer.processMouseEvent(e);
        if (e.isConsumed() || m_DispatchedEventConsumed)
          break;
      }
    }
    finally
    {
      if (outer)
        m_Dispatching = false;
    }
  }

  /** Stops the event being dispatched from reaching lower layers. */
  public void consumeDispatchedEvent()
  {
    m_DispatchedEventConsumed = true;
  }

  /** Cancels the gesture in progress (e.g. on Escape); true if a layer handled it. */
  protected boolean gestureCanceled()
  {
    List<DesignerLayer> layers = getLayers();
    for (int i = layers.size() - 1; i >= 0; i--)
    {
      DesignerLayer layer = layers.get(i);
      if (layer.isActive() && layer.handleCanceledGesture())
        return true;
    }
    return false;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Painting
  //////////////////////////////////////////////////////////////////////////////

  public void repaintLayer(DesignerLayer layer, Rectangle area)
  {
    repaintEditor(area);
  }

  /** Repaints an area of the designer (all of it for null). */
  public void repaintEditor(Rectangle area)
  {
    Component c = (m_DesignerGui == null) ? null : m_DesignerGui.getComponent();
    if (c == null)
      return;
    if (area == null)
      c.repaint();
    else
      c.repaint(area.x, area.y, area.width, area.height);
  }

  /**
   * Paints the enabled layers whose paint z-index lies in [lowerIndex, upperIndex), lowest
   * first.
   */
  public void repaintLayers(Component c, Graphics g, Rectangle bounds,
                            float lowerIndex, float upperIndex)
  {
    for (DesignerLayer layer : getLayersInPaintOrder())
    {
      float z = layer.getPaintZIndex();
      if (z < lowerIndex || z >= upperIndex)
        continue;
      paintLayer(layer, c, g, bounds);
    }
  }

  /** Paints the layers above the bleeding index (bleeding) or the others. */
  public void repaintLayers(Component c, Graphics2D g, Rectangle bounds, boolean bleeding)
  {
    if (bleeding)
      repaintLayers(c, g, bounds, BLEEDING_LAYER_INDEX, Float.MAX_VALUE);
    else
      repaintLayers(c, g, bounds, -Float.MAX_VALUE, BLEEDING_LAYER_INDEX);
  }

  private void paintLayer(DesignerLayer layer, Component c, Graphics g, Rectangle bounds)
  {
    if (!layer.isEnabled())
      return;
    try
    {
      layer.paintLayer(c, g, bounds);
    }
    catch (RuntimeException ex)
    {
      // A failing layer must not stop the others from painting.
      ex.printStackTrace();
    }
  }

  private List<DesignerLayer> getLayersInPaintOrder()
  {
    List<DesignerLayer> layers = new ArrayList<DesignerLayer>(m_Layers);
    Collections.sort(layers, new Comparator<DesignerLayer>()
    {
      public int compare(DesignerLayer a, DesignerLayer b)
      {
        return Float.compare(a.getPaintZIndex(), b.getPaintZIndex());
      }
    });
    return layers;
  }

  private final DesignerXmlGui m_DesignerGui;
  private final XmlView m_View;
  private final XmlModelListener m_ViewListener;
  private final List<DesignerLayer> m_Layers = new ArrayList<DesignerLayer>();
  private boolean m_GuiShown;
  private boolean m_Active;
  private boolean m_LayoutValid;
  private boolean m_Dispatching;
  private boolean m_DispatchedEventConsumed;
}
