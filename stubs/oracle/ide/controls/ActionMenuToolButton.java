// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A toolbar button that runs its action when pressed and whose drop-down menu offers the actions
 * kept in its action's "ActionMenuActions" value.
 */
public class ActionMenuToolButton extends MenuToolButton
{
    public ActionMenuToolButton(final Action action)
    {
        super(action);
        for (ActionListener l : getActionListeners())
        {
            removeActionListener(l);
        }
        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                action.actionPerformed(e);
            }
        });
        Object actions = action.getValue("ActionMenuActions");
        if (actions instanceof Action[])
        {
            for (Action a : (Action[])actions)
            {
                getPopupMenu().add(new JMenuItem(a));
            }
        }
    }
}
