package oracle.jdevimpl.webapp.model.range;

/**
 * PositionObserver
 * Position is observer for node modifications.
 * Observer is notified when position modifies ConatinerNode or Index field.
 */
public interface PositionObserver {

  /**
   * Called after updatePosition has replaced the container or the index.
   */
  public void positionMoved();
  
}
