// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.swing.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.swing.util.PointToModelFinder;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.javatools.datatransfer.DefaultExtendedTransferable;
import oracle.javatools.datatransfer.ExtendedTransferable;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Drops XML fragments (or text) into a GUI's view at the position the point-to-model finder
 * gives for the mouse. While a drag is over the GUI its context knows the transferable; the drop
 * location follows the mouse.
 */
public class ModelDropHandler implements DropTargetListener
{
  public ModelDropHandler(XmlGui gui, PointToModelFinder finder)
  {
    _gui = gui;
    _finder = finder;
  }

  public XmlGui getXmlGui()
  {
    return _gui;
  }

  public XmlView getModel()
  {
    return (_gui == null) ? null : _gui.getView();
  }

  protected PointToModelFinder getPointToModelFinder()
  {
    return _finder;
  }

  /** The transferable being dragged over the GUI, or null. */
  protected ExtendedTransferable getCurrentTransferable()
  {
    GuiXmlContext context = (_gui == null) ? null : _gui.getGuiContext();
    return (context == null) ? null : context.getDropTransferable();
  }

  //////////////////////////////////////////////////////////////////////////////
  // Hooks
  //////////////////////////////////////////////////////////////////////////////

  protected void dropStartedHook()
  {
  }

  protected void dropStoppedHook()
  {
  }

  /** The drop location moved (null: no place to drop). */
  protected void handleDropLocationChange(DomPosition pos)
  {
  }

  /** The drop location for the point. */
  protected DomPosition findDropPosition(Component component, Point location)
  {
    return (_finder == null) ? null : _finder.getClosestPosition(component, null, location.x, location.y);
  }

  //////////////////////////////////////////////////////////////////////////////
  // DropTargetListener
  //////////////////////////////////////////////////////////////////////////////

  public void dragEnter(DropTargetDragEvent dtde)
  {
    GuiXmlContext context = (_gui == null) ? null : _gui.getGuiContext();
    if (context != null)
    {
      Transferable t = ModelDragHandler._draggedTransferable;
      try
      {
        if (t == null)
          t = dtde.getTransferable();
      }
      catch (RuntimeException e)
      {
        t = null;
      }
      context.setDropTransferable((t == null) ? null :
                                  (t instanceof ExtendedTransferable) ? (ExtendedTransferable)t :
                                  new DefaultExtendedTransferable(t));
    }
    dropStartedHook();
    dragOver(dtde);
  }

  public void dragOver(DropTargetDragEvent dtde)
  {
    DomPosition pos = findDropPosition(dtde.getDropTargetContext().getComponent(), dtde.getLocation());
    pos = outsideDragged(pos);
    updateDropLocation(pos);
    if (pos == null)
      dtde.rejectDrag();
    else
      dtde.acceptDrag(chooseAction(dtde.getDropAction()));
  }

  public void dropActionChanged(DropTargetDragEvent dtde)
  {
    dragOver(dtde);
  }

  public void dragExit(DropTargetEvent dte)
  {
    endDrag();
  }

  public void drop(DropTargetDropEvent dtde)
  {
    DomPosition pos = findDropPosition(dtde.getDropTargetContext().getComponent(), dtde.getLocation());
    pos = outsideDragged(pos);
    boolean done = false;
    try
    {
      if (pos != null)
      {
        dtde.acceptDrop(chooseAction(dtde.getDropAction()));
        done = performDrop(dtde.getTransferable(), pos);
      }
      else
      {
        dtde.rejectDrop();
      }
    }
    finally
    {
      dtde.dropComplete(done);
      endDrag();
    }
  }

  /** Inserts the transferable's fragment (or text) at the position; true if it did. */
  protected boolean performDrop(Transferable transferable, DomPosition position)
  {
    XmlView view = getModel();
    if (view == null || transferable == null || position == null)
      return false;
    List<Node> nodes = new ArrayList<Node>();
    try
    {
      if (transferable.isDataFlavorSupported(XmlTransferUtils.FLAVOR_DOCUMENTFRAGMENT))
      {
        DocumentFragment fragment =
          (DocumentFragment)transferable.getTransferData(XmlTransferUtils.FLAVOR_DOCUMENTFRAGMENT);
        for (Node n = fragment.getFirstChild(); n != null; n = n.getNextSibling())
          nodes.add(n);
      }
      else if (transferable.isDataFlavorSupported(XmlTransferUtils.FLAVOR_XMLKEY))
      {
        // a node to be made, as dragged from a palette
        XmlKey key = (XmlKey)transferable.getTransferData(XmlTransferUtils.FLAVOR_XMLKEY);
        return key != null && view.insertXmlKey(key, position) != null;
      }
      else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor))
      {
        String text = (String)transferable.getTransferData(DataFlavor.stringFlavor);
        if (text != null && text.length() > 0)
          nodes.add(view.getDocument().createTextNode(text));
      }
      if (nodes.isEmpty())
        return false;
      if (ModelDragHandler._draggedNodes != null)
        view.getBaseModel().getContext().setTransactionToken(ModelDragHandler._moveToken);
      view.insertNodes(position, "Drop", nodes, true);
      return true;
    }
    catch (XmlCommitException e)
    {
      return false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  /** The position, or null inside the nodes being dragged (a move would delete its own drop). */
  private static DomPosition outsideDragged(DomPosition pos)
  {
    List<Node> dragged = ModelDragHandler._draggedNodes;
    for (int i = 0; pos != null && dragged != null && i < dragged.size(); i++)
    {
      if (DomUtils.isNodeOrDescendant(pos.getContainerNode(), dragged.get(i)))
        pos = null;
    }
    return pos;
  }

  private void updateDropLocation(DomPosition pos)
  {
    if (pos == _lastLocation || (pos != null && pos.equals(_lastLocation)))
      return;
    _lastLocation = pos;
    handleDropLocationChange(pos);
  }

  private void endDrag()
  {
    _lastLocation = null;
    handleDropLocationChange(null);
    dropStoppedHook();
    GuiXmlContext context = (_gui == null) ? null : _gui.getGuiContext();
    if (context != null)
      context.setDropTransferable(null);
  }

  private static int chooseAction(int action)
  {
    return (action == DnDConstants.ACTION_NONE) ? DnDConstants.ACTION_COPY : action;
  }

  private final XmlGui _gui;
  private final PointToModelFinder _finder;
  private DomPosition _lastLocation;
}
