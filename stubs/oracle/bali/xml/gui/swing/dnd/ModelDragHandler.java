// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.swing.dnd;

import java.awt.Cursor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.swing.util.PointToModelFinder;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.share.TransactionToken;

import org.w3c.dom.Node;

/**
 * Starts dragging the selection of a GUI's view: the view's transferable of the selected nodes
 * is dragged; when it ends in a move, the dragged nodes are deleted from the view (in the same
 * undoable step as the drop when it went into the same model).
 */
public class ModelDragHandler extends DragSourceAdapter implements DragGestureListener
{
  public ModelDragHandler(XmlGui gui, PointToModelFinder finder, Cursor dragCursor)
  {
    _gui = gui;
    _dragCursor = dragCursor;
  }

  public XmlGui getXmlGui()
  {
    return _gui;
  }

  /** Whether the gesture starts a drag: when the view has selected nodes. */
  protected boolean shouldStartDrag(DragGestureEvent ev)
  {
    XmlView view = (_gui == null) ? null : _gui.getView();
    if (view == null)
      return false;
    view.acquireReadLock();
    try
    {
      return view.getSelection().getSelectedNodesCount() > 0;
    }
    finally
    {
      view.releaseReadLock();
    }
  }

  public void dragGestureRecognized(DragGestureEvent dge)
  {
    if (!shouldStartDrag(dge))
      return;
    XmlView view = _gui.getView();
    Transferable transferable;
    view.acquireReadLock();
    try
    {
      _draggedNodes = new ArrayList<Node>(view.getSelection().getSelectedNodesList());
      _moveToken = new TransactionToken();
      transferable = view.createTransferable();
      _draggedTransferable = transferable;
    }
    finally
    {
      view.releaseReadLock();
    }
    if (transferable == null)
      return;
    try
    {
      dge.startDrag(_dragCursor, transferable, this);
    }
    catch (InvalidDnDOperationException e)
    {
      _draggedNodes = null;
      _draggedTransferable = null;
    }
  }

  public void dragDropEnd(DragSourceDropEvent dsde)
  {
    List<Node> dragged = _draggedNodes;
    _draggedNodes = null;
    _draggedTransferable = null;
    if (!dsde.getDropSuccess() || dsde.getDropAction() != DnDConstants.ACTION_MOVE ||
        dragged == null || dragged.isEmpty())
      return;
    XmlView view = _gui.getView();
    List<Node> stillThere = new ArrayList<Node>();
    for (Node n : dragged)
    {
      if (n.getParentNode() != null)
        stillThere.add(n);
    }
    // when the drop went into this same model, the delete joins its insert in one undoable step
    view.getBaseModel().getContext().setTransactionToken(_moveToken);
    view.startTransaction("Move");
    boolean done = false;
    try
    {
      view.deleteNodes("Move", stillThere, false);
      view.commitTransaction();
      done = true;
    }
    catch (XmlCommitException e)
    {
      // The move leaves the dragged nodes where they were.
    }
    finally
    {
      if (!done)
        view.rollbackTransaction();
    }
  }

  private final XmlGui _gui;
  private final Cursor _dragCursor;
  /** The nodes of the drag that runs (one at a time); drops do not go inside them. */
  static List<Node> _draggedNodes;
  /** The transferable of the drag that runs as made (the drop target gets a copy without its metadata). */
  static Transferable _draggedTransferable;
  /** Ties a drop of the drag that runs to the move's delete (in one model, one undoable edit). */
  static TransactionToken _moveToken;
}
