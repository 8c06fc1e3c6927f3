package oracle.jdevimpl.webapp.model.events;

/**
 * Adapter to be easily overridden in order to implement a DocumentListener
 */
public class DocumentAdapter implements DocumentListener
{
  /**
   * DocumentAdapter listener constructor
   */
  public DocumentAdapter()
  {
  }


  /**
   * @see oracle.jdevimpl.webapp.model.events.DocumentListener#loadPerformed(LoadEvent)
   */
  public void loadPerformed(LoadEvent evt)
  {
  }


  /**
   * @see oracle.jdevimpl.webapp.model.events.DocumentListener#contentChanged(ONodeEvent)
   */
  public void contentChanged(ONodeEvent evt)
  {
  }


  /**
   * @see oracle.jdevimpl.webapp.model.events.DocumentListener#attributeChanged(OAttributeEvent)
   */
  public void attributeChanged(OAttributeEvent evt)
  {
  }


  /**
   * @see oracle.jdevimpl.webapp.model.events.DocumentListener#textChanged(OTextEvent)
   */
  public void textChanged(OTextEvent evt)
  {
  }
  /**
   * @see oracle.jdevimpl.webapp.model.events.DocumentListener#editPerformed(EditEvent)
   */
  public void editPerformed(EditEvent editEvent)
  {
  }
}
