// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import oracle.ide.controller.IdeAction;

/** A toolbar of IDE actions. */
public class Toolbar extends JToolBar
{
    public Toolbar()
    {
        setFloatable(false);
    }

    /** The actions of the buttons and combo boxes on the toolbar, in order. */
    public Action[] getActions()
    {
        List<Action> actions = new ArrayList<Action>();
        for (Component c : getComponents())
        {
            Action a = null;
            if (c instanceof AbstractButton)
            {
                a = ((AbstractButton)c).getAction();
            }
            else if (c instanceof JComboBox)
            {
                a = ((JComboBox)c).getAction();
            }
            if (a != null)
            {
                actions.add(a);
            }
        }
        return actions.toArray(new Action[actions.size()]);
    }

    /** Adds a toggle button that follows the action's checked state. */
    public JToggleButton addToggleButton(IdeAction action)
    {
        JToggleButton button = new JToggleButton(action);
        if (button.getIcon() != null)
        {
            button.setHideActionText(true);
        }
        button.setFocusable(false);
        add(button);
        return button;
    }

    /**
     * Adds a button for the first action whose drop-down menu offers all of them; "Radio" actions
     * become radio items of one group and "Check" actions check-box items, following the action's
     * checked state.
     */
    public MenuToolButton addMenuButton(IdeAction[] actions)
    {
        MenuToolButton button = new MenuToolButton(actions[0]);
        ButtonGroup group = new ButtonGroup();
        for (IdeAction a : actions)
        {
            JMenuItem item;
            if (Boolean.TRUE.equals(a.getValue("Radio")))
            {
                item = new JRadioButtonMenuItem(a);
                group.add(item);
            }
            else if (Boolean.TRUE.equals(a.getValue("Check")))
                item = new JCheckBoxMenuItem(a);
            else
                item = new JMenuItem(a);
            button.getPopupMenu().add(item);
        }
        add(button);
        return button;
    }

    /** Takes the toolbar's items off it. */
    public void dispose()
    {
        removeAll();
    }
}
