/*
 * Forwards to each painter in the array, in array order, the calls for install, paint, repaint,
 * start, stop, XOR color and paintNextTime. Start, stop and XOR reach the children before the
 * composite's own state, while install and paintNextTime update the composite first. Bounds are
 * the union of the non-null child bounds. Blinking support is read once from the first painter at
 * construction.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * PositionPainter subclass for painting multiple associated painters. The
 * handle, the XOR-mode, starting, stopping and painting are passed on to
 * all attached painters.
 */
public class PositionMultiPainter extends PositionPainter
{
  private final PositionPainter[] m_Painters;
  
  // Cache
  private final boolean     supportsBlinking;

  public PositionMultiPainter(PositionPainter[] painters)
  {
    m_Painters = painters;
    // Needs at least one painter; an empty array throws ArrayIndexOutOfBoundsException here.
    supportsBlinking = m_Painters[0].supportsBlinking();
  }

  public void install(PositionHandle handle)
  {
    super.install(handle);
    for (PositionPainter painter : m_Painters)
    {
      painter.install(handle);
    }
  }

  public Rectangle getBounds()
  {
    // The first non-null child rectangle becomes the accumulator and grows with add; (0,0,10,10)
    // and (20,5,5,5) give (0,0,25,10). The result is null only if every child returns null.
    Rectangle bounds = null;
    for (PositionPainter painter : m_Painters)
    {
      Rectangle pBounds = painter.getBounds();
      if (bounds == null)
      {
        bounds = pBounds;
      }
      else
      {
        if (pBounds != null)
        {
          bounds.add(pBounds);
        }
      }
    }
    return bounds;
  }

  protected void paint(Graphics2D g)
  {
    for (PositionPainter painter : m_Painters)
    {
      painter.paint(g);
    }
  }

  public void paintNextTime()
  {
    super.paintNextTime();
    for (PositionPainter painter : m_Painters)
    {
      painter.paintNextTime();
    }
  }

  public void repaint(Graphics2D g)
  {
    // Each child's repaint makes its own graphics copy and checks its own handle.
    for (PositionPainter painter : m_Painters)
    {
      painter.repaint(g);
    }
  }

  public void start()
  {
    for (PositionPainter painter : m_Painters)
    {
      painter.start();
    }
    super.start();
  }

  public void stop()
  {
    for (PositionPainter painter : m_Painters)
    {
      painter.stop();
    }
    super.stop();
  }

  public void setXORMode(Color xorColor)
  {
    for (PositionPainter painter : m_Painters)
    {
      painter.setXORMode(xorColor);
    }
    super.setXORMode(xorColor);
  }

  public boolean supportsBlinking()
  {
    return this.supportsBlinking;
  }
}
