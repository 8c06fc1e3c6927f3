/*
 * Projects an edit-time position to view shapes. ensureShapes, called lazily by the getters, asks
 * the view manager for the shapes of each view position in the stored PositionInfo. It skips
 * detached positions and null shapes, merges overlapping ones, and caches both the array and its
 * enclosing shape. invalidateShapes only raises the flag, so the next getter rebuilds both fields.
 * With no view positions, or none that yield shapes, the cache holds a one-element array with an
 * empty rectangle, which is also the enclosing shape.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.LinkedList;
import java.util.List;

import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.view.GeometryUtils;
import oracle.jdevimpl.webapp.view.PositionInfo;

/**
 * PositionHandle subclass for edit time positions.
 */
public class PositionInfoPositionHandle extends AbstractPositionHandle
{
  private Shape[] m_PositionShapes;
  private Shape   m_PositionShape;
  /**
   * True until the cache is built, and again after invalidateShapes.
   */
  private boolean m_RecalculateShapes;
  private PositionInfo m_PositionInfo;

  public PositionInfoPositionHandle(ViewManager viewManager, PositionInfo
                                    positionInfo)
  {
    super(viewManager);
    m_PositionInfo = positionInfo.copy();
    m_RecalculateShapes = true;
  }

  public Rectangle getBounds()
  {
    // Goes through getShape, so the cache is built first if needed.
    return getShape().getBounds();
  }

  public Shape getShape()
  {
    ensureShapes();
    return m_PositionShape;
  }

  public Shape[] getShapes()
  {
    ensureShapes();
    return m_PositionShapes;
  }

  public void invalidateShapes()
  {
    m_RecalculateShapes = true;
  }

  private void ensureShapes()
  {
    if (!m_RecalculateShapes)
    {
      return;
    }
    EditPosition[] editPositions = m_PositionInfo.getViewPositions();
    List<Shape> shapes;
    if (editPositions != null)
    {
      shapes = getShapes(editPositions);
      if (shapes.isEmpty())
      {
        // The fallback array and the enclosing shape are the same empty rectangle.
        m_PositionShapes = new Shape[] {new Rectangle()};
        m_PositionShape = m_PositionShapes[0];
      }
      else
      {
        m_PositionShapes = shapes.toArray(new Shape[shapes.size()]);
        m_PositionShape = GeometryUtils.getEnclosingShape(m_PositionShapes);
      }
    }
    else
    {
      m_PositionShapes = new Shape[] {new Rectangle()};
      m_PositionShape = m_PositionShapes[0];
    }
    // Cleared only after both cached fields are assigned.
    m_RecalculateShapes = false;
  }

  protected List<Shape> getShapes(EditPosition[] editPositions)
  {
    List<Shape> shapes = new LinkedList<Shape>();
    ViewManager viewManager = getViewManager();
    
    for (EditPosition editPosition : editPositions)
    {
      // A detached position contributes no shapes, the same as a null or empty result.
      Shape[] posShapes = editPosition.detached()
                        ? null
                        : viewManager.getShapes(editPosition);
      if ((posShapes != null) && (posShapes.length != 0))
      {
        for (Shape posShape : posShapes)
        {
          if (posShape != null)
          {
            shapes.add(posShape);
          }
        }
      }
    }
    
    // Combine overlapping shapes, which may belong to different source
    // nodes of the same edit positions
    GeometryUtils.mergeOverlapping(shapes);
    
    return shapes;
  }
}
