// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.swing.dnd;

public class ModelDropHandler extends java.awt.dnd.DropTargetAdapter
{
  public ModelDropHandler(oracle.bali.xml.gui.XmlGui gui, oracle.bali.xml.gui.swing.util.PointToModelFinder finder)
  {
  }

  public void drop(java.awt.dnd.DropTargetDropEvent dtde)
  {
  }
}
