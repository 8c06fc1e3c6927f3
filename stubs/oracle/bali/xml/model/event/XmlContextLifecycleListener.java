// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model.event;

import oracle.bali.xml.model.XmlContext;

/**
 * Told when an XmlContext is about to be disposed.
 */
public interface XmlContextLifecycleListener
{
  void preContextDisposal(XmlContext context);
}
