/*
 * Returns one shared refresh action for the reload button, no matter which toolbar asks for it. A
 * static initializer sets the action's menu weight and attaches a controller. That controller
 * reloads the layout view of the editor found in the context, and it enables the action only when
 * such an editor exists.
 */
package oracle.jdevimpl.webapp.editor.html;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.action.RefreshAction;
import oracle.jdevimpl.webapp.editor.extensions.ReloadButtonExtension;
import oracle.jdevimpl.webapp.html.HtmlArb;

class ReloadViewActionProvider implements ReloadButtonExtension.ReloadActionProvider {
    /**
     * The id is looked up or created by this name, so any other code that uses the same name gets
     * the same id.
     */
    private static final int REFRESH_CMD_ID = Ide.findOrCreateCmdID("ToolbarIdeCommands.REFRESH_CMD_ID");

    private static final IdeAction refreshAction =
        EditorKeys.getAction(REFRESH_CMD_ID,
                        HtmlArb.getString(30),
                        HtmlArb.getInstance(),
                        22);

    private static float MENU_WEIGHT = 1.0F;

    static {
        refreshAction.putValueDirectly("menu-weight", MENU_WEIGHT);

        // This controller is attached only once, when the class loads, so every toolbar shares it.
        refreshAction.addController(new Controller() {
            public boolean handleEvent(IdeAction action, Context context) {                
                WebAppEditor editor = RefreshAction.getEditor(context);
                if (editor != null) {
                    RefreshAction.reloadView(editor.getLayoutXmlViewContext());
                    return true;
                }
                return false;
            }

            public boolean update(IdeAction action, Context context) {                
                // Only the refresh command is handled here; any other command returns false and
                // its state is left alone.
                if (action.getCommandId() == REFRESH_CMD_ID) {
                    WebAppEditor editor = RefreshAction.getEditor(context);                    
                    action.setEnabled(editor != null);
                    return true;
                }
                return false;
            }
        });
    }

    public IdeAction getReloadAction(String toolbarID) {
        // toolbarID is ignored, and the same action is returned every time.
        return refreshAction;
    }
}
