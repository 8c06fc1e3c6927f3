// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A rectangular region of a layer that receives the designer's mouse events. The region is the
 * rectangle itself; hit testing goes through {@link #contains(int, int)}.
 */
public abstract class LayerMouseRegion extends Rectangle
  implements MouseListener, MouseMotionListener
{
  /** Whether press, release and click events are sent to the region. */
  public boolean sendMouseEvents()
  {
    return false;
  }

  /** Whether move and drag events are sent to the region. */
  public boolean sendMouseMotionEvents()
  {
    return false;
  }

  public String getToolTipText()
  {
    return null;
  }

  /** A gesture (e.g. a drag) was cancelled; returns true if the region handled it. */
  public boolean handleCanceledGesture()
  {
    return false;
  }

  protected void paintRegion(Component c, Graphics g, int x, int y)
  {
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void mousePressed(MouseEvent e)
  {
  }

  public void mouseReleased(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  public void mouseDragged(MouseEvent e)
  {
  }

  public void mouseMoved(MouseEvent e)
  {
  }
}
