// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui;

import oracle.bali.xml.model.XmlUsage;
import oracle.javatools.datatransfer.ExtendedTransferable;

/**
 * An XML context that also keeps the GUIs over its views: created once per usage through the
 * registered factories, one of them the active GUI, and the transferable being dragged over
 * them.
 */
public interface GuiXmlContext
{
  void registerGuiFactory(XmlGuiFactory factory);

  /** The GUI for the usage, created if needed. */
  XmlGui getGui(XmlUsage usage);

  /** The GUI for the usage, created only if asked to. */
  XmlGui getGui(XmlUsage usage, boolean createIfNecessary);

  XmlGui getActiveGui();

  void acquireActiveGui(XmlGui gui);

  void releaseActiveGui(XmlGui gui);

  ExtendedTransferable getDropTransferable();

  void setDropTransferable(ExtendedTransferable transferable);
}
