// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model.event;

import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlModelListener;

/**
 * An XmlModelListener whose methods do nothing.
 */
public class XmlModelAdapter implements XmlModelListener
{
  public void listenerAttached(XmlModelEvent event)
  {
  }

  public void listenerDetached(XmlModelEvent event)
  {
  }

  public void modelChanged(XmlModelEvent event)
  {
  }

  public void invalidate(XmlModelEvent event)
  {
  }

  public void noChange(XmlModelEvent event)
  {
  }
}
