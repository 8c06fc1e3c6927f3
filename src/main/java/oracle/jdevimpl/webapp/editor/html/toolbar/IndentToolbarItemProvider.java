/*
 * Supplies the HTML editor's indent and unindent commands. It reports the two actions and accepts
 * only their command ids. On a selection it takes the indent or unindent transformation from
 * TransformationManager, sets the document's HTML namespace on it, and passes it with the ranges
 * to handleTransformation. buildMenu builds disabled local copies of both actions for one editor.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;

public class IndentToolbarItemProvider extends BaseStyleToolbarItemProvider
{
    public IndentToolbarItemProvider()
    {
        super();
    }

    /**
     * A new array is built on each call, with indent first.
     */
    public IdeAction[] getIdeActions()
    {
        IdeAction[] ideActions = {ToolbarIdeCommands.indentAction,ToolbarIdeCommands.unindentAction};
        return ideActions;
    }

    public boolean canHandleAction(IdeAction ideAction)
    {
        int cmdId = ideAction.getCommandId();

        if (cmdId != ToolbarIdeCommands.INDENT_CMD_ID &&
           cmdId  != ToolbarIdeCommands.UNINDENT_CMD_ID)
            return false;
        return true;
    }

    protected boolean canHandleSelection()
    {
        return true;
    }


    /**
     * Any accepted id other than indent is treated as unindent, which relies on canHandleAction
     * letting only the two ids through.
     */
    protected void  handleSelection(Context context,XmlView xmlView,Document doc,IdeAction ideAction,IdeAction localAction,DomRange[] ranges) throws XmlCommitException 
    {
        int cmdId = ideAction.getCommandId();
        // The namespace is set on the transformation before every use, so the elements it creates
        // match this document's HTML namespace.
        String ns = XmlDomUtils.getHtmlNamespace(doc, xmlView.getContext());
        Transformation trans = null;

        TransformationManager txmManager = TransformationManager.getTransformationManager();
        if (cmdId == ToolbarIdeCommands.INDENT_CMD_ID)
        {
            IndentTransformation iTrans = txmManager.getIndentTransformation();
            iTrans.setNamespace(ns);
            trans =  iTrans;
        }
        else
        {
            UnIndentTransformation uTrans =  txmManager.getUnIndentTransformation();
            uTrans.setNamespace(ns);
            trans =  uTrans;
        }
        handleTransformation(trans,xmlView,doc,ranges);
    }


    public JComponent[] buildMenu(MenuManager mgr,WebAppEditor editor,Context context)
    {
        // Both items start disabled; the weights 330 and 340 place indent before unindent.
        IdeAction indentAction = ToolbarIdeCommands.indentAction.newLocalAction(editor);
        indentAction.setEnabled(false);
        JMenuItem indent = mgr.createMenuItem(indentAction,330.0F);


        IdeAction unindentAction = ToolbarIdeCommands.unindentAction.newLocalAction(editor);
        unindentAction.setEnabled(false);
        JMenuItem unIndent = mgr.createMenuItem(unindentAction,340.0F);

        return new JComponent[] {indent,unIndent};
    }

    protected String getUsageValue(IdeAction ideAction, IdeAction localAction)
    {
        // Both actions report the same constant usage value.
        return "clicked";
    }
}
