// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui;

import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;

/**
 * Creates the GUI for a usage over a view; null if the factory has none for the usage.
 */
public abstract class XmlGuiFactory
{
  public abstract XmlGui createGui(XmlView view, XmlUsage usage);
}
