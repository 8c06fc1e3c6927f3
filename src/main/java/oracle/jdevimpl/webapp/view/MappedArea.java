package oracle.jdevimpl.webapp.view;

import java.awt.Rectangle;
import java.awt.Shape;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * An area of an image map, with its shape built lazily from the
 * node's attributes.
 */
public class MappedArea
{
  
  MappedArea(ONode node)
  {
    m_Node = node;
  }
  
  public ONode  getNode()
  {
    return(m_Node);
  }
  
  public boolean contains(int x, int y, int mapWidth, int mapHeight)
  {          
    AreaShape shape = getShape();
    if (shape != null)
      return(shape.contains(x, y, mapWidth, mapHeight));
    return(false);
  }
  
  /**
   * @return the shape of the area, or the whole map rectangle
   * if the area has no shape.
   */
  public Shape getAbsoluteShape(int mapX, int mapY, int mapWidth, int mapHeight)
  {    
    AreaShape shape = getShape();
    if (shape != null)
      return(shape.getAbsoluteShape(mapX, mapY, mapWidth, mapHeight));
    // An area without a usable shape covers the whole map rectangle here, yet contains() reports
    // false for it.
    return(new Rectangle(mapX, mapY, mapWidth, mapHeight));
  }
  
  public void  invalidate()
  {
    // Clearing the shape makes the next call reparse the shape and coords attributes.
    m_Shape = null;
  }
        
  private AreaShape getShape()
  {
    if (m_Shape == null)
    {
      String shapeType   = getNode().getAttributeValue("shape");
      String coordinates = getNode().getAttributeValue("coords");
      // The factory may return null, which leaves the shape unset so it is tried again on each
      // call.
      m_Shape = AreaShapeFactory.createAreaShape(shapeType, coordinates);
    }
    return(m_Shape);
  }
  
  private final ONode  m_Node;
  private AreaShape m_Shape;
}
