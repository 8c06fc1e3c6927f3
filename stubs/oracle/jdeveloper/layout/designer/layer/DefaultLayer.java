// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;

/**
 * Base layer: keeps its id, z-index, bounds and active/enabled state, hands the mouse events to
 * its active regions (enter/exit tracking, the pressed region keeps the drag) and paints them.
 * View changes go to {@link #handleViewChangeWhenShown} while the designer is shown; while it
 * is hidden they are either ignored or remembered, and {@link #viewChangedWhileHidden} runs once
 * the designer is shown again.
 */
public abstract class DefaultLayer implements DesignerLayer
{
  protected DefaultLayer(String id, float zIndex)
  {
    m_Id = id;
    m_ZIndex = zIndex;
  }

  public String getId()
  {
    return m_Id;
  }

  public float getZIndex()
  {
    return m_ZIndex;
  }

  public float getPaintZIndex()
  {
    return m_ZIndex;
  }

  public boolean isActive()
  {
    return m_Active;
  }

  public void setActive(boolean active)
  {
    m_Active = active;
  }

  public boolean isEnabled()
  {
    return m_Enabled;
  }

  public void setEnabled(boolean enabled)
  {
    if (m_Enabled == enabled)
      return;
    m_Enabled = enabled;
    if (m_LayerManager != null)
    {
      m_LayerManager.repaintLayer(this, getBounds());
    }
  }

  public Rectangle getBounds()
  {
    return (m_Bounds == null) ? new Rectangle() : new Rectangle(m_Bounds);
  }

  public void setBounds(Rectangle bounds)
  {
    Rectangle old = m_Bounds;
    m_Bounds = (bounds == null) ? null : new Rectangle(bounds);
    if (m_LayerManager != null)
    {
      if (old != null)
        m_LayerManager.repaintLayer(this, old);
      if (m_Bounds != null)
        m_LayerManager.repaintLayer(this, new Rectangle(m_Bounds));
    }
  }

  public LayerManager getLayerManager()
  {
    return m_LayerManager;
  }

  /** The designer's view. */
  public XmlView getModel()
  {
    return (m_LayerManager == null) ? null : m_LayerManager.getDesignerView();
  }

  public LayerMouseRegion[] getActiveRegions()
  {
    return NO_REGIONS;
  }

  public void installLayer(LayerManager layerManager)
  {
    m_LayerManager = layerManager;
  }

  public void releaseLayer(LayerManager layerManager)
  {
    m_CurrentRegion = null;
    m_PressedRegion = null;
    m_LayerManager = null;
  }

  public Area reflowLayer(Area topLayersArea)
  {
    return null;
  }

  public void designReflown()
  {
  }

