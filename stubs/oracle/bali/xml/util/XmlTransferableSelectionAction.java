// Stand-in for the host IDE's XML model utilities (oracle.bali.xml.util); not the host's code.
package oracle.bali.xml.util;

import javax.swing.KeyStroke;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;

import org.w3c.dom.Node;

/**
 * A selection action whose target (the selected nodes) can be transferred or deleted:
 * enabled while the selected nodes may be deleted, or a range is selected.
 */
public abstract class XmlTransferableSelectionAction extends XmlSelectionAction
{
  protected XmlTransferableSelectionAction(String mnemonicAndDisplayName, KeyStroke accelerator,
                                           String command, boolean remainEnabled,
                                           boolean mutable)
  {
    super(mnemonicAndDisplayName, accelerator, command, remainEnabled, mutable);
  }

  protected boolean isEnabledImpl()
  {
    AbstractModel model = getModel();
    if (model == null || (isMutable() && model.isReadOnly()))
      return false;
    model.acquireReadLock();
    try
    {
      Selection sel = model.getSelection();
      if (sel.hasRangeSelection())
        return !sel.getRangeSelection().isEmptyRange();
      Node[] nodes = sel.getSelectedNodesArray();
      if (nodes.length == 0)
        return false;
      for (Node n : nodes)
      {
        if (!model.getXmlMetadataResolver().isDeletable(n))
          return false;
      }
      return true;
    }
    finally
    {
      model.releaseReadLock();
    }
  }
}
