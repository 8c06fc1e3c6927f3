package oracle.jdevimpl.webapp.faces.backingfile;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Addin;

/**
 * Keeps the backing bean source of an auto-bound JSF page in step with the page.
 */
public class BackingFileSupportAddin
  implements Addin
{
  public BackingFileSupportAddin()
  {
  }

  public void initialize()
  {
  }

  /**
   * Creates or updates the backing bean source of the page.
   */
  public static void synchBackingFile(JDevXmlContext xmlContext)
  {
  }
}
