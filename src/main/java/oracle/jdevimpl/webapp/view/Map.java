package oracle.jdevimpl.webapp.view;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.MetadataNodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;

/**
 * An image map and the areas it contains.
 */
public class Map
{
  
  /**
   * Collects the area and anchor nodes below the map node.
   * @param mapNode the map node.
   */
  Map(ONode mapNode)
  {
    m_Node = mapNode;
    if (m_Node.mayHaveChildren())
    {
      // The iterator visits every area and anchor node below the map, not only direct children.
      NodeIterator iter = m_Node.getDocument().createNodeIterator(m_Node,
                                                                  new MetadataNodeFilter
                                                                    (new Object[]
                                                                      {HtmlMetadataKeys.AREA_EL,
                                                                       HtmlMetadataKeys.A_EL})
                                                                    );
      for (ONode areaNode = (ONode)iter.nextNode();
           areaNode != null;
           areaNode = (ONode)iter.nextNode())
      {
        // Anchors are included, so a map can take its areas from anchor elements as well as area
        // elements.
        addArea(areaNode);
      }
    }
  }
  
  public ONode  getNode()
  {
    return(m_Node);
  }
  
  public String getName()
  {
    // Maps are found by this name attribute; it may be null if the node lacks one.
    return(getNode().getAttributeValue("name"));
  }
  
  /**
   * @param x
   * @param y
   * @param mapWidth
   * @param mapHeight
   * @return the first area containing the point, or null.
   */
  public MappedArea getArea(int x, int y,
                            int mapWidth, int mapHeight)
  {
    // The map keeps insertion order, so when areas overlap the one added first is returned.
    Collection<MappedArea>  areas = m_AreaNodeToAreaMap.values();
    for (MappedArea area : areas)
    {
      if (area.contains(x, y, mapWidth, mapHeight))
        return(area);
    }
    return(null);
  }
  
  /**
   * @param areaNode
   * @return the area for the node, or null.
   */
  public MappedArea getArea(ONode areaNode)
  {
    return(m_AreaNodeToAreaMap.get(areaNode));
  }
  
  void addArea(ONode areaNode)
  {
    // Removing first means a re-added node gets a fresh area with its shape rebuilt.
    removeArea(areaNode);
    m_AreaNodeToAreaMap.put(areaNode, new MappedArea(areaNode));
  }
  
  void removeArea(ONode areaNode)
  {
    m_AreaNodeToAreaMap.remove(areaNode);
  }
  
  void updateArea(ONode areaNode)
  {
    // Only drops the cached shape; it is rebuilt from the node's attributes on next use.
    MappedArea area = m_AreaNodeToAreaMap.get(areaNode);
    if (area != null)
      area.invalidate();
  }
  
  private final ONode m_Node;
  private HashMap<ONode,MappedArea> m_AreaNodeToAreaMap = new LinkedHashMap<ONode,MappedArea>();
}
