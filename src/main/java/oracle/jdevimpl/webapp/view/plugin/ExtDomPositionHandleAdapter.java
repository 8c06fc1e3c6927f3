package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;

import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.util.GeometryUtils;

/**
 * This adapter provides an implementation of {@code ExtDomPositionHandle} which
 * can be used for handling extension positions.
 */
public class ExtDomPositionHandleAdapter implements ExtDomPositionHandle {

  /**
   * Constructs ExtDomPositionHandleAdapter based on a {@code PositionHandle}
   * @param handle used for delegation
   */
  public ExtDomPositionHandleAdapter(PositionHandle handle) {
    super();
    m_Handle = handle;
  }
  
  /**
   * Get the outline area of the shapes of this position handle
   */
  public Area getArea() {
    // The outline is rebuilt from the delegate's shapes on every call; nothing is cached.
    return GeometryUtils.getOutlineArea(getShapes());
  }

  /**
   * Get the bounds which complete bound the given shape
   */
  public Rectangle getBounds() {
    // Delegates directly, so the bounds are whatever the wrapped handle computes, including any
    // shape recalculation.
    return m_Handle.getBounds();
  }

  /**
   * Get the more accurate shape associated with this position handle
   * {@code getShape} is primarily used to determine bounds and is for that reason
   * not specialized enough.
   * @return Shape which describes this position handle
   */
  public Shape getShape() {
    return m_Handle.getShape();
  }

  /**
   * Likewise to {@code getShape}, this method provides an array of shapes 
   * instead of providing a collection shape.
   * @return array of shapes which describe this position handle
   */
  public Shape[] getShapes() {
    return m_Handle.getShapes();
  }
  
  private PositionHandle m_Handle;

 
}
