package oracle.jdevimpl.webapp.editor.action;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.util.XmlModelUtils;
import oracle.bali.xml.util.XmlTransferableSelectionAction;
import oracle.ide.controls.MenuItem;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

/**
 * XmlSel action for deleting the selection.
 */
public class DeleteAction extends XmlTransferableSelectionAction
{
  /**
   * Binds the Delete key with no modifiers to the "clear" command; the action mutates the model
   * and is not kept enabled on its own.
   */
  public DeleteAction(String mnemonicAndDisplayName)
  {
    super(mnemonicAndDisplayName,
          KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
          "clear", 
          false, /*isRemainEnabled*/
          true /*isMutable*/);

    // Marks the action as one that changes the model, so it is treated as a mutating action by the
    // context.
    putValue("XmlContext.MUTATES_MODEL", Boolean.TRUE);
  }

  /**
   * Deletes the selection if the action is enabled.
   *
   * <p> When the action is invoked from a <code>MenuItem</code> and an
   * attribute is selected, the node owning the attribute is deleted instead
   * of deleting at the cursor location.
   */  
  public void actionPerformed(ActionEvent evt)
  {
    // Disable use of the cursor location when executing this action
    // from a menu.
    boolean usingMenu = (evt.getSource() instanceof MenuItem);
    
    // An outer transaction wraps the whole delete, so a failed or disabled delete leaves nothing
    // committed.
    AbstractModel model = getModel();
    model.startTransaction(new TransactionOptions(null));
    boolean commited = false;
    try
    {
      boolean commit = false;
      // Enablement is checked again here with the menu flag, because the flag changes which node
      // is deleted.
      if (isEnabledImpl(usingMenu))
      {
        // Forward deletion (before is false); the nested delete commits its own transaction and
        // reports whether it succeeded.
        commit = delete(model.getSelection(), model, usingMenu, false);
      }

      // Delete the contents of the selection.
      if (commit)
      {
        model.commitTransaction();
        commited = true;        
      }
    }
    catch (XmlCommitException commitExc)
    {
      // A commit failure leaves commited false, so the finally block rolls back.
      commited = false;       
    }
    finally
    {
      // Rollback runs whenever the outer transaction was not committed, including when the action
      // was disabled or delete returned false.
      if (!commited)
        model.rollbackTransaction();
    }
  }

  protected boolean needToUpdateEnabled(XmlModelEvent evt)
  {
    // Enablement depends on the cursor and the range selection, so a change to either one must
    // trigger a recheck.
    return (evt.getCursorLocationPropertyChange() != null) ||
       (evt.getRangeSelectionPropertyChange() != null) ||
       super.needToUpdateEnabled(evt);
  }

  
  /**
   * Returns whether the action is enabled when not invoked from a menu.
   *
   * @return <code>true</code> if enabled,
   * <code>false</code> otherwise
   */
  protected boolean isEnabledImpl()
  {
    return isEnabledImpl(false);
  }  

  /**
   * Action is enabled if the content at the cursor location can be deleted,
   * or, when invoked from a menu with an attribute selected, if the node
   * owning the attribute is deletable. Otherwise
   * <code>super.isEnabledImpl()</code> decides.
   *
   * @return <code>true</code> if enabled,
   * <code>false</code> otherwise
   */
  protected boolean isEnabledImpl(boolean forMenu)
  {
    if (getModel() == null)
      return false;
    
    XmlDomUtils.SelectionState selState = 
                  XmlDomUtils.analyzeSelection(getModel().getSelection());
    
    // A non-null result means the cursor, or the start of the range, points at an attribute.
    Node inNode = getInAttributeNode(selState);
    
    DomPosition cursorLocation = selState.cursor;
    // Disable use of the cursor location when executing this action
    // from a menu.
    if (forMenu && inNode!= null)
    {
        // From a menu with an attribute selected, the owning node is checked instead of the cursor
        // position, so the branch below is skipped.
        cursorLocation = null;
    }

    // Cursor deletion is only possible with a WebAppMetadataResolver, which
    // canDeleteAtCursorLocation requires.
    if (cursorLocation != null && 
        (getModel().getXmlMetadataResolver() instanceof WebAppMetadataResolver))
    {
      WebAppMetadataResolver resolver = 
                  (WebAppMetadataResolver)getModel().getXmlMetadataResolver();
      TreeTraversal traversal = 
                  getTreeTraversal(getModel());        
      // Passing true checks deletion forward from the cursor, matching the Delete key.
      return XmlDomUtils.canDeleteAtCursorLocation(resolver, traversal, 
                                                   cursorLocation, true);
    }
    else if (forMenu && (inNode != null))
    {
      // Only the node that owns the attribute is checked for deletability.
      return getModel().getXmlMetadataResolver().isDeletable(inNode);
    }
    else
      return super.isEnabledImpl();    
  }
  
  /**
   * Entry point for callers with no menu context; before=true deletes backward, as in
   * DeleteReverseAction.
   */
  static boolean delete(Selection selection, 
                        AbstractModel model,
                        boolean before)
  {    
    return delete(selection, model, false, before);
  }
  
