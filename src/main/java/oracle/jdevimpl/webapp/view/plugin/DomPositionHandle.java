/*
 * Computes and caches the shapes that mark a DOM position in the rendered view. The ViewManager
 * supplies the target node's shapes, and they are rebuilt lazily on the next getShape, getShapes
 * or getBounds call after invalidateShapes. Before and after positions become thin vertical lines
 * beside each node shape, other positions use each shape's bounding rectangle, and Line2D shapes
 * pass through unchanged. One combined shape is also kept for bounds.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.view.GeometryUtils;

import org.w3c.dom.Node;

public class DomPositionHandle extends AbstractPositionHandle {

  /**
   * Create a new PositionHandle given the viewmanager and position.
   * @param viewManager 
   * @param pos the position associated with this position
   */
  public DomPositionHandle(ViewManager viewManager, DomPosition pos) {
    super(viewManager);
    m_DomPosition = pos;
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
    ViewManager viewManager = getViewManager();
    // Only the vertical extent of each node shape is kept; for example, bounds x=10, y=20, w=30,
    // h=40 give a line at x=8 from y=20 to 60 for before, or at x=42 for after.
    if (m_DomPosition.isBefore() || m_DomPosition.isAfter()) {
      // Before or after positions should be represented with a graphic representation of
      // the position rather than the whole node
      
      Node targetNode = ((DomPosition)m_DomPosition).getTargetNode();
      
      Shape[] shapes = viewManager.getSourceNodeShapes(targetNode);
      
      if (shapes != null && shapes.length > 0) {
        m_PositionShapes = new Shape[shapes.length];
        // Each result slot matches one node shape, so the two arrays have the same length.
        for (int i = 0; i < shapes.length; i++) {
          Shape shape = shapes[i];
          if (shape instanceof Line2D) {
            m_PositionShapes[i] = shape;
          } else {
            Rectangle bounds = null;
            if (shape instanceof Rectangle) {
              bounds = (Rectangle)shape;
            } else {
              bounds = shape.getBounds();
            }
            if (m_DomPosition.isBefore()) {
              m_PositionShapes[i] = new Line2D.Float(bounds.x - MAX_HALF_PROXIMITY,             
                                                     bounds.y,     
                                                     bounds.x - MAX_HALF_PROXIMITY,
                                                     bounds.y + bounds.height);
                                                     
            } else {
              m_PositionShapes[i] = new Line2D.Float(bounds.x + bounds.width + MAX_HALF_PROXIMITY,             
                                                     bounds.y,     
                                                     bounds.x + bounds.width + MAX_HALF_PROXIMITY,
                                                     bounds.y + bounds.height);
            }
                                                  
          }
        }
      
      }

    } else {
      Node targetNode = ((DomPosition)m_DomPosition).getTargetNode();
      Shape[] shapes = viewManager.getSourceNodeShapes(targetNode);    
      if (shapes != null && shapes.length > 0) {
        m_PositionShapes = new Shape[shapes.length];
        for (int i = 0; i < shapes.length; i++) {
          Shape shape = shapes[i];
          if (shape instanceof Line2D) {
            m_PositionShapes[i] = shape;
          } else {
            m_PositionShapes[i] = shape.getBounds();
          }     
        }      
      }
    }
   

    // An empty or missing set becomes one zero-size Rectangle, so callers get a rectangle rather
    // than null.
    if (m_PositionShapes == null || m_PositionShapes.length == 0) {
      m_PositionShapes = new Shape[] {new Rectangle()};
      m_PositionShape = m_PositionShapes[0];
    } else {    
      if (m_PositionShapes.length == 1) {
        m_PositionShape = m_PositionShapes[0];
      } else {
        // With several shapes, the combined shape is the bounding rectangle of their enclosing
        // shape, so it is a Rectangle.
        m_PositionShape = GeometryUtils.getEnclosingShape(m_PositionShapes).getBounds();
      }
    }
    
    // Cleared last, so later calls reuse the cached shapes until invalidateShapes is called.
    m_RecalculateShapes = false;
  }
  
  /**
   * Offset between a node shape's edge and its before or after line.
   */
  private static final int MAX_HALF_PROXIMITY = 2;
 
  private Shape[] m_PositionShapes;
  private Shape m_PositionShape;
  private boolean m_RecalculateShapes;
  
  private DomPosition m_DomPosition;

}
