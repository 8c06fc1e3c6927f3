package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Rectangle;
import java.awt.Shape;

import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.view.GeometryUtils;

public class EditPositionHandle extends AbstractPositionHandle {

  /**
   * Create a new PositionHandle given the viewmanager and position.
   * @param viewManager 
   * @param pos the position associated with this position
   */
  public EditPositionHandle(ViewManager viewManager, EditPosition pos) {
    super(viewManager);
    m_EditPosition = pos;
    m_RecalculateShapes = true;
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
   * ensure the shapes are calculated
   */
  private void ensureShapes() {
    if (!m_RecalculateShapes) {
      return;
    }
    Shape[] posShapes;
    ViewManager viewManager = getViewManager();
    // A detached position has no view geometry and gets an empty rectangle.
    if (m_EditPosition.detached()) {
      // will not have anything to return
      posShapes = null;
    } else {
      // Get the shapes for this position
      posShapes = viewManager.getShapes(m_EditPosition);
    }
    
    
    if (posShapes == null || posShapes.length == 0) {
      m_PositionShapes = new Shape[] {new Rectangle()};
      m_PositionShape = m_PositionShapes[0];
    } else {
      // Calculate the position bounds
      m_PositionShape = GeometryUtils.getEnclosingShape(posShapes);
      m_PositionShapes = new Shape[posShapes.length];
      System.arraycopy(posShapes, 0, m_PositionShapes, 0, posShapes.length);
    }
    m_RecalculateShapes = false;
  }

  private Shape[] m_PositionShapes;
  private Shape m_PositionShape;
  private boolean m_RecalculateShapes;
  
  private EditPosition m_EditPosition;

}
