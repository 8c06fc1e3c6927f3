package oracle.jdevimpl.webapp.model.events;

/**
 * <P>
 * A Listener class for the WebApp Model.
 * Used to inform a listener that the WebApp Model has changed for one of the following reasons:
 * <UL>
 * <LI> A load is about to begin on a document
 * <LI> A load has just completed on a document
 * <LI> An OMutationEvent has been performed on an ONode, OAttribute or an OTextContent
 * <LI> An edit has begun, ended or been cancelled on a document
 * </UL>
 */
public interface DocumentListener
{
  /**
   * Called to notify the listener that the document was loaded or is about to be loaded
   * @param evt LoadEvent to notify of the load
   */
  public void loadPerformed(LoadEvent evt);


  /**
   * Called to notify the listener that a change was performed on a content within a document
   * @param evt Event that fired which notified the listener of the change
   */
  public void contentChanged(ONodeEvent evt);


  /**
   * Called to notify the listener that a change was performed on an attribute within a document
   * @param evt Event that fired which notified the listener of the change
   */
  public void attributeChanged(OAttributeEvent evt);


  /**
   * Called to notify the listener that a change was performed on a text content within a document
   * @param evt Event that fired which notified the listener of the change
   */
  public void textChanged(OTextEvent evt);


  /**
   * Called to notify the listener of a change in the edit state of the document
   * @param evt EditEvent to notify of the edit
   */
  public void editPerformed(EditEvent evt);
}
