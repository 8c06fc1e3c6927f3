/*
 * Bound to Escape, ends attribute inline editing by selecting the node being edited inside a model
 * transaction. It is enabled only while the model reports that inline editing has started, and
 * that state is rechecked whenever the cursor location changes.
 */
package oracle.jdevimpl.webapp.editor.jsp.action;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.util.XmlSelectionAction;
import oracle.jdevimpl.webapp.editor.jsp.AttributeInlineEditor;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

public class EndInlineEditingAction extends XmlSelectionAction
{
  public EndInlineEditingAction(String nameAndMnemonic)
  {
    super(nameAndMnemonic, KeyStroke.getKeyStroke("ESCAPE"), "end_inline_editing", true);
  }

  protected boolean isEnabledImpl()
  {
    AbstractModel model = getModel();

    if (model == null)
      return false;
    else
      return AttributeInlineEditor.hasInlineEditingStarted(model);
  }

  protected boolean needToUpdateEnabled(XmlModelEvent modelEvent)
  {
    // Cursor moves can start or end inline editing, so they also trigger recomputing the enabled
    // state.
    return super.needToUpdateEnabled(modelEvent) || modelEvent.getCursorLocationPropertyChange() != null;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    AbstractModel model = getModel();

    boolean committed = false;
    // The transaction is opened before the node lookup, and every path below either commits it or
    // rolls it back.
    model.startTransaction(new TransactionOptions("Finish inline editing", true));

    try
    {
      Node editedNode = AttributeInlineEditor.getInlineEditableNode(model);

      if (editedNode != null)
      {
        XmlDomUtils.setSelection(model, editedNode);
        model.commitTransaction();
        committed = true;
      }
      else
        committed = false;
    }
    catch (XmlCommitException commitException)
    {
      committed = false;
    }
    finally
    {
      // Runs when no edited node was found or the commit threw, so the transaction opened above is
      // never left open.
      if (!committed)
        model.rollbackTransaction();

    }
  }

  public static final String END_INLINE_EDITING_COMMAND = "end_inline_editing";
}
