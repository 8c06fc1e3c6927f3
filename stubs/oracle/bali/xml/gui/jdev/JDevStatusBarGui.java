// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Ide;

/**
 * A GUI that shows text about its view in the IDE's status bar. It is the context's GUI of
 * {@link #STATUS_BAR_USAGE}, made by whichever registered factory creates one.
 */
public class JDevStatusBarGui extends XmlGui
{
  public static final XmlUsage STATUS_BAR_USAGE = new XmlUsage("STATUS_BAR");

  protected JDevStatusBarGui()
  {
    this(null);
  }

  protected JDevStatusBarGui(XmlView view)
  {
    super(view);
  }

  /** Shows the text in the IDE's status bar (clears it for null). */
  public void setStatusText(String text)
  {
    if (Ide.getStatusBar() != null)
      Ide.getStatusBar().setText(text == null ? " " : text);
  }
}
