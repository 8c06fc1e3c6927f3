package oracle.jdevimpl.webapp.model.range;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * A boundary point held as a container node plus an index into it.
 */
public interface Position {

    /**
   * Returns the ONode which contains this position.
   * @throws IllegalStateException if position is detached.
   */
  public ONode getContainer();
  
  /**
   * This is a child index or a character offset, depending on the container's type.
   */
  public int getIndex();

  public void moveTo(ONode parent, int offset);
  
  public void moveAfter(ONode parent, int offset);
}
