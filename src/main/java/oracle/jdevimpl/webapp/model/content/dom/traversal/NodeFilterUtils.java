package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Utils to be used for iterating over the document and finding the occurrence number of a given child
 * under its parent for the specified filter - i.e. will return 1 if the child passed is the second
 * element of the same type as childNode encountered under the parent.
 */
public class NodeFilterUtils
{
  /**
   * Indicates what index among all the nodes under the parent accepted by the filter
   * the child is, starting from 0.
   * 
   * @param parent The parent whose children are inspected
   * @param child The child for which we must determine the index
   * @param nodeFilter the filter used to select siblings
   * 
   * @return The index, or -1 if child is not a child of parent
   */
  public static int indexOf(ONode parent, ONode child, NodeFilter nodeFilter)
  {
    // Counts only the nodes the filter lets the iterator return, so the result is a position among
    // filtered nodes. For example, if the child is the third match, the result is 2.
    int index = 0;
    
    // the algorithm below is O(n) where n is the number of total siblings
    // of the child. It would be much faster to have this method take
    // a node of the same type first, then walk the siblings first backward
    // then forward from child, meaning we would stop at each end of the children
    
    NodeIterator nodeIterator = parent.getDocument().createNodeIterator(parent, 
                                                                  nodeFilter);
    // The finally block detaches the iterator on both the found path and the not-found path.
    try
    {
      ONode node;
      while ((node = nodeIterator.nextNode()) != null)
      {
        if (node == child)
        {
          return index;
        }
        ++index;
      }
      // given child is not a child of the parent
      return -1;
    }
    finally
    {
      nodeIterator.detach();
    }
  }
  
  private NodeFilterUtils()
  {}
}
