package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Rectangle;
import java.awt.Shape;

import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.view.GeometryUtils;

/**
 * Simple extension of <code>GeneralPathPositionHandle</code>, which uses the
 * <code>calculateShapes()</code> method to calculate all shapes of the handle
 * and caches them until they need to be recalculated.
 */
public abstract class MultiGeneralPathPositionHandle extends GeneralPathPositionHandle
{
  /**
   * Constructor.
   * @param viewManager the view manager of this handle.
   */
  public MultiGeneralPathPositionHandle(ViewManager viewManager)
  {
    super(viewManager);
    // Forces the first ensureShapes call to compute shapes.
    m_RecalculateShapes = true;
  }


  @Override
  void ensureShapes()
  {
    if (!m_RecalculateShapes)
    {
      return;
    }
    Shape[] shapes = calculateShapes();
    // With no shapes, an empty rectangle stands in, so callers always get a non-null shape and a
    // one-element array.
    if (shapes == null || shapes.length == 0)
    {
      /* fall back to the default */
      m_PositionShape = new Rectangle();
      m_PositionShapes = new Shape[] {m_PositionShape};
    }
    else
    {
      m_PositionShape = GeometryUtils.getEnclosingShape(shapes);
      m_PositionShapes = shapes;
    }
    // Results stay cached until the flag is set again.
    m_RecalculateShapes = false;
  }
}
