// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

/**
 * Receives the events of a model or view.
 */
public interface XmlModelListener
{
  /** Called when the listener is added to the model. */
  void listenerAttached(XmlModelEvent event);

  /** Called when the listener is removed from the model. */
  void listenerDetached(XmlModelEvent event);

  /** Called after the outermost transaction that changed the model commits. */
  void modelChanged(XmlModelEvent event);

  /** Called when the model's content was replaced and must be read again. */
  void invalidate(XmlModelEvent event);

  /** Called after an outermost transaction that changed nothing commits. */
  void noChange(XmlModelEvent event);
}
