package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Iterator Interface for ONode.  Extended by subclasses to create different types of iterators for iterating against
 * the wysiwyg dom.
 * <p>
 * This interface mirrors org.w3c.dom.traversal.NodeIterator, adapted for ONode.
 */
public interface NodeIterator
{
  /**
   * Get current filter.
   * @return NodeFilter current Node filter being used.
   */
  NodeFilter getFilter();
  
  /**
   * Resets filter.
   * @param filter New filter to use.
   */
  void resetFilter(NodeFilter filter);
  
  /**
   * Sets whether we are using this Iterator just for children of the current node
   * as opposed to any more than that.
   * @param childrenOnly - are children only or not.
   */
  void resetChildrenOnly(boolean childrenOnly);
  
  /**
   * Set the current position for the iterator.
   */
  void resetCurrentNode(ONode position);


  /**
   * Re-establishes the root for this iterator as newRoot.
   */
  void resetRoot(ONode newRoot);

  /**
   * Returns the root set at creation or by resetRoot.
   */
  ONode getRoot();
   
  /**
   * Returns the next node in the set and advances the position of the iterator 
   * in the set. After a NodeIterator is created, the first call to nextNode returns
   * the first node in the set.
   * @return The next ONode in the set being iterated over, or null if there are no 
   *   more members in that set.
   */
  ONode nextNode();

  /**
   * Returns the previous node in the set and moves the position of the NodeIterator
   * backwards in the set.
   * @return The previous node in the set being iterated over, or null if there is 
   * no previous member. 
   */
  ONode previousNode();

  /**
   * Detaches iterator from tree.
   */
  void detach();
}
