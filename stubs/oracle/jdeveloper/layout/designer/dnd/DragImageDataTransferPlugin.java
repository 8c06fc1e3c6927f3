// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.dnd;

import oracle.bali.xml.model.XmlUsage;
import oracle.javatools.datatransfer.AugmentableTransferable;
import oracle.javatools.datatransfer.DataTransferPlugin;

/**
 * Would add a drag image of the dragged components of the GUI of the usage; the stand-in's
 * drags show the platform's default drag cursor instead, so it adds nothing.
 */
public class DragImageDataTransferPlugin implements DataTransferPlugin
{
  public DragImageDataTransferPlugin(XmlUsage usage)
  {
    _usage = usage;
  }

  public XmlUsage getXmlUsage()
  {
    return _usage;
  }

  public void augment(AugmentableTransferable transferable)
  {
  }

  private final XmlUsage _usage;
}
