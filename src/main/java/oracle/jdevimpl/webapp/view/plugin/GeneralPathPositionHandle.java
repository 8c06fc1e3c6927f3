package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Rectangle;
import java.awt.Shape;

import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.view.GeometryUtils;

/**
 * Abstract implementation of a position handle which works internally with a general path to describe itself.
 * The path can be viewed as series of points.  These points do not have to be connected.
 */
public abstract class GeneralPathPositionHandle extends AbstractPositionHandle {

  public GeneralPathPositionHandle(ViewManager viewManager) {
    super(viewManager);
  }


  public Rectangle getBounds() {
    return getShape().getBounds();
  }


  public Shape getShape() {
    ensureShapes();
    return m_PositionShape;
  }


  public Shape[] getShapes() {
    ensureShapes();
    return m_PositionShapes;
  }


  public void invalidateShapes() {
    m_RecalculateShapes = true;
  }


  /**
   * the general path representing the path this handle describes
   * @return array of shapes which describes a more refined version of what is described in the bounds.
   */
  protected abstract Shape[] calculateShapes();


  /**
   * ensure the general path is calculated
   */
  void ensureShapes() {
    if (!m_RecalculateShapes) {
      return;
    }

    // calculateShapes runs only when invalidated; subclasses must call invalidateShapes when their
    // geometry changes.
    Shape[] shapes = calculateShapes();

    if (shapes == null || shapes.length == 0) {
      m_PositionShape = new Rectangle();
    } else {
      m_PositionShape = GeometryUtils.getEnclosingShape(shapes);
    }
    // getShapes always returns exactly one enclosing shape, so the separate pieces are not exposed
    // to painters.
    m_PositionShapes = new Shape[] { m_PositionShape };
    m_RecalculateShapes = false;
  }

  Shape[] m_PositionShapes;
  Shape m_PositionShape;
  boolean m_RecalculateShapes = true;
}
