// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;

import oracle.bali.share.nls.StringUtils;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.bali.xml.util.XmlModelUtils;
import oracle.jdevimpl.webapp.common.ImportDataCallbackRegistry;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * The cut, copy and paste actions of a model, over the system clipboard (a clipboard of
 * its own when there is no display). Copy puts the selection as an XML fragment and as
 * text; paste inserts a fragment, or text, at the cursor after deleting the selection (or where
 * the model's import data callbacks move it).
 */
class ModelClipboardAction extends AbstractAction
{
  static final int CUT = 0;
  static final int COPY = 1;
  static final int PASTE = 2;

  private static Clipboard _sLocalClipboard;

  private final AbstractModel _model;
  private final int _kind;

  ModelClipboardAction(AbstractModel model, int kind)
  {
    String label = model.getTranslatedString((kind == CUT) ? "CUT_ACTION" :
                                             (kind == COPY) ? "COPY_ACTION" : "PASTE_ACTION");
    putValue(NAME, StringUtils.stripMnemonic(label));
    putValue(MNEMONIC_KEY, Integer.valueOf(StringUtils.getMnemonicKeyCode(label)));
    _model = model;
    _kind = kind;
    putValue(ACTION_COMMAND_KEY, (kind == CUT) ? "cut" : (kind == COPY) ? "copy" : "paste");
    if (kind != COPY)
      putValue(XmlContext.MUTATES_MODEL, Boolean.TRUE);
  }

  static synchronized Clipboard getClipboard()
  {
    if (!GraphicsEnvironment.isHeadless())
    {
      try
      {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
      }
      catch (RuntimeException e)
      {
        // No system clipboard: use the local one.
      }
    }
    if (_sLocalClipboard == null)
      _sLocalClipboard = new Clipboard("XML model");
    return _sLocalClipboard;
  }

  public boolean isEnabled()
  {
    if (_kind != COPY && _model.isReadOnly())
      return false;
    if (_kind == PASTE)
      return true;
    Selection sel = _model.getSelection();
    return sel.getSelectedNodesCount() > 0 ||
           (sel.hasRangeSelection() && !sel.getRangeSelection().isEmptyRange());
  }

  public void actionPerformed(ActionEvent e)
  {
    if (_kind == COPY || _kind == CUT)
    {
      Transferable t = _model.createTransferable();
      if (t == null)
        return;
      getClipboard().setContents(t, null);
      if (_kind == CUT)
        XmlModelUtils.deleteSelection(_model, "Cut", true);
      return;
    }
    _paste();
  }

  /**
   * The position, or when the element around it does not take the elements pasted and no import
   * data callback of the model will make them valid there, the position after the nearest
   * enclosing element whose parent does; null when none does.
   */
  private DomPosition _validPosition(DomPosition at, List<Node> nodes)
  {
    XmlMetadataResolver resolver = _model.getXmlMetadataResolver();
    List<XmlKey> keys = new ArrayList<XmlKey>();
    for (Node n : nodes)
    {
      if (n.getNodeType() == Node.ELEMENT_NODE)
        keys.add(_model.getNodeXmlKey(n));
    }
    if (resolver == null || keys.isEmpty())
      return at;
    Node container = at.getContainerNode();
    if (!resolver.isValidInsertion(at, keys) &&
        ImportDataCallbackRegistry.willMakeInsertValid(_model, keys, container))
      return at;
    while (!resolver.isValidInsertion(at, keys) && container != null &&
           container.getParentNode() != null &&
           container.getParentNode().getNodeType() == Node.ELEMENT_NODE)
    {
      if (container.getNodeType() == Node.ELEMENT_NODE)
        at = DomPositionFactory.after(container);
      container = container.getParentNode();
    }
    return resolver.isValidInsertion(at, keys) ? at : null;
  }

  private void _paste()
  {
    Transferable t = getClipboard().getContents(this);
    if (t == null)
      return;
    try
    {
      List<Node> nodes = new ArrayList<Node>();
      _model.startTransaction(new TransactionOptions("Paste"));
      boolean done = false;
      try
      {
        if (t.isDataFlavorSupported(XmlTransferUtils.FLAVOR_DOCUMENTFRAGMENT))
        {
          DocumentFragment f = (DocumentFragment)t.getTransferData(XmlTransferUtils.FLAVOR_DOCUMENTFRAGMENT);
          for (Node c = f.getFirstChild(); c != null; c = c.getNextSibling())
            nodes.add(c);
        }
        else if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
        {
          String s = (String)t.getTransferData(DataFlavor.stringFlavor);
          if (s != null && s.length() > 0)
            nodes.add(_model.getDocument().createTextNode(s));
        }
        if (!nodes.isEmpty())
        {
          Selection sel = _model.getSelection();
          if (sel.getSelectedNodesCount() > 0 || sel.hasRangeSelection())
            XmlModelUtils.deleteSelection(_model, "Paste", true);
          DomPosition at = sel.getCursorLocation();
          if (at != null && !at.hasAttributeQName())
          {
            at = _validPosition(at, nodes);
            if (at == null)
              return;
            // the model's import data callbacks may move the insertion to a better position
            at = ImportDataCallbackRegistry.updateInsertionPosition(_model, DomUtils.collectionToNodeList(nodes), at);
            Collection inserted = _model.insertNodes(at, "Paste", nodes, true);
            if (inserted != null && !inserted.isEmpty())
            {
              Node last = (Node)new ArrayList(inserted).get(inserted.size() - 1);
              sel.set(new ArrayList<Node>());
              // the cursor goes to the end of the pasted content (its last text, if any)
              Node end = last;
              while (end.getLastChild() != null)
                end = end.getLastChild();
              sel.setCursorLocation(_model.getTextPositionIfPossible(
                                      oracle.bali.xml.dom.position.DomPositionFactory.after(end)));
            }
          }
        }
        _model.commitTransaction();
        done = true;
      }
      finally
      {
        if (!done)
          _model.rollbackTransaction();
      }
    }
    catch (Exception ex)
    {
      _model.getLogger().log(java.util.logging.Level.WARNING, "paste", ex);
    }
  }
}
