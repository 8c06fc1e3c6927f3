/*
 * Puts a Show menu button on the editor toolbar and fills its popup, on demand, with the show
 * actions available for the editor's current context. initExtension builds a ViewItemProvider and
 * adds it to the editor's toolbar item providers, and releaseExtension removes that same instance.
 * The provider contributes no regular actions; instead it adds its single MenuToolButton when the
 * toolbar is filled. It rebuilds the popup items each time the popup is about to open and empties
 * them when it closes. Handling the show command clicks that button.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.Menubar;
import oracle.ide.controls.MenuToolButton;
import oracle.ide.controls.Toolbar;
import oracle.jdeveloper.webapp.designer.ShowInDesignerSupport;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.ToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.WebAppEditorExtension;

import org.w3c.dom.Document;

/**
 * Adds a Show menu button to the Action Bar that contains all the S.D.* related actions that are appropriate to
 * perform on the document.
 */
public class ViewShowSupport implements WebAppEditorExtension
{
    /**
     * Looked up or created by name; showAction and canHandleAction both depend on this same id.
     */
    private static final int SHOW_CMD_ID = Ide.findOrCreateCmdID("show-in-editor");

    /**
     * Shared across editors; each provider derives its own local copy bound to its editor.
     */
    public static final IdeAction showAction =
        EditorKeys.getAction(SHOW_CMD_ID, VisualArb.getString(192));

    private WebAppEditor m_Editor;
    private ViewItemProvider m_ViewItemProvider;

    public void initExtension(WebAppEditor editor)
    {
        // The provider is built before m_Editor is assigned, which works because m_Editor is read
        // only inside repopulateShowMenu, once the popup opens.
        m_ViewItemProvider = new ViewItemProvider(editor);
        editor.getEditor().getToolbarItemsProvider().addToolbarItemProvider(m_ViewItemProvider);
        m_Editor = editor;
    }

    public void releaseExtension(WebAppEditor editor)
    {
        editor.getEditor().getToolbarItemsProvider().removeToolbarItemProvider(m_ViewItemProvider);
    }

    private class ViewItemProvider extends ToolbarItemProvider
    {
        private final MenuToolButton m_ShowMenu;

        private ViewItemProvider(WebAppEditor editor)
        {
            // Local copy bound to this editor, so the button's action runs in this editor's
            // context, not the shared one's.
            IdeAction localShowAction = showAction.newLocalAction(editor);
            m_ShowMenu = new MenuToolButton(localShowAction);
            m_ShowMenu.addPopupMenuListener(new PopupMenuListener()
            {
                public void popupMenuCanceled(PopupMenuEvent popupMenuEvent)
                {
                }

                public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent)
                {
                    // Rebuilt on each opening, so the list reflects the context at that moment
                    // rather than when the toolbar was built.
                    repopulateShowMenu((JPopupMenu)popupMenuEvent.getSource());
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent)
                {
                    // Emptied on close, so the button keeps no stale items between openings.
                    m_ShowMenu.removeAllPopupItems();
                }
            });
            String actionName = (String)localShowAction.getValue(IdeAction.NAME);
            m_ShowMenu.setText(actionName);
        }

        private void repopulateShowMenu(JPopupMenu popup)
        {
            Iterable<IdeAction> availableShowActions =
                ShowInDesignerSupport.getInstance().getAvailableShowActions(m_Editor.getContext(), true);
            // Cleared again before adding, so items are not doubled if the popup opens without a
            // close event in between.
            m_ShowMenu.removeAllPopupItems();
            Menubar mgr = Ide.getMenubar();
            // A throwaway submenu serves only as a JMenu for populateMenu and sortContainer.
            // Adding its sorted components to the button moves them out of it, as a Swing
            // component has only one parent.
            JMenu tmpMenu = mgr.createSubMenu("never-used", null);
            ShowInDesignerSupport.populateMenu(tmpMenu, availableShowActions);
            mgr.sortContainer(tmpMenu);
            for (Component menuComp : tmpMenu.getMenuComponents())
            {
                m_ShowMenu.add(menuComp);
            }
        }


        @Override
        public void updateAction(Editor  editor,
                                 XmlView xmlView,
                                 IdeAction ideAction,
                                 DomRange[] domRanges,
                                 boolean selectionInReadOnlyRange)
        {
            // Kept enabled whatever the selection or read-only state, so the menu can always be
            // opened.
            ideAction.setEnabled(true);
        }

        @Override
        public IdeAction[] getIdeActions()
        {
            // An empty array means no regular toolbar actions; the button is added through
            // addActions instead.
            return new IdeAction[0];
        }

        @Override
        public void addActions(IdeAction[] toolbarActions, Toolbar toolbar)
        {
            // Ignores toolbarActions and adds the one button built in the constructor, so every
            // call places the same instance.
            toolbar.add(m_ShowMenu);
        }

        @Override
        public boolean canHandleAction(IdeAction ideAction)
        {
            // Claims only the show command, matched by the id created above.
            return ideAction.getCommandId() == SHOW_CMD_ID;
        }

        @Override
        public void handleAction(Context context, Editor editor, Document document, IdeAction ideAction,
                                 IdeAction localAction, DomRange[] ranges)
        {
            // Clicks the button from code instead of running an action itself, so the command
            // behaves like pressing the button.
            m_ShowMenu.doClick();
        }
    }
}
