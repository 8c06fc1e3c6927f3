/*
 * Runs each HTML, key and mouse event of an XML GUI editor inside a transaction on the editor's
 * XML view. It also makes the editor the active GUI of its JDevXmlContext on focus, which is the
 * GUI that IdeController.getXmlGuiIfActive looks for. The three event handlers follow one pattern:
 * start a transaction, delegate to the superclass, commit, and roll back unless the commit
 * completed. getLastSelectedInfo turns the view's selection into a document position.
 */
package oracle.jdevimpl.webapp.controller;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.FormControl;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;

import org.w3c.dom.Node;

public class XmlGuiEditorController extends EditorController
{
  public XmlGuiEditorController(XmlGuiEditor mXmlGuiEditor)
  {
    super(mXmlGuiEditor);
    this._mXmlGuiEditor = mXmlGuiEditor;
  }


  @Override
  public void destroy()
  {
    super.destroy();
    _mXmlGuiEditor = null;
  }


  @Override
  protected void focusGain()
  {
    // make this gui the active one of its context
    if(this._mXmlGuiEditor.getGuiContext() instanceof JDevXmlContext )
    {
      // The GUI is acquired before super.focusGain, so the context already names this editor as
      // active while the superclass reacts to focus.
      JDevXmlContext context = (JDevXmlContext)this._mXmlGuiEditor.getGuiContext();
      if(context != null)
        context.acquireActiveGui(_mXmlGuiEditor);
    }
    super.focusGain();
  }

  @Override
  protected void focusLose()
  {
    super.focusLose();
  }

  @Override
  protected void htmlEvent(HTMLEvent htmlEvent, FormControl formControl)
  {
    XmlView view = _mXmlGuiEditor.getView();
    boolean txnSucceded = false;
    // The flag makes the finally block roll back in two cases: when commit throws
    // XmlCommitException, which is logged as a warning, and when the superclass handler throws an
    // unchecked exception, which still propagates.
    view.startTransaction(new TransactionOptions(null,true));
    try {
      super.htmlEvent(htmlEvent, formControl);
      view.commitTransaction();
      txnSucceded = true;
    }
    catch(XmlCommitException commitExc)
    {
      view.getLogger().log(Level.WARNING, "htmlEvent", commitExc);
      txnSucceded = false;
    }
    finally {
      if(!txnSucceded)
        view.rollbackTransaction();
    }
  }

  @Override
  protected void processKeyEvent(KeyEvent e)
  {
    XmlView view = _mXmlGuiEditor.getView();
    boolean txnSucceded = false;
    // Same transaction pattern as htmlEvent; only the log message differs.
    view.startTransaction(new TransactionOptions(null,true));
    try {
      super.processKeyEvent(e);
      view.commitTransaction();
      txnSucceded = true;
    }
    catch(XmlCommitException commitExc)
    {
      view.getLogger().log(Level.WARNING, "keyPress", commitExc);
      txnSucceded = false;
    }
     finally {
      if(!txnSucceded)
        view.rollbackTransaction();
    }
  }

  @Override
  protected void processMouseEvent(MouseEvent e)
  {
    XmlView view = _mXmlGuiEditor.getView();
    boolean txnSucceded = false;
    view.startTransaction(new TransactionOptions(null,true));
    try {
      super.processMouseEvent(e);
      view.commitTransaction();
      txnSucceded = true;
    }
    catch(XmlCommitException commitExc)
    {
      view.getLogger().log(Level.WARNING, "mouse event", commitExc);
      txnSucceded = false;
    }
    finally {
      if(!txnSucceded)
        view.rollbackTransaction();
    }
  }
  
  @Override
  protected PositionInfo getLastSelectedInfo() {
    XmlView view = _mXmlGuiEditor.getView();
    PositionManager posMngr =_mXmlGuiEditor.getViewManager().getPositionManager() ;
    // Picks one position by priority: first a range, giving its start when reversed and its end
    // otherwise; then a lone cursor; then the last selected node. For example, nodes [p, span]
    // yield span. Returns null when the selection holds none of these.
    XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(view.getSelection());
    if (selState.range != null) {
      if (selState.reversedRange) {
        return posMngr.createDocumentPositionInfo(selState.range.getStart());  
      } else {
        return posMngr.createDocumentPositionInfo(selState.range.getEnd());
      }
    }
    if (selState.cursor != null) {

      return posMngr.createDocumentPositionInfo(selState.cursor);
    }
    if (selState.nodes != null) {
      return posMngr.createDocumentPositionInfo((Node) selState.nodes.get(selState.nodes.size()-1));
    }
    return null;
  } 

  private XmlGuiEditor _mXmlGuiEditor;
}
