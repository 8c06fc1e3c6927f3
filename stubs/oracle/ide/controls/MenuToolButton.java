// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuListener;

/** A toolbar button that drops down a menu below itself when pressed. */
public class MenuToolButton extends ToolButton
{
    private final JPopupMenu _popup = new JPopupMenu();

    public MenuToolButton(Action action)
    {
        setAction(action);
        if (getIcon() != null)
        {
            setHideActionText(true);
        }
        setFocusable(false);
        // The button opens its menu; the menu's items run the actions.
        for (ActionListener l : getActionListeners())
        {
            removeActionListener(l);
        }
        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showPopup();
            }
        });
    }

    /** Opens the menu below the button. */
    protected void showPopup()
    {
        _popup.show(this, 0, getHeight());
    }

    public JPopupMenu getPopupMenu()
    {
        return _popup;
    }

    /** Adds the (menu) component to the button's menu. */
    @Override
    public Component add(Component item)
    {
        return _popup.add(item);
    }

    public void addPopupMenuListener(PopupMenuListener l)
    {
        _popup.addPopupMenuListener(l);
    }

    public void removePopupMenuListener(PopupMenuListener l)
    {
        _popup.removePopupMenuListener(l);
    }

    public void removeAllPopupItems()
    {
        _popup.removeAll();
    }
}
