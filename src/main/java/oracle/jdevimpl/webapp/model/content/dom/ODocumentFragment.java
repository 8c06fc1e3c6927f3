package oracle.jdevimpl.webapp.model.content.dom;

/**
 * Content fragment root. A ODocumentFragment node is just a container for
 * ONode's.
 * 
 * @see ODocument
 */
public interface ODocumentFragment 
{
  /**
   * Returns the ODocument containing this fragment.
   * 
   * @return document
   */
  ODocument getDocument();

  /**
   * Returns the number of children in this fragment.
   * 
   * @return the number of children
   */
  int getChildCount();

  /**
   * Returns the child at the specified index in this fragment's child array.
   * 
   * @param childIndex
   * 
   * @return the child of this parent node at the specified index
   */
  OContent getChildAt(int childIndex);

  /**
   * Searches for the specified child in this fragment's child array and returns
   * the index of the child in the array.
   * 
   * @return the index of node
   */
  int indexOf(ONode node);

  /**
   * Clones this document fragment and all its children.
   */
  ODocumentFragment cloneDeep();  
}
