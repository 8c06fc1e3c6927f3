package oracle.jdevimpl.webapp.model.css;

/**
 * Dom accessor delegate for matching style rules (selectors).
 * Used to decouple the CSS engine from actual model on which 
 * is it working.
 */
public interface CascadingContext<NodeType>
{
  /**
   * Check if a node matches a particular selector. 
   *
   * @param node node to be checked
   * @param selector selector to be check agains node
   * @param   currentValues values of CSS attributes relative to node.
   *                        If there are some values for node it won't
   *                        apply rules for the node as they have been 
   *                        already applied.
   * @return    true if the selector matches node
   */
  public boolean match(NodeType node, 
                       ContentSelector selector, 
                       CSSValues currentValues);


  /**
   * Check if given node satisfies the specified condition.
   *  
   * @param node node to be checked
   * @param currentValues  values of CSS attributes relative to node.
   */
  public boolean match(NodeType node, 
                       ContentCondition condition,
                       CSSValues currentValues);
                       
  /**
   * Returns null when the node has no ID.
   */
  public String getID(NodeType node);
                           
  /**
   * Class names of the node.
   */
  public String[] getClasses(NodeType node);
  
  /**
   * When onlySpecified is true, only attributes present on the node are considered.
   */
  public String getAttributeValue(NodeType node, 
                                  String attrName, 
                                  boolean onlySpecified);

  public String getNodeName(NodeType node);
  
  /**
   * Tests (a node) whether append child operation is allowed.
   * 
   * @param node  node to be tested
   * @return  true if a child can be added, false otherwise   
   */
  public boolean canAddChild(NodeType node);
}
