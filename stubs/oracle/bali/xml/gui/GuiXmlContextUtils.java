// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui;

public final class GuiXmlContextUtils
{
  private GuiXmlContextUtils()
  {
  }
}
