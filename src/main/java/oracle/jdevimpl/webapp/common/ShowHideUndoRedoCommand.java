/*
 * Undoable command that reverts or reapplies a show/hide change in the layout view; the nodes or
 * attribute map it needs are carried in the command's data. The first doit does nothing, because
 * the caller has already made the change before invoking the command, and only after a successful
 * undo does doit redo the change. performShowHide picks its behaviour from the command id. The
 * non-rendered-components id restores or resets a whole attribute map. The hide-selected id hides
 * or unhides the nodes, and the contextual hide id toggles based on the first node.
 */
package oracle.jdevimpl.webapp.common;

import java.util.Map;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.metadata.XmlKey;
import oracle.ide.controller.Command;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.ShowHideExtension;
import oracle.jdevimpl.webapp.editor.WebAppEditor;

import org.w3c.dom.Node;

public class ShowHideUndoRedoCommand extends Command {
    public ShowHideUndoRedoCommand(int cmdId, String cmdName) {
        super(cmdId, 0, cmdName);
    }

    public int doit() throws Exception {
        // The flag is set only by a successful undo and is never cleared, so every doit after the
        // first undo performs the change.
        if (_hasBeenUndone)
            return performShowHide(false);
        else
            return 0;
    }

    public int undo() throws Exception {
        // A status of 0 means success; 1 means there is no usable view or node data, and in that
        // case the flag stays unchanged.
        int status = performShowHide(true);
        if (status == 0)
            _hasBeenUndone = true;
        return status;
    }

    private int performShowHide(boolean undo) {
        JDevXmlContext xmlContext = (JDevXmlContext)JDevXmlContext.getXmlContext(context);

        if (xmlContext == null || xmlContext.getActiveView() == null) {
            return 1;
        }
        LayoutXmlView lview = null;
        // Prefers the active view when it is a layout view, and otherwise asks for the layout
        // editor view by id.
        if (xmlContext.getActiveView() instanceof LayoutXmlView)
            lview = (LayoutXmlView)(xmlContext.getActiveView());
        else
            lview =
                    (LayoutXmlView)xmlContext.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);

        if (getId() == ShowHideExtension.SHOW_NON_RENDERED_COMPONENTS_CMD_ID) {
            // For this id the data must be a map from nodes to attribute maps; undo writes it
            // back, and redo clears all design-time attributes.
            Map<Node, Map<String, String>> map = (Map<Node, Map<String, String>>)getData();
            if (undo)
                lview.setDesignTimeAttrs(map);
            else
                lview.resetAllDesignTimeAttrs();
        } else {
            Node[] nodes = (Node[])getData();
            if (nodes == null || nodes.length <= 0)
                return 1;

            WebAppMetadataResolver res =
                (WebAppMetadataResolver)xmlContext.getSourceModel().getXmlMetadataResolver();
            if (getId() ==
                ShowHideContextualActionProvider.DYNAMICUI_HIDE_CMD_ID) {
                // For the contextual hide id, undo and redo both toggle on the state of nodes[0],
                // ignoring the undo flag. An undo after hiding sees "false" and unhides, and a
                // redo then finds no "false" and hides again.
                Node node = nodes[0];
                XmlKey key = res.getNodeXmlKey(node);
                String showHideAttrName =
                    res.getShowHideAttributeName(node, key);
                String attr =
                    lview.getDesignTimeAttrValue(node, showHideAttrName);
                if (res.isShowHideAllowed(node, key)) {
                    if (attr != null && "false".equals(attr)) {
                        ShowHideContextualActionProvider._unhideComponents(lview,
                                                                           nodes,
                                                                           res);
                    } else {
                        ShowHideContextualActionProvider._hideComponents(lview,
                                                                         nodes,
                                                                         res);
                    }

                }
            } else if (getId() ==
                       ShowHideExtension.HIDE_SELECTED_COMPONENTS_CMD_ID) {
                if (undo)
                    ShowHideContextualActionProvider._unhideComponents(lview,
                                                                       nodes,
                                                                       res);
                else
                    ShowHideContextualActionProvider._hideComponents(lview,
                                                                     nodes,
                                                                     res);
            }
        }
        return 0;
    }


    private boolean _hasBeenUndone = false;
}
