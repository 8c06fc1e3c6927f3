// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev.util;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevStatusBarGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;

/**
 * Helpers of the IDE's XML editors.
 */
public final class JDevUtils
{
  private JDevUtils()
  {
  }

  /** The status-bar GUI of the context, created if needed; null if there is none. */
  public static JDevStatusBarGui getStatusGui(JDevXmlContext context)
  {
    return getStatusGui(context, true);
  }

  public static JDevStatusBarGui getStatusGui(JDevXmlContext context, boolean createIfNecessary)
  {
    if (context == null)
      return null;
    XmlGui gui = context.getGui(JDevStatusBarGui.STATUS_BAR_USAGE, createIfNecessary);
    return (gui instanceof JDevStatusBarGui) ? (JDevStatusBarGui)gui : null;
  }
}
