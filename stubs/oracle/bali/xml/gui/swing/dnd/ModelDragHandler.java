// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.swing.dnd;

public class ModelDragHandler implements java.awt.dnd.DragGestureListener
{
  public ModelDragHandler(oracle.bali.xml.gui.XmlGui gui, Object a, Object b)
  {
  }

  public void dragGestureRecognized(java.awt.dnd.DragGestureEvent dge)
  {
  }
}
