// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import oracle.ide.controller.CommandProcessor;

/**
 * Undoes or redoes the IDE's last step, whatever it is: the committed edits of a model are IDE
 * steps too (an edit made in an IDE transaction is part of the IDE's whole step).
 */
class ModelUndoAction extends AbstractAction
{
  private final AbstractModel _model;
  private final boolean _redo;

  ModelUndoAction(AbstractModel model, boolean redo)
  {
    super(redo ? "Redo" : "Undo");
    _model = model;
    _redo = redo;
    putValue(ACTION_COMMAND_KEY, redo ? "redo" : "undo");
    putValue(XmlContext.MUTATES_MODEL, Boolean.TRUE);
  }

  public boolean isEnabled()
  {
    CommandProcessor processor = CommandProcessor.getInstance();
    return !_model.isReadOnly() && (_redo ? processor.canRedo() : processor.canUndo());
  }

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (_redo)
        CommandProcessor.getInstance().redo();
      else
        CommandProcessor.getInstance().undo();
    }
    catch (Exception ex)
    {
      _model.getLogger().log(java.util.logging.Level.WARNING, "undo", ex);
    }
  }
}
