package oracle.jdevimpl.webapp.model.content.dom;

import oracle.jdevimpl.webapp.model.range.PositionImpl;

/**
 * Internal interface implemented by ONode implementations
 *
 */
public interface InternalNode
{
  /**
   * Used to set the document of an ONode
   * @param document The document that owns this node
   */
  public void setDocument(GenericDocument document);
  
  /**
   * Used to set the parent of an ONode
   * @param parent The parent
   */
  public void setParent(OElement parent);

    /**
     * Keeps the node's position list ordered by index.
     */
    public void link(PositionImpl position);
    public void unlink(PositionImpl position);
    /**
     * Moves every position in this subtree onto node at the given index.
     */
    public void moveInsidePositions(InternalNode node, int index);
    public void destroyPositions();

    public void setFlag(short flag);
  public void unsetFlag(short flag);  
}
