// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev;

public abstract class AsynchronousXmlVisualEditor
{
  protected AsynchronousXmlVisualEditor(oracle.bali.xml.model.XmlUsage usage)
  {
  }
}
