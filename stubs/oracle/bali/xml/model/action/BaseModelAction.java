// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model.action;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlModelListener;
import oracle.bali.xml.model.event.XmlModelAdapter;

/**
 * An action working on a model. Its name is given with the mnemonic marked by '&';
 * its model listener updates the enabled state when an event needs it.
 */
public abstract class BaseModelAction extends AbstractAction
{
  private AbstractModel _model;
  private final String _command;
  private final boolean _remainEnabled;
  private final boolean _mutable;
  private final XmlModelListener _listener = new XmlModelAdapter()
  {
    public void modelChanged(XmlModelEvent event)
    {
      if (needToUpdateEnabled(event))
        updateEnabled();
    }
  };

  protected BaseModelAction(String mnemonicAndDisplayName, KeyStroke accelerator, String command,
                            boolean remainEnabled, boolean mutable)
  {
    _setNameAndMnemonic(this, mnemonicAndDisplayName);
    if (accelerator != null)
      putValue(Action.ACCELERATOR_KEY, accelerator);
    putValue(Action.ACTION_COMMAND_KEY, command);
    _command = command;
    _remainEnabled = remainEnabled;
    _mutable = mutable;
  }

  public AbstractModel getModel()
  {
    return _model;
  }

  public void setModel(AbstractModel model)
  {
    _model = model;
    updateEnabled();
  }

  public String getCommand()
  {
    return _command;
  }

  public boolean isMutable()
  {
    return _mutable;
  }

  /**
   * The listener to add to the model so the enabled state follows it.
   */
  public XmlModelListener getModelListener()
  {
    return _listener;
  }

  public void updateEnabled()
  {
    if (_remainEnabled)
      return;
    setEnabled(isEnabledImpl());
  }

  /**
   * True if the event can change whether the action is enabled.
   */
  protected boolean needToUpdateEnabled(XmlModelEvent event)
  {
    return event.isDomTreeChanged() || event.isDomDocumentChanged() || event.isSelectionChanged() ||
           event.isSelectionCleared();
  }

  /**
   * Enabled with a model, and for a mutating action only if the model may be changed.
   */
  protected boolean isEnabledImpl()
  {
    AbstractModel model = getModel();
    return model != null && (!_mutable || !model.isReadOnly());
  }

  static void _setNameAndMnemonic(Action action, String mnemonicAndDisplayName)
  {
    if (mnemonicAndDisplayName == null)
      return;
    int amp = mnemonicAndDisplayName.indexOf('&');
    if (amp >= 0 && amp + 1 < mnemonicAndDisplayName.length())
    {
      action.putValue(Action.NAME, mnemonicAndDisplayName.substring(0, amp) +
                                   mnemonicAndDisplayName.substring(amp + 1));
      action.putValue(Action.MNEMONIC_KEY,
                      (int)Character.toUpperCase(mnemonicAndDisplayName.charAt(amp + 1)));
    }
    else
    {
      action.putValue(Action.NAME, mnemonicAndDisplayName);
    }
  }
}
