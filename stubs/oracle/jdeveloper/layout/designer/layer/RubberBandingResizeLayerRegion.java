// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * A resize handle on the right edge, the bottom edge or the bottom-right corner of a
 * component. Dragging it shows a rubber band of the new size (with the size as text); the
 * release ends the resize with the width and height offsets, Escape cancels it.
 */
public class RubberBandingResizeLayerRegion extends DefaultLayerRegion
{
  /** The edges a handle resizes. */
  public enum ResizeType
  {
    WIDTH,
    HEIGHT,
    BOTH
  }

  /** The size of a resize handle. */
  public static final Rectangle RESIZE_BOX = new Rectangle(0, 0, 7, 7);

  public RubberBandingResizeLayerRegion(LayerManager layerManager, ResizeType resizeAction,
                                        Rectangle componentBounds)
  {
    super(layerManager, (String)null);
    m_ResizeAction = resizeAction;
    m_ComponentBounds = new Rectangle(componentBounds);
    setBounds(RESIZE_BOX);
    int cx;
    int cy;
    switch (resizeAction)
    {
      case WIDTH:
        cx = componentBounds.x + componentBounds.width;
        cy = componentBounds.y + componentBounds.height / 2;
        break;
      case HEIGHT:
        cx = componentBounds.x + componentBounds.width / 2;
        cy = componentBounds.y + componentBounds.height;
        break;
      default:
        cx = componentBounds.x + componentBounds.width;
        cy = componentBounds.y + componentBounds.height;
        break;
    }
    setLocation(cx - RESIZE_BOX.width / 2, cy - RESIZE_BOX.height / 2);
  }

  public boolean sendMouseEvents()
  {
    return true;
  }

  public boolean sendMouseMotionEvents()
  {
    return true;
  }

  protected boolean shouldSetDefaultCursor()
  {
    return true;
  }

  protected Cursor getDefaultCursor()
  {
    switch (m_ResizeAction)
    {
      case WIDTH:
        return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
      case HEIGHT:
        return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
      default:
        return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
    }
  }

  public void mousePressed(MouseEvent e)
  {
    if (e.getButton() == MouseEvent.BUTTON1 && startResize(e.getPoint()))
      e.consume();
  }

  public void mouseDragged(MouseEvent e)
  {
    if (!m_Resizing)
      return;
    Rectangle old = getRubberBandArea();
    m_WidthOffset = (m_ResizeAction == ResizeType.HEIGHT) ? 0 : e.getX() - m_StartLocation.x;
    m_HeightOffset = (m_ResizeAction == ResizeType.WIDTH) ? 0 : e.getY() - m_StartLocation.y;
    m_WidthOffset = Math.max(m_WidthOffset, 1 - m_ComponentBounds.width);
    m_HeightOffset = Math.max(m_HeightOffset, 1 - m_ComponentBounds.height);
    getLayerManager().repaintEditor(old.union(getRubberBandArea()));
    e.consume();
  }

  public void mouseReleased(MouseEvent e)
  {
    if (!m_Resizing)
      return;
    Rectangle old = getRubberBandArea();
    m_Resizing = false;
    endResize(m_WidthOffset, m_HeightOffset);
    getLayerManager().repaintEditor(old);
    e.consume();
  }

  public boolean handleCanceledGesture()
  {
    if (m_Resizing)
    {
      cancelResize();
      return true;
    }
    return false;
  }

  /** Starts a resize at the point; false if it cannot start. */
  protected boolean startResize(Point startLocation)
  {
    m_StartLocation = new Point(startLocation);
    m_WidthOffset = 0;
    m_HeightOffset = 0;
    m_Resizing = true;
    return true;
  }

  /** The resize ended with the given change of width and height. */
  protected void endResize(int widthOffset, int heightOffset)
  {
  }

  protected void cancelResize()
  {
    Rectangle old = getRubberBandArea();
    m_Resizing = false;
    getLayerManager().repaintEditor(old);
  }

  protected boolean isResizing()
  {
    return m_Resizing;
  }

  /** The text shown with the rubber band for a new size, or null for none. */
  protected String calculateDimensionString(int newWidth, int newHeight)
  {
    return newWidth + " x " + newHeight;
  }

  protected Color getHandleColor()
  {
    return Color.BLUE;
  }

  protected void paintRegion(Component c, Graphics g, int x, int y)
  {
    g.setColor(getHandleColor());
    g.fillRect(x, y, width, height);
    if (!m_Resizing)
      return;
    Rectangle band = getRubberBand();
    Graphics2D g2 = (Graphics2D)g.create();
    try
    {
      g2.setColor(getHandleColor());
      g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                                   new float[] { 4f, 4f }, 0f));
      g2.drawRect(band.x, band.y, band.width, band.height);
      String text = calculateDimensionString(band.width, band.height);
      if (text != null)
      {
        g2.drawString(text, band.x + band.width + 4, band.y + band.height + 12);
      }
    }
    finally
    {
      g2.dispose();
    }
  }

  private Rectangle getRubberBand()
  {
    return new Rectangle(m_ComponentBounds.x, m_ComponentBounds.y,
                         m_ComponentBounds.width + m_WidthOffset,
                         m_ComponentBounds.height + m_HeightOffset);
  }

  /** The rubber band with room for its text. */
  private Rectangle getRubberBandArea()
  {
    Rectangle area = getRubberBand().union(m_ComponentBounds).union(getBounds());
    area.width += 200;
    area.height += 20;
    area.grow(2, 2);
    return area;
  }

  protected final ResizeType m_ResizeAction;
  protected final Rectangle m_ComponentBounds;
  private Point m_StartLocation;
  private int m_WidthOffset;
  private int m_HeightOffset;
  private boolean m_Resizing;
}
