/*
 * Moves the selection to the nearest node that encloses the current cursor, range or node
 * selection, and names that node in the action's label. getSelectionContainer does the work under
 * the model's read lock. isEnabledImpl uses it to decide whether the action is enabled, getValue
 * uses it to build the display name, and actionPerformed uses it to pick the node to select.
 * Because the result depends on the cursor, the enabled state is also rechecked when the cursor
 * location changes.
 */
package oracle.jdevimpl.webapp.editor.action;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.util.XmlSelectionAction;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

/**
 * Selects the container node of the current selection.
 */
public class SelectContainerAction extends XmlSelectionAction
{
  public static final String SELECT_CONTAINER_COMMAND = "select-container";
  
  public SelectContainerAction(String mnemonicAndDisplayName)
  {
    super(mnemonicAndDisplayName, 
          KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                                 InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK),
          SELECT_CONTAINER_COMMAND, true);

    // Together with isEnabledImpl, this hides the menu entry instead of greying it out whenever no
    // container can be found, for example when the selection sits directly under the document.
    putValue("XmlContext._HIDE_WHEN_DISABLED", Boolean.TRUE);
  }

  protected boolean needToUpdateEnabled(XmlModelEvent evt)
  {
    return (super.needToUpdateEnabled(evt) || 
                   (evt.getCursorLocationPropertyChange() != null));
  }
  
  protected boolean isEnabledImpl()
  {
    AbstractModel model = getModel();
    if (model == null)
      return false;

    model.acquireReadLock();
    try
    {
      return getSelectionContainer() != null;
    }
    finally
    {
      model.releaseReadLock();
    }
  }
  
  /**
   * Select the container of the current selection.
   */
  public void actionPerformed(ActionEvent e)
  {
    AbstractModel model = getModel();
    model.acquireReadLock();
    try
    {
      // Check if there's any selection first
      if (model.getSelection().getCursorLocation() == null &&
           model.getSelection().isEmpty())
      {
        // With neither a cursor nor a selection, the method returns before any transaction is
        // started, so there is nothing to roll back.
        return;
      }
    }
    finally
    {
      model.releaseReadLock();
    }
    
    // The transaction is named with the current action name, which getValue builds from the
    // container node.
    model.startTransaction(new TransactionOptions(getValue(Action.NAME).toString(), true));
    boolean actionSucceded = false;
    try
    { 
      Node containerNode = getSelectionContainer();      

      if (containerNode != null)
      {
        XmlDomUtils.setSelection(model, containerNode);
      }

      // The commit also runs when no container was found, so in that case an empty transaction is
      // committed rather than rolled back.
      model.commitTransaction();
      actionSucceded = true;
    }
    catch (XmlCommitException xce)
    {
      actionSucceded = false;
    }
    finally
    {
      if (!actionSucceded)
        model.rollbackTransaction();    }
  }

  private Node getSelectionContainer()
  {
    AbstractModel model = getModel();
    if (model == null)
      return null;

    model.acquireReadLock();
    try
    {
      Node containerNode;
      XmlDomUtils.SelectionState selState = 
                    XmlDomUtils.analyzeSelection(model.getSelection());

      // A cursor takes precedence over a range, and a range takes precedence over a list of
      // selected nodes.
      if (selState.cursor != null)
      {
        DomPosition cursorLoc = selState.cursor;
        containerNode = cursorLoc.getContainerNode();
      }
      else if (selState.range != null)
      {
        DomRange rangeSel = selState.range;
        
        // For a range, both ends are reduced to their container nodes, and those are joined
        // through their lowest common ancestor; positions in two sibling cells of the same row
        // would give that row.
        containerNode = DomUtils.lowestCommonAncestor(
                              rangeSel.getStart().getContainerNode(), 
                              rangeSel.getEnd().getContainerNode());
      }
      else if (selState.nodes != null)
      {
        // A single selected node yields its parent, while several nodes are folded pairwise: for
        // nodes A, B and C the result is lca(lca(A, B), C).
        if (selState.nodes.size() == 1)
        {
          containerNode = ((Node)selState.nodes.get(0)).getParentNode();
        }
        else
        {
          // There are many nodes selected, start with the first one:
          Node lowestCommonAncestor = (Node)(selState.nodes.get(0));
        
          // Compute the lowestCommonAncestor between all the selected nodes:
          for (int i = 1; i < selState.nodes.size(); ++i)
          {
            lowestCommonAncestor = DomUtils.lowestCommonAncestor(
                                     lowestCommonAncestor, 
                                     (Node)selState.nodes.get(i));
          }
          containerNode = lowestCommonAncestor;
        }
      }
      else 
      {
        containerNode = null;
      }

      if (containerNode == null)
        return null;

      // A text-node container is replaced by its parent, so the selection lands on the element
      // that holds the text.
      Node node = (containerNode.getNodeType() == Node.TEXT_NODE) ? 
                      containerNode.getParentNode() : containerNode;

      // A missing parent or the document node counts as no container, which disables the action.
      if (node == null || node.getNodeType() == Node.DOCUMENT_NODE)
        return null; 

      return node;
    }
    finally
    {
      model.releaseReadLock();
    }
  }

  public Object getValue(String key)
  {
    if (Action.NAME.equals(key))
    {
      Node node = getSelectionContainer();
      if (node != null)
      {
        String slbl = "";
        // The DOM gives a null local name for nodes that are not elements or attributes, and for
        // nodes created without namespace support; in those cases the metadata resolver's short
        // display name is used instead.
        if (node.getLocalName() != null)
        {
          slbl = node.getLocalName();
        }
        else
        {
          AbstractModel model = getModel();
          model.acquireReadLock();
          try 
          {
            slbl = getModel().getXmlMetadataResolver().getShortDisplayName(node);
          }
          finally
          {
            model.releaseReadLock();
          }
        }
        // Message 182 is formatted with the container's label; when there is no container, the
        // code falls through to the superclass's default name.
        return VisualArb.format(182, slbl);
      }
    }
    return super.getValue(key);
  }  
}