  /** Forgets the layer's cached layout and asks for a new one. */
  public void invalidate()
  {
    if (m_LayerManager != null)
    {
      m_LayerManager.relayoutLayers();
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // View changes
  //////////////////////////////////////////////////////////////////////////////

  public void handleViewChange(XmlModelEvent event)
  {
    if (isShown() || handleEventsWhenHidden())
    {
      if (m_ChangedWhileHidden)
      {
        m_ChangedWhileHidden = false;
        viewChangedWhileHidden();
      }
      handleViewChangeWhenShown(event);
    }
    else if (!ignoreViewChangeWhenHidden(event))
    {
      m_ChangedWhileHidden = true;
    }
  }

  public void designerHideShownChanged(boolean shown)
  {
    if (shown && m_ChangedWhileHidden && isShown())
    {
      m_ChangedWhileHidden = false;
      viewChangedWhileHidden();
    }
  }

  /** Whether view changes are handled at once even while the designer is hidden. */
  protected boolean handleEventsWhenHidden()
  {
    return true;
  }

  /** Whether a change seen while hidden can be forgotten; only a new document cannot. */
  protected boolean ignoreViewChangeWhenHidden(XmlModelEvent event)
  {
    return !event.isDomDocumentChanged();
  }

  protected void handleViewChangeWhenShown(XmlModelEvent event)
  {
  }

  /** Called once the designer is shown after changes that were not ignored. */
  protected void viewChangedWhileHidden()
  {
  }

  private boolean isShown()
  {
    return m_LayerManager != null && m_LayerManager.isGuiShown() && isActive();
  }

  //////////////////////////////////////////////////////////////////////////////
  // Painting
  //////////////////////////////////////////////////////////////////////////////

  public void paintLayer(Component c, Graphics g, Rectangle bounds)
  {
    if (!isEnabled())
      return;
    Graphics layerGraphics = g.create();
    try
    {
      defaultPaintLayer(c, layerGraphics, bounds);
    }
    finally
    {
      layerGraphics.dispose();
    }
  }

  /** Paints the active regions. */
  protected void defaultPaintLayer(Component c, Graphics g, Rectangle bounds)
  {
    LayerMouseRegion[] regions = getActiveRegions();
    if (regions == null)
      return;
    for (LayerMouseRegion region : regions)
    {
      if (region != null)
      {
        region.paintRegion(c, g, region.x, region.y);
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Mouse events
  //////////////////////////////////////////////////////////////////////////////

  public void processMouseEvent(MouseEvent e)
  {
    LayerMouseRegion[] regions = getActiveRegions();
    int x = e.getX();
    int y = e.getY();
    switch (e.getID())
    {
      case MouseEvent.MOUSE_ENTERED:
      case MouseEvent.MOUSE_MOVED:
        {
          LayerMouseRegion region = findRegion(regions, x, y);
          updateCurrentRegion(region, e);
          if (region != null && !e.isConsumed() && region.sendMouseMotionEvents())
            region.mouseMoved(e);
        }
        break;
      case MouseEvent.MOUSE_EXITED:
        updateCurrentRegion(null, e);
        break;
      case MouseEvent.MOUSE_PRESSED:
        {
          LayerMouseRegion region = findRegion(regions, x, y);
          updateCurrentRegion(region, e);
          m_PressedRegion = region;
          if (region != null && region.sendMouseEvents())
            region.mousePressed(e);
        }
        break;
      case MouseEvent.MOUSE_DRAGGED:
        {
          LayerMouseRegion region =
            (m_PressedRegion != null) ? m_PressedRegion : findRegion(regions, x, y);
          if (region != null && region.sendMouseMotionEvents())
            region.mouseDragged(e);
        }
        break;
      case MouseEvent.MOUSE_RELEASED:
        {
          LayerMouseRegion region =
            (m_PressedRegion != null) ? m_PressedRegion : findRegion(regions, x, y);
          m_PressedRegion = null;
          if (region != null && region.sendMouseEvents())
            region.mouseReleased(e);
          if (!e.isConsumed())
            updateCurrentRegion(findRegion(regions, x, y), e);
        }
        break;
      case MouseEvent.MOUSE_CLICKED:
        {
          LayerMouseRegion region = findRegion(regions, x, y);
          if (region != null && region.sendMouseEvents())
            region.mouseClicked(e);
        }
        break;
      default:
        break;
    }
  }

  public boolean handleCanceledGesture()
  {
    LayerMouseRegion region = m_PressedRegion;
    m_PressedRegion = null;
    if (region != null && region.handleCanceledGesture())
      return true;
    LayerMouseRegion[] regions = getActiveRegions();
    if (regions != null)
    {
      for (LayerMouseRegion r : regions)
      {
        if (r != null && r != region && r.handleCanceledGesture())
          return true;
      }
    }
    return false;
  }

  private static LayerMouseRegion findRegion(LayerMouseRegion[] regions, int x, int y)
  {
    if (regions == null)
      return null;
    for (int i = regions.length - 1; i >= 0; i--)
    {
      LayerMouseRegion region = regions[i];
      if (region != null && region.contains(x, y))
        return region;
    }
    return null;
  }

  private void updateCurrentRegion(LayerMouseRegion region, MouseEvent e)
  {
    if (region == m_CurrentRegion)
      return;
    LayerMouseRegion old = m_CurrentRegion;
    m_CurrentRegion = region;
    if (old != null)
      old.mouseExited(e);
    if (region != null)
      region.mouseEntered(e);
  }

  private static final LayerMouseRegion[] NO_REGIONS = new LayerMouseRegion[0];

  private final String m_Id;
  private final float m_ZIndex;
  private boolean m_Active;
  private boolean m_Enabled = true;
  private Rectangle m_Bounds;
  private LayerManager m_LayerManager;
  private boolean m_ChangedWhileHidden;
  private LayerMouseRegion m_CurrentRegion;
  private LayerMouseRegion m_PressedRegion;
}
