// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A region with an optional tool tip and icon (with rollover and pressed variants) that sets its
 * cursor while the mouse is over it and runs its actions on a click.
 */
public class DefaultLayerRegion extends LayerMouseRegion
{
  public DefaultLayerRegion(LayerManager layerManager, String toolTip)
  {
    this(layerManager, null, toolTip);
  }

  public DefaultLayerRegion(LayerManager layerManager, Icon icon, String toolTip)
  {
    m_LayerManager = layerManager;
    m_Icon = icon;
    m_ToolTip = toolTip;
    if (icon != null)
    {
      setSize(icon.getIconWidth(), icon.getIconHeight());
    }
  }

  public LayerManager getLayerManager()
  {
    return m_LayerManager;
  }

  public String getToolTipText()
  {
    return m_ToolTip;
  }

  public void setToolTipText(String toolTip)
  {
    m_ToolTip = toolTip;
  }

  public Icon getIcon()
  {
    return m_Icon;
  }

  public void setIcon(Icon icon)
  {
    m_Icon = icon;
  }

  public void setRolloverIcon(Icon icon)
  {
    m_RolloverIcon = icon;
  }

  public void setPressedIcon(Icon icon)
  {
    m_PressedIcon = icon;
  }

  /** The cursor shown over the region: the plain arrow unless a region gives its own. */
  protected Cursor getDefaultCursor()
  {
    return Cursor.getDefaultCursor();
  }

  protected boolean shouldSetDefaultCursor()
  {
    return false;
  }

  protected void setDefaultCursor()
  {
    Cursor cursor = getDefaultCursor();
    if (cursor != null)
    {
      setCursor(cursor);
    }
  }

  protected void setCursor(Cursor cursor)
  {
    m_CursorSet = true;
    m_LayerManager.setDesignerCursor(cursor);
  }

  /** Whether a click runs {@link #invokeActions}. */
  protected boolean invokeActionsOnClick()
  {
    return false;
  }

  protected boolean invokeActionsOnClick(MouseEvent event)
  {
    return invokeActionsOnClick();
  }

  protected void invokeActions(MouseEvent event)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
    m_Rollover = true;
    if (shouldSetDefaultCursor())
    {
      setDefaultCursor();
    }
    repaintRegion();
  }

  public void mouseExited(MouseEvent e)
  {
    m_Rollover = false;
    m_Pressed = false;
    if (m_CursorSet)
    {
      m_CursorSet = false;
      m_LayerManager.setDesignerCursor(null);
    }
    repaintRegion();
  }

  public void mousePressed(MouseEvent e)
  {
    m_Pressed = true;
    repaintRegion();
  }

  public void mouseReleased(MouseEvent e)
  {
    m_Pressed = false;
    repaintRegion();
  }

  public void mouseClicked(MouseEvent e)
  {
    if (invokeActionsOnClick(e))
    {
      invokeActions(e);
      e.consume();
    }
  }

  /** Paints the region's icon (its rollover or pressed form where set) at the given point. */
  protected void paintRegion(Component c, Graphics g, int x, int y)
  {
    Icon icon = m_Icon;
    if (m_Pressed && m_PressedIcon != null)
      icon = m_PressedIcon;
    else if (m_Rollover && m_RolloverIcon != null)
      icon = m_RolloverIcon;
    if (icon != null)
    {
      icon.paintIcon(c, g, x, y);
    }
  }

  private void repaintRegion()
  {
    if (m_Icon != null && m_LayerManager != null)
    {
      m_LayerManager.repaintEditor(getBounds());
    }
  }

  private final LayerManager m_LayerManager;
  private String m_ToolTip;
  private Icon m_Icon;
  private Icon m_RolloverIcon;
  private Icon m_PressedIcon;
  private boolean m_Rollover;
  private boolean m_Pressed;
  private boolean m_CursorSet;
}
