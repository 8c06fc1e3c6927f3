// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.dnd;

public class DragImageDataTransferPlugin
{
  public DragImageDataTransferPlugin(oracle.bali.xml.model.XmlUsage usage)
  {
  }
}
