package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Filter Interface for ONode.  Extended by subclasses to create different types of filters for iterating against
 * the wysiwyg dom.
 * <p>
 * This interface mirrors org.w3c.dom.traversal.NodeFilter, adapted for ONode.
 */
public interface NodeFilter
{
  /**
   * The values match the org.w3c.dom.traversal.NodeFilter constants.
   */
  short FILTER_ACCEPT = 1;
  short FILTER_REJECT = 2;
  short FILTER_SKIP = 3;

  /**
   * Test whether a specified node is visible in the logical view of a
   * ONodeIterator or ONodeWalker.
   * @param node The node to check to see if it passes the filter or not.
   * @return a constant to determine whether the node is accepted,
   *   rejected or skipped, as defined above.
   */
  short acceptNode(ONode node);
}
