package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * An component may have one or more positions associated with it
 * (especially when it is partially split, i.e. is distributed accross
 * view components). Each position represents a part of the enclosing
 * component.
 */
public interface PositionHandle
{
  /**
   * Returns the minimum rectangle that encloses the projected
   * shapes of this handle.
   * {@see #getShapes}
   * @return smallest rectangle containing the projected shapes of
   * this handle.
   */
  public Rectangle getBounds();

  /**
   * Returns an enclosing outline the combines the projected shapes
   * of this handle. The outline may be disjoint, i.e. the resulting
   * shape might not be connected.
   * {@see #getShapes}
   * @return shape enclosing the projected shapes of this handle.
   */
  public Shape getShape();

  /**
   * Returns the individual shapes that this handle projects to to cover
   * each portion of the enclosing component spanned by this handle.
   * @return the individual projected shapes of this handle.
   */
  public Shape[] getShapes();

  /**
   * Invalidates this handles mapping to their projected shapes. This
   * forces a new mapping when {@link #getShape} or {@link #getShapes}
   * is called next.
   */
  public void invalidateShapes();

  /**
   * Asks the owner to repaint the given area of the render component.
   */
  public void requestRepaint(Rectangle bounding);

  /**
   * Graphics of the renderer used for direct painting.
   */
  public Graphics2D getGraphics();

  /**
   * Component the projected shapes are drawn on; painters use its size to clip shapes.
   */
  public Component getComponent();
}
