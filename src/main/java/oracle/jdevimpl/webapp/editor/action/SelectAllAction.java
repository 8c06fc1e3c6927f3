/*
 * Selects all the content of the node that the layout editor currently shows, as one transacted
 * change to the selection. It acts only when the model is a LayoutXmlView whose JDev context has
 * an Editor as its active GUI and that editor's view model is active. The shown content's source
 * node supplies the range, which runs from before its first child to after its last child. The
 * transaction is committed only once that selection is set; every other path, and a commit
 * failure, ends in a rollback.
 */
package oracle.jdevimpl.webapp.editor.action;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.action.BaseModelAction;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SelectAllAction extends BaseModelAction
{
    public final static String SELECT_ALL_COMMAND = "select_all";
    
    public SelectAllAction(String mnemonicAndDisplayName)
    {
      super(mnemonicAndDisplayName,
          KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK),
          SELECT_ALL_COMMAND, false, false);
      // The action is switched on when it is built, so it can always be invoked; when the required
      // model, GUI or content is missing, actionPerformed simply does nothing.
      this.setEnabled(true);
    }
    
    public void actionPerformed(ActionEvent e)
    {
        if (getModel() instanceof LayoutXmlView)
        {
            LayoutXmlView layoutView = (LayoutXmlView)getModel();
            
            XmlContext xmlContext = getModel().getContext();

            if (xmlContext instanceof JDevXmlContext) 
            {
                JDevXmlContext jdevXmlContext = (JDevXmlContext)xmlContext;
                XmlGui gui = jdevXmlContext.getActiveGui();

                {
                    if (gui instanceof Editor)
                    {
                        Editor editor = 
                            (Editor)gui;
                        
                        // Ok becomes true only after a successful commit, so every early way out
                        // (inactive view model, no shown content, no source node) leaves it false
                        // and the finally block rolls back the transaction opened below.
                        boolean Ok = false;
                        layoutView.startTransaction(
                            new TransactionOptions("Select all", true));
                        
                        try 
                        {
                            if (editor.isViewModelActive()) {
                            
                                ONode shown = editor.getViewManager().getShownContent();

                                if (shown !=null ) {
                                    Node displayedNode = shown.getSourceNode();
                                    
                                    if (displayedNode != null) {
                                        NodeList children = 
                                            displayedNode.getChildNodes();
                                        
                                        DomPosition start;
                                        DomPosition end;
                                        
                                        // With children the range covers all of them but not the
                                        // node itself; for example, a node with three children
                                        // gives a start before child 0 and an end after child 2.
                                        if (children != null && children.getLength() > 0) {
                                            start = DomPositionFactory.before(children.item(0));
                                            end = DomPositionFactory.after(children.item(children.getLength()-1));
                                        } else {
                                            // A node with no children gets a collapsed range whose
                                            // start and end are the same position.
                                            start = end = DomPositionFactory.createInsideOrAfterPosition(displayedNode) ;
                                        }
                                        
                                        // The range is built with the layout view's own tree
                                        // traversal, so its ends are read in the same structure
                                        // that the view uses.
                                        DomRange range = DomRange.create(start, end, layoutView.getTreeTraversal());
                                        
                                        XmlDomUtils.setSelection(layoutView, range);
                                        
                                        layoutView.commitTransaction();
                                        Ok = true;
                                    }
                                }
                            }
                        }catch (XmlCommitException exc) 
                        {
                            Ok = false;
                        } finally {
                            if (!Ok)
                                layoutView.rollbackTransaction();
                        }
                        
                    }
                }
            }
           
        }
    }
}
