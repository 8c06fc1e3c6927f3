/*
 * Keeps per-request design-time state under two fixed attribute names: a stack of node ids and a
 * map from node id to a list of component data. The Map-based methods create each structure on
 * first use and store it back, while the ServletRequest getters only read those attribute names.
 * getRenderErrorNodeId also removes the stack, so it answers only once per request.
 */
package oracle.jdevimpl.webapp.design.renderer.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.ServletRequest;

/**
 * Utility class
 *
 */
public class DesignTimeNodeUtils
{
  public DesignTimeNodeUtils()
  {
  }
  
  public static final String DESIGN_TIME_NODEIDS_STACK = "_ora_jdev_dte_node_ids";
  public static final String DESIGN_TIME_COMPONENTDATA_MAP = "_ora_jdev_dte_component_data";

  /**
   * @param requestMap The request, as a Map&lt;String,Object&gt;.
   * @return a Stack&lt;String&gt; containing the node id's
   */
  public static Stack<String> getNodeIdsStack(Map<String,Object> requestMap)
  {
    @SuppressWarnings("unchecked") Stack<String> nodeIdsStack = (Stack<String>) requestMap.get(DESIGN_TIME_NODEIDS_STACK);
    // Creating the stack and storing it back lets later calls with the same map share one stack.
    if (nodeIdsStack==null)
    {
      nodeIdsStack = new Stack<String>();
      requestMap.put(DESIGN_TIME_NODEIDS_STACK,nodeIdsStack);
    }
    return  nodeIdsStack;
  }

  /**
   * @param request The current request.
   * @return The node id for the problem code
   */
  public static String getRenderErrorNodeId(ServletRequest request)
  {
    @SuppressWarnings("unchecked") Stack<String> nodeIdsStack = (Stack<String>) request.getAttribute(DESIGN_TIME_NODEIDS_STACK);
    
    if (nodeIdsStack==null)
    {
      return null;
    }
    
    String nodeId = null;
    // The attribute is removed before popping, so a second call on the same request returns null.
    request.removeAttribute(DESIGN_TIME_NODEIDS_STACK);
    
    // Null entries are skipped: after pushes of "a", "b" and null, pops give null then "b", so the
    // result is "b"; an exhausted stack gives null.
    while (nodeId==null && !nodeIdsStack.empty())
    {
      nodeId = nodeIdsStack.pop();
    }
    
    return nodeId;
  }
  
  public static void addComponentData(Map<String, Object> requestMap, String nodeId, Object data)
  {
    @SuppressWarnings("unchecked") HashMap<String, ArrayList<Object>> compDataMap = (HashMap<String, ArrayList<Object>>) requestMap.get(DESIGN_TIME_COMPONENTDATA_MAP);
    if (compDataMap==null)
    {
      compDataMap = new HashMap<String, ArrayList<Object>>(2);
      requestMap.put(DESIGN_TIME_COMPONENTDATA_MAP,compDataMap);
    }
    // Each node id keeps its own list, so repeated calls for one id append in call order rather
    // than replace.
    ArrayList<Object> compDatas = compDataMap.get(nodeId);
    if (compDatas==null)
    {
      compDatas =  new ArrayList<Object>(2);
      compDataMap.put(nodeId,compDatas);
    }
    compDatas.add(data);
  }
  
  @SuppressWarnings("unchecked")
  public static Map<String, List<Object>> getComponentData(ServletRequest request)
  {
    // Returns null when addComponentData stored nothing under this attribute name.
    return (Map<String, List<Object>>) request.getAttribute(DESIGN_TIME_COMPONENTDATA_MAP);
  }


}
