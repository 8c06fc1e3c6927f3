package oracle.jdevimpl.webapp.editor.action;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.util.XmlTransferableSelectionAction;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

/**
 * XmlSel action for deleting the previous character of the document.
 */
public class DeleteReverseAction extends XmlTransferableSelectionAction
{
  public static final String DELETE_PREV_COMMAND = "delete_previous";

  public DeleteReverseAction(String mnemonicAndDisplayName)
  {
    // Binds the Backspace key with no modifiers; the action mutates the model.
    super(mnemonicAndDisplayName,
          KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
          DELETE_PREV_COMMAND, 
          false, /*isRemainEnabled*/
          true /*isMutable*/);

    putValue("XmlContext.MUTATES_MODEL", Boolean.TRUE);        
  }

  /**
   * Deletes the content before the cursor or the selection, if the action
   * is enabled, and commits the transaction when the deletion succeeded.
   */  
  public void actionPerformed(ActionEvent evt)
  {
    AbstractModel model = getModel();
    model.startTransaction(new TransactionOptions(null));
    boolean commited = false;
    try
    {
      boolean commit = false;
      if (isEnabledImpl())
      {
        // true selects backward deletion, using the non-menu path, so the cursor position is
        // always used.
        commit = DeleteAction.delete(model.getSelection(), model, true);
      }

      // Delete the contents of the selection.
      if (commit)
      {
        // Commits only when the nested delete succeeded; otherwise the finally block rolls back
        // the outer transaction.
        model.commitTransaction();
        commited = true;        
      }
    }
    catch (XmlCommitException commitExc)
    {
      commited = false;      
    }
    finally
    {
      if (!commited)
        model.rollbackTransaction();
    }
  }

  protected boolean needToUpdateEnabled(XmlModelEvent evt)
  {
    // Enablement follows the cursor, so cursor changes must trigger a recheck.
    return (super.needToUpdateEnabled(evt) || cursorChanged(evt));
  }

  protected boolean cursorChanged(XmlModelEvent evt)
  {
    return evt.getCursorLocationPropertyChange() != null;
  }

  
  /**
   * Action is enabled if the content before the cursor location can be
   * deleted. Without a cursor location, <code>super.isEnabledImpl()</code>
   * decides.
   *
   * @return <code>true</code> if enabled,  <code>false</code> otherwise
   */
  protected boolean isEnabledImpl()
  {
    final boolean enabled = _isEnabledImpl();
    if (!enabled)
    {
      /* Breakpoint anchor for debugging the action. */
      int putBreakHere = 0;
    }
    return enabled;
  }

  protected boolean _isEnabledImpl()
  {
    if (getModel() == null)
      return false;
    
    DomPosition cursorLocation = 
                  XmlDomUtils.analyzeSelection(getModel().getSelection()).cursor;
    
    if (cursorLocation != null && 
        (getModel().getXmlMetadataResolver() instanceof WebAppMetadataResolver))
    {
      WebAppMetadataResolver resolver = 
                  (WebAppMetadataResolver)getModel().getXmlMetadataResolver();
      TreeTraversal traversal = 
                  DeleteAction.getTreeTraversal(getModel());        
      // false checks backward deletability, the direction Backspace deletes.
      return XmlDomUtils.canDeleteAtCursorLocation(resolver, traversal, 
                                                   cursorLocation, false);
    }
    else
      return super.isEnabledImpl();    
  }
}
