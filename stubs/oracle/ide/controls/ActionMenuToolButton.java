// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A toolbar button that runs its action when pressed and whose arrow, at its right edge, drops
 * down a menu of the actions kept in its action's "ActionMenuActions" value.
 */
public class ActionMenuToolButton extends MenuToolButton
{
    private static final int ARROW_WIDTH = 10;

    private boolean _pressedOnArrow;

    public ActionMenuToolButton(final Action action)
    {
        super(action);
        for (ActionListener l : getActionListeners())
        {
            removeActionListener(l);
        }
        Insets margin = getMargin();
        setMargin(new Insets(margin.top, margin.left, margin.bottom, margin.right + ARROW_WIDTH));
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                _pressedOnArrow = e.getX() >= getWidth() - ARROW_WIDTH;
            }
        });
        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (_pressedOnArrow)
                {
                    _pressedOnArrow = false;
                    showPopup();
                }
                else
                {
                    action.actionPerformed(e);
                }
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

    /** Paints the button and its arrow. */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        int x = getWidth() - ARROW_WIDTH + 1;
        int y = getHeight() / 2 - 1;
        g.setColor(isEnabled() ? getForeground() : getBackground().darker());
        g.fillPolygon(new int[] { x, x + 7, x + 3 }, new int[] { y, y, y + 4 }, 3);
    }
}