  /**
   * Deletes the contents of a selection inside the model.  
   *
   * @param selection The selection to delete
   * @param model The model owning the selection
   * @param usingMenu if the action happened originated by the menu
   * @param before specifies if the deletion direction is backward or forward
   */
  static boolean delete(Selection selection, 
                        AbstractModel model,
                        boolean usingMenu,
                        boolean before)
  {
    // Each return path must leave this transaction either committed or rolled back; the finally
    // block handles the rollback.
    model.startTransaction(new TransactionOptions(null));
    boolean succedded = false;
    try
    { 
      XmlDomUtils.SelectionState selState = 
                  XmlDomUtils.analyzeSelection(selection);

      Node inNode = getInAttributeNode(selState);
      DomPosition cursorLocation = selState.cursor;
      // Disable use of the cursor location when executing this action
      // from a menu.
      if (usingMenu && (inNode!= null))
      {
          cursorLocation = null;
      }                        

      if (cursorLocation != null && 
          (model.getXmlMetadataResolver() 
                                instanceof WebAppMetadataResolver))
      {
        // Cursor location deletion

        // Nested transaction whose edit is merged with the current undoable edit:
        model.startTransaction(VisualArb.getString(180));
        
        try
        {
          model.getBaseModel().getDomModel().markCurrentUndoableEditMergable();
                        
          WebAppMetadataResolver resolver = 
                  (WebAppMetadataResolver) model.getXmlMetadataResolver();
        
          TreeTraversal traversal = getTreeTraversal(model);
          
          // The traversal is forward when before is false. A null result means nothing was
          // deleted, and the nested transaction is rolled back.
          DomPosition newCursorLocation = 
             ModelDomUtil.deleteAtCursorLocation(resolver, 
                                                 traversal, 
                                                 cursorLocation, !before);
          if (newCursorLocation == null)
          {
            succedded = false;
          }
          else
          {
            // The cursor is moved to the position after the deletion before the nested transaction
            // commits.
            XmlDomUtils.setSelection(model, newCursorLocation);
          
            model.commitTransaction();
            succedded = true;
          }          
        }
        catch (XmlCommitException commitExc)
        {
          succedded = false;
          // The failure is logged and the nested transaction rolled back; succedded stays false,
          // so the outer transaction is rolled back too.
          model.getLogger().log(Level.SEVERE, 
                                VisualArb.getString(180), 
                                commitExc);
        }          
        finally
        {
          if (!succedded)
            model.rollbackTransaction();
        }
      }
      else
      {
        // Normal deletion
        Collection deleted;
        // From a menu with an attribute selected, the whole owning node is deleted, not the
        // current selection.
        if (usingMenu && (inNode!= null))
        {
          deleted = 
              model.deleteNodes(VisualArb.getString(181), 
                                Collections.singletonList(inNode), true);
        }
        else
          deleted =  
          XmlModelUtils.deleteSelection(model, 
                                        VisualArb.getString(181),
                                        true);
        // A null result from the delete means it failed; an empty collection still counts as
        // success.
        succedded = deleted != null;
      }

      // If the delete was successfully complete the transaction
      if (succedded)
      {
        // succedded is reset so that a throwing commit causes a rollback in the finally block.
        succedded = false;
        model.commitTransaction();
        succedded = true;
      }
    }
    catch (XmlCommitException commitExc)
    {
      succedded = false;
      model.getLogger().log(Level.SEVERE, 
                            VisualArb.getString(181), 
                            commitExc);
    }
    finally
    {
      if (!succedded)
        model.rollbackTransaction();
    }
    return succedded;
  }
  
  /**
   * Returns a tree traversal implementation to use with the specified 
   * model/context.
   *
   * <p>
   * If the model's context is not a GUI context, then the default tree 
   * traversal associated with the model is returned.  Otherwise, the 
   * visible tree structure of the model in the layout editor is used to 
   * delete the node.</p>
   *
   * @param model the model from which the context and (possibly) an 
   *              associated TreeTraversal is obtained.
   *
   * @return the TreeTraversal to use when deleting the node.
   */
  protected static TreeTraversal getTreeTraversal(AbstractModel model)
  {
    // The model's own traversal is the default. A GUI context may replace it with the layout
    // editor's visible tree, so deletion follows what is shown.
    TreeTraversal traversal = model.getTreeTraversal(); 
    
    // If we're working in a GUI context, then try to get the tree 
    // traversal from the layout editor:
    if (model.getContext() instanceof GuiXmlContext)
    {
      GuiXmlContext guiContext = (GuiXmlContext) model.getContext();

      XmlGuiEditor gui = (XmlGuiEditor) 
                      guiContext.getGui(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
      
      if (gui != null)
        traversal = gui.getVisibleTreeTraversal();
      
      // The model's traversal is used again when the layout editor gives no visible traversal.
      if (traversal == null)
        traversal = model.getTreeTraversal();
    }
    
    // As a last resort the plain document traversal is used, so the result is never null.
    if (traversal == null)
      traversal = DocumentTreeTraversal.INSTANCE;

    return traversal;  
  }
  
  /**
   * Returns an attribute's node when the selected node is an attribute. 
   * 
   * @return the attribute's node when the selected node is an attribute. 
   * Otherwise, it returns null.
   */  
  private static Node getInAttributeNode(XmlDomUtils.SelectionState selState)
  {
    // The cursor is checked before the range; for a range, only its start position is checked for
    // an attribute.
    if ((selState.cursor != null) && selState.cursor.hasAttributeQName())
    {
      return selState.cursor.getTargetNode();
    }
    else if (selState.range != null)
    {
      if (selState.range.getStart().hasAttributeQName())
        return selState.range.getStart().getTargetNode();
    }
    
    return null;
  }
}
