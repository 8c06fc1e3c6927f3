// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui;

public abstract class XmlGuiFactory
{
  public abstract XmlGui createGui(oracle.bali.xml.model.XmlView view, oracle.bali.xml.model.XmlUsage usage);
}
