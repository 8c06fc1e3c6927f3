package oracle.jdevimpl.webapp.editor.extensions;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.ide.menu.ItemFactory;
import javax.ide.view.GUIPanel;

import oracle.ide.controller.IdeAction;
import oracle.ide.controls.ActionMenuToolButton;
import oracle.ide.controls.ToolButton;
import oracle.ide.keyboard.KeyStrokeMap;
import oracle.ide.view.View;
import oracle.jdevimpl.webapp.common.action.EditorKeys;

/**
 * Adds a reload button to the Page section of the view tool bar.
 */
public class ReloadButtonExtension extends ItemFactory
{

    private static final String RELOAD_BUTTON_SECTION = "Page";
    private static final String RELOAD_CMD  = "refresh"; //NOI18N
    /**
     * Items are matched by path suffix, so whatever precedes "/Page/refresh" in the path is taken
     * as the tool bar id.
     */
    private static final String RELOAD_BUTTON_PATH = "/" + RELOAD_BUTTON_SECTION + "/" + RELOAD_CMD;    //NOI18N


    /*  Holds a reference to the active editor, used as the context
        of the local reload actions.
    */
    private static View m_Editor;
    public static void setActiveEditor(View editor)
    {
        // Shared by every factory instance; the last editor set here becomes the context of every
        // button built afterwards.
        m_Editor  = editor;
    }


    /**
     * Providers are asked in registration order; the sort in createItem then reorders their
     * actions by menu weight.
     */
    private static List<ReloadActionProvider> s_ReloadActionProviders = new LinkedList<ReloadActionProvider>();

    public static void addReloadActionProvider(ReloadActionProvider provider)
    {
        s_ReloadActionProviders.add(provider);
    }

    public static void removeReloadActionProvider(ReloadActionProvider provider)
    {
        s_ReloadActionProviders.remove(provider);
    }



    /**
     * ItemFactory callback routine. Will be called when the tool bar is created, with the path to various items
     * (such as sections and dividers) passed in. We must construct, and return, the corresponding gui items we
     * want to display.
     */
    @Override
    public GUIPanel createItem(String path)
    {

        // Any other path yields null, so this factory contributes only the reload button.
        if (path.endsWith(RELOAD_BUTTON_PATH))
        {

            //first collect reload actions from all reload action providers:
            String toolbarId = path.substring(0, path.length() - RELOAD_BUTTON_PATH.length());
            // With no provider offering an action for this tool bar, no button is created at all.
            List<IdeAction> reloadActions = collectReloadActions(toolbarId);
            if (reloadActions.isEmpty())
            {
                return null;
            }
            // Lowest menu weight first; the first action after sorting becomes the button's own
            // action when there are several.
            Collections.sort(reloadActions, new ReloadActionComparator());

            //now turn the sorted list of reload actions into an array;
            KeyStrokeMap keyMap = EditorKeys.getKeyStrokeMap();
            IdeAction[] actions = reloadActions.toArray(new IdeAction[reloadActions.size()]);
            for (int i = 0; i < actions.length; i++)
            {
                // Each shared action is replaced by a local copy bound to the active editor, so
                // setting the name below changes only the copy.
                actions[i] = actions[i].newLocalAction(getActiveEditor());
                actions[i].putValueDirectly(IdeAction.NAME, EditorKeys.getNameWithAccelerator(actions[i], keyMap));
            }

            Object button = null;
            if (actions.length == 1)
            {
                button = new ToolButton(actions[0]);
            }
            else
            {
                // The first action carries the whole array, itself included, as the entries of the
                // drop-down menu.
                actions[0].putValueDirectly("ActionMenuActions", actions);
                button = new ActionMenuToolButton(actions[0]);
            }
            return new GUIPanel(button);
        }
        return null;
    }

    private View getActiveEditor()
    {
        return m_Editor;
    }


    private static List<IdeAction> collectReloadActions(String toolbarID)
    {
        List<IdeAction> reloadActions = new LinkedList<IdeAction>();
        for(ReloadActionProvider provider : s_ReloadActionProviders)
        {
            // A provider returns null when it has nothing for this tool bar; such providers are
            // skipped.
            IdeAction action = provider.getReloadAction(toolbarID);
            if(action !=null)
            {
                reloadActions.add(action);
            }
        }
        return reloadActions;
    }

    private static class ReloadActionComparator implements Comparator<IdeAction>
    {
        @Override
        public int compare(IdeAction o1, IdeAction o2)
        {
            // A missing weight counts as Float.MAX_VALUE, so unweighted actions sort after
            // weighted ones, and ties keep their collected order because the sort is stable.
            Float menuWeight1 = (Float) o1.getValue("menu-weight");
            if(menuWeight1 == null)
            {
                menuWeight1 = Float.MAX_VALUE;
            }
            Float menuWeight2 = (Float) o2.getValue("menu-weight");
            if(menuWeight2 == null)
            {
                menuWeight2 = Float.MAX_VALUE;
            }
            return Float.compare(menuWeight1, menuWeight2);
        }
    }

    public interface ReloadActionProvider
    {
        /**
         *
         * @param toolbarId
         * @return an ide action or null
         */
        public IdeAction getReloadAction(String toolbarId);
    }

}
