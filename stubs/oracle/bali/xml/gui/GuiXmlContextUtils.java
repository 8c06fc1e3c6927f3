// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui;

import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;

/**
 * Helpers over GUI contexts.
 */
public final class GuiXmlContextUtils
{
  private GuiXmlContextUtils()
  {
  }

  /** The GUI of the context for the usage, created if needed; null for no context. */
  public static XmlGui getGui(GuiXmlContext context, XmlUsage usage)
  {
    return getGui(context, usage, true);
  }

  public static XmlGui getGui(GuiXmlContext context, XmlUsage usage, boolean createIfNecessary)
  {
    return (context == null) ? null : context.getGui(usage, createIfNecessary);
  }

  /**
   * Creates a GUI through the factory and starts it once it is fully built; null if the
   * factory makes none.
   */
  public static XmlGui createGui(XmlGuiFactory factory, XmlView view, XmlUsage usage)
  {
    XmlGui gui = factory.createGui(view, usage);
    if (gui != null)
      gui.created();
    return gui;
  }
}
