// Stand-in for the host IDE's XML model utilities (oracle.bali.xml.util); not the host's code.
package oracle.bali.xml.util;

import javax.swing.KeyStroke;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.action.BaseModelAction;

/**
 * An action on the selection of a model: enabled while something is selected (a node, a
 * range or the cursor).
 */
public abstract class XmlSelectionAction extends BaseModelAction
{
  protected XmlSelectionAction(String mnemonicAndDisplayName, KeyStroke accelerator,
                               String command, boolean mutable)
  {
    super(mnemonicAndDisplayName, accelerator, command, false, mutable);
  }

  protected XmlSelectionAction(String mnemonicAndDisplayName, KeyStroke accelerator,
                               String command, boolean remainEnabled, boolean mutable)
  {
    super(mnemonicAndDisplayName, accelerator, command, remainEnabled, mutable);
  }

  protected boolean needToUpdateEnabled(XmlModelEvent event)
  {
    return super.needToUpdateEnabled(event) || event.isSelectionOrRangeSelectionChanged();
  }

  protected boolean isEnabledImpl()
  {
    if (!super.isEnabledImpl())
      return false;
    AbstractModel model = getModel();
    model.acquireReadLock();
    try
    {
      Selection sel = model.getSelection();
      return !sel.isEmpty() || sel.getCursorLocation() != null;
    }
    finally
    {
      model.releaseReadLock();
    }
  }
}
