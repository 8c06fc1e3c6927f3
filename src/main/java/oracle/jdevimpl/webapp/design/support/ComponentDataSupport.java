package oracle.jdevimpl.webapp.design.support;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.utils.DesignTimeNodeUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.Properties;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

/**
 * Provides a number of static methods related to linking component data
 * to component nodes in the view document.
 */
public final class ComponentDataSupport
{
  /*
    Gets the componentData from the request
   */
  public static Map<String, List<Object>> getComponentData(HttpServletRequest request)
  {
    Map<String, List<Object>> componentData =
      DesignTimeNodeUtils.getComponentData(request);
    return componentData;
  }
  
  /**
   * Sets the property {@code Properties.COMPONENT_DATA} on the first view
   * node mapped to each component id in the component data map.
   * 
   * @param docContext Design time context for the parsed file
   * @param viewDocument The view document to pick up all the components 
   * from
   * @param componentData The component data map to find and update the 
   * view document node with the associated component data to
   */
  public static void setComponentDataInView(
   DesignTimeDocumentContext docContext,
   OViewDocument             viewDocument,
   Map<String, List<Object>> componentData) 
  {
    Set<Map.Entry<String, List<Object>>> entrySet = 
      componentData.entrySet();
    Iterator<Map.Entry<String, List<Object>>> iter = 
      entrySet.iterator();
    while(iter.hasNext()) 
    {
      Map.Entry<String, List<Object>> entry = iter.next();
      String componentId = entry.getKey();
      // componentId could have a prefix
      int lastCharOfPrefix = componentId.lastIndexOf("_");
      // Only the text after the last underscore is used as the id, so "a_b_c1" becomes "c1"; an id
      // without an underscore is kept whole.
      if(lastCharOfPrefix != -1)
      {
        componentId = componentId.substring(lastCharOfPrefix + 1);
      }
      List<ONode> viewNodes = 
        docContext.getMappedViewNodes(componentId, viewDocument); 
      // Components with no mapped view node are skipped without error.
      if(viewNodes != null && viewNodes.size() > 0)
      {
        // When several view nodes map to the same id, only the first one gets the data.
        ONode componentNode = viewNodes.get(0);
        componentNode.getProperties().setProperty(Properties.COMPONENT_DATA,entry.getValue());
      }
    }
  }
  
  /**
   * Sets the property {@code Properties.COMPONENT_DATA} on the component node
   * from the component data entry whose component id matches the address of
   * the node's source node.
   * 
   * @param componentNode Source document node for the component element
   * @param componentData The componentdata key,value pairs
   */
  public static void setComponentDataInView(ONode componentNode,
                                            Map<String,List<Object>>        componentData)
  {      
    // The node must come from a source document, because its address is what the keys are matched
    // against.
    assert (componentNode.getSourceNode() != null);
    String componentNodeAddress = 
        DesignTimeUtil.getAddress(componentNode.getSourceNode());
    for(Map.Entry<String, List<Object>> entry : componentData.entrySet()) 
    {
      String componentId = entry.getKey();
      int lastCharOfPrefix = componentId.lastIndexOf("_");
      if(lastCharOfPrefix != -1)
          componentId = componentId.substring(lastCharOfPrefix + 1);
      // Keys go through the same prefix stripping as in the other overload before they are
      // compared with the node address.
      if(componentNodeAddress.equals(componentId))
      {
        componentNode.getProperties().setProperty(Properties.COMPONENT_DATA,entry.getValue());
        // The first matching entry wins; later entries with the same stripped id are ignored.
        return;
      }
    }
  }
}
