// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import oracle.ide.controller.Command;
import oracle.ide.controller.CommandProcessor;

/**
 * Undoes or redoes the last committed edit of a model; an edit made in an IDE transaction is
 * undone or redone with the IDE's whole step.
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
    DomModel dom = _model.getDomModel();
    return !_model.isReadOnly() && (_redo ? dom.canRedo() : dom.canUndo());
  }

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      Command command = _model.getDomModel().nextEditCommand(_redo);
      CommandProcessor processor = CommandProcessor.getInstance();
      if (command != null && processor.isNextStep(command, _redo))
      {
        if (_redo)
          processor.redo();
        else
          processor.undo();
        return;
      }
      if (_redo)
        _model.getDomModel().redo();
      else
        _model.getDomModel().undo();
    }
    catch (Exception ex)
    {
      _model.getLogger().log(java.util.logging.Level.WARNING, "undo", ex);
    }
  }
}
